/*
 * Mutable float holder that callers can pass as an in- or out-parameter; QLSettings.getValue fills
 * one with Float.parseFloat.
 */
package com.galvodor.quicklink;

public class QLFloat {

	// -----------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------
	public QLFloat() {
		this(0.0f);
	}

	public QLFloat(QLFloat qlf) {
		this(qlf.value);
	}

	public QLFloat(float i) {
		value = i;
	}

	// -----------------------------------------------------------------------------------------
	// Setters/Getters
	// -----------------------------------------------------------------------------------------
	@Override
	public String toString() { return Float.toString(value); }

	public float get() { return value; }

	public void set(float i) { value = i; }

	// -----------------------------------------------------------------------------------------
	// Comparators
	// -----------------------------------------------------------------------------------------
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// The hash is 31 plus the float's bit pattern, so 0.0f hashes to 31.
		result = prime * result + Float.floatToIntBits(value);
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
		QLFloat other = (QLFloat) obj;
		// Bit-pattern comparison: NaN equals NaN and 0.0f differs from -0.0f, which keeps equals
		// consistent with hashCode.
		if (Float.floatToIntBits(value) != Float.floatToIntBits(other.value))
			return false;
		return true;
	}

	/**
	 * Applies the same bit rule to a plain float, so equals(-0.0f) is false when 0.0f is held.
	 */
	public boolean equals(float val) {
		if(Float.floatToIntBits(value) != Float.floatToIntBits(val)) {
			return false;
		}
		return true;
	}

	// -----------------------------------------------------------------------------------------
	// Private Fields
	// -----------------------------------------------------------------------------------------
	private float value;
}
