package com.tortafen.logging;

/**
 * One shared logger. A message is printed on standard output, with its level named, when its
 * level reaches the one set by setLogLevel.
 */
public class Logger {

	public static final int TMP = 0;
	public static final int DEBUG = 10;
	public static final int INFO = 20;
	public static final int WARN = 30;
	public static final int PROD = 40;

	private static final Logger INSTANCE = new Logger();

	private int logLevel = DEBUG;

	private Logger() {
	}

	public static Logger getLogger() {
		return INSTANCE;
	}

	public void setLogLevel(int logLevel) {
		this.logLevel = logLevel;
	}

	private void log(int level, String name, String message) {
		if (level >= logLevel) {
			System.out.println(name + ": " + message);
		}
	}

	public void tmp(String message) { log(TMP, "TMP", message); }
	public void debug(String message) { log(DEBUG, "DEBUG", message); }
	public void info(String message) { log(INFO, "INFO", message); }
	public void warn(String message) { log(WARN, "WARN", message); }
	public void prod(String message) { log(PROD, "PROD", message); }

	/**
	 * Prints the message as a failed assertion when the condition is false, and carries on.
	 */
	public void assert_true(boolean condition, String message) {
		if (!condition) {
			System.out.println("ASSERTION FAILED: " + message);
		}
	}

	/**
	 * A MIDlet may not call System.exit, so the message is printed and an unchecked exception
	 * carrying it is thrown; no caller goes on past it.
	 */
	public void exit(String message) {
		System.out.println("EXIT: " + message);
		throw new RuntimeException(message);
	}
}
