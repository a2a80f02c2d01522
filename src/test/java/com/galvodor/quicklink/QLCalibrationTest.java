/*
 * Exercises QLCalibration with no device. The file holds an 8-byte big-endian length followed by
 * that many bytes, and load and save return the total count. Malformed files must fail with
 * FILE_IO without moving the channel, and session calls before start must fail with
 * CALIBRATION_NOT_STARTED.
 */
package com.galvodor.quicklink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** A calibration's file and its errors, with no device. */
public class QLCalibrationTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Writes the contents and rewinds, so load reads from the first byte; callers close the
     * channel.
     */
    private FileChannel channel(byte[] contents) throws Exception {
        File file = folder.newFile();
        FileChannel fc = new RandomAccessFile(file, "rw").getChannel();
        fc.write(ByteBuffer.wrap(contents));
        fc.position(0);
        return fc;
    }

    @Test
    public void savedCalibrationLoadsBack() throws Exception {
        byte[] data = {9, 8, 7};
        QLCalibration calibration = new QLCalibration();
        // 8 bytes for the length 3 plus the 3 data bytes make 11, the count load returns.
        try (FileChannel fc = channel(ByteBuffer.allocate(11).putLong(3).put(data).array())) {
            assertEquals(11, calibration.load(fc));
        }
        try (FileChannel fc = channel(new byte[0])) {
            // save writes the same 11 bytes into the empty file.
            assertEquals(11, calibration.save(fc));
            fc.position(0);
            QLCalibration loaded = new QLCalibration();
            assertEquals(11, loaded.load(fc));
            assertArrayEquals(data, loaded.getData());
        }
    }

    @Test
    public void shortOrBadFilesGiveError10AndLeaveThePosition() throws Exception {
        QLCalibration calibration = new QLCalibration();
        // Five bytes cannot hold the 8-byte length.
        try (FileChannel fc = channel(new byte[5])) {
            assertEquals(0, calibration.load(fc));
            assertEquals(QLError.FILE_IO, calibration.getLastError().get());
        }
        byte[] negative = ByteBuffer.allocate(8).putLong(-1).array();
        // Ten bytes announce a length of 4, but only 2 follow.
        byte[] truncated = ByteBuffer.allocate(10).putLong(4).array();
        for (byte[] contents : new byte[][] {negative, truncated}) {
            try (FileChannel fc = channel(contents)) {
                assertEquals(0, calibration.load(fc));
                assertEquals(QLError.FILE_IO, calibration.getLastError().get());
                // A failed load leaves the channel where it was.
                assertEquals(0, fc.position());
            }
        }
        // No load succeeded, so the calibration still has no data.
        assertNull(calibration.getData());
    }

    @Test
    public void callsWithoutASessionGiveError8() {
        QLCalibration calibration = new QLCalibration();
        QLCalibrationTarget target = new QLCalibrationTarget();
        assertFalse(calibration.calibrate(target, 100, true));
        assertEquals(QLError.CALIBRATION_NOT_STARTED, calibration.getLastError().get());
        // The error is overwritten between calls so that each assertion checks the code left by
        // the call just made.
        calibration.getLastError().set(0);
        // Without a session, getTargetStatus answers null.
        assertNull(calibration.getTargetStatus(target));
        assertEquals(QLError.CALIBRATION_NOT_STARTED, calibration.getLastError().get());
        calibration.getLastError().set(0);
        assertFalse(calibration.finish());
        assertEquals(QLError.CALIBRATION_NOT_STARTED, calibration.getLastError().get());
        calibration.getLastError().set(0);
        assertFalse(calibration.cancel());
        assertEquals(QLError.CALIBRATION_NOT_STARTED, calibration.getLastError().get());
    }
}
