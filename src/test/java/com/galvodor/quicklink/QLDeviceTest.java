/*
 * Drives QLDevice against the EyeTracker held by the base class. It covers connection and its
 * notices, a refused permission, device info, streaming and stopping, and reconnects, including to
 * a tracker attached after enumerate. It ends with cleanup followed by a fresh enumerate. Notices
 * collect in the base class's notices list, and await and awaitConnected wait on them.
 */
package com.galvodor.quicklink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.nio.ByteBuffer;

import org.junit.Test;

import standin.EyeTracker;

/** Connecting, identifying, streaming, reconnecting and cleaning up, on the tracker stand-in. */
public class QLDeviceTest extends TrackerTestBase {

    @Test
    public void connects() {
        QLDevice device = connect();
        // connect returns with the device already INITIALIZED.
        assertEquals(QLDeviceStatus.INITIALIZED, device.getStatus().get());
        // one notice before connecting, one once connected
        await(() -> notices.size() >= 2);
        for (Object notice : notices) {
            // Every notice carries the same QLDevice object.
            assertSame(device, notice);
        }
    }

    @Test
    public void permissionDeniedLeavesTheDeviceUnavailable() {
        // Attaching with false makes the permission request fail.
        tracker = EyeTracker.attach(context, false);
        QLDevice device = QLDevice.enumerate(context, handler, true)[0];
        // one notice before connecting, one when the connection failed
        await(() -> notices.size() >= 2);
        assertEquals(QLDeviceStatus.UNAVAILABLE, device.getStatus().get());
        // With no connection there is no info, and the error is DEVICE_IO.
        assertNull(device.getInfo());
        assertEquals(QLError.DEVICE_IO, device.getLastError().get());
    }

    @Test
    public void identifies() {
        QLDevice device = connect();
        QLDeviceInfo info = device.getInfo();
        assertNotNull(info);
        assertEquals(tracker.width, info.sensorWidth);
        assertEquals(tracker.height, info.sensorHeight);
        assertEquals(tracker.serial, info.serialNumber);
        assertEquals(tracker.model, info.modelName);
        // The firmware version joins major, minor, patch and build with dots.
        assertEquals(tracker.major + "." + tracker.minor + "." + tracker.patch + "." + tracker.build,
                info.firmwareVersion);
        // The copy constructor keeps the firmware version.
        assertEquals(info.firmwareVersion, new QLDeviceInfo(info).firmwareVersion);
        // toString gives the model name and serial number in this fixed form.
        assertEquals("Model Name: " + tracker.model + ", Serial Number: " + tracker.serial,
                device.toString());
    }

    @Test
    public void streamsEyeDataWithImages() {
        QLDevice device = connect();
        assertTrue(device.start());
        assertEquals(QLDeviceStatus.STARTED, device.getStatus().get());

        // the first frames may come before the first image: wait for frames with pixels
        QLFrameData first = device.getFrame(500);
        assertNotNull(first);
        QLFrameData frame = first;
        // Up to 40 more frames are read until one is newer than the first and has a darkest pixel
        // of 16.
        for (int i = 0; i < 40 && (frame.imageData.frameNumber <= first.imageData.frameNumber
                || darkest(frame.imageData.pixelData) != 16); i++) {
            frame = device.getFrame(500);
            // If a frame is null, the failure message is the last error's text.
            assertNotNull(device.getLastError().toString(), frame);
        }
        assertTrue(frame.imageData.frameNumber > first.imageData.frameNumber);
        assertEquals(tracker.width, frame.imageData.width);
        assertTrue(frame.leftEye.found);
        // pixels of the stream: a dark pupil on a lighter ground, not an empty buffer
        assertEquals(tracker.width * tracker.height, frame.imageData.pixelData.remaining());
        assertEquals(16, darkest(frame.imageData.pixelData));

        assertTrue(device.stop());
        assertEquals(QLDeviceStatus.STOPPED, device.getStatus().get());
        // a frame sent before the stop may still be queued
        for (int i = 0; i < 5 && frame != null; i++) {
            frame = device.getFrame(300);
        }
        assertNull(frame);
        // A wait that gets no frame ends with TIMEOUT.
        assertEquals(QLError.TIMEOUT, device.getLastError().get());
    }

    /**
     * Scans with absolute get(i), so the buffer's position is left as it was, and masks with 0xFF
     * to read each byte as 0 to 255.
     */
    private static int darkest(ByteBuffer pixels) {
        int darkest = 255;
        for (int i = pixels.position(); i < pixels.limit(); i++) {
            darkest = Math.min(darkest, pixels.get(i) & 0xFF);
        }
        return darkest;
    }

    @Test
    public void reconnects() {
        QLDevice device = connect();
        // After tryReconnect, the test waits for the device to connect again before using it.
        device.tryReconnect();
        awaitConnected(device);
        // A stop right after reconnecting succeeds and leaves SUCCESS as the last error.
        assertTrue(device.stop());
        assertEquals(QLError.SUCCESS, device.getLastError().get());
    }

    @Test
    public void reconnectsToATrackerAttachedAfterEnumerate() {
        // No tracker is attached yet when enumerating.
        QLDevice device = QLDevice.enumerate(context, handler, true)[0];
        // one notice before connecting, one when no tracker was found
        await(() -> notices.size() >= 2);
        assertEquals(QLDeviceStatus.UNAVAILABLE, device.getStatus().get());

        // The tracker attached now is found by tryReconnect on the same device object.
        tracker = EyeTracker.attach(context, true);
        device.tryReconnect();
        awaitConnected(device);
        assertNotNull(device.getInfo());
    }

    @Test
    public void cleanupDropsTheDeviceAndEnumerateMakesANewOne() {
        QLDevice device = connect();
        // Exactly two notices must be in before cleanup, so the later count of 4 is the stop and
        // the disconnect.
        await(() -> notices.size() == 2);
        QLDevice.cleanup();
        // the stop and the disconnect are noticed
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, notices.size());
        // the device that the notices carry still answers
        assertEquals(QLDeviceStatus.UNAVAILABLE, ((QLDevice) notices.get(3)).getStatus().get());

        QLDevice again = QLDevice.enumerate(context, handler, true)[0];
        // enumerate after cleanup builds a new QLDevice object.
        assertNotSame(device, again);
        awaitConnected(again);
        assertNotNull(again.getInfo());
    }
}
