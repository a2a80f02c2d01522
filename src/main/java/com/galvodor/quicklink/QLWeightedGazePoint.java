/*
 * Public fields only; valid starts false, so an unfilled point reads as invalid.
 */
package com.galvodor.quicklink;

/**
 * The gaze point of both eyes together, with the weight each eye was given.
 *
 * @see QLFrameData
 */
public class QLWeightedGazePoint {
	public boolean	valid;
	public double	x;
	public double	y;
	public double	leftWeight;
	public double	rightWeight;
}
