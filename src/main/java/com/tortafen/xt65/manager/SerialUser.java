package com.tortafen.xt65.manager;

/**
 * Implemented by users of serial ports so that SerialManager can
 * report their status.
 */
public interface SerialUser {
	/**
	 * @return a human-readable string describing the use of the serial port.
	 */
	public String reportSerialStatus();
}
