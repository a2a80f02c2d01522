/*
 * Reassembles framed messages from a byte stream and builds outgoing frames in the same layout:
 * start code 69,89, a 2-byte type, 4-byte length, 4-byte sequence number and 4-byte checksum (all
 * least-significant byte first), then the data and end code 89,69. Callers append received bytes,
 * call findFrame until it returns 1, read getType and getLength, then call extractPayload, which
 * consumes the frame. The buffer always holds one unconsumed region starting at index 0.
 */
package com.galvodor.quicklink;

class FrameBuffer {

	private byte[] buffer = new byte[65536];
	private int capacity = 65536;
	private int start = 0;
	private int end = 0;

	private int type = 0;
	private int length = 0;

	FrameBuffer() {
		type = 0;
		length = 0;
	}

	int append(byte[] input, int input_len) {

		if (buffer.length <= 0) {
			buffer = new byte[65536];
			capacity = buffer.length;
		}

		// The shown code only ever sets start to 0, so this is capacity minus the buffered byte
		// count.
		int availableCapacity = capacity - (end - start); // available capacity

		// The test is strict, so input that would exactly fill the free space still takes the
		// growing branch.
		if (input_len < availableCapacity) {
			System.arraycopy(input, 0, buffer, end, input_len);
			end += input_len;
		} else {

			// we always grow no matter what.
			// The buffer increment is a max(65536, input_len)
			// because this will allow enough space for input or keep
			// increasing it by 65536.

			// allocate
			int increment = 0;
			if (input_len > 65536) {
				increment = input_len;
			} else {
				increment = 65536;
			}
			// Example: with capacity 65536 and 65000 bytes held, appending 1000 gives 536 < 1000,
			// so capacity grows to 131072.
			byte[] new_buffer = new byte[capacity + increment];

			// copy old contents
			System.arraycopy(buffer, 0, new_buffer, 0, capacity);
			capacity += increment;

			// destroy old
			buffer = null;

			// point to new
			buffer = new_buffer;

			// recompute available capacity
			availableCapacity = capacity - (end - start);

			// append allocated in new buffer
			System.arraycopy(input, 0, buffer, end, input_len);
			end += input_len;
		}

		return 0;

	}

	int findFrame() {

		if (capacity <= 0) {
			return 0;
		}

		if (end - start < 18) {
			return 0;
		}

		// Look for the first occurrence of a start code
		int index;
		// Scanning stops two bytes short of the end so the lookahead at index + 1 stays in bounds.
		for (index = start; index < end - 2; index++) {
			if (buffer[index] == 69 && buffer[index + 1] == 89) {
				break;
			}
		}

		// no start code found, drop the data
		if (index >= end - 2) {
			clear();
			return 0;
		}

		// if data before start code, remove it
		if (index != 0) {
			int s1 = index;
			int s2 = end - index;
			// Moves the start code to index 0, because every later offset is absolute from there.
			System.arraycopy(buffer, s1, buffer, 0, s2);
			end = end - (s1);
		}

		// calculate checksum over identifier (2 bytes), type (2 bytes),
		// length (4 bytes) and sequence number (4 bytes)
		int calcChecksum = 0;
		// The sum includes the start code, so it matches the sum encodeFrame writes.
		for (int c = 0; c < 12; c++) {
			calcChecksum += buffer[c] & 0xFF;
		}

		// extract checksum and confirm
		int checksum = 0;
		// Reads bytes 15 down to 12, leaving byte 12 as the least significant, matching
		// encodeFrame's byte order.
		for (int s = 3; s >= 0; s--) {
			checksum |= buffer[s + 12] & 0xFF;
			if (s != 0) {
				checksum = checksum << 8;
			}
		}

		if (checksum != calcChecksum) {
			// skip one byte and search again next time
			System.arraycopy(buffer, 1, buffer, 0, end - 1);
			end--;
			return 0;
		}

		// extract length i.e. length of next structure.
		short dataType = 0;
		int dataLength = 0;
		for (int l = 3; l >= 0; l--) {
			dataLength |= buffer[l + 4] & 0xFF;
			if (l != 0) {
				dataLength = dataLength << 8;
			}
		}

		// A length whose top byte has its high bit set decodes as negative and is rejected here.
		if (dataLength < 0 || dataLength > Integer.MAX_VALUE - 18) {
			// skip one byte and search again next time
			System.arraycopy(buffer, 1, buffer, 0, end - 1);
			end--;
			return 0;
		}

		// header (16 bytes) + data + end code (2 bytes)
		int endPosition = 16 + dataLength + 2;

		// Incomplete frames stay buffered and are rechecked after the next append; an empty
		// payload needs 18 bytes.
		if (end < endPosition) {
			return 0;
		}

		// extract frame type
		for (int t = 1; t >= 0; t--) {
			dataType |= (short) (buffer[t + 2] & 0xFF);
			if (t != 0) {
				dataType = (short) (dataType << 8);
			}
		}

		if (buffer[endPosition - 2] == 89
				&& buffer[endPosition - 1] == 69) {
			// we found a good header.

			// extract frame type
			type = dataType;
			// extract length - this is enough for a frame
			length = dataLength;
			return 1;

		} else {
			// A wrong end code discards everything buffered, including any bytes after this frame.
			clear();
			return 0;
		}
	}

	int getType() {
		return type;
	}

	int getLength() {
		return length;
	}

	byte[] extractPayload() {

		byte[] s = new byte[length];
		System.arraycopy(buffer, 16, s, 0, length);

		// keep what follows the frame, the start of the next one
		int frameEnd = 16 + length + 2;
		// Bytes past the end code are kept at index 0 so findFrame can continue with them.
		System.arraycopy(buffer, frameEnd, buffer, 0, end - frameEnd);
		end -= frameEnd;
		return s;

	}

	byte[] encodeFrame(byte[] input, int input_len, int type, int seqNumber) {

		// header (16 bytes) + data + end code (2 bytes)
		byte[] payload = new byte[input_len + 16 + 2];

		// add start codes
		payload[0] = 69;
		payload[1] = 89;

		// add the next two bytes for type
		short data_type = (short) type;
		// Only the low 16 bits of type are sent, least-significant byte first.
		payload[2] = (byte) (data_type & 0xFF);
		payload[3] = (byte) ((data_type >> 8) & 0xFF);

		// add the length
		int data_length = input_len;
		int m = 0;
		while (m < 4) {
			payload[m + 4] = (byte) (data_length & 0xFF);
			data_length = data_length >> 8;
			m++;
		}

		// add the SequenceNumber
		int SequenceNumber = seqNumber;
		int m1 = 0;
		while (m1 < 4) {
			payload[m1 + 8] = (byte) (SequenceNumber & 0xFF);
			SequenceNumber = SequenceNumber >> 8;
			m1++;
		}

		// add the checksum
		int checkSum = 0;
		// Covers exactly the 12 header bytes just written, so findFrame's recomputation agrees.
		for (int c = 0; c < 12; c++) {
			checkSum += payload[c] & 0xFF;
		}

		int m2 = 0;
		while (m2 < 4) {
			payload[m2 + 12] = (byte) (checkSum & 0xFF);
			checkSum = checkSum >> 8;
			m2++;
		}

		// add the actual data
		if (input_len > 0) {
			System.arraycopy(input, 0, payload, 16, input_len);
		}

		// add the end bytes
		payload[16 + input_len] = 89;
		payload[16 + input_len + 1] = 69;

		return payload;

	}

	void clear() {
		end = 0;
		start = 0;
	}

}
