/*
 * Part of the eye tracker stand-in (see EyeTracker), not of the library: a Robolectric shadow of
 * UsbDeviceConnection that carries bulk transfers to and from the attached tracker. A transfer to
 * an OUT endpoint hands the bytes to the tracker; one from an IN endpoint waits up to its timeout
 * for that endpoint's next frame and returns at most the asked length of it, the rest of a longer
 * frame coming with the following reads, never two frames in one read. Robolectric's own shadow
 * pipes every transfer into one stream and never returns data.
 */
package standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbConstants;

import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

/**
 * Sends OUT transfers to EyeTracker.current and fills IN reads from its frames, keeping each
 * endpoint's unread tail in partial.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowTrackerConnection extends ShadowUsbDeviceConnection {

    /** The unread rest of the frame each IN endpoint is in the middle of, on this connection. */
    private final Map<Integer, ByteBuffer> partial = new ConcurrentHashMap<>();
    private volatile boolean closed;

    @Implementation
    protected void close() {
        // Unlike the real close, which releases the device, this only sets the flag that makes
        // later transfers return -1.
        closed = true;
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Override
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        EyeTracker tracker = EyeTracker.current;
        if (tracker == null || closed) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            tracker.receive(buffer, offset, length);
            return length;
        }
        ByteBuffer frame = partial.get(endpoint.getEndpointNumber());
        long deadline = System.currentTimeMillis() + timeout;
        while (frame == null || !frame.hasRemaining()) {
            // Waits in short steps, so that closing the connection ends a pending read.
            long left = deadline - System.currentTimeMillis();
            if (closed || left <= 0) {
                return closed ? -1 : 0;
            }
            byte[] next = tracker.nextFrame(endpoint.getEndpointNumber(), Math.min(left, 50));
            frame = next == null ? null : ByteBuffer.wrap(next);
        }
        int n = Math.min(length, frame.remaining());
        frame.get(buffer, offset, n);
        partial.put(endpoint.getEndpointNumber(), frame);
        return n;
    }
}
