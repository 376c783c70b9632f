/* Stand-in for the XT65 module's exception for a failed AT command. */
package com.siemens.icm.io;

public class ATCommandFailedException extends Exception {
	public ATCommandFailedException(String message) {
		super(message);
	}
}
