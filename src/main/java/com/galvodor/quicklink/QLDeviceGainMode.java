/*
 * Holds a gain control mode as a bounded int setting with two named values, AUTO and MANUAL, and
 * names the stored value in toString.
 */
package com.galvodor.quicklink;

/**
 * The possible gain control modes.
 */
public class QLDeviceGainMode extends BoundedSetting
{
    /** Automatically determined gain. */
    public static final int AUTO = 0;

    /** Manually set gain. */
    public static final int MANUAL = 1;

    public QLDeviceGainMode()
    {
        this(AUTO);
    }

    public QLDeviceGainMode(int value)
    {
        // Passes the lowest constant, the highest constant and then AUTO, the same value the
        // no-argument constructor uses.
        super(AUTO, MANUAL, AUTO);
        this.set(value);
    }

    public QLDeviceGainMode(QLDeviceGainMode src)
    {
        super(src);
    }

    @Override
    public String toString()
    {
        switch (this.get()) {
        case AUTO: {
            return "QLDeviceGainMode.AUTO";
        }
        case MANUAL: {
            return "QLDeviceGainMode.MANUAL";
        }
        }

        // Reached only when get() returns neither 0 nor 1.
        return super.toString() + " - INVALID!";
    }
}
