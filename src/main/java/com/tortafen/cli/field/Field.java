package com.tortafen.cli.field;

/**
 * A named configuration value, set from text by parse and written back as text by toString in the
 * form parse reads.
 */
public abstract class Field {

	private final String name;

	public Field(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Sets the value from text; throws FieldException, naming the field, when the text is not a
	 * valid value.
	 */
	public abstract void parse(String value) throws FieldException;

	public abstract String toString();

	public int toInt() throws FieldException {
		throw new FieldException("Error: " + name + " holds no integer.");
	}

	public double toDouble() throws FieldException {
		throw new FieldException("Error: " + name + " holds no number.");
	}

	public int[] toInts() throws FieldException {
		throw new FieldException("Error: " + name + " holds no list of integers.");
	}
}
