/*
 * Mutable holder of public fields; id, x and y start at zero.
 */
package com.galvodor.quicklink;

/**
 * A calibration target as the device places it.
 *
 * @see QLCalibration#getTargets()
 */
public class QLCalibrationTarget {
	public int		id;
	public float	x;
	public float	y;
}
