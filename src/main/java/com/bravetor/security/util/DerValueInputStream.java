package com.bravetor.security.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the content of one DER value.
 * <p>
 * The header of the value (tag and length) is read when the stream is created; then reads stop at the end of the
 * value. Every byte read is handed to {@link #onDataRead(byte)} or {@link #onDataRead(byte[], int, int)}, and
 * {@link #onStreamEnd()} is called once, right after the last byte of the value has been read.
 *
 */
public class DerValueInputStream extends InputStream {

	private final InputStream in;
	private final int tag;
	private int remainingLength;
	private boolean ended;

	/**
	 * Reads the header of the value at the current position of the given stream.
	 *
	 * @param in
	 *            the stream positioned on the tag of the value
	 * @throws IOException
	 * @throws DerFormatException
	 *             if the length is not a supported DER length
	 */
	public DerValueInputStream(InputStream in) throws IOException, DerFormatException {
		this.in = in;
		this.tag = DerInputStreamHelper.readByte(in);
		this.remainingLength = DerInputStreamHelper.readDERLength(in);
	}

	/**
	 * @return the tag of the value
	 */
	public int getTag() {
		return this.tag;
	}

	/**
	 * @return the number of bytes of the value not read yet
	 */
	public int remainingLength() {
		return this.remainingLength;
	}

	@Override
	public int read() throws IOException {
		if (endReached()) {
			return -1;
		}
		final int b = DerInputStreamHelper.readByte(this.in);
		this.remainingLength--;
		onDataRead((byte) b);
		endReached();
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (endReached()) {
			return -1;
		}
		final int count = this.in.read(b, off, Math.min(len, this.remainingLength));
		if (count < 0) {
			throw new EOFException();
		}
		this.remainingLength -= count;
		onDataRead(b, off, count);
		endReached();
		return count;
	}

	/**
	 * Calls {@link #onStreamEnd()} the first time the whole value has been read.
	 *
	 * @return whether the whole value has been read
	 */
	private boolean endReached() throws IOException {
		if (!this.ended && this.remainingLength <= 0) {
			this.ended = true;
			onStreamEnd();
		}
		return this.ended;
	}

	/**
	 * Called once, when the whole value has been read.
	 *
	 * @throws IOException
	 */
	protected void onStreamEnd() throws IOException {
		// nothing to do by default
	}

	/**
	 * Called with each byte read by {@link #read()}.
	 *
	 * @param b
	 *            the byte read
	 * @throws IOException
	 */
	protected void onDataRead(byte b) throws IOException {
		// nothing to do by default
	}

	/**
	 * Called with the bytes read by {@link #read(byte[], int, int)}.
	 *
	 * @param data
	 *            the buffer
	 * @param off
	 *            the offset of the bytes read in the buffer
	 * @param len
	 *            the number of bytes read
	 * @throws IOException
	 */
	protected void onDataRead(byte[] data, int off, int len) throws IOException {
		// nothing to do by default
	}
}
