/*
 * Checks a password, taken from the line or asked for through the password requestor, against the
 * configured CLI_ENABLE_PASSWORD field. On a match it chains a new '#' interpreter, built on the
 * current one with the AT manager and holding the given commands; a wrong password leaves the
 * current interpreter as it is.
 */
package com.tortafen.xt65.command;

import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.CommandInterpreterAT;
import com.tortafen.cli.command.Command;
import com.tortafen.xt65.MetaManager;
import com.tortafen.xt65.manager.ATManager;
import com.tortafen.xt65.manager.PasswordRequestor;

/**
 * "enable [PASSWORD]": with CLI_ENABLE_PASSWORD, chains the '#' interpreter, which holds the base
 * commands, the given ones, and sends lines starting with "at" to the module.
 */
public class EnableWithAT extends Command {

	private final Command[] commands;
	private final PasswordRequestor passwordRequestor;
	private final ATManager atManager;

	public EnableWithAT(Command[] commands, PasswordRequestor passwordRequestor, ATManager atManager) {
		super("enable");
		this.commands = commands;
		this.passwordRequestor = passwordRequestor;
		this.atManager = atManager;
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		// Only args[1] is used as the password; any further words are ignored.
		String password = args.length > 1 ? args[1] : passwordRequestor.requestPassword("Password: ");
		String expected = MetaManager.getInstance().getConfiguration().getField("CLI_ENABLE_PASSWORD").toString();
		if (!password.equals(expected)) {
			return "Error: wrong password.";
		}
		CommandInterpreterAT enabled = new CommandInterpreterAT("#", interpreter, atManager);
		// Each command given at construction is registered on the new interpreter, not on the
		// current one.
		for (int i = 0; i < commands.length; i++) {
			enabled.register(commands[i]);
		}
		interpreter.chain(enabled);
		// Empty output, so only the chained interpreter's prompt follows.
		return "";
	}
}
