package com.galvodor.quicklink;

/**
 * Identification information of an eye tracking device.
 * 
 * @see QLDevice#getInfo()
 */
public class QLDeviceInfo
{
	/** The width of the image sensor in pixels. */
    public int sensorWidth = 0;

    /** The height of the image sensor in pixels. */
    public int sensorHeight = 0;

    /** The serial number string of the device. */
    public String serialNumber = new String();

    /** The string representation of the device model name. */
    public String modelName = new String();

    public String firmwareVersion;

    public QLDeviceInfo() {
	}

	public QLDeviceInfo(QLDeviceInfo src)
	{
        sensorWidth = src.sensorWidth;
        sensorHeight = src.sensorHeight;
        // The Strings are shared rather than copied, which is harmless since String is immutable.
        serialNumber = src.serialNumber;
        modelName = src.modelName;
        firmwareVersion = src.firmwareVersion;
    }
}
