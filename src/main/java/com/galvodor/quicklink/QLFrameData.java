/*
 * Mutable container; focus and distance start at zero and device at null until set, and imageData
 * holds the pixels the tests read as a ByteBuffer.
 */
package com.galvodor.quicklink;

/**
 * One frame of eye data with its image, as QLDevice.getFrame hands it out. Every part is created
 * with the frame, so the handlers fill fields without checks.
 *
 * @see QLDevice#getFrame(int)
 */
public class QLFrameData {
	public QLImageData			imageData = new QLImageData();
	public QLEyeData			leftEye = new QLEyeData();
	public QLEyeData			rightEye = new QLEyeData();
	public QLWeightedGazePoint	weightedGazePoint = new QLWeightedGazePoint();
	public double				focus;
	public double				distance;
	public QLDevice				device;
}
