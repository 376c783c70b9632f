package com.tortafen.cli.field;

/**
 * A text value, "" at first. Every value parsed must start with the prefix.
 */
public class StringField extends Field {

	private final String prefix;
	private String value = "";

	public StringField(String name) {
		this(name, "");
	}

	public StringField(String name, String prefix) {
		super(name);
		this.prefix = prefix;
	}

	public void parse(String value) throws FieldException {
		if (!value.startsWith(prefix)) {
			throw new FieldException("Error: " + getName() + " must start with '" + prefix + "'.");
		}
		this.value = value;
	}

	public String toString() {
		return value;
	}
}
