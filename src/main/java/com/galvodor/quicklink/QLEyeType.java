/*
 * Eye selector held as a BoundedSetting integer with two values, LEFT 0 and RIGHT 1, which are
 * passed as the first two superclass arguments with LEFT as the third.
 */
package com.galvodor.quicklink;

public class QLEyeType extends BoundedSetting {

	// -----------------------------------------------------------------------------------------
	// Definitions
	// -----------------------------------------------------------------------------------------
	public static final int LEFT = 0;
	public static final int RIGHT = 1;

	// -----------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------
	public QLEyeType() { this(LEFT); }
	public QLEyeType(int val) { super(LEFT, RIGHT, LEFT); set(val); }
	public QLEyeType(QLEyeType qlet) { super(qlet); }

	// -----------------------------------------------------------------------------------------
	// Setters/Getters
	// -----------------------------------------------------------------------------------------
	@Override
	public String toString() {
		String temp;
		// A value other than 0 or 1 prints the inherited text followed by " - INVALID!".
		switch(get()) {
		case LEFT:
			temp = "QLEyeType.LEFT";
			break;
		case RIGHT:
			temp = "QLEyeType.RIGHT";
			break;
		default:
			temp = super.toString() + " - INVALID!";
		}
		return temp;
	}

}
