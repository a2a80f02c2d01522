/*
 * Part of the eye tracker stand-in (see EyeTracker), not of the library: a Robolectric shadow of
 * UsbManager whose requestPermission answers as the system's dialog would, by sending the
 * PendingIntent with EXTRA_PERMISSION_GRANTED set to whether the device was attached as granted.
 * Robolectric's own ShadowUsbManager never answers.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowPermissionUsbManager extends ShadowUsbManager {

    /**
     * The PendingIntent is sent at once with hasPermission(device), and no dialog is shown.
     * Android instead prompts the user when permission is not yet held.
     */
    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) {
        Intent answer = new Intent();
        answer.putExtra(UsbManager.EXTRA_DEVICE, device);
        answer.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
        try {
            pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
        } catch (PendingIntent.CanceledException e) {
            throw new IllegalStateException(e);
        }
    }
}
