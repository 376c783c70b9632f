package com.tortafen.cli.command;

import com.tortafen.cli.CommandInterpreter;
import com.tortafen.cli.Configuration;
import com.tortafen.cli.field.FieldException;

/**
 * "set NAME VALUE" sets a field; "set" or "set PREFIX" lists the fields whose names start with
 * the prefix.
 */
public class Set extends Command {

	private final Configuration configuration;

	public Set(Configuration configuration) {
		super("set");
		this.configuration = configuration;
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		if (args.length > 2) {
			// The value is the rest of the line, spaces and all.
			String value = args[2];
			for (int i = 3; i < args.length; i++) {
				value += " " + args[i];
			}
			try {
				configuration.set(args[1], value);
			} catch (FieldException e) {
				return e.getMessage();
			}
			return args[1] + " " + configuration.getField(args[1]).toString();
		}
		String[] names = configuration.getFieldNamesStartingWith(args.length > 1 ? args[1] : "");
		String result = "";
		for (int i = 0; i < names.length; i++) {
			if (i > 0) {
				result += interpreter.getNewline();
			}
			result += names[i] + " " + configuration.getField(names[i]).toString();
		}
		return result;
	}
}
