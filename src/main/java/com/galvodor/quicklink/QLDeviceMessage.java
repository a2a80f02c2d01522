/*
 * Holds a device message type as a bounded int setting with the two named values NONE and STATUS,
 * and names the stored value in toString.
 */
package com.galvodor.quicklink;

/**
 * The possible device message types.
 * 
 * @see QLDevice#importSettings(QLSettings)
 * @see QLDevice#exportSettings(QLSettings)
 */
public class QLDeviceMessage extends BoundedSetting
{
	/** No message. */
	public static final int NONE = 0;

	/** Device status message. */
	public static final int STATUS = 1;

	public QLDeviceMessage()
    {
        this(NONE);
    }

    public QLDeviceMessage(int value)
    {
        // NONE is passed both as the lowest constant and as the third argument, matching the value
        // the no-argument constructor uses.
        super(NONE, STATUS, NONE);
        this.set(value);
    }

    public QLDeviceMessage(QLDeviceMessage src)
    {
        super(src);
    }

    @Override
    public String toString()
    {
        switch (this.get()) {
        case NONE: {
            return "QLDeviceMessage.NONE";
        }

        case STATUS: {
            return "QLDeviceMessage.STATUS";
        }
        }

        // Reached only when get() returns neither 0 nor 1.
        return super.toString() + " - INVALID!";
    }
}
