/*
 * Holds a double, 0.0 until parsed; when the text is not a number, parse throws and keeps the old
 * value.
 */
package com.tortafen.cli.field;

public class DoubleField extends Field {

	private double value = 0.0;

	public DoubleField(String name) {
		super(name);
	}

	public void parse(String value) throws FieldException {
		try {
			this.value = Double.parseDouble(value);
		} catch (NumberFormatException e) {
			throw new FieldException("Error: " + getName() + " must be a number, not '" + value + "'.");
		}
	}

	public double toDouble() {
		return value;
	}

	public String toString() {
		return "" + value;
	}
}
