/*
 * Runs a full app session against the EyeTracker attached to the Robolectric application:
 * enumerate, wait for the connection, read device info, stream a few frames, round-trip settings
 * and an indicator, measure eye radius, calibrate, save and reload the calibration, reconnect and
 * clean up. Connection notices arrive as what=1 messages on a main-looper Handler whose callback
 * sets connected. awaitConnected drives that looper until a notice reports INITIALIZED. Every
 * device call after enumerate needs that connection first, and cleanup comes before the tracker is
 * detached.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.galvodor.quicklink.QLCalibration;
import com.galvodor.quicklink.QLCalibrationScore;
import com.galvodor.quicklink.QLCalibrationTarget;
import com.galvodor.quicklink.QLCalibrationType;
import com.galvodor.quicklink.QLColor;
import com.galvodor.quicklink.QLDevice;
import com.galvodor.quicklink.QLDeviceInfo;
import com.galvodor.quicklink.QLDeviceStatus;
import com.galvodor.quicklink.QLEyeType;
import com.galvodor.quicklink.QLFloat;
import com.galvodor.quicklink.QLFrameData;
import com.galvodor.quicklink.QLIndicatorMode;
import com.galvodor.quicklink.QLIndicatorType;
import com.galvodor.quicklink.QLInt;
import com.galvodor.quicklink.QLSettings;
import com.galvodor.quicklink.QLString;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.EyeTracker;

/**
 * What an app does with QuickLink, run under Robolectric against the eye tracker stand-in in
 * stubs/: `mvn -B -Pexample test`. It prints what it gets and checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickLinkExample {
    /** Set by a notice that finds its device connected. */
    private boolean connected;

    @Test
    public void run() throws Exception {
        // The Robolectric application serves as the Context for both the tracker and enumerate.
        Context context = RuntimeEnvironment.getApplication();
        // Passing true lets the permission request be granted; QLDeviceTest attaches with false to
        // see the refused path.
        EyeTracker tracker = EyeTracker.attach(context, true);
        // The callback returns true for every message, so none falls through to further handling.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> {
            if (msg.what == 1) {
                QLDevice noticed = (QLDevice) msg.obj;
                // Or-ing means a later notice with another status cannot clear the flag before
                // awaitConnected sees it; only awaitConnected resets it.
                connected |= noticed.getStatus().equals(QLDeviceStatus.INITIALIZED);
                System.out.println("notice: " + noticed.getStatus());
            }
            return true;
        });

        // Only the first enumerated device is used; connecting goes on in the background and is
        // reported through the handler.
        QLDevice device = QLDevice.enumerate(context, handler, true)[0];
        // getInfo and every later call need the connection, so the example blocks here until a
        // notice reports INITIALIZED.
        awaitConnected();

        QLDeviceInfo info = device.getInfo();
        System.out.println("sensor " + info.sensorWidth + " x " + info.sensorHeight + ", serial "
                + info.serialNumber + ", model " + info.modelName + ", firmware " + info.firmwareVersion);
        System.out.println(device);

        // Frames are read only between start and stop.
        device.start();
        for (int i = 0; i < 5; i++) {
            // The argument is the wait limit handed to getFrame; pixelData.remaining() gives the
            // bytes in the image buffer.
            QLFrameData frame = device.getFrame(500);
            System.out.printf("frame %d: gaze (%.3f, %.3f), image %d x %d, %d pixels%n",
                    frame.imageData.frameNumber, frame.weightedGazePoint.x, frame.weightedGazePoint.y,
                    frame.imageData.width, frame.imageData.height, frame.imageData.pixelData.remaining());
        }
        device.stop();
        System.out.println("stopped: " + device.getStatus());

        // The gain goes in as an int and the distance as a double.
        QLSettings settings = new QLSettings();
        settings.setValue(QLSettings.DEVICE_GAIN_VALUE, 12);
        settings.setValue(QLSettings.DEVICE_DISTANCE, 55.5);
        device.importSettings(settings);
        QLSettings exported = new QLSettings();
        // exportSettings fills in the keys added beforehand, so both are named first.
        exported.add(QLSettings.DEVICE_GAIN_VALUE);
        exported.add(QLSettings.DEVICE_DISTANCE);
        device.exportSettings(exported);
        QLInt gain = new QLInt();
        QLString distance = new QLString();
        exported.getValue(QLSettings.DEVICE_GAIN_VALUE, gain);
        exported.getValue(QLSettings.DEVICE_DISTANCE, distance);
        System.out.println("exported settings: gain " + gain.get() + ", distance " + distance);

        QLIndicatorType indicator = new QLIndicatorType(QLIndicatorType.LEFT);
        device.setIndicator(indicator, new QLIndicatorMode(QLIndicatorMode.ON), new QLColor(0, 255, 0, 128));
        // getIndicator writes into the holders passed in, so fresh ones are created to receive the
        // mode and color.
        QLIndicatorMode mode = new QLIndicatorMode();
        QLColor color = new QLColor();
        device.getIndicator(indicator, mode, color);
        System.out.println("indicator: " + mode + " " + color);

        // calibrateEyeRadius returns its two results through these QLFloat holders.
        QLFloat leftRadius = new QLFloat();
        QLFloat rightRadius = new QLFloat();
        // A distance of 0 is refused with INPUT_INVALID, as QLDeviceSettingsTest checks.
        device.calibrateEyeRadius(600, leftRadius, rightRadius);
        System.out.println("eye radius at 600: left " + leftRadius + ", right " + rightRadius);

        QLCalibration calibration = new QLCalibration();
        // T_5 yields five targets from getTargets.
        calibration.start(device, new QLCalibrationType(QLCalibrationType.T_5));
        QLCalibrationTarget[] targets = calibration.getTargets();
        for (QLCalibrationTarget target : targets) {
            // Each target is calibrated blocking, with 2000 as the wait limit, and its status is
            // read right after.
            calibration.calibrate(target, 2000, true);
            System.out.printf("target %d at (%.2f, %.2f): %s%n", target.id, target.x, target.y,
                    calibration.getTargetStatus(target));
        }
        // Scores are requested for both eyes while the session is open; QLCalibrationDeviceTest
        // shows that after finish getScoring returns the very objects fetched during the session.
        for (QLCalibrationTarget target : targets) {
            calibration.getScoring(target, new QLEyeType(QLEyeType.LEFT));
            calibration.getScoring(target, new QLEyeType(QLEyeType.RIGHT));
        }
        // After finish, targets and scores come from the calibration's stored result.
        System.out.println("finish: " + calibration.finish());
        for (QLCalibrationTarget target : targets) {
            QLCalibrationScore left = calibration.getScoring(target, new QLEyeType(QLEyeType.LEFT));
            QLCalibrationScore right = calibration.getScoring(target, new QLEyeType(QLEyeType.RIGHT));
            System.out.printf("score of target %d: left %.3f, right %.3f%n", target.id, left.score, right.score);
        }

        // The calibration travels through a temporary file to show that a loaded copy can be
        // applied.
        File file = File.createTempFile("calibration", ".bin");
        QLCalibration loaded = new QLCalibration();
        try (FileChannel fc = new RandomAccessFile(file, "rw").getChannel()) {
            System.out.println("saved " + calibration.save(fc) + " bytes");
            // save leaves the channel after what it wrote, so it is rewound for load to read the
            // same bytes.
            fc.position(0);
            System.out.println("loaded " + loaded.load(fc) + " bytes");
        }
        // The file is deleted once load has read it.
        file.delete();
        // getLastError reports the code left by applyCalibration.
        System.out.println("applyCalibration: " + device.applyCalibration(loaded) + ", " + device.getLastError());

        // awaitConnected clears the flag before waiting, so the earlier connection cannot end this
        // wait.
        device.tryReconnect();
        awaitConnected();
        // cleanup is static and takes no device; QLDeviceTest shows it posts stop and disconnect
        // notices.
        QLDevice.cleanup();
        tracker.detach();
        System.out.println("cleaned up");
    }

    /** Idles the main looper, where the permission answer and the notices arrive. */
    private void awaitConnected() throws InterruptedException {
        // Cleared first, so a connection noticed earlier does not satisfy this wait.
        connected = false;
        while (!connected) {
            // Idling runs everything queued on the main looper, including the permission broadcast
            // and the what=1 notices that set connected.
            shadowOf(Looper.getMainLooper()).idle();
            // The sleep gives the background threads time to post more messages before the next
            // idle.
            Thread.sleep(10);
        }
    }
}
