/*
 * Bounded integer setting that holds a calibration target's state as one of five codes, from OK to
 * NO_DATA; toString maps each code to its constant name.
 */
package com.galvodor.quicklink;

public class QLCalibrationTargetStatus extends BoundedSetting {
    public static final int OK = 0;
    public static final int CALIBRATING = 1;
    public static final int NO_LEFT_DATA = 2;
    public static final int NO_RIGHT_DATA = 3;
    public static final int NO_DATA = 4;

    public QLCalibrationTargetStatus() {
        this(NO_DATA);
    }

    public QLCalibrationTargetStatus(int value) {
        // Passes OK and NO_DATA, the lowest and highest codes, plus NO_DATA to the base class,
        // then stores the requested value through set.
        super(OK, NO_DATA, NO_DATA);
        set(value);
    }

    public QLCalibrationTargetStatus(QLCalibrationTargetStatus rhs) {
        super(rhs);
    }

    @Override
    public String toString() {
        String result = null;
        switch(get()) {
            case OK:
                result = "QLCalibrationTargetStatus.OK"; break;
            case CALIBRATING:
                result = "QLCalibrationTargetStatus.CALIBRATING"; break;
            case NO_LEFT_DATA:
                result = "QLCalibrationTargetStatus.NO_LEFT_DATA"; break;
            case NO_RIGHT_DATA:
                result = "QLCalibrationTargetStatus.NO_RIGHT_DATA"; break;
            case NO_DATA:
                result = "QLCalibrationTargetStatus.NO_DATA"; break;
            default:
                // Reached only when the stored value is outside the five codes; keeps the base
                // class text and adds a marker.
                result = super.toString() + " - INVALID!";
        }
        return result;
    }

}
