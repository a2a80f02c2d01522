/*
 * Runs a calibration session against a QLDevice and keeps the result as an opaque byte blob that
 * can be saved to and loaded from a file channel. start links this object and the device;
 * getTargets, calibrate, getTargetStatus and getScoring then exchange request packets, and finish
 * or cancel ends the link. Each exchange checks for a leading status long of 0 before parsing the
 * rest of the reply. Target and score arrays have two slots: index 1 collects the running session,
 * and finish moves it to index 0, which the methods use once no device is linked. Every call
 * records its outcome in one shared QLError.
 */
package com.galvodor.quicklink;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class QLCalibration {

    /**
     * Calibration blob filled by finish or load and written by save; it is null when nothing has
     * been loaded or a zero-length blob was read.
     */
    private byte[] data;
    private QLXYPairDouble biasLeft;
    private QLXYPairDouble biasRight;
    private QLError error;
    /**
     * Non-null only between a successful start and a finish or cancel; the methods treat null as
     * no session running.
     */
    private QLDevice device;
    /**
     * Slot 0 holds the last finished session's targets and slot 1 the session in progress; both
     * score arrays use the same layout.
     */
    private QLCalibrationTarget[][] targets;
    private QLCalibrationScore[][] scoresLeft;
    private QLCalibrationScore[][] scoresRight;
    private CountDownLatch latch = null;


    public QLCalibration() {
        this.data = null;
        this.biasLeft = new QLXYPairDouble();
        this.biasRight = new QLXYPairDouble();
        this.error = new QLError(QLError.SUCCESS);
        this.targets = new QLCalibrationTarget[2][];
        this.scoresLeft = new QLCalibrationScore[2][];
        this.scoresRight = new QLCalibrationScore[2][];
        this.device = null;
    }

    /**
     * Shares rhs's blob and its committed target and score arrays instead of copying them; the new
     * object starts unlinked, with zero bias, a success error and empty in-progress slots.
     */
    public QLCalibration(QLCalibration rhs) {
        // Shallow Copy
        this.data = rhs.data;
        this.biasLeft = new QLXYPairDouble();
        this.biasRight = new QLXYPairDouble();
        this.device = null;
        this.error = new QLError(QLError.SUCCESS);
        this.targets = new QLCalibrationTarget[2][];
        this.targets[0] = rhs.targets[0];
        this.scoresLeft = new QLCalibrationScore[2][];
        this.scoresLeft[0] = rhs.scoresLeft[0];
        this.scoresRight = new QLCalibrationScore[2][];
        this.scoresRight[0] = rhs.scoresRight[0];
    }

    void setDevice(QLDevice device) {
        this.device = device;
    }

    /**
     * Reads an 8-byte length and then that many payload bytes, and returns the bytes consumed,
     * e.g. 8 + 16 = 24 for a 16-byte blob. On failure it returns 0, sets FILE_IO and puts the
     * channel back at its starting position, so the caller can read something else from there.
     */
    public int load(FileChannel fc) throws IOException {
        if (fc == null) {
            throw new NullPointerException();
        }

        // Prepare to read in data
        int n;
        int result = 0;
        long size;
        byte[] bytes = null;

        // Check for size
        if (fc.size() - fc.position() < 8) {
            error.set(QLError.FILE_IO);
            return 0;
        }

        // Attempt to read size
        ByteBuffer sizeBytes = ByteBuffer.allocate(8);
        n = fc.read(sizeBytes);
        result += n;
        sizeBytes.rewind();
        // ByteBuffer reads big-endian by default, which matches the order save writes.
        size = sizeBytes.getLong();

        // Check size field
        if (size < 0) {
            error.set(QLError.FILE_IO);
            fc.position(fc.position() - result);
            return 0;
        }

        // Attempt to read payload
        if (size > 0) {
            // Check for size
            if (fc.size() - fc.position() < size) {
                error.set(QLError.FILE_IO);
                fc.position(fc.position() - result);
                return 0;
            }

            // Attempt to read payload
            bytes = new byte[(int) size];
            ByteBuffer buffer = ByteBuffer.wrap(bytes);
            n = fc.read(buffer);
            result += n;
        }

        // Update Data on successful read.
        this.data = bytes;

        error.set(QLError.SUCCESS);
        return result;
    }

    /**
     * Writes the layout load expects, the length as 8 big-endian bytes and then the blob; a null
     * blob writes only a zero length. Returns the bytes written, 8 plus the blob length.
     */
    public int save(FileChannel fc) throws IOException {
        if (fc == null) {
            throw new NullPointerException();
        }

        long size = 0;

        // Get size
        if (data != null) {
            size = data.length;
        }

        // Write size
        ByteBuffer sizeBytes = ByteBuffer.allocate(8);
        sizeBytes.putLong(size);
        sizeBytes.rewind();
        int result = fc.write(sizeBytes);

        // Write payload
        if (data != null) {
            ByteBuffer buffer = ByteBuffer.wrap(data);
            result += fc.write(buffer);
        }

        error.set(QLError.SUCCESS);
        return result;
    }

    /**
     * Sends the chosen calibration type to the device. If the reply's status long is 0, links this
     * object and the device in both directions so later calls go to that device. A null reply
     * copies the device's own last error, and a nonzero or unreadable status becomes INTERNAL.
     */
    public boolean start(QLDevice device, QLCalibrationType Type) {
        if ((device == null) || (Type == null)) {
            throw new NullPointerException();
        }

        // Transfer to specified device (calibration start request with one parameter)
        int n = 0;
        AlignedBuffer parms = new AlignedBuffer(65549L, ++n);
        parms.writeLong(Type.get());
        AlignedBuffer response = device.sendPacket(parms);
        if (response == null) {
            error.set(device.getLastError());
            return false;
        }

        // Parse result
        int result = -1;
        try {
            // Any exception while reading, such as a reply that is too short, is treated like a
            // nonzero status.
            result = (int) response.readLong();
        } catch (Exception e1) {
            result = -1;
        }
        if (result != 0) {
            error.set(QLError.INTERNAL);
            return false;
        }

        // Link device and calibration up
        device.setCalibration(this);
        setDevice(device);

        error.set(QLError.SUCCESS);
        return true;
    }

    /**
     * With no linked device, returns the targets from the last finished session, which is null if
     * no session has finished. With a device, parses the reply as status, count, then for each
     * target an id long and x and y doubles narrowed to float. The new array goes into the
     * in-progress slot, and the slot is left as it was if parsing fails.
     */
    public QLCalibrationTarget[] getTargets() {
        // Are we in servo mode?
        if (device == null) {
            error.set(QLError.SUCCESS);
            return targets[0];
        }

        // Build parameters
        AlignedBuffer parms = new AlignedBuffer(65550L, 0);
        AlignedBuffer response = device.sendPacket(parms);
        if (response == null) {
            error.set(device.getLastError());
            return null;
        }

        // Parse result
        int result = -1;
        try {
            result = (int) response.readLong();
        } catch (Exception e1) {
            result = -1;
        }
        if (result != 0) {
            error.set(QLError.INTERNAL);
            return null;
        }

        try {
            // Get size
            int count = (int) response.readLong();

            // Build targets
            QLCalibrationTarget[] newTargets = new QLCalibrationTarget[count];
            for (int s = 0; s < count; s++) {
                newTargets[s] = new QLCalibrationTarget();
                newTargets[s].id = (int) response.readLong();
                newTargets[s].x = (float) response.readDouble();
                newTargets[s].y = (float) response.readDouble();
            }

            // Update targets on successful parse
            targets[1] = newTargets;

            error.set(QLError.SUCCESS);
            return newTargets;
        } catch (Exception e1) {
            error.set(QLError.INTERNAL);
            return null;
        }
    }

    /**
     * Asks the device to calibrate one target and passes timeoutMs to it. With block false it
     * returns once the device accepts the request; with block true it then waits up to timeoutMs
     * more for signalLatch and reports TIMEOUT if no signal comes.
     */
    public boolean calibrate(QLCalibrationTarget target, int timeoutMs, boolean block) {
        if (target == null) {
            throw new NullPointerException();
        }

        // Make sure we are running in servo mode
        if (device == null) {
            error.set(QLError.CALIBRATION_NOT_STARTED);
            return false;
        }

        // Prepare the latch if blocking is needed
        if (block) {
            // Created before the request is sent, so a signalLatch call that arrives before await
            // is still counted and await returns at once.
            latch = new CountDownLatch(1);
        }

        // Build parameters
        int n = 0;
        n++;
        n++;
        // n ends at 2, matching the two longs written next; each request in this class passes the
        // count of its following parameter longs this way.
        AlignedBuffer parms = new AlignedBuffer(65551L, n);
        parms.writeLong(target.id);
        parms.writeLong(timeoutMs);
        AlignedBuffer response = device.sendPacket(parms);
        if (response == null) {
            error.set(device.getLastError());
            return false;
        }

        // Parse result
        int result = -1;
        try {
            result = (int) response.readLong();
        } catch (Exception e1) {
            result = -1;
        }
        if (result != 0) {
            error.set(QLError.INTERNAL);
            return false;
        }

        // Block for the results if needed
        if (block && (latch != null)) {
            try {
                if (latch.await(timeoutMs, TimeUnit.MILLISECONDS) == false) {
                    error.set(QLError.TIMEOUT);
                    return false;
                }
                error.set(QLError.SUCCESS);
                return true;
            }
            catch(InterruptedException ide) {
                error.set(QLError.INTERNAL);
                return false;
            }
        }

        error.set(QLError.SUCCESS);

        return true;
    }

    /**
     * Needs a running session; sends the target id and wraps the second long of the reply in a
     * QLCalibrationTargetStatus.
     */
    public QLCalibrationTargetStatus getTargetStatus(QLCalibrationTarget target) {
        if (target == null) {
            throw new NullPointerException();
        }

        // Make sure we are running in servo mode
        if (device == null) {
            error.set(QLError.CALIBRATION_NOT_STARTED);
            return null;
        }

        // Build parameters
        int n = 0;
        AlignedBuffer parms = new AlignedBuffer(65553L, ++n);
        parms.writeLong(target.id);
        AlignedBuffer response = device.sendPacket(parms);
        if (response == null) {
            error.set(device.getLastError());
            return null;
        }

        // Parse result
        int result = -1;
        try {
            result = (int) response.readLong();
        } catch (Exception e1) {
            result = -1;
        }
        if (result != 0) {
            error.set(QLError.INTERNAL);
            return null;
        }

        // Parse result
        QLCalibrationTargetStatus status;
        try {
            status = new QLCalibrationTargetStatus((int) response.readLong());
        } catch (Exception e1) {
            error.set(QLError.INTERNAL);
            return null;
        }

        error.set(QLError.SUCCESS);

        return status;
    }

    /**
     * With no device, reads the scores kept by the last finish, indexed directly by target id, so
     * the id must lie within that session's target count. It returns null for an eye other than
     * LEFT or RIGHT, or when no scores were kept.
     */
    public QLCalibrationScore getScoring(QLCalibrationTarget target, QLEyeType eyeType) {
        if ((target == null) || (eyeType == null)) {
            throw new NullPointerException();
        }

        // Not in servo mode: return the stored scores
        if (device == null) {
            error.set(QLError.SUCCESS);
            if (eyeType.equals(QLEyeType.LEFT) && (scoresLeft[0] != null)) {
                return scoresLeft[0][target.id];
            }
            else if (eyeType.equals(QLEyeType.RIGHT) && (scoresRight[0] != null)) {
                return scoresRight[0][target.id];
            }
            return null;
        }

        // Build parameters
        int n = 0;
        n++;
        n++;
        AlignedBuffer parms = new AlignedBuffer(65552L, n);
        parms.writeLong(target.id);
        parms.writeLong(eyeType.get());
        AlignedBuffer response = device.sendPacket(parms);
        if (response == null) {
            error.set(device.getLastError());
            return null;
        }

        QLCalibrationScore scoring = new QLCalibrationScore();

        // Parse result
        int result = -1;
        try {
            result = (int) response.readLong();
        } catch (Exception e1) {
            result = -1;
        }
        if (result != 0) {
            error.set(QLError.INTERNAL);
            return null;
        }

        // Parse result
        try {
            scoring.x = (float) response.readDouble();
            scoring.y = (float) response.readDouble();
            scoring.score = (float) response.readDouble();
            error.set(QLError.SUCCESS);

            // Determine score pair size of targets
            int count = 0;
            // Score arrays take their size from the targets that getTargets fetched in this
            // session; if none were fetched, the score is still returned but not kept, so finish
            // will commit no scores.
            if (targets[1] != null)
                count = targets[1].length;

            // Allocate score arrays
            if ((scoresLeft[1] == null) && (count > 0))
                scoresLeft[1] = new QLCalibrationScore[count];
            if ((scoresRight[1] == null) && (count > 0))
                scoresRight[1] = new QLCalibrationScore[count];

            // Update scores on successful parse
            if (eyeType.equals(QLEyeType.LEFT) && (scoresLeft[1] != null)) {
                // Indexed by target id, so ids are expected to run from 0 to count-1; an id
                // outside that range raises an exception that the catch below reports as INTERNAL.
                scoresLeft[1][target.id] = scoring;
                return scoring;
            }
            else if (eyeType.equals(QLEyeType.RIGHT) && (scoresRight[1] != null)) {
                scoresRight[1][target.id] = scoring;
                return scoring;
            }

            return scoring;
        } catch (Exception e1) {
            error.set(QLError.INTERNAL);
            return null;
        }
    }

    /**
     * Ends the session. After status 0 the reply carries a length long and that many blob bytes,
     * which replace data; bias offsets reset to zero, the in-progress targets and scores become
     * the committed ones, and the device link is cleared in both directions.
     */
    public boolean finish() {
        // Make sure we are running in servo mode
        if (device == null) {
            error.set(QLError.CALIBRATION_NOT_STARTED);
            return false;
        }

        // Build parameters
        AlignedBuffer parms = new AlignedBuffer(65554L, 0);
        AlignedBuffer response = device.sendPacket(parms);
        if (response == null) {
            error.set(device.getLastError());
            return false;
        }

        // Parse result
        int result = -1;
        try {
            result = (int) response.readLong();
        } catch (Exception e1) {
            result = -1;
        }
        if (result != 0) {
            error.set(QLError.INTERNAL);
            return false;
        }

        // Parse result
        try {
            long size = response.readLong();
            data = response.readBytes((int) size);

            // Reset bias
            biasLeft.x = biasLeft.y = 0.0;
            biasRight.x = biasRight.y = 0.0;

            // Update targets/scores on successful parse
            targets[0] = targets[1];
            scoresLeft[0] = scoresLeft[1];
            scoresRight[0] = scoresRight[1];
            targets[1] = null;
            scoresLeft[1] = null;
            scoresRight[1] = null;
            device.setCalibration(null);
            device = null;

            error.set(QLError.SUCCESS);
            return true;
        } catch (Exception e1) {
            error.set(QLError.INTERNAL);
            return false;
        }
    }

    /**
     * Drops the in-progress targets and scores and unlinks the device; data, bias and the
     * committed arrays from the last finish stay as they were.
     */
    public boolean cancel() {
        // Make sure we are running in servo mode
        if (device == null) {
            error.set(QLError.CALIBRATION_NOT_STARTED);
            return false;
        }

        // Build parameters
        AlignedBuffer parms = new AlignedBuffer(65555L, 0);
        AlignedBuffer response = device.sendPacket(parms);
        if (response == null) {
            error.set(device.getLastError());
            return false;
        }

        // Parse result
        int result = -1;
        try {
            result = (int) response.readLong();
        } catch (Exception e1) {
            result = -1;
        }
        if (result != 0) {
            error.set(QLError.INTERNAL);
            return false;
        }

        // Reset targets/scores on successful parse
        if (targets != null)
            targets[1] = null;
        if (scoresLeft != null)
            scoresLeft[1] = null;
        if (scoresRight != null)
            scoresRight[1] = null;

        // Disassociate calibration object and device
        if (device != null) {
            device.setCalibration(null);
        }
        device = null;

        error.set(QLError.SUCCESS);
        return true;
    }

    /**
     * Adds to an offset for each eye, e.g. addBias(LEFT, 0.5, -1) called twice leaves the left
     * bias at (1.0, -2.0). Other eye types change nothing but still report success, and finish
     * resets both offsets to zero.
     */
    public boolean addBias(QLEyeType eyeType, double dx, double dy) {
        if (eyeType == null) {
            throw new NullPointerException();
        }

        if (eyeType.equals(QLEyeType.LEFT)) {
            biasLeft.x += dx;
            biasLeft.y += dy;
        }
        else if (eyeType.equals(QLEyeType.RIGHT)) {
            biasRight.x += dx;
            biasRight.y += dy;
        }
        error.set(QLError.SUCCESS);
        return true;
    }

    /**
     * Returns the live object, so the caller sees later addBias and finish changes.
     */
    QLXYPairDouble getBiasLeft() {
        return biasLeft;
    }

    QLXYPairDouble getBiasRight() {
        return biasRight;
    }

    byte[] getData() {
        return data;
    }
    
    /**
     * Releases a calibrate call that is blocked waiting; does nothing while no latch has been
     * created.
     */
    void signalLatch() {
        try {
            if (latch != null) {
                latch.countDown();
            }
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Returns the one QLError this object updates on every call, so a kept reference also changes
     * with later calls; read it right after the call you care about.
     */
    public QLError getLastError() {
        return error;
    }
}
