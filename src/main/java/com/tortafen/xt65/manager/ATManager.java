/*
 * Wraps one AT command channel to the module, opened in the constructor and shared by all callers.
 * Commands are sent with a carriage return appended, and listeners for unsolicited events are
 * registered on the same channel.
 */
package com.tortafen.xt65.manager;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;
import com.siemens.icm.io.ATCommandListener;
import com.tortafen.logging.Logger;

public class ATManager implements Manager {
	static final Logger logger = Logger.getLogger();
	ATCommand at;
	
	/**
	 * If the channel cannot be created, the error is only printed and at stays null.
	 */
	public ATManager() {
		try {
			at = new ATCommand(false);
		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (ATCommandFailedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The carriage return ends the command for the module. Each failure type is logged with the
	 * command text and then rethrown unchanged to the caller.
	 */
	public String runCommand(String command) throws ATCommandFailedException {
		try {
			return at.send(command + "\r");
		} catch (IllegalStateException e) {
			logger.warn("failed command == " + command);
			throw e;
		} catch (IllegalArgumentException e) {
			logger.warn("failed command == " + command);
			throw e;
		} catch (ATCommandFailedException e) {
			logger.warn("failed command == " + command);
			throw e;
		}
	}
	
	public void addListener(ATCommandListener listener) {
		at.addListener(listener);
	}
	
	public void manage() {}
}
