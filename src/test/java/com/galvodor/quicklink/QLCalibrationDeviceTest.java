/*
 * Runs calibration sessions on a device from TrackerTestBase.connect: targets are calibrated
 * blocking and non-blocking, scored, finished, biased and applied, both directly and after a save
 * and load through a temporary file. It also checks that a session can be restarted with another
 * type and cancelled, and that applyCalibration refuses well-formed bytes the device did not
 * produce. Non-blocking progress is waited for with await from the base class.
 */
package com.galvodor.quicklink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Calibration sessions on the tracker stand-in. */
public class QLCalibrationDeviceTest extends TrackerTestBase {
    /**
     * JUnit creates a fresh folder for each test and deletes it afterwards, so the files from
     * saveAndLoad need no cleanup.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final QLEyeType left = new QLEyeType(QLEyeType.LEFT);

    /** A copy of the calibration through a file. */
    private QLCalibration saveAndLoad(QLCalibration calibration) throws Exception {
        File file = folder.newFile();
        QLCalibration loaded = new QLCalibration();
        try (FileChannel fc = new RandomAccessFile(file, "rw").getChannel()) {
            calibration.save(fc);
            // Rewound because save leaves the position after what it wrote.
            fc.position(0);
            loaded.load(fc);
        }
        return loaded;
    }

    @Test
    public void calibratesEachTargetAndApplies() throws Exception {
        QLDevice device = connect();
        QLCalibration calibration = new QLCalibration();
        assertTrue(calibration.start(device, new QLCalibrationType(QLCalibrationType.T_5)));
        QLCalibrationTarget[] targets = calibration.getTargets();
        // T_5 asks for five targets.
        assertEquals(5, targets.length);

        int last = targets.length - 1;
        for (int i = 0; i < last; i++) {
            // A blocking call returns once the target is done, so its status already reads OK.
            assertTrue(calibration.calibrate(targets[i], 2000, true));
            assertEquals(QLCalibrationTargetStatus.OK, calibration.getTargetStatus(targets[i]).get());
        }
        // the last without blocking: it is calibrating until the device is done with it. Any
        // target's done notice releases a blocking calibrate, so none follows this one.
        assertTrue(calibration.calibrate(targets[last], 2000, false));
        assertEquals(QLCalibrationTargetStatus.CALIBRATING, calibration.getTargetStatus(targets[last]).get());
        await(() -> calibration.getTargetStatus(targets[last]).equals(QLCalibrationTargetStatus.OK));
        QLCalibrationScore[] scores = new QLCalibrationScore[targets.length];
        for (int i = 0; i < targets.length; i++) {
            scores[i] = calibration.getScoring(targets[i], left);
            assertNotNull(scores[i]);
            // Each left-eye score lies above 0 and at most 1.
            assertTrue(scores[i].score > 0 && scores[i].score <= 1);
            assertNotNull(calibration.getScoring(targets[i], new QLEyeType(QLEyeType.RIGHT)));
        }
        assertTrue(calibration.finish());

        // after finish, the stored result answers without a device
        assertArrayEquals(targets, calibration.getTargets());
        // The same object as before finish, so finish keeps the scores fetched during the session.
        assertSame(scores[2], calibration.getScoring(targets[2], left));

        // The bias is added to the finished calibration before it is applied.
        calibration.addBias(left, 0.01, -0.02);
        assertTrue(device.applyCalibration(calibration));
        // The copy read back from the file is accepted as well.
        assertTrue(device.applyCalibration(saveAndLoad(calibration)));
    }

    @Test
    public void cancelEndsTheSession() {
        QLDevice device = connect();
        QLCalibration calibration = new QLCalibration();
        assertTrue(calibration.start(device, new QLCalibrationType(QLCalibrationType.T_5)));
        // starting again on the same object keeps it attached
        assertTrue(calibration.start(device, new QLCalibrationType(QLCalibrationType.T_9)));
        QLCalibrationTarget[] targets = calibration.getTargets();
        assertEquals(9, targets.length);
        assertTrue(calibration.cancel());

        // After cancel the session is gone, so calibrate fails with CALIBRATION_NOT_STARTED.
        assertFalse(calibration.calibrate(targets[0], 2000, true));
        assertEquals(QLError.CALIBRATION_NOT_STARTED, calibration.getLastError().get());
    }

    @Test
    public void bytesTheDeviceNeverProducedAreRefused() throws Exception {
        QLDevice device = connect();
        File file = folder.newFile();
        QLCalibration forged = new QLCalibration();
        try (FileChannel fc = new RandomAccessFile(file, "rw").getChannel()) {
            // Writes a length of 24 and then 24 bytes that begin with a fixed int and are
            // otherwise zero, so load accepts them as well-formed data.
            fc.write(ByteBuffer.wrap(ByteBuffer.allocate(8 + 24).putLong(24).putInt(0x43414C31).array()));
            fc.position(0);
            forged.load(fc);
        }
        // The device rejects the data, and the error is INTERNAL rather than a file error.
        assertFalse(device.applyCalibration(forged));
        assertEquals(QLError.INTERNAL, device.getLastError().get());
    }
}
