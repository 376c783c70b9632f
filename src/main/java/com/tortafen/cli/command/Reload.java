/*
 * Restarts the module through the shared AT manager and returns the module's answer.
 */
package com.tortafen.cli.command;

import com.siemens.icm.io.ATCommandFailedException;
import com.tortafen.cli.CommandInterpreter;
import com.tortafen.xt65.MetaManager;

/**
 * Restarts the module, so that a written configuration takes effect.
 */
public class Reload extends Command {

	public Reload() {
		super("reload");
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		try {
			return MetaManager.getInstance().getAtManager().runCommand("at+cfun=1,1");
		} catch (ATCommandFailedException e) {
			// A failed AT command is returned as output instead of thrown, so the interpreter is
			// not ended.
			return "Error: restart failed: " + e;
		}
	}
}
