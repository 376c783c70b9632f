/* Stand-in for the XT65 module's maths class: atan2 is java.lang.Math's. */
package com.siemens.mp.java.lang;

public class Math {
	public static double atan2(double y, double x) {
		return java.lang.Math.atan2(y, x);
	}
}
