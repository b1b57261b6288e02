package com.bravetor.security.command;

import java.io.IOException;

/**
 * Thrown when the signature of a command cannot be verified.
 *
 */
public class InvalidSignatureException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message
	 */
	public InvalidSignatureException(String message) {
		super(message);
	}

	/**
	 * @param message
	 *            the detail message
	 * @param cause
	 *            the cause
	 */
	public InvalidSignatureException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @param cause
	 *            the cause
	 */
	public InvalidSignatureException(Throwable cause) {
		super(cause);
	}
}
