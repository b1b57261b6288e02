/*
 * Checks DerInputStreamHelper on hand-written hex: long-form lengths, multi-byte OID arcs, signed
 * integers, wrong tags and streams that end early.
 */
package com.bravetor.security.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.util.HexFormat;

import org.junit.jupiter.api.Test;

class DerInputStreamHelperTest {

	@Test
	void readsLongFormLengths() throws Exception {
		// 0x82 means two length bytes follow, 01 ff; 0x80 (indefinite) and 0x85 (five length
		// bytes) are refused.
		assertEquals(0x1ff, DerInputStreamHelper.readDERLength(stream("8201ff")));
		assertEquals(0x01020304, DerInputStreamHelper.readDERLength(stream("8401020304")));
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readDERLength(stream("80")));
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readDERLength(stream("850100000000")));
	}

	@Test
	void readsMultiByteOIDArcs() throws Exception {
		// For 2.999.3 the bytes 88 37 build the arc 8*128+0x37 = 1079, which is past 80, so the
		// first arc is 2 and the second 1079-80 = 999.
		assertEquals("1.2.840.113549.1.1.11", DerInputStreamHelper.readOIDString(stream("06092a864886f70d01010b")));
		// the first sub-identifier spans two bytes
		assertEquals("2.999.3", DerInputStreamHelper.readOIDString(stream("0603883703")));
	}

	@Test
	void readsSignedIntegers() throws Exception {
		// The first content byte keeps its sign, so ff gives -1, and a leading 00 keeps 0x8000
		// positive.
		assertEquals(-1, DerInputStreamHelper.readInteger(stream("0201ff")));
		assertEquals(0x8000, DerInputStreamHelper.readInteger(stream("0203008000")));
	}

	@Test
	void rejectsOtherValues() {
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readInteger(stream("0401ff")));
		assertThrows(DerFormatException.class, () -> DerInputStreamHelper.readNull(stream("050100")));
	}

	@Test
	void streamEndingEarlyThrowsEOF() {
		// A length of 2 with one byte, an OID of length 9 with three, and a BIT STRING of length 5
		// with only the unused-bits byte and one more.
		assertThrows(EOFException.class, () -> DerInputStreamHelper.readDERLength(stream("8201")));
		assertThrows(EOFException.class, () -> DerInputStreamHelper.readOIDString(stream("06092a8648")));
		assertThrows(EOFException.class, () -> DerInputStreamHelper.readBitString(stream("03050001")));
	}

	static ByteArrayInputStream stream(String hex) {
		return new ByteArrayInputStream(HexFormat.of().parseHex(hex));
	}
}
