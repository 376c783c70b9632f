/*
 * Holds an int, 0 until parsed, and hands it out as a double too; a failed parse keeps the old
 * value.
 */
package com.tortafen.cli.field;

public class IntField extends Field {

	private int value = 0;

	public IntField(String name) {
		super(name);
	}

	public void parse(String value) throws FieldException {
		this.value = parseInt(getName(), value);
	}

	/**
	 * Also used by IntsField for each of its numbers.
	 */
	static int parseInt(String name, String value) throws FieldException {
		// Integer.parseInt takes an optional sign but no spaces, so " 7" is refused with the
		// field's name.
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			throw new FieldException("Error: " + name + " must be an integer, not '" + value + "'.");
		}
	}

	public int toInt() {
		return value;
	}

	public double toDouble() {
		return value;
	}

	public String toString() {
		return "" + value;
	}
}
