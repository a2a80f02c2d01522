/*
 * Indicator side held as a BoundedSetting integer with two values, LEFT 0 and RIGHT 1, which are
 * passed as the first two superclass arguments with LEFT as the third.
 */
package com.galvodor.quicklink;

public class QLIndicatorType extends BoundedSetting {

	// -----------------------------------------------------------------------------------------
	// Definitions
	// -----------------------------------------------------------------------------------------
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	// -----------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------
	public QLIndicatorType() { this(LEFT); }
	public QLIndicatorType(int val) { super(LEFT, RIGHT, LEFT); set(val); }
	public QLIndicatorType(QLIndicatorType qlit) { super(qlit); }

	// -----------------------------------------------------------------------------------------
	// Setters/Getters
	// -----------------------------------------------------------------------------------------
	@Override
	public String toString() {
		String temp;
		// Values other than LEFT or RIGHT print the inherited text followed by " - INVALID!".
		switch(get()) {
		case LEFT:
			temp = "QLIndicatorType.LEFT";
			break;
		case RIGHT:
			temp = "QLIndicatorType.RIGHT";
			break;
		default:
			temp = super.toString() + " - INVALID!";
		}
		return temp;
	}

}
