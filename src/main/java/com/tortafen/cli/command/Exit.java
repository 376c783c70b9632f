/*
 * Ends the interpreter it runs in: invoke always throws CommandExitException, whatever its
 * arguments.
 */
package com.tortafen.cli.command;

import com.tortafen.cli.CommandInterpreter;

public class Exit extends Command {

	public Exit() {
		super("exit");
	}

	public String invoke(CommandInterpreter interpreter, String[] args)
	throws CommandExitException {
		throw new CommandExitException();
	}
}
