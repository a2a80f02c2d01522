/*
 * Uses a device from TrackerTestBase.connect to check three things. Settings written by
 * importSettings come back through exportSettings. An indicator keeps the mode and color set on it
 * while the other stays off. calibrateEyeRadius needs a positive distance.
 */
package com.galvodor.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Settings, indicators and eye radius, on the tracker stand-in. */
public class QLDeviceSettingsTest extends TrackerTestBase {

    @Test
    public void exportReadsBackWhatWasImported() {
        QLDevice device = connect();
        QLSettings settings = new QLSettings();
        settings.setValue(QLSettings.DEVICE_GAIN_VALUE, 12);
        settings.setValue(QLSettings.DEVICE_DISTANCE, 55.5);
        assertTrue(device.importSettings(settings));

        // A fresh QLSettings names the keys to read; exportSettings fills in their values.
        QLSettings read = new QLSettings();
        read.add(QLSettings.DEVICE_GAIN_VALUE);
        read.add(QLSettings.DEVICE_DISTANCE);
        assertTrue(device.exportSettings(read));
        QLInt gain = new QLInt();
        // The distance, imported as 55.5, is read back as a QLDouble and compared exactly.
        QLDouble distance = new QLDouble();
        assertTrue(read.getValue(QLSettings.DEVICE_GAIN_VALUE, gain));
        assertTrue(read.getValue(QLSettings.DEVICE_DISTANCE, distance));
        assertEquals(12, gain.get());
        assertEquals(55.5, distance.get(), 0);
    }

    @Test
    public void indicatorKeepsItsModeAndColor() {
        QLDevice device = connect();
        QLColor orange = new QLColor(255, 128, 0, 16);
        QLIndicatorType right = new QLIndicatorType(QLIndicatorType.RIGHT);
        assertTrue(device.setIndicator(right, new QLIndicatorMode(QLIndicatorMode.ON), orange));

        // getIndicator writes into the holders passed in.
        QLIndicatorMode mode = new QLIndicatorMode();
        QLColor color = new QLColor();
        assertTrue(device.getIndicator(right, mode, color));
        assertEquals(QLIndicatorMode.ON, mode.get());
        // Colors are compared by their get() values.
        assertEquals(orange.get(), color.get());
        // The left indicator, never set, reads OFF.
        assertTrue(device.getIndicator(new QLIndicatorType(QLIndicatorType.LEFT), mode, color));
        assertEquals(QLIndicatorMode.OFF, mode.get());
    }

    @Test
    public void eyeRadiusNeedsAPositiveDistance() {
        QLDevice device = connect();
        QLFloat left = new QLFloat();
        QLFloat right = new QLFloat();
        assertTrue(device.calibrateEyeRadius(600, left, right));
        assertTrue(left.get() > 0 && right.get() > 0);

        // A distance of 0 is refused with INPUT_INVALID.
        assertFalse(device.calibrateEyeRadius(0, left, right));
        assertEquals(QLError.INPUT_INVALID, device.getLastError().get());
    }
}
