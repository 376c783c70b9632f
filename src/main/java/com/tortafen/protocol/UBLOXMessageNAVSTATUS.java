/*
 * Holds a NAV-STATUS report: the fix type, flags, differential status, a reserved byte and the
 * three 32-bit fields iTOW, ttff and msss. It can be built from explicit values or parsed from a
 * received frame, and toString lists every field after the class and message IDs.
 */
package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;

public class UBLOXMessageNAVSTATUS extends UBLOXMessage {

    public String className() {
	return "UBLOXMessageNAVSTATUS";
    }

    /**
     * These are the values gpsFix may hold, from 0 for no fix to 5 for time only; the parser
     * stores whatever byte arrives without checking it against them.
     */
    public static final byte NO_FIX =   0;
    public static final byte DEAD_RECKONING = 1;
    public static final byte FIX_2D = 2;
    public static final byte FIX_3D = 3;
    public static final byte FIX_PLUS_DEAD_RECKONING = 4;
    public static final byte FIX_TIME_ONLY = 5;

    
    int iTOW;
    byte gpsFix;
    byte flags;
    byte diffStat;
    byte res;
    int ttff;
    int msss;

    public UBLOXMessageNAVSTATUS(int iTOW,
	byte gpsFix,
	byte flags,
	byte diffStat,
	byte res,
	int ttff,
	int msss) {

	this.iTOW    = iTOW;
	this.gpsFix  = gpsFix;
	this.flags   = flags;
	this.diffStat= diffStat;
	this.res     = res;
	this.ttff    = ttff;
	this.msss    = msss;
    }
    
    public UBLOXMessageNAVSTATUS(byte[] b) {
        super(b);
        
	logger.assert_true(classId == NAV && messageId == STATUS, "Programmer Error: wrong class or message ID.");

	// Offset 4 skips the class, message and two length bytes that come before the payload; the six
	// reads then consume 16 payload bytes, so offs must finish at 20.
	int offs = 4;
	iTOW   = Twiddling.bytesIntoIntLE(data, offs); 	offs += 4;
	gpsFix = data[offs];				offs += 1;
	flags  = data[offs];				offs += 1;
	diffStat=data[offs];				offs += 1;
	res    = data[offs]; 				offs += 1;
	ttff   = Twiddling.bytesIntoIntLE(data, offs);  offs += 4;
	msss   = Twiddling.bytesIntoIntLE(data, offs);  offs += 4;

	logger.assert_true(offs == 20, "Programmer Error: incorrect buffer length");
    }

    public int length() {
	return 0;
    }

    public byte[] serialise() {
	return null;
    }

    public String toString() {
	return "UBLOXMessageNAVSTATUS("+
	     idsToString()              +
	    ", iTOW=" + iTOW   +
            ", gpsFix=" + gpsFix   + 
            ", flags=" + flags   + 
            ", diffStat=" + diffStat   + 
            ", res=" + res   + 
            ", ttff=" + ttff   + 
            ", msss=" + msss   + 
	    ")";
    }
}
