package com.galvodor.quicklink;

/**
 * The possible settings for the eyes that are used.
 * 
 * @see QLDevice#importSettings(QLSettings)
 * @see QLDevice#exportSettings(QLSettings)
 */
public class QLDeviceEyesToUse extends BoundedSetting
{
    /** Left eye. */
    public static final int LEFT = 0;

    /** Right eye. */
    public static final int RIGHT = 1;

    /** Left or right eye. */
    public static final int LEFT_OR_RIGHT = 2;

    /** Left and right eyes. */
    public static final int LEFT_AND_RIGHT = 3;

    public QLDeviceEyesToUse()
    {
        this(LEFT_OR_RIGHT);
    }

    public QLDeviceEyesToUse(int value)
    {
        // LEFT and LEFT_AND_RIGHT are the lowest and highest constants. LEFT_OR_RIGHT matches the
        // no-argument default.
        super(LEFT, LEFT_AND_RIGHT, LEFT_OR_RIGHT);
        this.set(value);
    }

    public QLDeviceEyesToUse(QLDeviceEyesToUse src)
    {
        super(src);
    }

    @Override
    public String toString()
    {
        switch (this.get()) {
        case LEFT: {
            return "QLDeviceEyesToUse.LEFT";
        }

        case RIGHT: {
            return "QLDeviceEyesToUse.RIGHT";
        }

        case LEFT_OR_RIGHT: {
            return "QLDeviceEyesToUse.LEFT_OR_RIGHT";
        }

        case LEFT_AND_RIGHT: {
            return "QLDeviceEyesToUse.LEFT_AND_RIGHT";
        }
        }

        // Values outside the four constants print the base text with an INVALID marker.
        return super.toString() + " - INVALID!";
    }
}
