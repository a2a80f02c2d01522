/*
 * Stores an int with fixed inclusive bounds; subclasses pass bounds and default to the protected
 * constructors and inherit get, set and equals(int). Only set checks the bounds.
 */
package com.galvodor.quicklink;

/**
 * Integer setting held between a lower and an upper bound. The value starts at the default, and
 * set refuses any value outside the bounds, leaving the current one in place.
 */
public abstract class BoundedSetting {

	// -----------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------
	protected BoundedSetting(int min, int max, int defaultValue) {
		// The default is stored as given, not checked against min and max.
		this.min = min;
		this.max = max;
		this.value = defaultValue;
	}

	protected BoundedSetting(BoundedSetting rhs) {
		// A copy takes the source's bounds and current value, so it refuses the same values the
		// source does.
		this(rhs.min, rhs.max, rhs.value);
	}

	// -----------------------------------------------------------------------------------------
	// Setters/Getters
	// -----------------------------------------------------------------------------------------
	@Override
	public String toString() { return Integer.toString(value); }

	public int get() { return value; }

	public void set(int i) {
		// Both bounds are inclusive: with bounds 0 and 5, set(5) takes effect while set(6) and
		// set(-1) leave the value as it was.
		if(i >= min && i <= max) {
			value = i;
		}
	}

	/**
	 * The source's value is checked against this object's bounds, not the source's.
	 */
	public void set(BoundedSetting rhs) { set(rhs.value); }

	// -----------------------------------------------------------------------------------------
	// Comparators
	// -----------------------------------------------------------------------------------------
	public boolean equals(int i) { return value == i; }

	// -----------------------------------------------------------------------------------------
	// Private Fields
	// -----------------------------------------------------------------------------------------
	private final int min;
	private final int max;
	private int value;
}
