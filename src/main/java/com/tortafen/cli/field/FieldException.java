/*
 * Its message is ready to show, and commands return it as output.
 */
package com.tortafen.cli.field;

public class FieldException extends Exception {

	public FieldException(String message) {
		super(message);
	}
}
