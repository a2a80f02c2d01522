/*
 * Mutable long holder that callers can pass as an out-parameter, as QLSettings.getValue fills it
 * from parsed text.
 */
package com.galvodor.quicklink;

public class QLLong {

	// -----------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------
	public QLLong() {
		this(0);
	}

	public QLLong(QLLong qll) {
		this(qll.value);
	}

	public QLLong(long i) {
		value = i;
	}

	// -----------------------------------------------------------------------------------------
	// Setters/Getters
	// -----------------------------------------------------------------------------------------
	@Override
	public String toString() { return Long.toString(value); }

	public long get() { return value; }

	public void set(long i) { value = i; }

	// -----------------------------------------------------------------------------------------
	// Comparators
	// -----------------------------------------------------------------------------------------
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Folds the upper and lower 32 bits together: value 1 hashes to 32, while -1 XORs to
		// 0xFFFFFFFF00000000, whose low int is 0, giving 31.
		result = prime * result + (int) (value ^ (value >>> 32));
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		QLLong other = (QLLong) obj;
		// Plain numeric comparison, consistent with hashCode because equal longs fold to the same
		// int.
		if (value != other.value)
			return false;
		return true;
	}

	/**
	 * Compares directly against a primitive long, with no boxing.
	 */
	public boolean equals(long i ) {
		if(value != i) {
			return false;
		}
		return true;
	}

	// -----------------------------------------------------------------------------------------
	// Private Fields
	// -----------------------------------------------------------------------------------------
	private long value;
}
