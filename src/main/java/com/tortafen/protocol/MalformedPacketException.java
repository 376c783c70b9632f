/*
 * Checked exception with no fields or message of its own.
 */
package com.tortafen.protocol;

public class MalformedPacketException extends Exception {
}
