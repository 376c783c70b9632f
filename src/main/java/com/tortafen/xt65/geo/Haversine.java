package com.tortafen.xt65.geo;

import com.tortafen.logging.Logger;

public class Haversine {
	static final Logger logger = Logger.getLogger();
	
	// The radius of the Earth in metres
	private static double RADIUS_EARTH = 1.0*6371000;
	
	private static double pow2(double base) {return base * base;}
	
	/*
	 * The Haversine formula. Returns the distance (metres) between two points
	 * on a globe.
	 */
	public static double haversine(
			double latitude1, double longitude1,
			double latitude2, double longitude2) {
		double part1 = pow2(Math.sin((latitude2 - latitude1) * 0.5));
		double part2 = Math.cos(latitude1) * Math.cos(latitude2);
		double part3 = pow2(Math.sin((longitude2 - longitude1)*0.5));
		// part1 + part2 * part3 is the haversine term a, from 0 to 1. atan2(sqrt(a), sqrt(1 - a))
		// is half the central angle.
		double part4 = com.siemens.mp.java.lang.Math.atan2(
				Math.sqrt(part1 + part2 * part3),
				Math.sqrt(1 - (part1 + part2 * part3)));
		return RADIUS_EARTH * 2.0 * part4;
	}
}
