/*
 * Stand-in for the USB eye tracker, which is a device and is not rebuilt here: it lets the
 * library run whole under Robolectric, its Android host, in tests and in the example. It is not
 * part of the library, and nothing in src/main knows it.
 *
 * attach() builds the UsbDevice (vendor 0x2047, product 0x0959; interface 0 with endpoint 0 OUT,
 * 1 IN and 2 IN) and adds it to the UsbManager, with permission granted or not. The two shadows
 * beside this file carry the USB traffic to it. It reads the command frames sent to endpoint 0
 * and answers each with one reply frame (type 2) on endpoint 1: an aligned buffer holding a
 * status, 0 when it carried the command out, then exactly the fields the library reads for that
 * command. While started it streams eye data (131074) on endpoint 1 and pixels (131075) on
 * endpoint 2 as frames of type 3. Every answer is computed from its state and the command's
 * arguments; it writes and reads all bytes itself with java.nio.ByteBuffer.
 */
package standin;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;

import static org.robolectric.Shadows.shadowOf;

public class EyeTracker {

    /** The tracker the shadows talk to: the one attached last. */
    static volatile EyeTracker current;

    private static final int REFUSED = 1;
    private static final int CALIBRATION_MAGIC = 0x43414C31;
    private static final int FRAME_PERIOD_MS = 33;
    private static final int TARGET_TIME_MS = 250;
    private static final int STATUS_OK = 0, STATUS_CALIBRATING = 1, STATUS_NO_DATA = 4;

    // Identity.
    public final int width = 160, height = 120, revision = 3;
    public final String serial = "ST-20470959-001", model = "Stand-in Tracker";
    public final String vendor = "Stand-in Devices", firmware = "stand-in firmware",
            packageName = "stand-in package";
    public final int major = 2, minor = 7, patch = 1, build = 42, led = 5;

    // State.
    private final Map<String, String> settings = new HashMap<>();
    private final Map<Long, long[]> indicators = new HashMap<>();
    private Session session;
    private byte[] appliedCalibration;
    private final double[] biases = new double[4];
    private ScheduledFuture<?> streaming;
    private int frameNumber;
    private int sequence;

    private final ScheduledExecutorService clock = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Eye tracker stand-in");
        t.setDaemon(true);
        return t;
    });
    private final Map<Integer, LinkedBlockingQueue<byte[]>> endpoints = new HashMap<>();
    private ByteBuffer incoming = ByteBuffer.allocate(1 << 16).order(ByteOrder.LITTLE_ENDIAN);

    private EyeTracker() {
        endpoints.put(1, new LinkedBlockingQueue<>());
        endpoints.put(2, new LinkedBlockingQueue<>());
    }

    /** Plugs a new tracker in, in place of any earlier one, with USB permission granted or not. */
    public static EyeTracker attach(Context context, boolean granted) {
        EyeTracker tracker = new EyeTracker();
        UsbEndpoint out = new UsbEndpoint(0x01, 2, 512, 0);
        UsbEndpoint data = new UsbEndpoint(0x81, 2, 512, 0);
        UsbEndpoint pixels = new UsbEndpoint(0x82, 2, 512, 0);
        UsbInterface usbInterface = new UsbInterface(0, 0, "eye tracker", 255, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {out, data, pixels});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0x80, 250);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2047, 0x0959, 255, 0, 0,
                tracker.vendor, tracker.model, "1.0", new UsbConfiguration[] {configuration},
                tracker.serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return tracker.serial;
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, granted);
        if (current != null) {
            current.detach();
        }
        current = tracker;
        return tracker;
    }

    /** Unplugs the tracker: it stops streaming and answers nothing more. */
    public void detach() {
        clock.shutdownNow();
        if (current == this) {
            current = null;
        }
    }

    /** Takes the next whole frame queued on an IN endpoint, waiting up to the timeout. */
    byte[] nextFrame(int endpoint, long timeoutMs) {
        try {
            return endpoints.get(endpoint).poll(timeoutMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    /** Takes bytes sent to the OUT endpoint and answers each whole command frame among them. */
    synchronized void receive(byte[] bytes, int offset, int length) {
        if (incoming.remaining() < length) {
            incoming.flip();
            incoming = ByteBuffer.allocate(incoming.remaining() + length + (1 << 16))
                    .order(ByteOrder.LITTLE_ENDIAN).put(incoming);
        }
        incoming.put(bytes, offset, length);
        incoming.flip();
        while (incoming.remaining() >= 18) {
            int start = incoming.position();
            int size = incoming.getInt(start + 4);
            if (incoming.get(start) != 'E' || incoming.get(start + 1) != 'Y'
                    || headerSum(incoming, start) != incoming.getInt(start + 12) || size < 0) {
                incoming.get(); // not a frame start: skip a byte
                continue;
            }
            if (incoming.remaining() < 18 + size) {
                break;
            }
            if (incoming.get(start + 16 + size) != 'Y' || incoming.get(start + 17 + size) != 'E') {
                incoming.get();
                continue;
            }
            int type = incoming.getShort(start + 2);
            byte[] payload = new byte[size];
            incoming.position(start + 16);
            incoming.get(payload);
            incoming.position(start + 18 + size);
            // Type 1 frames are control words (1 after connecting, 2 on close): no answer.
            if (type == 2) {
                ByteBuffer command = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
                long index = command.getLong(8);
                command.position(24);
                Words reply = new Words();
                answer(index, command, reply);
                send(1, 2, index, reply);
            }
        }
        incoming.compact();
    }

    private void answer(long index, ByteBuffer command, Words reply) {
        switch ((int) index) {
            case 65538: // identity
                reply.add(0).add(width).add(height).add(revision)
                        .add(serial.length()).text(serial).add(model.length()).text(model);
                return;
            case 23: // field list
                Words fields = new Words().version(0, vendor).version(1, firmware)
                        .version(2, packageName).led(3);
                reply.add(0).add(revision).add(fields.size()).add(4)
                        .bytes(Arrays.copyOf(fields.out.array(), fields.size()));
                return;
            case 65541: { // import settings
                Map<String, String> pairs = pairs(command, (int) command.getLong());
                settings.putAll(pairs);
                reply.add(0);
                return;
            }
            case 65556: { // export settings
                int count = (int) command.getLong();
                StringBuilder values = new StringBuilder();
                int found = 0;
                for (String key : names(command, count)) {
                    if (settings.containsKey(key)) {
                        values.append(key).append('\0').append(settings.get(key)).append('\0');
                        found++;
                    }
                }
                byte[] bytes = values.toString().getBytes(StandardCharsets.US_ASCII);
                reply.add(0).add(found).add(bytes.length).bytes(bytes);
                return;
            }
            case 65543: // start
                if (streaming == null) {
                    streaming = clock.scheduleAtFixedRate(this::stream, 0, FRAME_PERIOD_MS,
                            TimeUnit.MILLISECONDS);
                }
                reply.add(0);
                return;
            case 65544: // stop
                if (streaming != null) {
                    streaming.cancel(false);
                    streaming = null;
                }
                reply.add(0);
                return;
            case 65545: { // set indicator
                long indicator = command.getLong();
                if (indicator < 0 || indicator > 1) {
                    reply.add(REFUSED);
                    return;
                }
                indicators.put(indicator, new long[] {command.getLong(), command.getLong()});
                reply.add(0);
                return;
            }
            case 65546: { // get indicator: mode and colour, both 0 until set
                long[] state = indicators.getOrDefault(command.getLong(), new long[2]);
                reply.add(0).add(state[0]).add(state[1]);
                return;
            }
            case 65548: { // eye radius
                double distance = command.getDouble();
                if (distance <= 0) {
                    reply.add(REFUSED);
                    return;
                }
                // An eye of 12 mm radius seen through an 8 mm lens, in pixels of 6 um.
                double left = 12.0 * 8.0 / distance / 0.006;
                reply.add(0).add(left).add(left * 0.98);
                return;
            }
            case 65547: { // apply calibration
                for (int i = 0; i < 4; i++) {
                    biases[i] = command.getDouble();
                }
                byte[] data = new byte[(int) command.getLong()];
                command.get(data);
                if (!isCalibration(data)) {
                    reply.add(REFUSED);
                    return;
                }
                appliedCalibration = data;
                reply.add(0);
                return;
            }
            default:
                if (index >= 65549 && index <= 65555) {
                    calibration(index, command, reply);
                } else {
                    reply.add(REFUSED);
                }
        }
    }

    private void calibration(long index, ByteBuffer command, Words reply) {
        if (index == 65549) { // start a session of 5, 9 or 16 targets
            long type = command.getLong();
            if (type < 0 || type > 2) {
                reply.add(REFUSED);
                return;
            }
            session = new Session((int) type);
            reply.add(0);
            return;
        }
        if (session == null) {
            reply.add(REFUSED);
            return;
        }
        if (index == 65550) { // targets
            reply.add(0).add(session.x.length);
            for (int id = 0; id < session.x.length; id++) {
                reply.add(id).add(session.x[id]).add(session.y[id]);
            }
        } else if (index == 65554) { // finish
            byte[] data = session.result();
            if (data == null) {
                reply.add(REFUSED);
                return;
            }
            session = null;
            reply.add(0).add(data.length).bytes(data);
        } else if (index == 65555) { // cancel
            session = null;
            reply.add(0);
        } else {
            long id = command.getLong();
            if (id < 0 || id >= session.x.length) {
                reply.add(REFUSED);
                return;
            }
            int target = (int) id;
            if (index == 65551) { // calibrate: done a short while later
                Session calibrating = session;
                calibrating.state[target] = STATUS_CALIBRATING;
                clock.schedule(() -> targetDone(calibrating, target), TARGET_TIME_MS,
                        TimeUnit.MILLISECONDS);
                reply.add(0);
            } else if (index == 65553) { // target status
                reply.add(0).add(session.state[target]);
            } else { // 65552 score of one eye
                int eye = (int) command.getLong();
                if (session.state[target] != STATUS_OK || eye < 0 || eye > 1) {
                    reply.add(REFUSED);
                    return;
                }
                double dx = session.dx(target, eye), dy = session.dy(target);
                reply.add(0).add(session.x[target] + dx).add(session.y[target] + dy)
                        .add(Session.score(dx, dy));
            }
        }
    }

    private synchronized void targetDone(Session calibrating, int target) {
        if (calibrating.state[target] == STATUS_CALIBRATING) {
            calibrating.state[target] = STATUS_OK;
            send(1, 3, 131072, new Words().add(target));
        }
    }

    /** One eye-data message and one pixel message, from the frame number and the sensor size. */
    private synchronized void stream() {
        frameNumber++;
        double t = frameNumber * 0.1;
        double gazeX = 0.5 + 0.3 * Math.cos(t), gazeY = 0.5 + 0.3 * Math.sin(t);
        double[][] pupils = {
                {width * 0.35 + (gazeX - 0.5) * 20, height * 0.5 + (gazeY - 0.5) * 20},
                {width * 0.65 + (gazeX - 0.5) * 20, height * 0.5 + (gazeY - 0.5) * 20}};
        boolean calibrated = appliedCalibration != null;

        Words data = new Words().add(frameNumber).add(width).add(height)
                .add(frameNumber * FRAME_PERIOD_MS / 1000.0).add(1);
        for (int eye = 0; eye < 2; eye++) {
            data.add(calibrated ? 1 : 0).add(1).add(4.0);
            eyePoints(data, pupils[eye]);
            data.add(gazeX + biases[2 * eye]).add(gazeY + biases[2 * eye + 1]);
        }
        data.add(1).add(gazeX + (biases[0] + biases[2]) / 2).add(gazeY + (biases[1] + biases[3]) / 2)
                .add(0.5).add(0.5).add(1.0).add(600.0).add(1.0);

        byte[] pixels = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean pupil = false;
                for (double[] p : pupils) {
                    pupil |= Math.hypot(x - p[0], y - p[1]) < 6;
                }
                pixels[y * width + x] = (byte) (pupil ? 16 : 128 + ((x + frameNumber) & 63));
            }
        }
        Words image = new Words().add(frameNumber).add(width).add(height).add(1.0);
        eyePoints(image, pupils[0]);
        eyePoints(image, pupils[1]);
        // The pixel offset is the byte length of the fields before it, itself included.
        image.add(pixels.length).add(image.size() + 8).bytes(pixels);

        // The image goes first, then the eye data found in it. A slow reader gets the newest
        // frames: the device does not queue without end.
        if (endpoints.get(2).size() < 4) {
            send(2, 3, 131075, image);
        }
        if (endpoints.get(1).size() < 4) {
            send(1, 3, 131074, data);
        }
    }

    private static void eyePoints(Words words, double[] pupil) {
        words.add(pupil[0]).add(pupil[1]).add(pupil[0] - 3).add(pupil[1] + 2)
                .add(pupil[0] + 3).add(pupil[1] + 2);
    }

    /** Queues an aligned buffer with the given unique index as one frame on an IN endpoint. */
    private void send(int endpoint, int type, long index, Words words) {
        ByteBuffer frame = ByteBuffer.allocate(16 + 24 + words.size() + 2).order(ByteOrder.LITTLE_ENDIAN);
        frame.put((byte) 'E').put((byte) 'Y').putShort((short) type).putInt(24 + words.size())
                .putInt(sequence++);
        frame.putInt(headerSum(frame, 0)).putLong(0).putLong(index).putLong(words.size());
        frame.put(words.out.array(), 0, words.size()).put((byte) 'Y').put((byte) 'E');
        endpoints.get(endpoint).add(frame.array());
    }

    /** The checksum of a frame header: the sum of its first 12 bytes. */
    private static int headerSum(ByteBuffer frame, int start) {
        int sum = 0;
        for (int i = 0; i < 12; i++) {
            sum += frame.get(start + i) & 0xFF;
        }
        return sum;
    }

    /** The CRC32 of a calibration result: of its first length bytes, the ones before it. */
    private static int crc(byte[] data, int length) {
        CRC32 crc = new CRC32();
        crc.update(data, 0, length);
        return (int) crc.getValue();
    }

    private static Map<String, String> pairs(ByteBuffer command, int count) {
        String[] parts = strings(command);
        Map<String, String> pairs = new LinkedHashMap<>();
        for (int i = 0; i < count && 2 * i + 1 < parts.length; i++) {
            pairs.put(parts[2 * i], parts[2 * i + 1]);
        }
        return pairs;
    }

    private static String[] names(ByteBuffer command, int count) {
        String[] parts = strings(command);
        String[] names = new String[Math.min(count, parts.length)];
        System.arraycopy(parts, 0, names, 0, names.length);
        return names;
    }

    /** Reads a byte length and that many bytes of NUL-terminated strings. */
    private static String[] strings(ByteBuffer command) {
        byte[] bytes = new byte[(int) command.getLong()];
        command.get(bytes);
        return new String(bytes, StandardCharsets.US_ASCII).split("\0");
    }

    /** Whether these bytes, less their zero padding, are a result that finish could have given. */
    private static boolean isCalibration(byte[] data) {
        if (data.length < 16) {
            return false;
        }
        ByteBuffer in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int count = in.getInt(8);
        int length = 12 + 20 * count;
        if (in.getInt(0) != CALIBRATION_MAGIC || count < 1 || length + 4 > data.length) {
            return false;
        }
        if (in.getInt(length) != crc(data, length)) {
            return false;
        }
        for (int i = length + 4; i < data.length; i++) {
            if (data[i] != 0) {
                return false;
            }
        }
        return true;
    }

    /** A calibration session: its targets, how far each has come, and what was measured. */
    private static final class Session {
        final int type;
        final double[] x, y;
        final long[] state;

        Session(int type) {
            this.type = type;
            if (type == 0) {
                x = new double[] {0.5, 0.1, 0.9, 0.1, 0.9};
                y = new double[] {0.5, 0.1, 0.1, 0.9, 0.9};
            } else {
                int side = type == 1 ? 3 : 4;
                x = new double[side * side];
                y = new double[side * side];
                for (int i = 0; i < x.length; i++) {
                    x[i] = 0.1 + 0.8 * (i % side) / (side - 1);
                    y[i] = 0.1 + 0.8 * (i / side) / (side - 1);
                }
            }
            state = new long[x.length];
            Arrays.fill(state, STATUS_NO_DATA);
        }

        /** The measured offset of a target, by eye: what the eye's gaze missed it by. */
        double dx(int target, int eye) {
            return 0.004 * (target % 3 - 1) + (eye == 0 ? -0.002 : 0.002);
        }

        double dy(int target) {
            return 0.003 * (target / 3 % 3 - 1);
        }

        static double score(double dx, double dy) {
            return Math.max(0, 1 - 20 * Math.hypot(dx, dy));
        }

        /** The calibration of the calibrated targets, with a CRC, or null if there is none. */
        byte[] result() {
            int count = 0;
            for (long s : state) {
                count += s == STATUS_OK ? 1 : 0;
            }
            if (count == 0) {
                return null;
            }
            ByteBuffer out = ByteBuffer.allocate(12 + 20 * count + 4).order(ByteOrder.LITTLE_ENDIAN);
            out.putInt(CALIBRATION_MAGIC).putInt(type).putInt(count);
            for (int id = 0; id < state.length; id++) {
                if (state[id] == STATUS_OK) {
                    out.putInt(id).putFloat((float) dx(id, 0)).putFloat((float) dy(id))
                            .putFloat((float) dx(id, 1)).putFloat((float) dy(id));
                }
            }
            out.putInt(crc(out.array(), out.position()));
            return out.array();
        }
    }

    /** 8-byte little-endian words, as the device writes them. */
    private final class Words {
        private ByteBuffer out = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);

        int size() {
            return out.position();
        }

        private ByteBuffer room(int bytes) {
            if (out.remaining() < bytes) {
                out.flip();
                out = ByteBuffer.allocate(out.limit() + bytes + 256).order(ByteOrder.LITTLE_ENDIAN).put(out);
            }
            return out;
        }

        Words add(long value) {
            room(8).putLong(value);
            return this;
        }

        Words add(double value) {
            room(8).putDouble(value);
            return this;
        }

        /** Bytes padded with zeros to whole words. */
        Words bytes(byte[] bytes) {
            room(bytes.length + 8).put(bytes);
            while (out.position() % 8 != 0) {
                out.put((byte) 0);
            }
            return this;
        }

        /** A string with its NUL, padded to whole words. */
        Words text(String text) {
            return bytes((text + "\0").getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * A field of encoding 0: type, encoding, length, then the version as build, patch, minor
         * and major, 24 reserved bytes, and the text.
         */
        Words version(int type, String text) {
            byte[] bytes = text.getBytes(StandardCharsets.US_ASCII);
            room(48 + bytes.length).putInt(type).putInt(0).putLong(32 + bytes.length);
            out.putChar((char) build).putChar((char) patch).putChar((char) minor)
                    .putChar((char) major);
            out.put(new byte[24]).put(bytes);
            return this;
        }

        /** A field of encoding 1: type, encoding, length, then the led value as the third char. */
        Words led(int type) {
            room(48).putInt(type).putInt(1).putLong(32);
            out.putChar((char) 0).putChar((char) 0).putChar((char) led).putChar((char) 0);
            out.put(new byte[24]);
            return this;
        }
    }
}
