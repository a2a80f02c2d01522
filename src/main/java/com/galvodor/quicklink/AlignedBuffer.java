/*
 * Wraps a little-endian ByteBuffer that starts with a 24-byte header of three 64-bit words: slice
 * ID, unique index and payload size in bytes. The payload is addressed in 8-byte words. Relative
 * readers and writers share one position, which starts just past the header. getString, copyBytes,
 * putString, putBytes and getSlice instead take an absolute word offset from the payload start and
 * leave the position alone. Strings are stored as ASCII bytes plus a NUL, zero-padded to the next
 * word; the read and write wrappers divide the position by 8 to get a word offset, then advance by
 * the padded size.
 */
package com.galvodor.quicklink;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

//This class provides reading and writing access to aligned data buffers.
//Every dataElement is 64-bit aligned and follows a header of three 64-bit elements.
class AlignedBuffer {
	public AlignedBuffer(long uniqueIndex, long payloadElementCount) { // payloadElementCount is expressed in uint64_t sized words
		if(uniqueIndex < 0 || payloadElementCount < 0) {
			throw new IllegalArgumentException();
		}

		// The size is the 24-byte header plus 8 bytes per payload word: for payloadElementCount 2
		// that is 40 bytes, and header word 2 holds 16.
		buffer_ = java.nio.ByteBuffer.allocate((int)(3*8 + payloadElementCount*8));
		buffer_.order(java.nio.ByteOrder.LITTLE_ENDIAN);
		buffer_.putLong(0, 0);						// header element 0: slice ID
		buffer_.putLong(8, uniqueIndex);			// header element 1: unique index
		buffer_.putLong(16, payloadElementCount*8);	// header element 2: payload data size (in bytes)
		// Starting at 24 makes the first relative write land on payload word 0.
		buffer_.position(3*8);
	}

	public AlignedBuffer(java.nio.ByteBuffer buffer) {
		if(buffer == null) {
			throw new IllegalArgumentException();
		}

		// The slice starts at the source's current position and shares its content; a new slice is
		// big-endian, so the order has to be set after slicing.
		buffer_ = buffer.slice();
		buffer_.order(java.nio.ByteOrder.LITTLE_ENDIAN);

		if(buffer_.capacity() < 3*8) {
			throw new IllegalArgumentException();
		}

		buffer_.position(3*8);
	}

	public byte [] toByteArray() {
		// Returns the backing array itself, not a copy; after the ByteBuffer constructor the
		// header may begin at arrayOffset rather than index 0.
		return buffer_.array();
	}

	public long getUniqueIndex() {
		return buffer_.getLong(8);	// get header element 1: unique index
	}

	public long readLong() {
		return buffer_.getLong();
	}

	public double readDouble() {
		return buffer_.getDouble();
	}

	/**
	 * Advances only 2 bytes (readInt advances 4); the word-offset methods divide the position by
	 * 8, so a mid-word position rounds down.
	 */
	public char readChar() {
		return buffer_.getChar();
	}

	public int readInt() {
		return buffer_.getInt();
	}

	public String readString() {
		String ret = getString((buffer_.position() - 3*8) / 8);
		// Skips the text plus its NUL rounded up to a word: "abc" is 4 bytes, one word, so 8
		// bytes.
		int size = alignedByteCount(ret.length() + 1); // does not include free space at end
		int newPosition = buffer_.position() + size;
		buffer_.position(newPosition);
		return ret;		
	}

	public byte [] readBytes(int length) {
		byte [] ret = copyBytes((buffer_.position() - 3*8) / 8, length);
		int size = alignedByteCount(length); // does not include free space at end
		buffer_.position(buffer_.position() + size);
		return ret;
	}

	public String getString(int offset) {
		if(offset < 0) {
			throw new IllegalArgumentException();
		}

		offset = 3*8 + 8 * offset;

		String str = new String();
		byte curByte = buffer_.get(offset++);
		while(curByte != 0) {
			str += (char)curByte;
			curByte = buffer_.get(offset++);
		}

		return str;
	}

	public String readChars(int length) {
		if(buffer_.position() + length > buffer_.capacity()) {
			throw new IllegalArgumentException();
		}
		String str = new String();
		for(int i = 0; i < length; i++) {
			byte curByte = buffer_.get();
			str += (char)curByte;
		}
		return str;
	}

	public byte [] copyBytes(int offset, int length) {
		if(offset < 0) {
			throw new IllegalArgumentException();
		}

		offset = 3*8 + 8 * offset;

		int start = buffer_.arrayOffset() + offset;
		int end = buffer_.arrayOffset() + offset + length;

		return Arrays.copyOfRange(buffer_.array(), start, end);
	}

	public java.nio.ByteBuffer getSlice(int dataElementOffset, int len) {
		if(dataElementOffset < 0) {
			throw new IllegalArgumentException("dataElementOffset: "+ dataElementOffset);
		}
		int offset = 3*8 + 8*dataElementOffset;
		int origPos = buffer_.position();
		buffer_.position(offset);
		java.nio.ByteBuffer ret = buffer_.slice();
		// The slice shares content from the word offset, holds len bytes and has ByteBuffer's
		// default big-endian order.
		ret.limit(len);
		buffer_.position(origPos);
		return ret;
	}

	public void writeLong(long val) {
		buffer_.putLong(val);
	}

	public void writeDouble(double val) {
		buffer_.putDouble(val);
	}

	public void writeString(String val) {
		int size = putString((buffer_.position() - 3*8) / 8, val);
		int newPosition = buffer_.position() + size * 8;
		buffer_.position(newPosition);
	}

	public void writeBytes(byte [] data) {
		int size = putBytes((buffer_.position() - 3*8) / 8, data);
		int newPosition = buffer_.position() + size * 8;
		buffer_.position(newPosition);
	}

	public int putString(int offset, String value) {
		if(offset < 0) {
			throw new IllegalArgumentException();
		}

		offset = 3*8 + 8 * offset;

		byte [] buf = null;
		try {
			buf = value.getBytes("US-ASCII");
			int i = 0;
			for(; i < buf.length; i++) {
				buffer_.put(offset + i, buf[i]);
			}
			buffer_.put(offset + i, (byte)0);
			i++;

			// Zero-pads to the next word: "abcdefgh" is 8 bytes plus the NUL, so 7 pad bytes
			// follow and 2 words are returned.
			for(; i % 8 != 0; i++) {
				buffer_.put(offset + i, (byte)0);
			}

			return i/8;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return 0;
	}

	public int putBytes(int offset, byte [] data) {
		if(offset < 0) {
			throw new IllegalArgumentException();
		}

		offset = 3*8 + 8 * offset;

		int i = 0;
		for(; i < data.length; i++) {
			buffer_.put(offset + i, data[i]);
		}

		for(; i % 8 != 0; i++) {
			buffer_.put(offset + i, (byte)0);
		}

		return i/8;
	}

	static public int wordCount(int stringLength) { 
		// Rounds up to a multiple of 8 before dividing: 9 becomes 16, giving two words; 0 stays 0.
		while(stringLength % 8 != 0) {
			stringLength++;
		}
		return stringLength / 8; 
	}

	static public int wordCount(String str) {
		return wordCount(str.length() + 1);
	}

	static public int alignedByteCount(String str) {
		return alignedByteCount(str.length() + 1);
	}

	static public int alignedByteCount(int stringLength) { 
		return 8 * wordCount(stringLength); 
	}
	//////////////// PRIVATE
	private java.nio.ByteBuffer buffer_;
}
