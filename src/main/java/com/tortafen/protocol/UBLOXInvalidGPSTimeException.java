/*
 * A checked exception that carries nothing beyond its type and serial version.
 */
package com.tortafen.protocol;

public class UBLOXInvalidGPSTimeException extends Exception {
   private static final long serialVersionUID = 1L;
}
