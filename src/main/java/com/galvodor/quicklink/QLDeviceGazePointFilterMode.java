package com.galvodor.quicklink;

/**
 * The gaze point output filter mode of the eye tracking system.
 * 
 * @see QLDevice#importSettings(QLSettings)
 * @see QLDevice#exportSettings(QLSettings)
 */
public class QLDeviceGazePointFilterMode extends BoundedSetting
{
    /** No filter will be applied. */
    public static final int NONE = 0;

    /** Median filter over a number of frames. */
    public static final int MEDIAN_FRAMES = 1;

    /** Median filter over a time window. */
    public static final int MEDIAN_TIME = 2;

    /** Heuristic filter over a number of frames. */
    public static final int HEURISTIC_FRAMES = 3;

    /** Heuristic filter over a time window. */
    public static final int HEURISTIC_TIME = 4;

    /** Filter weighted by the previous frame; the default. */
    public static final int WEIGHTED_PREVIOUS_FRAME = 5;

    public QLDeviceGazePointFilterMode()
    {
        this(WEIGHTED_PREVIOUS_FRAME);
    }

    public QLDeviceGazePointFilterMode(int value)
    {
        // NONE and WEIGHTED_PREVIOUS_FRAME are the lowest and highest constants, and
        // WEIGHTED_PREVIOUS_FRAME also matches the no-argument default. A new constant above it
        // would lie past the second argument.
        super(NONE, WEIGHTED_PREVIOUS_FRAME, WEIGHTED_PREVIOUS_FRAME);
        this.set(value);
    }

    public QLDeviceGazePointFilterMode(QLDeviceGazePointFilterMode src)
    {
        super(src);
    }

    @Override
    public String toString()
    {
        switch (this.get()) {
        case NONE: {
            return "QLDeviceGazePointFilterMode.NONE";
        }

        case MEDIAN_FRAMES: {
            return "QLDeviceGazePointFilterMode.MEDIAN_FRAMES";
        }

        case MEDIAN_TIME: {
            return "QLDeviceGazePointFilterMode.MEDIAN_TIME";
        }

        case HEURISTIC_FRAMES: {
            return "QLDeviceGazePointFilterMode.HEURISTIC_FRAMES";
        }

        case HEURISTIC_TIME: {
            return "QLDeviceGazePointFilterMode.HEURISTIC_TIME";
        }

        case WEIGHTED_PREVIOUS_FRAME: {
            return "QLDeviceGazePointFilterMode.WEIGHTED_PREVIOUS_FRAME";
        }
        }

        // Values outside the six constants print the base text with an INVALID marker.
        return super.toString() + " - INVALID!";
    }
}
