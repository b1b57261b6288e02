package com.bravetor.security.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads DER encoded values from an {@link InputStream}.
 * <p>
 * A stream that ends before the value does is reported as an {@link EOFException}.
 *
 */
public class DerInputStreamHelper {

	private static final byte INTEGER_TAG = 0x02;
	private static final byte BIT_STRING_TAG = 0x03;
	private static final byte NULL_TAG = 0x05;
	private static final byte OBJECT_IDENTIFIER_TAG = 0x06;

	private DerInputStreamHelper() {
	}

	/**
	 * Reads a DER length: the short form, or the long form with 1 to 4 length bytes.
	 *
	 * @param is
	 *            the stream positioned on the length
	 * @return the length
	 * @throws IOException
	 * @throws DerFormatException
	 *             if the length is indefinite or longer than 4 bytes
	 */
	public static int readDERLength(InputStream is) throws IOException, DerFormatException {
		final int first = readByte(is);
		if (first < 0x80) {
			return first;
		}
		final int count = first & 0x7f;
		if (count == 0 || count > 4) {
			throw new DerFormatException("Unsupported length encoding 0x" + Integer.toHexString(first)); //$NON-NLS-1$
		}
		int length = 0;
		for (int i = 0; i < count; i++) {
			length = (length << 8) | readByte(is);
		}
		return length;
	}

	/**
	 * Reads a tag and the length that follows it.
	 *
	 * @param tag
	 *            the expected tag
	 * @param is
	 *            the stream positioned on the tag
	 * @return the length of the value
	 * @throws IOException
	 * @throws DerFormatException
	 *             if the stream holds another tag
	 */
	public static int expectTag(byte tag, InputStream is) throws IOException, DerFormatException {
		final int actualTag = readByte(is);
		if (actualTag != (tag & 0xff)) {
			throw new DerFormatException("Expected tag 0x" + Integer.toHexString(tag & 0xff) + " but got 0x" //$NON-NLS-1$ //$NON-NLS-2$
					+ Integer.toHexString(actualTag));
		}
		return readDERLength(is);
	}

	/**
	 * Reads an INTEGER of 1 to 4 bytes.
	 *
	 * @param is
	 *            the stream positioned on the INTEGER tag
	 * @return the signed value
	 * @throws IOException
	 * @throws DerFormatException
	 */
	public static int readInteger(InputStream is) throws IOException, DerFormatException {
		final int length = expectTag(INTEGER_TAG, is);
		if (length < 1 || length > 4) {
			throw new DerFormatException("Unsupported INTEGER length " + length); //$NON-NLS-1$
		}
		// the first byte carries the sign
		int value = (byte) readByte(is);
		for (int i = 1; i < length; i++) {
			value = (value << 8) | readByte(is);
		}
		return value;
	}

	/**
	 * Reads an OBJECT IDENTIFIER.
	 *
	 * @param is
	 *            the stream positioned on the OBJECT IDENTIFIER tag
	 * @return the dotted form, e.g. {@code 1.2.840.113549.1.1.11}
	 * @throws IOException
	 * @throws DerFormatException
	 */
	public static String readOIDString(InputStream is) throws IOException, DerFormatException {
		final int length = expectTag(OBJECT_IDENTIFIER_TAG, is);
		final StringBuilder oid = new StringBuilder();
		long arc = 0;
		int b = 0;
		for (int i = 0; i < length; i++) {
			b = readByte(is);
			arc = (arc << 7) | (b & 0x7f);
			if ((b & 0x80) == 0) {
				if (oid.length() == 0) {
					// the first sub-identifier holds the first two arcs
					final long first = Math.min(arc / 40, 2);
					oid.append(first).append('.').append(arc - first * 40);
				} else {
					oid.append('.').append(arc);
				}
				arc = 0;
			}
		}
		if (length <= 0 || (b & 0x80) != 0) {
			throw new DerFormatException("Malformed OBJECT IDENTIFIER"); //$NON-NLS-1$
		}
		return oid.toString();
	}

	/**
	 * Reads a NULL.
	 *
	 * @param is
	 *            the stream positioned on the NULL tag
	 * @throws IOException
	 * @throws DerFormatException
	 *             if the stream holds another tag or a NULL with content
	 */
	public static void readNull(InputStream is) throws IOException, DerFormatException {
		if (expectTag(NULL_TAG, is) != 0) {
			throw new DerFormatException("NULL with content"); //$NON-NLS-1$
		}
	}

	/**
	 * Reads a BIT STRING.
	 *
	 * @param is
	 *            the stream positioned on the BIT STRING tag
	 * @return the content, without the leading unused-bits byte
	 * @throws IOException
	 * @throws DerFormatException
	 */
	public static byte[] readBitString(InputStream is) throws IOException, DerFormatException {
		final int length = expectTag(BIT_STRING_TAG, is);
		if (length < 1) {
			throw new DerFormatException("Empty BIT STRING"); //$NON-NLS-1$
		}
		readByte(is); // unused bits
		final byte[] content = is.readNBytes(length - 1);
		if (content.length != length - 1) {
			throw new EOFException();
		}
		return content;
	}

	/**
	 * Reads one byte; the end of the stream is an {@link EOFException}.
	 */
	static int readByte(InputStream is) throws IOException {
		final int b = is.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}
}
