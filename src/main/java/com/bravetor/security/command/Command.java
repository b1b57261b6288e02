package com.bravetor.security.command;

import java.io.InputStream;

/**
 * A command unwrapped by a {@link CommandUnwrapper}: its id and the stream of its body.
 *
 */
public class Command {

	private final InputStream inputStream;
	private final int id;

	/**
	 * Instantiates a new command.
	 *
	 * @param inputStream
	 *            the stream of the command body
	 * @param id
	 *            the command id
	 */
	public Command(InputStream inputStream, int id) {
		this.inputStream = inputStream;
		this.id = id;
	}

	/**
	 * @return the stream of the command body
	 */
	public InputStream getInputStream() {
		return this.inputStream;
	}

	/**
	 * @return the command id
	 */
	public int getId() {
		return this.id;
	}
}
