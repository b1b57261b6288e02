package com.bravetor.security.command;

import java.io.IOException;

/**
 * Thrown when a command does not have the expected format.
 *
 */
public class InvalidCommandFormatException extends IOException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message
	 *            the detail message
	 */
	public InvalidCommandFormatException(String message) {
		super(message);
	}

	/**
	 * @param cause
	 *            the cause
	 */
	public InvalidCommandFormatException(Throwable cause) {
		super(cause);
	}
}
