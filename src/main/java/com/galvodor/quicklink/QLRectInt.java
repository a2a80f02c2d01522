/*
 * Four public ints with no checks; negative sizes are not refused.
 */
package com.galvodor.quicklink;

/**
 * Rectangle in whole pixels, such as the region of interest of an image.
 */
public class QLRectInt {
	public int		x;
	public int		y;
	public int		width;
	public int		height;
}
