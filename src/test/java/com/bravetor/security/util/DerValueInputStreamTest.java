/*
 * Checks that DerValueInputStream stops at the end of its value, hands every byte to the hooks and
 * runs the end hook exactly once, including for an empty value and for one cut short.
 */
package com.bravetor.security.util;

import static com.bravetor.security.util.DerInputStreamHelperTest.stream;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class DerValueInputStreamTest {

	/** Counts the bytes handed to the hooks, and the calls of the end hook. */
	private static class Counting extends DerValueInputStream {
		int bytes;
		int ends;

		Counting(ByteArrayInputStream in) throws Exception {
			super(in);
		}

		@Override
		protected void onDataRead(byte b) {
			this.bytes++;
		}

		@Override
		protected void onDataRead(byte[] data, int off, int len) {
			this.bytes += len;
		}

		@Override
		protected void onStreamEnd() {
			this.ends++;
		}
	}

	@Test
	void readsOnlyTheValueAndEndsOnce() throws Exception {
		// Tag a4, length 3, content 01 02 03, then an ff that belongs to whatever follows and must
		// stay unread.
		ByteArrayInputStream in = stream("a403010203ff");
		Counting value = new Counting(in);
		assertEquals(0xa4, value.getTag());
		assertEquals(1, value.read());
		assertEquals(0, value.ends);
		byte[] rest = new byte[8];
		// The bulk read asks for 8 bytes but is capped at the 2 left.
		assertEquals(2, value.read(rest, 0, rest.length));
		assertArrayEquals(new byte[] { 2, 3 }, Arrays.copyOf(rest, 2));
		// the end hook ran right after the last byte
		assertEquals(1, value.ends);
		assertEquals(-1, value.read());
		assertEquals(-1, value.read(rest, 0, rest.length));
		assertEquals(1, value.ends);
		// One byte from read() plus two from the bulk read.
		assertEquals(3, value.bytes);
		assertEquals(0xff, in.read());
	}

	@Test
	void emptyValueEndsAtFirstRead() throws Exception {
		Counting value = new Counting(stream("0400"));
		// With length 0 the first read already ends the value and runs the hook.
		assertEquals(-1, value.read());
		assertEquals(1, value.ends);
	}

	@Test
	void valueCutShortThrowsEOF() throws Exception {
		DerValueInputStream value = new DerValueInputStream(stream("04050102"));
		// Length 5 but only 2 bytes, so the end of the underlying stream becomes an EOFException;
		// an empty stream already fails in the constructor.
		assertThrows(EOFException.class, value::readAllBytes);
		assertThrows(IOException.class, () -> new DerValueInputStream(stream("")));
	}
}
