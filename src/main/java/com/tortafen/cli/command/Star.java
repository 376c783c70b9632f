/*
 * Builds a framed banner once and returns that same text on every invoke.
 */
package com.tortafen.cli.command;

import com.tortafen.cli.CommandInterpreter;

/**
 * Shows its text in a frame of '*'.
 */
public class Star extends Command {

	private final String text;

	public Star(String text, String newline) {
		super("banner");
		String border = "";
		// Four more stars than the text, for the "* " and " *" around it: "hi" gives six.
		for (int i = 0; i < text.length() + 4; i++) {
			border += "*";
		}
		this.text = border + newline + "* " + text + " *" + newline + border;
	}

	public String invoke(CommandInterpreter interpreter, String[] args) {
		return text;
	}
}
