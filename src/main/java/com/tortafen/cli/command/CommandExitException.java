package com.tortafen.cli.command;

/**
 * Thrown by a command or interpreter that ends its interpreter.
 */
public class CommandExitException extends Exception {
}
