package com.galvodor.quicklink;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.UnsupportedEncodingException;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Deque;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

/**
 * Single eye tracker handle. At most one instance exists, kept in a one-element static array that
 * enumerate creates and cleanup drops. Device commands lock the instance, go through sendPacket,
 * and report their outcome in the static lastError, which all instances share.
 */
public class QLDevice 
{
	/* singleton members */
    private static volatile QLDevice instances[] = null;
    /**
     * Guards creation of the instances array, so concurrent first calls to enumerate build only
     * one device.
     */
    private static Object instanceLock = new Object();

    /* memoized device information */
    private static QLDeviceInfo cachedInfo = null;

    /* state members */
    QLCalibration calibration = null;
    boolean connected = false;
    volatile CommandPacket response = null;
    private static QLError lastError = null;

    /* thread members */
    BlockingDeque<QLFrameData> frameQueue = null;
    Deque<QLFrameData> recentFrames = null;
    
    /** 
     * Shared pixel buffer reused for eye image frame data. It is reallocated
     * when it has been collected or is too small for a frame.
     */
    private static SoftReference<ByteBuffer> bufferRef = null;
    private static Object bufferLock = new Object();

    volatile String label = null;
    private static Context appContext = null;

    Connection connection = null;
    private DispatchThread handlers = null;
    QLDeviceStatus status = null;
    static Handler callbackHandler = null;

	static LooperThread noticeThread = new LooperThread();

	/**
	 * Walks the current thread's stack and returns at the first frame of this class whose method
	 * name lacks "fxnLog". An exception while inspecting a frame also ends the walk. It returns
	 * nothing and changes no state.
	 */
	private static void traceCaller() 
	{
		StackTraceElement[] stack = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : stack) {
			try {
				if (element.getClassName().contains(QLDevice.class.getName())
						&& !element.getMethodName().contains("fxnLog"))
					return;
			}
			catch (Exception e) {
				return;
			}
		}
	}

    /* private constructor - singleton initializer */
    private QLDevice()
    {
		// Construction connects at once through tryReconnect, which also posts a what=1 notice if
		// callbackHandler is already set.
		QLDevice.traceCaller();
        // initiate first connection for single-connect operation
        tryReconnect();
    }

    /* private accessor for local calibration set */
    void setCalibration(QLCalibration c) 
    {
        // The previous calibration is detached first so it no longer refers to this device after
        // replacement. Passing null leaves no calibration attached.
        synchronized (this)
		{
			QLDevice.traceCaller();
			if (calibration != null) {
				calibration.setDevice(null);
			}
        	calibration = c;
		}
    }

    /**
     * Creates the {@link QLDevice} instance for the eye tracking system. The
     * instance persists until the {@link #cleanup()} method is called.
     *
     * @param context
     *            The current application context.
     * 
     * @return A copy of the array of device instances.
     * 
     * @throws NullPointerException
     *             if <code>context</code> is <code>null</code>.
     * 
     * @see #enumerate(Context, Handler, boolean)
     * @see #cleanup()
     */
    public static QLDevice[] enumerate(Context context)
    {
        QLDevice.traceCaller();

        // Checked before any state changes, so a null context leaves appContext and instances
        // untouched.
        if (context == null)
        {
            throw new NullPointerException();
        }
        else
        {
            // Must be stored before the instance is created, because the constructor's
            // tryReconnect opens the connection with appContext. Later calls overwrite it even
            // when the instance already exists.
            appContext = context;
        }

        synchronized (instanceLock)
        {
			/* create the single instance on first use */
			if (instances == null) 
			{
	            // Created only once. Later calls return the same device until cleanup nulls the
	            // array.
	            instances = new QLDevice[1];
	            instances[0] = new QLDevice();
            }
        }

        // return independent array copy
        return Arrays.copyOf(instances, instances.length);
    }

    /**
     * Creates the {@link QLDevice} instance for the eye tracking system, like
     * {@link #enumerate(Context)}, and registers a handler that receives
     * device notifications.
     *
     * @param context
     *            The current application context.
     * @param handler
     *            A {@link Handler} to receive notifications. This handler will
     *            receive a {@link QLDevice} value as <code>msg.obj</code> with
     *            the <code>msg.what</code> value of <code>1</code>.
     * @param notifyExisting
     *            True if the provided <code>handler</code> should be notified
     *            about the device instances that already exist.
     * 
     * @throws NullPointerException
     *             if <code>context</code> is <code>null</code>.
     * 
     * @see #enumerate(Context)
     * @see #cleanup()
     */
    public static QLDevice[] enumerate(Context context, Handler handler,
			boolean notifyExisting)
    {
        // save provided handler for notification thread
		callbackHandler = handler;

		// On the very first call instances is still null, so nothing is sent here. The new
		// instance's constructor posts its own what=1 notice because callbackHandler is already
		// assigned above. A null handler clears any earlier registration.
		if (notifyExisting && callbackHandler != null && instances != null)
		{
            for (int i = 0; i < instances.length; i++)
            {
                if (instances[i] != null)
                {
					Message msg = callbackHandler.obtainMessage();
					msg.obj = instances[i];
					msg.what = 1;
					callbackHandler.sendMessage(msg);
                }
            }
        }

		// continue enumerating
		return QLDevice.enumerate(context);
    }

    /**
     * Stops and destroys all active {@link QLDevice} instances. New instances
     * can be created with a subsequent call to {@link #enumerate(Context)}.
     * 
     * @see #enumerate(Context)
     * @see #enumerate(Context, Handler, boolean)
     */
    public static void cleanup()
    {
        // Stop first, while connections are still open. reset below closes them, after which stop
        // could no longer reach the device.
        QLDevice.stopAll();

        // remove existing threads before deallocating instances
        if (instances != null)
        {
            for (int i = 0; i < instances.length; i++)
            {
                if (instances[i] != null)
                {
                    // reset closes the connection and shuts down the handler threads before the
                    // reference is dropped.
                    instances[i].reset();
                }

                instances[i] = null;
            }

            instances = null;
        }

        // cleanup static class members
        cachedInfo = null;
        // Clearing cachedInfo makes the next getInfo query the device again.

        // invalidate the buffer
        if (bufferRef != null) {
            // The next frame then allocates a new shared pixel buffer through obtainBuffer.
            bufferRef.enqueue();
        }

        bufferRef = null;
        appContext = null;
        // Later notices, including those from a subsequent enumerate(Context), go nowhere until a
        // handler is registered again.
        callbackHandler = null;
    }

    /**
     * Sends calibration information to the device.
     *
     * @param calibration
     *            The {@link QLCalibration} to apply.
     * 
     * @return True if successful.
     * 
     * @throws NullPointerException
     *             if <code>calibration</code> is <code>null</code>.
     */
    public boolean applyCalibration(QLCalibration calibration)
    {
		// Sends both biases and the calibration blob in one command. Code 7 rejects unusable input
		// before any device contact. Code 4 means the device refused or the reply could not be
		// parsed.
		synchronized (this)
		{
			QLDevice.traceCaller();
			if (calibration == null) {
				throw new NullPointerException();
			}

			/* read biases from calibration object */
			QLXYPairDouble biasLeft = calibration.getBiasLeft();
			QLXYPairDouble biasRight = calibration.getBiasRight();
			byte[] data = calibration.getData();

			if (data == null) {
				lastError.set(QLError.INPUT_INVALID);
				return false;
			}

			/* calculate size in words */
			int dataWordSize = AlignedBuffer.wordCount(data.length);

			// Data that yields zero words is rejected like null data, so an empty blob is never
			// sent.
			if (dataWordSize == 0) {
				lastError.set(QLError.INPUT_INVALID);
				return false;
			}

			/* params: left bias x/y, right bias x/y, length, data */
			int containerWordSize = (1 + 1 + 1 + 1 + 1); /* first five params */
			// Container size is five header words plus the data words, e.g. 3 data words give an
			// 8-word container. The writes below must match this count and order.
			containerWordSize += dataWordSize;
			AlignedBuffer container = new AlignedBuffer(65547L, containerWordSize);

			container.writeDouble(biasLeft.x);
			container.writeDouble(biasLeft.y);
			container.writeDouble(biasRight.x);
			container.writeDouble(biasRight.y);
			// The length field is the padded byte count from alignedByteCount, not data.length.
			container.writeLong(AlignedBuffer.alignedByteCount(data.length));
			container.writeBytes(data);

			// submit to device interface for processing
			AlignedBuffer reply = sendPacket(container);
			if (reply == null)
				return false;

			// parse return values
			int error = -1;
			try {
				// The reply's first long is the status, with 0 meaning success. If it cannot be
				// read, error stays -1 and the call fails with code 4.
				error = (int) reply.readLong();
			}
			catch (Exception e)
			{
			}

			// check if the operation completed normally
			if (error != 0) {
				lastError.set(QLError.INTERNAL);
				return false;
			}

			lastError.set(QLError.SUCCESS);
			return true;
		}
    }

    /**
     * Sends the given distance to the device and reads back the resulting
     * left and right eye values.
     *
     * @param distance
     *            The distance value; must be greater than zero.
     * @param left
     *            A reference to hold the output left eye value.
     * @param right
     *            A reference to hold the output right eye value.
     * 
     * @return True if successful.
     * 
     * @throws NullPointerException
     *             if <code>left</code> is <code>null</code>.
     * @throws NullPointerException
     *             if <code>right</code> is <code>null</code>.
     */
    public boolean calibrateEyeRadius(double distance, QLFloat left, QLFloat right)
    {
		synchronized (this)
		{
			QLDevice.traceCaller();
			if (left == null || right == null) {
				throw new NullPointerException();
			}

			/* validate distance */
			if (distance <= 0.0d) {
				// Zero and negative distances are rejected with code 7 before contacting the
				// device.
				lastError.set(QLError.INPUT_INVALID);
				return false;
			}

			/* container holds a double width: 1 word */
			int containerWordSize = (1);
			// One word, carrying the distance as a double.
			AlignedBuffer container = new AlignedBuffer(65548L, containerWordSize);

			container.writeDouble(distance);

			// submit to device interface manager for processing
			AlignedBuffer reply = sendPacket(container);
			if (reply == null)
				return false;

			// parse return values
			int error = -1;
			try {
				error = (int) reply.readLong();
			}
			catch (Exception e)
			{
			}

			// check if the operation completed normally
			if (error != 0) {
				lastError.set(QLError.INTERNAL);
				return false;
			}

            try {
                // After the status come two doubles, left then right, narrowed to float. If the
                // second read fails, the left output has already been changed.
                left.set((float)reply.readDouble());
                right.set((float)reply.readDouble());
            }
            catch (Exception e) {
                lastError.set(QLError.INTERNAL);
                return false;
            }

			lastError.set(QLError.SUCCESS);
			return true;
		}
    }

    /**
     * Returns device identification information. The result is cached after
     * the first successful read.
     * <p>
     * <b>Note:</b> The execution of this method causes communication with the
     * device and will block until response is received or timeout is reached.
     * 
     * @return An object describing the current device hardware or
     *         <code>null</code> if error occurred, use
     *         {@link QLDevice#getLastError()} to get error information.
     * 
     * @see #enumerate(Context)
     */
    public QLDeviceInfo getInfo()
    {
		synchronized (this)
		{
			QLDevice.traceCaller();
			// The cache is static, so all instances share it and it survives tryReconnect. Only
			// cleanup clears it. A cached result returns without touching lastError.
			if (QLDevice.cachedInfo != null) {
				return QLDevice.cachedInfo;
			}

			// create the command frames and read responses
			AlignedBuffer infoReply = sendPacket(new AlignedBuffer(65538L, 0));
			if (infoReply == null)
				return null;

			AlignedBuffer fieldsReply = sendPacket(new AlignedBuffer(23L, 0));
			if (fieldsReply == null)
				return null;

			int error = -1;
			InfoFields fields = null;
			try {
				// Both parts must succeed. A nonzero status or an unparseable field list gives
				// code 4.
				error = (int) infoReply.readLong();
				fields = readInfoFields(fieldsReply);
			}
			catch (Exception e)
			{
			}

			// check if the operation completed normally
			if (error != 0 || fields == null) {
				lastError.set(QLError.INTERNAL);
				return null;
			}

			// populate info object from response
			try {
				QLDeviceInfo info = new QLDeviceInfo();

				// Layout after the status is width, height and revision, then serial and model,
				// each preceded by a length. Revision and lengths are read only to keep the read
				// position in step.
				info.sensorWidth = (int) infoReply.readLong();
				info.sensorHeight = (int) infoReply.readLong();
				int revision = (int) infoReply.readLong();

				int strLength = (int) infoReply.readLong();
				info.serialNumber = infoReply.readString();

				strLength = (int) infoReply.readLong();
				info.modelName = infoReply.readString();

				info.firmwareVersion = String.format(Locale.US,
						"%d.%d.%d.%d",
						fields.major,
						fields.minor,
						fields.patch,
						fields.build);

				lastError.set(QLError.SUCCESS);
				// Cached only after every field parsed, so a partial read never sticks.
				QLDevice.cachedInfo = info;
				return QLDevice.cachedInfo;
			}
			catch (Exception e)
			{
				lastError.set(QLError.INTERNAL);
				return null;
			}
		}
    }

    /**
     * Parses the field list of a 23 reply. Any read exception returns null, which getInfo reports
     * as code 4. Fields that never appear keep their defaults.
     */
    private InfoFields readInfoFields(AlignedBuffer buffer)
    {
        try {
            InfoFields fields = new InfoFields();

            /* skip header values, then read the field count */
            buffer.readLong();
            buffer.readLong();
            buffer.readLong();
            long field_count = buffer.readLong();

            // Each field starts with type, encoding and byte length. Every case must consume
            // exactly that field's bytes, or all later fields are misread.
            for (int i = 0; i < field_count; i++)
            {
                int type = buffer.readInt();
                int encoding = buffer.readInt();
                long length = buffer.readLong();

                switch (encoding) {
                case 0: { /* Version encoding */
                    // Version parts arrive lowest first: build, patch, minor, major.
                    char build = buffer.readChar();
                    char patch = buffer.readChar();
                    char minor = buffer.readChar();
                    char major = buffer.readChar();
                    buffer.readLong();
                    buffer.readInt();
                    buffer.readInt();
                    buffer.readInt();
                    buffer.readInt();

                    /* remaining bytes after the 32 byte header are text */
                    String svalue = buffer.readChars((int) (length - 32));

                    // Only type 2 keeps the version numbers. Types 0 and 1 keep only the text, and
                    // other types are read and discarded.
                    switch (type) {
                    case 0: {
                        fields.vendor = svalue;
                        break;
                    }

                    case 1: {
                        fields.firmware = svalue;
                        break;
                    }

                    case 2: {
                        fields.packageName = svalue;

                        fields.major = major;
                        fields.minor = minor;
                        fields.patch = patch;
                        fields.build = build;
                        break;
                    }
                    }

                    break;
                }

                case 1: { /* Serial encoding */
                    buffer.readChar();
                    buffer.readChar();
                    // Only the third char of a serial-encoded field is kept, as the LED value.
                    char led = buffer.readChar();
                    buffer.readChar();
                    buffer.readLong();
                    buffer.readLong();
                    buffer.readLong();

                    fields.led = led;
                    break;
                }

                default: {
                    /* skip fields of other encodings */
                    buffer.getString((int) length);
                    break;
                }
                }
            }

            return fields;
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Gets the current status of the device.
     * 
     * @return An object describing the current device status or
     *         <code>null</code> if none is available, use
     *         {@link QLDevice#getLastError()} to get error information.
     *         
     * @see #start()
     * @see #stop()
     * @see #enumerate(Context)
     */
    public QLDeviceStatus getStatus()
    {
		synchronized (this)
		{
			QLDevice.traceCaller();
			// Returns the locally tracked status without contacting the device. It changes on
			// start, stop and reconnect.
			if (status != null) {
				lastError.set(QLError.SUCCESS);
			}
			else {
				lastError.set(QLError.INTERNAL);
			}

			return status;
		}
    }

    /**
     * Reads the device values of the settings named in the provided
     * {@link QLSettings} object into that object.
     * <p>
     * <b>Note:</b> The execution of this method causes communication with the
     * device and will block until response is received or timeout is reached.
     *
     * @param settings
     *            The local {@link QLSettings} object that will be loaded.
     * 
     * @return True on success.
     * 
     * @throws NullPointerException
     *             if <code>settings</code> is <code>null</code>.
     */
    public boolean exportSettings(QLSettings settings)
    {
    	synchronized (this)
		{
			QLDevice.traceCaller();
			if (settings == null) {
				throw new NullPointerException();
			}

			/* empty settings request does nothing */
			if (settings.size() <= 0) {
				lastError.set(QLError.SUCCESS);
				return true;
			}

			/* convert to string */
			String names = settings.serializeKeys();

			/* params: uint64_t/size_t/length, string */
			int containerWordSize = (1 + 1);
			// Request layout is the name count, the padded byte length of the names, then the
			// names. That makes two header words plus the string's words.
			containerWordSize += AlignedBuffer.wordCount(names);
			AlignedBuffer container = new AlignedBuffer(65556L, containerWordSize);

			container.writeLong(settings.size());
			container.writeLong(AlignedBuffer.alignedByteCount(names));
			container.writeString(names);

			// submit to device interface for processing
			AlignedBuffer reply = sendPacket(container);
			if (reply == null)
				return false;

			// parse return values
			int error = -1;
			try {
				error = (int) reply.readLong();
			}
			catch (Exception e)
			{
			}

			// check if the operation completed normally
			if (error != 0) {
				lastError.set(QLError.INTERNAL);
				return false;
			}

			/* parse return values */
			try {
				/* uint64_t/size_t/length, uint64_t/size_t/length, data */
				int valueCount = (int) reply.readLong();
				// The value count just read only advances the position. valueLen bytes of ASCII
				// text follow and go to parseValues.
				int valueLen = (int) reply.readLong();
				byte[] value = reply.readBytes(valueLen);

				try {
					String svalue = new String(value, "US-ASCII");
					settings.parse(svalue);
				}
				catch (UnsupportedEncodingException e) {
					lastError.set(QLError.INTERNAL);
					return false;
				}
			}
			catch (Exception e) {
				lastError.set(QLError.INTERNAL);
				return false;
			}

			lastError.set(QLError.SUCCESS);
			return true;
		}
    }

    /**
     * Writes all values from the provided {@link QLSettings} object to the
     * device.
     * <p>
     * <b>Note:</b> The execution of this method causes communication with the
     * device and will block until response is received or timeout is reached.
     *
     * @param settings
     *            The local {@link QLSettings} object to write.
     * 
     * @return True on success.
     * 
     * @throws NullPointerException
     *             if <code>settings</code> is <code>null</code>.
     */
    public boolean importSettings(QLSettings settings)
    {
		synchronized (this)
		{
			QLDevice.traceCaller();
			if (settings == null) {
				throw new NullPointerException();
			}

			/* convert to string */
			String svalue = settings.serialize();

			/* params: uint64_t/size_t/length, string */
			int containerWordSize = (1 + 1);
			// Same layout as exportSettings, but an empty settings object is still sent to the
			// device.
			containerWordSize += AlignedBuffer.wordCount(svalue);
			AlignedBuffer container = new AlignedBuffer(65541L, containerWordSize);

			container.writeLong(settings.size());
			container.writeLong(AlignedBuffer.alignedByteCount(svalue));
			container.writeString(svalue);

			// submit to device interface for processing
			AlignedBuffer reply = sendPacket(container);
			if (reply == null)
				return false;

			// parse return values
			int error = -1;
			try {
				error = (int) reply.readLong();
			}
			catch (Exception e)
			{
			}

			// check if the operation completed normally
			if (error != 0) {
				lastError.set(QLError.INTERNAL);
				return false;
			}

			lastError.set(QLError.SUCCESS);
			return true;
		}
    }
    
	/**
	 * Starts the device. On success the status becomes
	 * {@link QLDeviceStatus#STARTED} and the registered handler is notified.
	 * <p>
	 * <b>Note:</b> The execution of this method causes communication with the
	 * device and will block until response is received or timeout is reached.
	 * 
     * @return True on success.
	 */
	public boolean start()
	{
		synchronized (this)
		{
			QLDevice.traceCaller();
			// submit to device interface for processing
			AlignedBuffer reply = sendPacket(new AlignedBuffer(65543L, 0));
			// Status becomes STARTED only after the device reports 0. On any failure, status is
			// unchanged and no notice is sent.
			if (reply == null)
				return false;

			// parse return values
			int error = -1;
			try {
				error = (int) reply.readLong();
			}
			catch (Exception e)
			{
			}

			// check if the operation completed normally
			if (error != 0) {
				lastError.set(QLError.INTERNAL);
				return false;
			}

			lastError.set(QLError.SUCCESS);
			status.set(QLDeviceStatus.STARTED);

			// dispatch status callback
			if (callbackHandler != null) {
				Message msg = callbackHandler.obtainMessage();
				// what=1 is also used for enumeration and connection notices. The message carries
				// only the device, and the change shows through getStatus.
				msg.obj = this;
				msg.what = 1;
				callbackHandler.sendMessage(msg);
			}

			return true;
		}
	}

    /**
     * Stops the device. On success the status becomes
     * {@link QLDeviceStatus#STOPPED} and the registered handler is notified.
     * <p>
     * <b>Note:</b> The execution of this method causes communication with the
     * device and will block until response is received or timeout is reached.
     * 
     * @return True on success.
     * 
     * @see #start()
     * @see #stopAll()
     */
    public boolean stop()
    {
		synchronized (this)
		{
			QLDevice.traceCaller();
			// submit to device interface for processing
			AlignedBuffer reply = sendPacket(new AlignedBuffer(65544L, 0));
			// Mirrors start(): STOPPED is set and notified only after the device reports 0.
			if (reply == null)
				return false;

			// parse return values
			int error = -1;
			try {
				error = (int) reply.readLong();
			}
			catch (Exception e)
			{
			}

			// check if the operation completed normally
			if (error != 0) {
				lastError.set(QLError.INTERNAL);
				return false;
			}

			lastError.set(QLError.SUCCESS);
			status.set(QLDeviceStatus.STOPPED);

			// dispatch status callback
			if (callbackHandler != null) {
				Message msg = callbackHandler.obtainMessage();
				msg.obj = this;
				msg.what = 1;
				callbackHandler.sendMessage(msg);
			}

			return true;
		}
    }
    
    /**
     * Calls {@link #stop()} on all active {@link QLDevice} instances.
     * 
     * @see #start()
     * @see #stop()
     */
    public static void stopAll()
    {
		QLDevice.traceCaller();
		// Does nothing before enumerate or after cleanup.
		if (QLDevice.instances == null) {
			return;
		}

		for (int i = 0; i < instances.length; i++)
		{
			// Results of individual stops are not collected. lastError is set to 0 afterwards
			// whatever they returned.
			instances[i].stop();
		}

		lastError.set(QLError.SUCCESS);
    }

    /**
     * Sets the color and operating mode for the specified indicator.
     * <p>
     * <b>Note:</b> The execution of this method causes communication with the
     * device and will block until response is received or timeout is reached.
     * 
     * @param index
     *            The indicator to set.
     * @param mode
     *            The target {@link QLIndicatorMode}.
     * @param color
     *            The target {@link QLColor}.
     * 
     * @return True on success.
     * 
     * @throws NullPointerException
     *             if <code>index</code> is <code>null</code>.
     * @throws NullPointerException
     *             if <code>mode</code> is <code>null</code>.
     * @throws NullPointerException
     *             if <code>color</code> is <code>null</code>.
     *             
     * @see #getIndicator(QLIndicatorType, QLIndicatorMode, QLColor)
     */
    public boolean setIndicator(QLIndicatorType index,
			QLIndicatorMode mode, QLColor color)
    {
		synchronized (this)
		{
			QLDevice.traceCaller();
			if (index == null || mode == null || color == null) {
				throw new NullPointerException();
			}

			/* params: index, mode, color */
			int containerWordSize = (1 + 1 + 1);
			// Three words: indicator index, mode and color. Color is already a long.
			AlignedBuffer container = new AlignedBuffer(65545L, containerWordSize);

			container.writeLong(index.get());
			container.writeLong(mode.get());
			container.writeLong(color.get());

			// submit to device interface for processing
			AlignedBuffer reply = sendPacket(container);
			if (reply == null)
				return false;

			// parse return values
			int error = -1;
			try {
				error = (int) reply.readLong();
			}
			catch (Exception e)
			{
			}

			// check if the operation completed normally
			if (error != 0) {
				lastError.set(QLError.INTERNAL);
				return false;
			}

			lastError.set(QLError.SUCCESS);
			return true;
		}
    }

    /**
     * Gets the current color and operating mode for the specified indicator.
     * <p>
     * <b>Note:</b> The execution of this method causes communication with the
     * device and will block until response is received or timeout is reached.
     * 
     * @param index
     *            The indicator to query.
     * @param mode
     *            A reference to hold the current {@link QLIndicatorMode}.
     * @param color
     *            A reference to hold the current {@link QLColor}.
     * 
     * @return True on success.
     * 
     * @throws NullPointerException
     *             if <code>index</code> is <code>null</code>.
     * @throws NullPointerException
     *             if <code>mode</code> is <code>null</code>.
     * @throws NullPointerException
     *             if <code>color</code> is <code>null</code>.
     *             
     * @see #setIndicator(QLIndicatorType, QLIndicatorMode, QLColor)
     */
    public boolean getIndicator(QLIndicatorType index,
    		QLIndicatorMode mode, QLColor color)
    {
		synchronized (this)
		{
			QLDevice.traceCaller();
			if (index == null || mode == null || color == null) {
				throw new NullPointerException();
			}

			/* params: index */
			int containerWordSize = (1);
			AlignedBuffer container = new AlignedBuffer(65546L, containerWordSize);

			container.writeLong(index.get());

			// submit to device interface manager for processing
			AlignedBuffer reply = sendPacket(container);
			if (reply == null)
				return false;

			int error = -1;
			try {
				error = (int) reply.readLong();
			}
			catch (Exception e)
			{
			}

			// check if the operation completed normally
			if (error != 0) {
				lastError.set(QLError.INTERNAL);
				return false;
			}

            try {
                // parse return values
                mode.set((int)reply.readLong());
                color.set(reply.readLong());
            }
            catch (Exception e) {
                lastError.set(QLError.INTERNAL);
                return false;
            }

			lastError.set(QLError.SUCCESS);
			return true;
		}
    }

    /**
     * Returns the shared pixel buffer, rewound, with a capacity of at least
     * the given size. A new buffer is allocated when the cached one has been
     * collected or is too small.
     * 
     * @param size
     *            The minimum size of the buffer.
     */
    private ByteBuffer obtainBuffer(int size)
    {
        // Starts true, so a missing reference, a collected buffer and a too-small buffer all lead
        // to reallocation.
        boolean faulted = true;
        ByteBuffer buffer = null;

        synchronized (bufferLock)
        {
            /* check buffer validity */
            if (bufferRef != null) {
                buffer = bufferRef.get();

                if (buffer != null && buffer.capacity() >= size) {
                    faulted = false;
                }
            }

            if (faulted) {
                /* enqueue the soft reference and create a new one */
                if (bufferRef != null) {
                    bufferRef.enqueue();
                }

                bufferRef = new SoftReference<>(ByteBuffer.allocate(size));
                // Read back at once into a local, which holds the buffer strongly until returned.
                // The null check below covers a reference already cleared.
                buffer = bufferRef.get();
            }

            if (buffer != null) {
                // rewind sets the position to 0 but keeps contents and limit. All frames handed
                // this buffer share its memory.
                buffer.rewind();
            }
        }

        return buffer;
    }

    /**
     * Takes the most recent frame from the frame queue, waiting up to the
     * given timeout.
     *
     * @param timeout
     *            Duration to wait in milliseconds.
     * @return Reference to a {@link QLFrameData} or null on timeout or error.
     */
    public QLFrameData getFrame(int timeout)
    {
		synchronized (this)
		{
			QLDevice.traceCaller();
			try {
				// pollLast takes the newest queued frame, and the queue holds at most two. A
				// timeout of zero or less does not wait.
				QLFrameData frameData = frameQueue.pollLast(timeout, TimeUnit.MILLISECONDS);

				// handle timeout
				if (frameData == null) {
					// A timeout reports code 5, distinct from the code 4 used for interruption.
					lastError.set(QLError.TIMEOUT);
					return null;
				}

				// A scale factor of 1.0 or more counts as filling. Anything smaller discards the
				// queued recent frames.
				boolean filling = frameData.imageData.scaleFactor >= 1.0;
				synchronized (recentFrames)
				{
					if (!filling && !recentFrames.isEmpty()) {
						/* scaled-down frames clear the recent frame queue */
						recentFrames.clear();
					}

					// With no recent frame, pixel data goes into the shared buffer with capacity
					// width * height bytes, e.g. 640 x 480 needs 307200.
					if (recentFrames.isEmpty()) {
						/* use the shared pixel buffer */
						frameData.imageData.pixelData = obtainBuffer(
								frameData.imageData.width * frameData.imageData.height);
					}
					else {
						/* take the image and eye positions from the first queued frame */
						QLFrameData topElement = recentFrames.getFirst();

						// Otherwise the polled frame's image and eye positions are replaced by
						// those of the first recent frame, and both then share one pixel buffer.
						frameData.imageData.pixelData = topElement.imageData.pixelData;
						frameData.imageData.width = topElement.imageData.width;
						frameData.imageData.height = topElement.imageData.height;
						frameData.imageData.scaleFactor = topElement.imageData.scaleFactor;

						frameData.leftEye.pupil.x = topElement.leftEye.pupil.x;
						frameData.leftEye.pupil.y = topElement.leftEye.pupil.y;
						frameData.leftEye.glint0.x = topElement.leftEye.glint0.x;
						frameData.leftEye.glint0.y = topElement.leftEye.glint0.y;
						frameData.leftEye.glint1.x = topElement.leftEye.glint1.x;
						frameData.leftEye.glint1.y = topElement.leftEye.glint1.y;
						frameData.rightEye.pupil.x = topElement.rightEye.pupil.x;
						frameData.rightEye.pupil.y = topElement.rightEye.pupil.y;
						frameData.rightEye.glint0.x = topElement.rightEye.glint0.x;
						frameData.rightEye.glint0.y = topElement.rightEye.glint0.y;
						frameData.rightEye.glint1.x = topElement.rightEye.glint1.x;
						frameData.rightEye.glint1.y = topElement.rightEye.glint1.y;
					}
				}

				frameData.device = this;
				lastError.set(QLError.SUCCESS);
				return frameData;
			}
			catch (InterruptedException e) {
				lastError.set(QLError.INTERNAL);
				return null;
			}
		}
    }

	/* sends a command packet and waits for the reply */ 
	AlignedBuffer sendPacket(AlignedBuffer container)
	{
		// Every device command passes through here holding the instance lock, so one command is in
		// flight per device. Returns null on transport error, missing response or missing payload.
		synchronized (this)
		{
			QLDevice.traceCaller();
			if (!connected) {
				lastError.set(QLError.INTERNAL);
				// While not connected the call fails at once, and lastError ends as 1.
				lastError.set(QLError.DEVICE_IO);
				return null;
			}

			// create and submit the packet as bytes to the connection thread
			CommandThread ctrlThread = new CommandThread(this);
			// Each command gets a new CommandThread. The send below blocks up to 5000 ms for the
			// device.
			byte[] packetBytes = container.toByteArray();

			// submit the packet and wait up to 5000 ms for the result
			QLError csErr = ctrlThread.send(packetBytes, packetBytes.length, 5000);
			// The transport result lands in lastError first. Callers that then fail on the reply
			// status overwrite it with their own code.
			lastError.set(csErr);
			if (!csErr.equals(QLError.SUCCESS)) {
				return null;
			}

			if (response == null) {
				return null;
			}

			// The reply reads the payload array itself, because ByteBuffer.wrap does not copy it.
			byte[] rxData = response.data;
			if (rxData == null) {
				return null;
			}

			// create buffer reference
			AlignedBuffer reply = new AlignedBuffer(ByteBuffer.wrap(rxData));
			return reply;
		}
	}
    
    /**
     * Gets the last error that occurred.
     * 
     * @return Last error.
     */
    public QLError getLastError()
    {
		synchronized (this)
		{
			QLDevice.traceCaller();
			// lastError is static and rewritten by nearly every method, including getStatus and
			// getFrame. Read it right after the call it should describe.
			return QLDevice.lastError;
		}
    }

    @Override
    public String toString()
    {
		synchronized (this)
		{
			// The first call may contact the device through getInfo and block. Without info, both
			// values are left empty.
			QLDeviceInfo info = getInfo();
			StringBuilder bldr = new StringBuilder();
			bldr.append("Model Name: ");
			if (info != null) {
				bldr.append(info.modelName);
			}
			bldr.append(", Serial Number: ");
			if (info != null) {
				bldr.append(info.serialNumber);
			}
			return bldr.toString();
		}
    }

    /**
     * Resets the device parameters and threads under the instance lock. This internal method is
     * not intended for external use.
     */
    private synchronized void reset()
    {
        // close the connection
        if (connection != null) {
            // The connection is closed before the handler threads that serve it are stopped.
            connection.close();
        }

        connection = null;

        // ask each handler thread to finish
        if (handlers != null) {
            Handler frameHandler = handlers.getFrameHandler();
            Handler pixelHandler = handlers.getPixelHandler();
            Handler eventHandler = handlers.getEventHandler();
            Handler controlHandler = handlers.getControlHandler();

            if (frameHandler != null) {
                Message msg = frameHandler.obtainMessage();
                // what=0 asks each handler thread to finish.
                msg.what = 0;
                frameHandler.sendMessage(msg);
            }

            if (pixelHandler != null) {
                Message msg = pixelHandler.obtainMessage();
                msg.what = 0;
                pixelHandler.sendMessage(msg);
            }

            if (eventHandler != null) {
                Message msg = eventHandler.obtainMessage();
                msg.what = 0;
                eventHandler.sendMessage(msg);
            }

            if (controlHandler != null) {
                Message msg = controlHandler.obtainMessage();
                msg.what = 0;
                controlHandler.sendMessage(msg);
            }

            // wait until the handlers have consumed the messages
            if (frameHandler != null) {
                // Wait until each handler has dequeued its what=0 message, because Looper.quit
                // below discards anything still pending.
                while (frameHandler.hasMessages(0)) {
                }
            }

            if (pixelHandler != null) {
                while (pixelHandler.hasMessages(0)) {
                }
            }

            if (eventHandler != null) {
                while (eventHandler.hasMessages(0)) {
                }
            }

            if (controlHandler != null) {
                while (controlHandler.hasMessages(0)) {
                }
            }

            // quit the looper threads
            if (frameHandler != null) {
                frameHandler.getLooper().quit();
            }

            if (pixelHandler != null) {
                pixelHandler.getLooper().quit();
            }

            if (eventHandler != null) {
                eventHandler.getLooper().quit();
            }

            if (controlHandler != null) {
                controlHandler.getLooper().quit();
            }
        }

        handlers = null;

        // stop calibration from accessing this device
        if (calibration != null) {
            calibration.setDevice(null);
        }

        calibration = null;
        // sendPacket refuses commands while this is false.
        connected = false;

        // drop frame queues
        frameQueue = null;
        recentFrames = null;

        // new status object
        status = new QLDeviceStatus();
    }

    /**     
     * Resets this device and opens a new connection to it.
     */
    public void tryReconnect()
    {
		// Under the instance lock, so that no command or getFrame sees the state half replaced.
		synchronized (this)
		{
			// cleanup anything that might be dangling about
			reset();

			// reset class members
			lastError = new QLError(QLError.SUCCESS);
			// The new error object above replaces the shared static one for all callers. The frame
			// queue holds at most two frames.
			frameQueue = new LinkedBlockingDeque<>(2);
			recentFrames = new LinkedList<>();
			status = new QLDeviceStatus();

			// dispatch connection notice
			if (callbackHandler != null) {
				// This notice goes out before the connection opens, while the status is still
				// UNAVAILABLE.
				Message msg = callbackHandler.obtainMessage();
				msg.obj = this;
				msg.what = 1;
				callbackHandler.sendMessage(msg);
			}

			// recreate handlers and connect data interfaces
			handlers = new DispatchThread(this);

			// create the connection
			if (connection == null) {
				// reset always leaves connection null, so every reconnect opens a new connection wired
				// to the four handlers just created.
				connection = new Connection(handlers.getFrameHandler(), handlers.getPixelHandler(),
								handlers.getEventHandler(), handlers.getControlHandler());
				connection.open(appContext);
			}
		}
	}
}
