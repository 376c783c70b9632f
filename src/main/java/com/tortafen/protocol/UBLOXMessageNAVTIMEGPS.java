/*
 * Parses a NAV-TIMEGPS frame and converts its GPS week, time of week and leap-second count into
 * milliseconds since the Unix epoch. time() refuses to convert unless the valid byte marks both
 * time of week and week as valid, and time_t() derives whole seconds from that result.
 */
package com.tortafen.protocol;

import com.tortafen.bit.Twiddling;

public class UBLOXMessageNAVTIMEGPS extends UBLOXMessage {

    public String className() {
	return "UBLOXMessageNAVTIMEGPS";
    }

    public static final long  MS_IN_SECOND 	=   1000L;
    public static final long     DAYS_IN_MOST_YEARS = 365L;
    public static final long     DAYS_IN_WEEK = 7L;
    public static final long     HOURS_IN_DAY = 24L;
    public static final long     MINUTES_IN_HOUR = 60L;
    public static final long     SECONDS_IN_UNIX_MINUTES = 60L;
    public static final long     SECONDS_IN_UNIX_DAY = SECONDS_IN_UNIX_MINUTES * MINUTES_IN_HOUR * HOURS_IN_DAY;
    public static final long	SECONDS_BETWEEN_1970_AND_1980 = 315964800L;	// Up to the GPS epoch, 6 January 1980.
    public static final long     SECONDS_IN_UNIX_WEEK = SECONDS_IN_UNIX_DAY * DAYS_IN_WEEK;

    
    int iTOW ;
    int fTOW ;
    short week ;
    byte leapS ;
    byte valid ;
    /**
     * These are bits of valid. time() accepts only ITOW_VALID|WEEK_VALID (3) or all three bits
     * (7); any other combination throws.
     */
    static final byte ITOW_VALID = 1;
    static final byte WEEK_VALID = 2;
    static final byte UTC_VALID = 4;
    int tAcc;

    
    public long time() throws UBLOXInvalidGPSTimeException {
	if(valid != 0x03 && valid != 0x07) {
	    throw new UBLOXInvalidGPSTimeException();
	}

	// This takes the seconds from 1970 to the GPS epoch, adds whole weeks, subtracts leap seconds
	// and scales to milliseconds. For example, week=1, leapS=18, iTOW=0 gives (315964800 + 604800
	// - 18) * 1000 = 316569582000. Multiplying by a long constant promotes the short week, so the
	// product is computed in long; fTOW is not added.
	long gpsTimeMS =    
		(
		(SECONDS_BETWEEN_1970_AND_1980 + (week * SECONDS_IN_UNIX_WEEK))
                              - leapS
            ) * MS_IN_SECOND;

            // iTOW is the time of week in milliseconds.
            gpsTimeMS += iTOW;
	    if( valid == 0x03 ) {
		logger.debug("LEAP_SECONDS: " + leapS);
	    }

            return gpsTimeMS;
    }
    
    /**
     * The millisecond result is truncated toward zero and narrowed to int.
     */
    public int time_t() throws UBLOXInvalidGPSTimeException {
	return (int) (time() / MS_IN_SECOND);
    }

    public String toString() {
        return "UBLOXMessageNAVTIMEGPS("+
            idsToString() +
          ", iTOW=" + iTOW    +
          ", fTOW=" + fTOW    +
          ", week=" + week   +
          ", leapS=" + leapS   +
          ", valid=" + valid   +
          ", tAcc=" + tAcc    +
            ")";
    }

    public UBLOXMessageNAVTIMEGPS(byte[] b) {
        super(b);
        
	logger.assert_true(classId == NAV && messageId == TIMEGPS, "Programmer Error: wrong class or message ID.");

        int offs = 4;
        iTOW    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
        fTOW    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
        week    = Twiddling.bytesIntoShortLE(data, offs);       offs += 2;
        leapS   = data[offs];               offs += 1;
        valid   = data[offs];               offs += 1;
        tAcc    = Twiddling.bytesIntoIntLE(data, offs);        offs += 4;
	

	logger.assert_true(offs == 20, "Programmer Error: incorrect buffer length");

    }

    public int length() {
	return 0;
    }

    public byte[] serialise() {
	return null;
    }
}
