/*
 * Reports time in whole seconds from the device clock, and measures uptime from the time read at
 * construction. It keeps an offset between GPS time and the clock, and uses that offset to build
 * the AT command that sets the real-time clock. The AT listener methods only log events or do
 * nothing.
 */
package com.tortafen.xt65.manager;

import com.siemens.icm.io.ATCommandListener;
import com.tortafen.logging.Logger;

import java.util.Calendar;
import java.util.Date;

public class ClockManager implements Manager, ATCommandListener {
	static final Logger logger = Logger.getLogger();
	
	private static final long MS_IN_SEC = 1000;
	
	/*
	 * January 1 of year 2010.
	 */
	private static final int Y2010 = 1262304000;
	
	/**
	 * Parallel to TIME_DIVISORS, largest unit first, so each unit takes what the larger units left
	 * over.
	 */
	private static final String [] TIME_UNITS = { "day", "hour", "minute", "second" };
	private static final int [] TIME_DIVISORS = { 
			60*60*24,
			60*60,
			60,
			1
		};
	
	/* Number of seconds the GPS clock is ahead of the 
	 * unit's own real-time-clock.
	 */
	int gpsAheadBy = 0;
	
	/**
	 * Read once in the constructor; getUptime subtracts it from the current time.
	 */
	private final int bootTime;
	
	public ClockManager() {
		bootTime = getTime();
	}
	
	public int getUptime() {
		return getTime() - bootTime;
	}
	
	/**
	 * For 90061 seconds this gives "1 day 1 hour 1 minute 1 second ", and for 7200 it gives "2
	 * hours ". A unit with a count of zero is left out, so zero uptime gives "", and every unit is
	 * followed by a space.
	 */
	public String getUptimeStr() {
		String uptime = "";
		int uptimeLeft = getUptime(); // in seconds
		
		for (int i=0; i<TIME_UNITS.length; i++) {
			if (uptimeLeft / TIME_DIVISORS[i] > 1) {
				// e.g. "2 days"
				uptime += (uptimeLeft / TIME_DIVISORS[i]) + " " + TIME_UNITS[i] + "s ";
			} else if (uptimeLeft / TIME_DIVISORS[i] > 0){
				// e.g. "1 day"
				uptime += uptimeLeft / TIME_DIVISORS[i] + " " + TIME_UNITS[i] + " ";
			}
			uptimeLeft %= TIME_DIVISORS[i];
		}
		return uptime;
	}
	
	/*
	 * Current time in seconds, or 0 while the clock is still before 2010.
	 */
	public int getTime() {
		int time = (int) (Calendar.getInstance().getTime().getTime() / MS_IN_SEC);
		if (time > Y2010)
			return time;
		return 0;
	}
	
	/**
	 * A value below Y2010 leaves the previous offset unchanged. Otherwise the offset is GPS time
	 * minus the clock's current seconds.
	 */
	public void setGPSTime(int gpsTime) {
		if (gpsTime < Y2010) {
			logger.debug("Bad GPS time.");
		} else {
			logger.debug("Time updated from GPS.");
			gpsAheadBy = gpsTime - (int) (Calendar.getInstance().getTime().getTime() / MS_IN_SEC);
		}
	}
	
	public String getSetRTCCommand() {
		int rawTime = (int) (Calendar.getInstance().getTime().getTime() / MS_IN_SEC);
		int cleanedTime = rawTime + gpsAheadBy;
		logger.debug("Setting time from: " + rawTime + " to: " + cleanedTime);
		Date rightDate = new Date();
		// The int seconds are multiplied by a long, so the milliseconds are computed as a long.
		// For a raw time of 1300000000 and an offset of 5, the target is 1300000005 seconds.
		rightDate.setTime(cleanedTime*MS_IN_SEC);
		Calendar cal = Calendar.getInstance();
		cal.setTime(rightDate);
		
		// Calendar.MONTH counts from 0, hence the +1. twoPlaceInt turns the year 2012 into "12".
		String good = twoPlaceInt(cal.get(Calendar.YEAR))+"/"+twoPlaceInt(cal.get(Calendar.MONTH)+1)
			+"/"+twoPlaceInt(cal.get(Calendar.DAY_OF_MONTH))+","+twoPlaceInt(cal.get(Calendar.HOUR_OF_DAY))+":"+twoPlaceInt(cal.get(Calendar.MINUTE))
			+":"+twoPlaceInt(cal.get(Calendar.SECOND));
		
		logger.debug("Setting time to: " + good);
		return "at+cclk=\"" + good + "\"";
	}
	
	/**
	 * Pads with two zeros and keeps the last two characters, so 7 gives "07" and 2012 gives "12".
	 */
	public String twoPlaceInt(int operand) {
		logger.assert_true(operand >= 0, "Value must be non-negative.");
		String res = "" + operand;
		res = "00" + res;
		return res.substring(res.length() - 2);
	}
	
	public void manage() {
		logger.debug("Time is: " + getTime());
		logger.debug("gpsAheadBy: " + gpsAheadBy);
	}
	
	public void ATEvent(String event) {
		logger.debug("ATEvent received: " + event);
	}
	
	public void CONNChanged(boolean on) {
	}
	public void DCDChanged(boolean on) {
	}
	public void DSRChanged(boolean on) {
	}
	public void RINGChanged(boolean on) {
	}
}
