/*
 * Encodes frames with encodeFrame and feeds them back through append, then checks that findFrame
 * reports 1 only for a complete frame with a valid checksum and end code, and that extractPayload
 * returns the bytes and consumes the frame, leaving any following frame to be found.
 */
package com.galvodor.quicklink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/** The framing that every command, reply and streamed message travels in. */
public class FrameBufferTest {
    /**
     * Seven bytes including a zero and a 0xFF, which must come back unchanged.
     */
    private final byte[] payload = {1, 2, 3, 'E', 'Y', 0, -1};

    @Test
    public void encodedFrameIsFoundAndItsPayloadExtracted() {
        FrameBuffer parser = new FrameBuffer();
        byte[] frame = parser.encodeFrame(payload, payload.length, 2, 7);
        // A frame is 16 header bytes, the payload and 2 trailing bytes: 16 + 7 + 2 = 25.
        assertEquals(16 + payload.length + 2, frame.length);

        parser.append(frame, frame.length);
        assertEquals(1, parser.findFrame());
        assertEquals(2, parser.getType());
        assertEquals(payload.length, parser.getLength());
        assertArrayEquals(payload, parser.extractPayload());
    }

    @Test
    public void frameSplitOverReadsIsFoundOnceComplete() {
        FrameBuffer parser = new FrameBuffer();
        byte[] frame = parser.encodeFrame(payload, payload.length, 3, 0);
        // Only 20 of the 25 bytes arrive, so findFrame returns 0 and keeps them buffered for the
        // rest.
        parser.append(frame, 20);
        assertEquals(0, parser.findFrame());
        byte[] rest = Arrays.copyOfRange(frame, 20, frame.length);
        parser.append(rest, rest.length);
        assertEquals(1, parser.findFrame());
        assertArrayEquals(payload, parser.extractPayload());
    }

    @Test
    public void frameFollowingInTheSameReadIsKept() {
        FrameBuffer parser = new FrameBuffer();
        byte[] first = parser.encodeFrame(payload, payload.length, 2, 0);
        byte[] second = parser.encodeFrame(new byte[] {9, 8}, 2, 3, 1);
        byte[] both = Arrays.copyOf(first, first.length + second.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        parser.append(both, both.length);
        // Both frames arrive in one append; extracting the first leaves the second for the next
        // findFrame.
        assertEquals(1, parser.findFrame());
        assertArrayEquals(payload, parser.extractPayload());
        assertEquals(1, parser.findFrame());
        assertEquals(3, parser.getType());
        assertArrayEquals(new byte[] {9, 8}, parser.extractPayload());
    }

    @Test
    public void badChecksumOrEndCodeIsNoFrame() {
        FrameBuffer parser = new FrameBuffer();
        byte[] frame = parser.encodeFrame(payload, payload.length, 2, 0);
        byte[] badChecksum = frame.clone();
        // Changing the byte at offset 12 makes the checksum fail.
        badChecksum[12]++;
        parser.append(badChecksum, badChecksum.length);
        assertEquals(0, parser.findFrame());

        // clear drops the bytes of the rejected frame before the next case.
        parser.clear();
        byte[] badEnd = frame.clone();
        // A zero last byte spoils the end code.
        badEnd[badEnd.length - 1] = 0;
        parser.append(badEnd, badEnd.length);
        assertEquals(0, parser.findFrame());
        // the bad frame is dropped, so a good one that follows is found
        parser.append(frame, frame.length);
        assertEquals(1, parser.findFrame());
    }
}
