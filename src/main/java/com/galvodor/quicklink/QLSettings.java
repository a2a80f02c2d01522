/*
 * Keeps a string-to-string map of settings whose keys are stored with all whitespace removed, so
 * "Device Distance" and "DeviceDistance" name one entry. Typed setValue overloads turn numbers and
 * booleans into text and funnel into setValue(String, String). Typed getValue overloads call
 * getValue(String, QLString) and parse the text into the caller's holder. load reads a file
 * channel into one buffer and hands it to parse, while save writes serialize's output; both use
 * NUL-terminated key and value fields in the platform default charset.
 */
package com.galvodor.quicklink;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

public class QLSettings {

	// -----------------------------------------------------------------------------------------
	// Constructors
	// -----------------------------------------------------------------------------------------
	public QLSettings() {
		entries = new HashMap<>();
	}

	public QLSettings(QLSettings settings) {
		// Copies the map, so later puts and removes on either object do not affect the other; the
		// shared values are immutable Strings.
		entries = new HashMap<>(settings.entries);
	}

	// -----------------------------------------------------------------------------------------
	// Private Methods
	// -----------------------------------------------------------------------------------------
	private String normalizeKey(String key) {
		// A null key becomes an empty key; otherwise every whitespace character is removed, so "
		// Gain Mode " becomes "GainMode".
		if(key == null) {
			return new String();
		} else {
			return key.replaceAll("\\s*",""); // removes white space
		}
	}

	public boolean add(String key) {
		QLString qls = new QLString();
		// Returns true with the stored value untouched if the key exists; otherwise it stores an
		// empty value. A null key throws NullPointerException inside getValue.
		if(getValue(key, qls)) {
			return true;
		} else {
			return setValue(key, "");
		}
	}

	public boolean remove(String key) {
		if(key == null) {
			throw new NullPointerException();
		}

		// The key is normalized first so that it matches the stored form; removing an absent key
		// still returns true.
		String temp = normalizeKey(key);
		entries.remove(temp);

		return true;
	}

	// -----------------------------------------------------------------------------------------
	// Accessor Methods
	// -----------------------------------------------------------------------------------------
	// NOTE: All methods return true if successful
	public boolean setValue(String key, int value) {
		// Each primitive and holder overload converts through the matching toString (1.5f becomes
		// "1.5") and then calls setValue(String, String); a null holder throws
		// NullPointerException before any conversion.
		return setValue(key, Integer.toString(value));
	}
	public boolean setValue(String key, QLInt value) {
		if(value == null) {
			throw new NullPointerException();
		}
		return setValue(key, Integer.toString(value.get()));
	}
	public boolean setValue(String key, long value) {
		return setValue(key, Long.toString(value));
	}
	public boolean setValue(String key, QLLong value) {
		if(value == null) {
			throw new NullPointerException();
		}
		return setValue(key, Long.toString(value.get()));
	}
	public boolean setValue(String key, float value) {
		return setValue(key, Float.toString(value));
	}
	public boolean setValue(String key, QLFloat value) {
		if(value == null) {
			throw new NullPointerException();
		}
		return setValue(key, Float.toString(value.get()));
	}
	public boolean setValue(String key, double value) {
		return setValue(key, Double.toString(value));
	}
	public boolean setValue(String key, QLDouble value) {
		if(value == null) {
			throw new NullPointerException();
		}
		return setValue(key, Double.toString(value.get()));
	}
	public boolean setValue(String key, boolean value) {
		return setValue(key, Boolean.toString(value));
	}
	public boolean setValue(String key, QLBoolean value) {
		if(value == null) {
			throw new NullPointerException();
		}
		return setValue(key, Boolean.toString(value.get()));
	}
	public boolean setValue(String key, QLString value) {
		if(value == null) {
			throw new NullPointerException();
		}
		return setValue(key, value.get());
	}
	public boolean setValue(String key, String value) {
		// A null key or null value throws; an existing normalized key is overwritten, and the
		// result is always true.
		if(key == null || value == null) {
			throw new NullPointerException();
		}

		key = normalizeKey(key);
		entries.put(key, value);
		return true;
	}

	public boolean getValue(String key, QLInt outInt) {
		if(outInt == null) {
			throw new NullPointerException();
		}

		QLString outString = new QLString();
		if(!getValue(key, outString)) {
			return false;
		}

		// Integer.parseInt throws NumberFormatException when the text is not an int, as with the
		// empty value that add stores. false comes back only for an absent key, and the long,
		// float and double overloads parse the same way.
		int value = Integer.parseInt(outString.get());
		outInt.set(value);
		return true;
	}
	public boolean getValue(String key, QLLong outLong) {
		if(outLong == null) {
			throw new NullPointerException();
		}

		QLString outString = new QLString();
		if(!getValue(key, outString)) {
			return false;
		}

		long value = Long.parseLong(outString.get());
		outLong.set(value);
		return true;
	}
	public boolean getValue(String key, QLFloat outFloat) {
		if(outFloat == null) {
			throw new NullPointerException();
		}

		QLString outString = new QLString();
		if(!getValue(key, outString)) {
			return false;
		}

		float value = Float.parseFloat(outString.get());
		outFloat.set(value);
		return true;
	}
	public boolean getValue(String key, QLDouble outDouble) {
		if(outDouble == null) {
			throw new NullPointerException();
		}

		QLString outString = new QLString();
		if(!getValue(key, outString)) {
			return false;
		}

		double value = Double.parseDouble(outString.get());
		outDouble.set(value);
		return true;
	}
	public boolean getValue(String key, QLBoolean outBoolean) {
		if(outBoolean == null) {
			throw new NullPointerException();
		}

		QLString outString = new QLString();
		if(!getValue(key, outString)) {
			return false;
		}

		// Boolean.parseBoolean never throws: any text other than "true", in any letter case, gives
		// false.
		boolean value = Boolean.parseBoolean(outString.get());
		outBoolean.set(value);
		return true;
	}
	public boolean getValue(String key, QLString outString) {
		if(outString == null || key == null) {
			throw new NullPointerException();
		}

		// The holder is reset to empty first, so on a missing key the caller sees an empty string
		// rather than an old value.
		outString.set("");

		key = normalizeKey(key);
		if(!entries.containsKey(key)) {
			return false;
		}

		outString.set(entries.get(key));
		return true;
	}

	// -----------------------------------------------------------------------------------------
	// General Methods
	// -----------------------------------------------------------------------------------------
	public int size() {
		return entries.size();
	}

	public void clear() {
		entries.clear();
	}

	// NOTE: These methods return the number of bytes read or written
	public int load(FileChannel fileChannel) throws IOException {
		if(fileChannel == null) {
			throw new NullPointerException();
		}

		// The buffer is sized to the whole channel and filled by a single read from the channel's
		// current position; the returned count is what that read reported, which can be less than
		// the size.
		ByteBuffer dataBuffer = ByteBuffer.allocate((int)fileChannel.size());

		int nBytesRead = 0;
		nBytesRead += fileChannel.read(dataBuffer);
		dataBuffer.rewind();
		// Parsed pairs are merged into the existing map, so entries absent from the file are kept.
		parse(new String(dataBuffer.array(), Charset.defaultCharset()));

		return nBytesRead;
	}
	public int save(FileChannel fileChannel) throws IOException {
		if(fileChannel == null) {
			throw new NullPointerException();
		}

		// Returns the byte count reported by a single write at the channel's current position.
		return fileChannel.write(ByteBuffer.wrap(serialize().getBytes(Charset.defaultCharset())));
	}

	// -----------------------------------------------------------------------------------------
	// Protocol Methods
	// -----------------------------------------------------------------------------------------
	// Reads NUL-separated key/value pairs
	void parse(String string) {
		// Walks pairs of NUL-terminated fields: for "a\0b\0c\0" the first pass reads key "a" and
		// value "b", and the second finds key "c" but no further NUL and stops, so a key without a
		// terminated value is dropped.
		int prevIdx = -1;
		int idx = prevIdx;
		while(true) {
			prevIdx = idx;
			idx = string.indexOf('\0', prevIdx+1);
			if(idx < 0) {
				break;
			}

			String key = string.substring(prevIdx+1, idx);

			prevIdx = idx;
			idx = string.indexOf('\0',prevIdx+1);
			if(idx < 0) {
				break;
			}

			String value = string.substring(prevIdx+1,idx);

			// Keys are stored in the whitespace-free form that getValue looks up.
			entries.put(normalizeKey(key), value);
		}
	}

	String serialize() {
		StringBuilder string = new StringBuilder();
		// Writes each key and then each value, each followed by NUL, in HashMap iteration order;
		// parse splits only on NUL, so a value must not contain NUL to read back as the same pair.
		for(Map.Entry<String, String> e : entries.entrySet()) {
			string.append(e.getKey());
			string.append('\0');
			string.append(e.getValue());
			string.append('\0');
		}
		return string.toString();
	}

	String serializeKeys() {
		// Emits only the keys, each NUL-terminated, in the same iteration order as serialize.
		StringBuilder string = new StringBuilder();
		for(Map.Entry<String, String> e : entries.entrySet()) {
			string.append(e.getKey());
			string.append('\0');
		}
		return string.toString();
	}

	// -----------------------------------------------------------------------------------------
	// Private Fields
	// -----------------------------------------------------------------------------------------
	private Map<String, String> entries;


	// -----------------------------------------------------------------------------------------
	// Public Keys
	// -----------------------------------------------------------------------------------------

	// Interpolation.
	public static final String DEVICE_INTERPOLATE_ENABLED = "DeviceInterpolateEnabled";

	// Calibrate.
	public static final String DEVICE_CALIBRATE_ENABLED = "DeviceCalibrateEnabled";

	// Distance.
	public static final String DEVICE_DISTANCE = "DeviceDistance";

	// Lens Focal Length.
	public static final String DEVICE_LENS_FOCAL_LENGTH = "DeviceLensFocalLength";

	// Downsample Scale Factor.
	public static final String DEVICE_DOWNSAMPLE_SCALE_FACTOR = "DeviceDownsampleScaleFactor";

	// Image Processing enabled
	public static final String DEVICE_IMAGE_PROCESSING_ENABLED = "DeviceImageProcessingEnabled";

	// Image Processing Eyes to use.
	public static final String DEVICE_IMAGE_PROCESSING_EYES_TO_FIND = "DeviceImageProcessingEyesToUse";

	// Image Processing Eye Radius (Left Eye).
	public static final String DEVICE_IMAGE_PROCESSING_EYE_RADIUS_LEFT = "DeviceImageProcessingEyeRadiusLeft";

	// Image Processing Eye Radius (Right Eye).
	public static final String DEVICE_IMAGE_PROCESSING_EYE_RADIUS_RIGHT = "DeviceImageProcessingEyeRadiusRight";

	// Gain Mode.
	public static final String DEVICE_GAIN_MODE = "DeviceGainMode";

	// Gain Value.
	public static final String DEVICE_GAIN_VALUE = "DeviceGainValue";

	// Gaze Point Digital Filter Mode.
	public static final String DEVICE_GAZE_POINT_FILTER_MODE = "DeviceGazePointFilterMode";

	// Gaze Point Digital Filter Value.
	public static final String DEVICE_GAZE_POINT_FILTER_VALUE = "DeviceGazePointFilterValue";
}
