package com.tortafen.xt65.manager;

/**
 * Allows for black box password resolution.
 */
public interface PasswordRequestor {
	/**
	 * Callers use only the returned string; how it is obtained is left open.
	 */
	public String requestPassword(String passwordPrompt);
}
