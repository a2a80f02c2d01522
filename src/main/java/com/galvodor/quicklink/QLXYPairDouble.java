/*
 * Two public doubles, zero until assigned, with no behaviour of their own.
 */
package com.galvodor.quicklink;

/**
 * A pair of coordinates: a calibration bias, or an eye point of a frame.
 */
public class QLXYPairDouble {
	public double	x;
	public double	y;
}
