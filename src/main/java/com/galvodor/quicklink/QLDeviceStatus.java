package com.galvodor.quicklink;

/**
 * A value that represents the current status of an eye tracking device.
 * 
 * @see QLDevice
 */
public class QLDeviceStatus extends BoundedSetting
{
	/** Device is unavailable. */
	public static final int UNAVAILABLE = 0;

	/** Device is stopped. */
	public static final int STOPPED = 1;

	/** Device is initialized. */
	public static final int INITIALIZED = 2;

	/** Device is started. */
	public static final int STARTED = 3;

	public QLDeviceStatus()
    {
        this(UNAVAILABLE);
    }

    public QLDeviceStatus(int value)
    {
        // UNAVAILABLE and STARTED are the lowest and highest constants. UNAVAILABLE is also the
        // default, the state a reset device starts in.
        super(UNAVAILABLE, STARTED, UNAVAILABLE);
        this.set(value);
    }

    public QLDeviceStatus(QLDeviceStatus src)
    {
        super(src);
    }

    @Override
    public String toString()
    {
        switch (this.get()) {
        case UNAVAILABLE: {
            return "QLDeviceStatus.UNAVAILABLE";
        }

        case STOPPED: {
            return "QLDeviceStatus.STOPPED";
        }

        case INITIALIZED: {
            return "QLDeviceStatus.INITIALIZED";
        }

        case STARTED: {
            return "QLDeviceStatus.STARTED";
        }
        }

        // Values outside the four constants print the base text with an INVALID marker.
        return super.toString() + " - INVALID!";
    }
}
