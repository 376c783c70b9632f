/*
 * Stand-in for the XT65 module's GPRS bearer control. This host has no GPRS bearer: it reports no
 * state changes, and hangUp has nothing to hang up.
 */
package com.siemens.icm.io;

public class BearerControl {
	public static final int BEARER_STATE_DOWN = 0;
	public static final int BEARER_STATE_CONNECTING = 1;
	public static final int BEARER_STATE_UP = 2;
	public static final int BEARER_STATE_CLOSING = 3;
	public static final int BEARER_STATE_LIMITED_UP = 4;

	public static void addListener(BearerControlListener listener) {
	}

	public static void hangUp() {
	}
}
