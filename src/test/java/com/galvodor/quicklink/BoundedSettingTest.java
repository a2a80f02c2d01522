/*
 * Checks through QLError, QLCalibrationType, QLDeviceStatus and QLIndicatorMode that out-of-range
 * values are refused and that copies carry their bounds.
 */
package com.galvodor.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BoundedSettingTest {

    @Test
    public void valuesOutsideTheBoundsAreRefused() {
        // FILE_IO + 1 lies past the upper bound, so the error keeps its default SUCCESS.
        QLError error = new QLError(QLError.FILE_IO + 1);
        assertEquals(QLError.SUCCESS, error.get());
        error.set(QLError.TIMEOUT);
        // -1 lies below the lower bound, so TIMEOUT stays.
        error.set(-1);
        assertTrue(error.equals(QLError.TIMEOUT));
        assertEquals("QLError.TIMEOUT", error.toString());

        // the default holds until a value in bounds is set
        assertEquals(QLCalibrationType.T_16, new QLCalibrationType(7).get());
        assertEquals(QLDeviceStatus.UNAVAILABLE, new QLDeviceStatus().get());
    }

    @Test
    public void copiesKeepValueAndBounds() {
        QLIndicatorMode mode = new QLIndicatorMode(QLIndicatorMode.LEFT_EYE_STATUS);
        QLIndicatorMode copy = new QLIndicatorMode(mode);
        // The copy refuses the value past the upper bound too, which shows it holds the original's
        // bounds.
        copy.set(QLIndicatorMode.RIGHT_EYE_STATUS_FILTERED + 1);
        assertEquals(QLIndicatorMode.LEFT_EYE_STATUS, copy.get());

        QLError error = new QLError();
        error.set(new QLError(QLError.INPUT_INVALID));
        assertEquals(QLError.INPUT_INVALID, error.get());
    }
}
