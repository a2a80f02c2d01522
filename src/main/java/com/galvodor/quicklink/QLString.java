/*
 * Mutable String holder that callers can pass as an out-parameter, as QLSettings.getValue(String,
 * QLString) fills it with a stored value.
 */
package com.galvodor.quicklink;

public class QLString {

	// -----------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------
	public QLString() {
		this("");
	}

	public QLString(QLString qls) {
		this(qls.value);
	}

	public QLString(String i) {
		value = i;
	}

	// -----------------------------------------------------------------------------------------
	// Setters/Getters
	// -----------------------------------------------------------------------------------------
	@Override
	public String toString() { return value; }

	public String get() { return value; }

	public void set(String i) { value = i; }

	// -----------------------------------------------------------------------------------------
	// Comparators
	// -----------------------------------------------------------------------------------------
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// A null value hashes as 0, giving 31; otherwise the result is 31 plus the string's hash.
		result = prime * result + ((value == null) ? 0 : value.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		QLString other = (QLString) obj;
		// Distinct holders whose values are null never compare equal, although they hash alike;
		// only the same-instance check above returns true for them.
		if (value == null || other.value == null) {
			return false;
		} else if (!value.equals(other.value)) {
			return false;
		}
		return true;
	}

	public boolean equals(String val) {
		// Throws NullPointerException when the held value is null; otherwise it is String.equals,
		// so a null argument gives false.
		return value.equals(val);
	}

	// -----------------------------------------------------------------------------------------
	// Private Fields
	// -----------------------------------------------------------------------------------------
	private String value;
}
