/*
 * Sets the shared logger's level from the first argument.
 */
package com.tortafen.xt65.command;

import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.command.Command;
import com.tortafen.logging.Logger;

/**
 * "debug LEVEL" sets the log level.
 */
public class Debug extends Command {

	public Debug() {
		super("debug");
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		// A missing argument and a non-number both throw RuntimeExceptions, so either one gives
		// the usage text and leaves the level unchanged.
		try {
			int level = Integer.parseInt(args[1]);
			Logger.getLogger().setLogLevel(level);
			return "Log level set to " + level + ".";
		} catch (RuntimeException e) {
			return "Usage: debug LEVEL";
		}
	}
}
