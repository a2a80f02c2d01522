/*
 * Public-field holder for one image frame: its pixel buffer, size, timestamp, gain, frame number,
 * region of interest and scale factor.
 */
package com.galvodor.quicklink;

import java.nio.ByteBuffer;

public class QLImageData {
	public ByteBuffer	pixelData;
	public int			width;
	public int			height;
	public double		timestamp;
	public int			gain;
	public int			frameNumber;
	public QLRectInt	roi;
	public double   	scaleFactor;

	// -----------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------
	public QLImageData() {
		pixelData = null;
		width = 0;
		height = 0;
		timestamp = 0.0;
		gain = 0;
		frameNumber = 0;
		scaleFactor = 0.0;
		roi = new QLRectInt();
	}

	public QLImageData(QLImageData imageData) {
		// Shallow copy: pixelData and roi are shared references, so changes through either object
		// show in both.
		pixelData = imageData.pixelData;
		width = imageData.width;
		height = imageData.height;
		timestamp = imageData.timestamp;
		gain = imageData.gain;
		frameNumber = imageData.frameNumber;
		roi = imageData.roi;
		scaleFactor = imageData.scaleFactor;
	}

}
