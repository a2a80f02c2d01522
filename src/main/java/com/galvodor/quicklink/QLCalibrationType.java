/*
 * Bounded integer setting that selects a calibration pattern among T_5, T_9 and T_16 and defaults
 * to T_16; QLCalibration.start sends its value to the device.
 */
package com.galvodor.quicklink;

public class QLCalibrationType extends BoundedSetting {

    public static final int T_5 = 0;
    public static final int T_9 = 1;
    public static final int T_16 = 2;

    public QLCalibrationType() {
        this(T_16);
    }

    public QLCalibrationType(int value) {
        // The lowest code, the highest code and T_16 go to the base class, then set applies the
        // requested value.
        super(T_5, T_16, T_16);
        set(value);
    }

    public QLCalibrationType(QLCalibrationType rhs) {
        super(rhs);
    }

    @Override
    public String toString() {
        String result = null;
        switch(get()) {
            case T_5:
                result = "QLCalibrationType.T_5"; break;
            case T_9:
                result = "QLCalibrationType.T_9"; break;
            case T_16:
                result = "QLCalibrationType.T_16"; break;
            default:
                result = super.toString() + " - INVALID!";
        }
        return result;
    }

}
