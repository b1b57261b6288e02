package com.bravetor.security.util;

/**
 * Thrown when a stream does not hold the DER encoding that was expected.
 *
 */
public class DerFormatException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * Instantiates a new DER format exception.
	 *
	 * @param message
	 *            the detail message
	 */
	public DerFormatException(String message) {
		super(message);
	}
}
