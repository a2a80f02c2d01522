/*
 * Gives Robolectric tests a QLDevice that is already connected. connect attaches an EyeTracker
 * with USB permission granted and enumerates through a main-looper Handler that records every
 * what=1 message. It then polls until the device reports INITIALIZED and at least one notice has
 * arrived. await has to idle the main looper by hand, because queued messages run only when it is
 * idled. cleanUp runs after each test to call QLDevice.cleanup and detach the tracker.
 */
package com.galvodor.quicklink;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EyeTracker;

/** Attaches the eye tracker stand-in and connects to it as an app would. */
@RunWith(RobolectricTestRunner.class)
public abstract class TrackerTestBase {
    protected final Context context = RuntimeEnvironment.getApplication();
    /** The what=1 notices that the library sent, each with its device. */
    protected final List<Object> notices = new ArrayList<>();
    /**
     * The callback returns true for every message, so it consumes them all, and only what=1
     * messages are kept.
     */
    protected final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == 1) {
            notices.add(msg.obj);
        }
        return true;
    });
    protected EyeTracker tracker;

    /** Enumerates with the tracker attached and waits until the device is connected. */
    protected QLDevice connect() {
        tracker = EyeTracker.attach(context, true);
        // Takes the first device found, so an empty array would throw
        // ArrayIndexOutOfBoundsException here.
        QLDevice device = QLDevice.enumerate(context, handler, true)[0];
        awaitConnected(device);
        return device;
    }

    protected void awaitConnected(QLDevice device) {
        // Waits for both conditions, so a test starts with notices already non-empty.
        await(() -> device.getStatus().equals(QLDeviceStatus.INITIALIZED) && !notices.isEmpty());
    }

    /** Idles the main looper, where the permission answer and the notices arrive, until it holds. */
    protected void await(BooleanSupplier condition) {
        // The limit is ten seconds of wall-clock time. After each idle the condition is checked
        // first, and the assertion fails with "timed out" once the deadline has passed.
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                // The short sleep lets other threads make progress between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interruption becomes a test failure rather than a silent return.
                throw new AssertionError(e);
            }
        }
    }

    @After
    public void cleanUp() {
        QLDevice.cleanup();
        // tracker stays null if connect was never called, and then only cleanup runs.
        if (tracker != null) {
            tracker.detach();
        }
    }
}
