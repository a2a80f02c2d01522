/*
 * Mutable double holder that callers can pass as an out-parameter, as QLSettings.getValue fills it
 * from parsed text.
 */
package com.galvodor.quicklink;

public class QLDouble {

	// -----------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------
	public QLDouble() {
		this(0.0);
	}

	public QLDouble(QLDouble qld) {
		this(qld.value);
	}

	public QLDouble(double i) {
		value = i;
	}

	// -----------------------------------------------------------------------------------------
	// Setters/Getters
	// -----------------------------------------------------------------------------------------
	@Override
	public String toString() { return Double.toString(value); }

	public double get() { return value; }

	public void set(double i) { value = i; }

	// -----------------------------------------------------------------------------------------
	// Comparators
	// -----------------------------------------------------------------------------------------
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		long temp;
		temp = Double.doubleToLongBits(value);
		// Uses the same folding as Double.hashCode, XORing the high and low 32 bits: 0.0 has bits
		// 0, so the hash is 31.
		result = prime * result + (int) (temp ^ (temp >>> 32));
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
		QLDouble other = (QLDouble) obj;
		// Compares bit patterns, so NaN equals NaN while 0.0 and -0.0 differ, matching hashCode.
		if (Double.doubleToLongBits(value) != Double.doubleToLongBits(other.value)) {
			return false;
		}
		return true;
	}

	/**
	 * Applies the same bit-pattern rule as equals(Object) to a plain double, so a NaN holder
	 * equals Double.NaN.
	 */
	public boolean equals(double val) {
		if(Double.doubleToLongBits(value) != Double.doubleToLongBits(val)) {
			return false;
		}
		return true;
	}

	// -----------------------------------------------------------------------------------------
	// Private Fields
	// -----------------------------------------------------------------------------------------
	private double value;
}
