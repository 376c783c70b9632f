/* Stand-in for the module's MIDP properties class: a java.util.Properties with addProperty. */
package com.sun.midp.io;

public class Properties extends java.util.Properties {
	public void addProperty(String key, String value) {
		put(key, value);
	}
}
