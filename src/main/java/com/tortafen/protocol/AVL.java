/*
 * Defines the byte codes that say why a position report was produced, and a table that maps each
 * code to a printable name.
 */
package com.tortafen.protocol;

public interface AVL {
	/**
	 * The codes leave gaps, for example nothing between 7 and 15, but the name table still has an
	 * entry for every gap so that each index matches its code.
	 */
	public final static byte AVL_REASON_FIRST_FIX				= (byte) 1;
	public final static byte AVL_REASON_TIME					= (byte) 2;
	public final static byte AVL_REASON_DISTANCE				= (byte) 3;
	public final static byte AVL_REASON_MOVING					= (byte) 6;
	public final static byte AVL_REASON_STOPPED					= (byte) 7;
	public final static byte AVL_REASON_GPS_COVERAGE_LOST		= (byte) 15;
	public final static byte AVL_REASON_GPS_COVERAGE_RESTORED	= (byte) 16;
	public final static byte AVL_REASON_NETWORK_COVERAGE_RESTORED	= (byte) 18;
	public final static byte AVL_REASON_INPUT_CHANGE			= (byte) 20;
	public final static byte AVL_REASON_POWER_ON_IGN			= (byte) 21;
	public final static byte AVL_REASON_SHUTDOWN_IGN			= (byte) 24;
	public final static byte AVL_REASON_ANTENNA_FAULT			= (byte) 29;
	public final static byte AVL_REASON_ANTENNA_FAULT_CLEARED	= (byte) 30;
	public final static byte AVL_REASON_MAX_G_EXCEEDED			= (byte) 35;
	public final static byte AVL_REASON_MAX_SPEED_EXCEEDED		= (byte) 40;
	
	/**
	 * Indexed directly by code: AVL_REASON_NAMES[20] is "AVL_REASON_INPUT_CHANGE", and an unnamed
	 * code such as 4 gives "AVL_REASON_4". The 41 entries cover codes 0 to 40, so a code above 40,
	 * or a byte that reads as negative, throws ArrayIndexOutOfBoundsException.
	 */
	public final static String[] AVL_REASON_NAMES = new String[]{
		"AVL_REASON_0",
		"AVL_REASON_FIRST_FIX",
		"AVL_REASON_TIME",
		"AVL_REASON_DISTANCE",
		"AVL_REASON_4",
		"AVL_REASON_5",
		"AVL_REASON_MOVING",
		"AVL_REASON_STOPPED",
		"AVL_REASON_8",
		"AVL_REASON_9",
		"AVL_REASON_10",
		"AVL_REASON_11",
		"AVL_REASON_12",
		"AVL_REASON_13",
		"AVL_REASON_14",
		"AVL_REASON_GPS_COVERAGE_LOST",
		"AVL_REASON_GPS_COVERAGE_RESTORED",
		"AVL_REASON_17",
		"AVL_REASON_NETWORK_COVERAGE_RESTORED",
		"AVL_REASON_19",
		"AVL_REASON_INPUT_CHANGE",
		"AVL_REASON_POWER_ON_IGN",
		"AVL_REASON_22",
		"AVL_REASON_23",
		"AVL_REASON_SHUTDOWN_IGN",
		"AVL_REASON_25",
		"AVL_REASON_26",
		"AVL_REASON_27",
		"AVL_REASON_28",
		"AVL_REASON_ANTENNA_FAULT",
		"AVL_REASON_ANTENNA_FAULT_CLEARED",
		"AVL_REASON_31",
		"AVL_REASON_32",
		"AVL_REASON_33",
		"AVL_REASON_34",
		"AVL_REASON_MAX_G_EXCEEDED",
		"AVL_REASON_36",
		"AVL_REASON_37",
		"AVL_REASON_38",
		"AVL_REASON_39",
		"AVL_REASON_MAX_SPEED_EXCEEDED"
	};
}
