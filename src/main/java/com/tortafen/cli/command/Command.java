package com.tortafen.cli.command;

import com.tortafen.cli.CommandInterpreter;

/**
 * A CLI command. invoke gets all the words of the line, args[0] being the command's own name, and
 * returns its output.
 */
public abstract class Command {

	private final String defaultName;

	protected Command(String defaultName) {
		this.defaultName = defaultName;
	}

	public String getDefaultName() {
		return defaultName;
	}

	public abstract String invoke(CommandInterpreter interpreter, String[] args)
	throws CommandExitException;
}
