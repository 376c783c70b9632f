/*
 * Holds a count of integers fixed when built, all 0 at first; parse replaces all of them or none,
 * and toString writes them back comma-separated in the form parse reads.
 */
package com.tortafen.cli.field;

import com.tortafen.util.Split;

/**
 * A fixed count of integers, written and read comma-separated, e.g. "0,1,2,3,-1".
 */
public class IntsField extends Field {

	private int[] values;

	public IntsField(String name, int count) {
		super(name);
		values = new int[count];
	}

	public void parse(String value) throws FieldException {
		String[] words = Split.split(value, ",");
		if (words.length != values.length) {
			throw new FieldException("Error: " + getName() + " must hold " + values.length
					+ " comma-separated integers, not '" + value + "'.");
		}
		// Parsing into a fresh array and swapping only at the end keeps the old values when any
		// word fails, e.g. "0,1,2,3,x" for five numbers.
		int[] parsed = new int[values.length];
		for (int i = 0; i < words.length; i++) {
			parsed[i] = IntField.parseInt(getName(), words[i]);
		}
		values = parsed;
	}

	public int[] toInts() {
		return values;
	}

	public String toString() {
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < values.length; i++) {
			if (i > 0) {
				result.append(',');
			}
			result.append(values[i]);
		}
		return result.toString();
	}
}
