/*
 * Stand-in for the XT65 module's AT command interface, which only the module has: a plain modem
 * that keeps the level of the module's 10 GPIO pins and answers the commands the MIDlet sends.
 * With the system property xt65.console=true, each line typed on standard input (the module's
 * console) reaches every listener as an unsolicited result.
 */
package com.siemens.icm.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ATCommand {

	static final int[] pins = new int[10];
	static final List<ATCommandListener> listeners = new CopyOnWriteArrayList<>();
	static Thread console;

	public ATCommand(boolean csdSupport) throws ATCommandFailedException {
		synchronized (ATCommand.class) {
			if (console == null && Boolean.getBoolean("xt65.console")) {
				console = new Thread(ATCommand::readConsole, "module console");
				console.setDaemon(true);
				console.start();
			}
		}
	}

	public void addListener(ATCommandListener listener) {
		listeners.add(listener);
	}

	public synchronized String send(String command) throws ATCommandFailedException {
		String c = command.trim().toLowerCase();
		try {
			if (c.equals("at+cgsn")) {
				return answer(System.getProperty("xt65.imei", "351234567890123"));
			}
			if (c.equals("at+cimi")) {
				return answer(System.getProperty("xt65.imsi", "234101234567890"));
			}
			if (c.startsWith("at^sgio=")) {
				return answer("^SGIO: " + pins[Integer.parseInt(c.substring(8))]);
			}
			if (c.startsWith("at^ssio=")) {
				String[] args = c.substring(8).split(",");
				pins[Integer.parseInt(args[0])] = Integer.parseInt(args[1]);
			}
		} catch (RuntimeException e) {
			throw new ATCommandFailedException("ERROR: " + command.trim());
		}
		if (c.equals("at^smso")) {
			end("at^smso: the module switches off.");
		}
		if (c.equals("at+cfun=1,1")) {
			end("at+cfun=1,1: the module restarts; start the program again.");
		}
		return "\r\nOK\r\n";
	}

	static String answer(String line) {
		return "\r\n" + line + "\r\n" + "\r\nOK\r\n";
	}

	static void end(String what) {
		System.out.println(what);
		System.out.flush();
		System.exit(0);
	}

	/** Hands one console line to every listener, as the module hands on its unsolicited results. */
	static void unsolicited(String line) {
		if (line.startsWith("^SCPOL: ")) {
			String[] args = line.substring(8).trim().split(",");
			pins[Integer.parseInt(args[0])] = Integer.parseInt(args[1]);
		}
		for (ATCommandListener listener : listeners) {
			listener.ATEvent("\r\n" + line + "\r\n");
		}
	}

	static void readConsole() {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
			for (String line; (line = in.readLine()) != null; ) {
				if (!line.trim().isEmpty()) {
					try {
						unsolicited(line.trim());
					} catch (RuntimeException e) {
						System.out.println("module console: " + e);
					}
				}
			}
		} catch (IOException e) {
			System.out.println("module console: " + e);
		}
	}
}
