/*
 * Writes the shared configuration to CONFIG_FILE in flash, returning the path on success and the
 * IOException text on failure.
 */
package com.tortafen.xt65.command;

import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.command.Command;
import com.tortafen.xt65.MetaManager;
import com.tortafen.xt65.XT65Configuration;

import java.io.IOException;

public class Write extends Command {

	/**
	 * A fixed path on flash drive 0, also read back by loadFromFile.
	 */
	static final String CONFIG_FILE = "file:///0:/xt65.conf";

	public Write() {
		super("write");
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		try {
			((XT65Configuration) MetaManager.getInstance().getConfiguration()).writeToFile(CONFIG_FILE);
		} catch (IOException e) {
			return "Error: configuration not written: " + e;
		}
		return "Configuration written to " + CONFIG_FILE + ".";
	}
}
