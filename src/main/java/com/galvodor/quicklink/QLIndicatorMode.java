/*
 * Indicator mode held as a BoundedSetting integer from OFF 0 to RIGHT_EYE_STATUS_FILTERED 5, with
 * toString naming each mode.
 */
package com.galvodor.quicklink;

public class QLIndicatorMode extends BoundedSetting {

	// -----------------------------------------------------------------------------------------
	// Definitions
	// -----------------------------------------------------------------------------------------
	public static final int OFF = 0;
	public static final int ON = 1;

	public static final int LEFT_EYE_STATUS = 2;
	public static final int RIGHT_EYE_STATUS = 3;
	public static final int LEFT_EYE_STATUS_FILTERED = 4;
	public static final int RIGHT_EYE_STATUS_FILTERED = 5;

	// -----------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------
	public QLIndicatorMode() { this(OFF); }
	/**
	 * OFF and RIGHT_EYE_STATUS_FILTERED, the ends of the 0 to 5 range, are the first two
	 * superclass arguments and OFF is the third; a mode constant above 5 would need this upper
	 * argument changed.
	 */
	public QLIndicatorMode(int val) { super(OFF, RIGHT_EYE_STATUS_FILTERED, OFF); set(val); }
	public QLIndicatorMode(QLIndicatorMode qlim) { super(qlim); }

	// -----------------------------------------------------------------------------------------
	// Setters/Getters
	// -----------------------------------------------------------------------------------------
	@Override
	public String toString() {
		String ret;
		// Each of the six modes has its own name; any other value prints the inherited text plus "
		// - INVALID!".
		switch(get()) {
		case OFF:
			ret = "QLIndicatorMode.OFF";
			break;
		case ON:
			ret = "QLIndicatorMode.ON";
			break;
		case LEFT_EYE_STATUS:
			ret = "QLIndicatorMode.LEFT_EYE_STATUS";
			break;
		case RIGHT_EYE_STATUS:
			ret = "QLIndicatorMode.RIGHT_EYE_STATUS";
			break;
		case LEFT_EYE_STATUS_FILTERED:
			ret = "QLIndicatorMode.LEFT_EYE_STATUS_FILTERED";
			break;
		case RIGHT_EYE_STATUS_FILTERED:
			ret = "QLIndicatorMode.RIGHT_EYE_STATUS_FILTERED";
			break;
		default:
			ret = super.toString() + " - INVALID!";
		}
		return ret;
	}

}
