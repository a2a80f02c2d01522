/*
 * Writes values into an AlignedBuffer, rebuilds a reader from its bytes, and checks that each
 * value and the header's unique index come back in order.
 */
package com.galvodor.quicklink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

/** The word alignment that commands and replies are written and read in. */
public class AlignedBufferTest {

    @Test
    public void stringsTakeWholeWordsWithTheirTerminator() {
        // Words are 8 bytes and strings carry a terminator: "abc" needs 4 bytes, one word, while
        // "12345678" needs 9, two words.
        assertEquals(1, AlignedBuffer.wordCount("abc"));
        assertEquals(2, AlignedBuffer.wordCount("12345678"));
        // The second argument is the payload size in words: 1 for "abc", 2 for "12345678" and 1
        // for the long.
        AlignedBuffer out = new AlignedBuffer(65541L, 1 + 2 + 1);
        out.writeString("abc");
        out.writeString("12345678");
        out.writeLong(42);

        AlignedBuffer in = new AlignedBuffer(ByteBuffer.wrap(out.toByteArray()));
        assertEquals(65541L, in.getUniqueIndex());
        assertEquals("abc", in.readString());
        assertEquals("12345678", in.readString());
        assertEquals(42, in.readLong());
    }

    @Test
    public void bytesArePaddedToWholeWords() {
        byte[] ten = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // Ten bytes round up to two 8-byte words, 16 bytes.
        assertEquals(16, AlignedBuffer.alignedByteCount(ten.length));
        AlignedBuffer out = new AlignedBuffer(1L, 2 + 1);
        out.writeBytes(ten);
        out.writeDouble(2.5);
        // header of three words: slice id, unique index, payload size in bytes
        assertEquals(24 + 24, out.toByteArray().length);
        // The payload size sits little-endian at offset 16: 16 padded bytes plus 8 for the double
        // make 24.
        assertEquals(24, ByteBuffer.wrap(out.toByteArray()).order(java.nio.ByteOrder.LITTLE_ENDIAN).getLong(16));

        AlignedBuffer in = new AlignedBuffer(ByteBuffer.wrap(out.toByteArray()));
        assertArrayEquals(ten, in.readBytes(ten.length));
        assertEquals(2.5, in.readDouble(), 0);
    }
}
