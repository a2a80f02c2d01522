/*
 * Checks two things QLSettings is expected to do, through its public calls only. Whitespace inside
 * a key is stripped, so a key typed with a space and a tab reaches the same single entry as the
 * DEVICE_GAIN_VALUE constant. Settings saved to a FileChannel also load back into a new instance
 * with the same values, types and count.
 */
package com.galvodor.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QLSettingsTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void keysLoseTheirWhitespace() {
        QLSettings settings = new QLSettings();
        settings.setValue("Device Gain\tValue", 12);
        QLInt gain = new QLInt();
        // This lookup by the constant succeeds only if the space and tab were removed from the
        // stored key. The QLInt holder passed in receives the stored value.
        assertTrue(settings.getValue(QLSettings.DEVICE_GAIN_VALUE, gain));
        assertEquals(12, gain.get());
        // A count of one shows the stripped key made a single entry.
        assertEquals(1, settings.size());

        // Leading and trailing spaces are expected to be stripped on removal too, so this removes
        // the entry set above.
        settings.remove(" Device GainValue ");
        QLString missing = new QLString("stale");
        assertFalse(settings.getValue(QLSettings.DEVICE_GAIN_VALUE, missing));
        // A failed lookup is expected to clear the holder, not leave its earlier value in place.
        assertEquals("", missing.get());
    }

    @Test
    public void savedSettingsLoadBack() throws Exception {
        QLSettings settings = new QLSettings();
        settings.setValue(QLSettings.DEVICE_DISTANCE, 55.5);
        settings.setValue(QLSettings.DEVICE_CALIBRATE_ENABLED, true);
        // The gain mode is given as a QLLong holder rather than a plain number, and it is read
        // back below into a QLLong as 1.
        settings.setValue(QLSettings.DEVICE_GAIN_MODE, new QLLong(1));
        File file = folder.newFile();
        try (FileChannel out = new FileOutputStream(file).getChannel()) {
            assertTrue(settings.save(out) > 0);
        }

        QLSettings loaded = new QLSettings();
        try (FileChannel in = new FileInputStream(file).getChannel()) {
            // load must report as many bytes as save wrote, which is the whole file.
            assertEquals(file.length(), loaded.load(in));
        }
        QLDouble distance = new QLDouble();
        QLBoolean calibrate = new QLBoolean();
        QLLong gainMode = new QLLong();
        assertTrue(loaded.getValue(QLSettings.DEVICE_DISTANCE, distance));
        assertTrue(loaded.getValue(QLSettings.DEVICE_CALIBRATE_ENABLED, calibrate));
        assertTrue(loaded.getValue(QLSettings.DEVICE_GAIN_MODE, gainMode));
        // A delta of 0 demands an exact round trip of the double.
        assertEquals(55.5, distance.get(), 0);
        assertTrue(calibrate.get());
        assertEquals(1, gainMode.get());
        assertEquals(3, loaded.size());
    }
}
