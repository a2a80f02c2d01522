/*
 * Mutable holder whose four point fields are created with it, so they start non-null, while both
 * flags start false.
 */
package com.galvodor.quicklink;

/**
 * What one frame tells of one eye.
 *
 * @see QLFrameData
 */
public class QLEyeData {
	public boolean			calibrated;
	public boolean			found;
	public double			pupilDiameter;
	public QLXYPairDouble	pupil = new QLXYPairDouble();
	public QLXYPairDouble	glint0 = new QLXYPairDouble();
	public QLXYPairDouble	glint1 = new QLXYPairDouble();
	public QLXYPairDouble	gazePoint = new QLXYPairDouble();
}
