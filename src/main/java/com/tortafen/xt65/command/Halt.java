package com.tortafen.xt65.command;

import com.siemens.icm.io.ATCommandFailedException;
import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.command.Command;
import com.tortafen.xt65.manager.ATManager;
import com.tortafen.xt65.manager.ClockManager;

/**
 * Sets the module's clock from GPS time and switches the module off. Works with a null
 * interpreter and null args.
 */
public class Halt extends Command {

	private final ATManager atManager;
	private final ClockManager clockManager;

	public Halt(ATManager atManager, ClockManager clockManager) {
		super("halt");
		this.atManager = atManager;
		this.clockManager = clockManager;
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		try {
			atManager.runCommand(clockManager.getSetRTCCommand());
			return atManager.runCommand("at^smso");
		} catch (ATCommandFailedException e) {
			return "Error: halt failed: " + e;
		}
	}
}
