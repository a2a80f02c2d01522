/*
 * Public fields only; the device tests expect score above 0 and at most 1.
 */
package com.galvodor.quicklink;

/**
 * The result of calibrating one target for one eye.
 *
 * @see QLCalibration#getScoring(QLCalibrationTarget, QLEyeType)
 */
public class QLCalibrationScore {
	public float	x;
	public float	y;
	public float	score;
}
