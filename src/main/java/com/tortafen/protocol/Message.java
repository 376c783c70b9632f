/*
 * Base for messages; receivers compare className() to choose handling.
 */
package com.tortafen.protocol;

public abstract class Message {
    public String className() {
        return "Message";
    }
}
