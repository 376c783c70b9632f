package com.tortafen.xt65.command;

import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.ConfigInterpreter;
import com.tortafen.cli.command.Command;

/**
 * Config mode: each following line "NAME value" updates the configuration, until "exit".
 */
public class XT65Config extends Command {

	public XT65Config() {
		super("config");
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		interpreter.chain(new ConfigInterpreter("(config)#", interpreter));
		return "";
	}
}
