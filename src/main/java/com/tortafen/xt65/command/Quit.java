package com.tortafen.xt65.command;

import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.command.Command;
import com.tortafen.xt65.MetaManager;

/**
 * Asks the MIDlet to end; the main loop sees it after its pass.
 */
public class Quit extends Command {

	public Quit() {
		super("quit");
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		MetaManager.getInstance().requestExit();
		return "Exiting.";
	}
}
