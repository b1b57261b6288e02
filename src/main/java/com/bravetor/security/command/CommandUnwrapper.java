package com.bravetor.security.command;

import java.io.IOException;
import java.io.InputStream;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * CommandUnwrapper extracts a {@link Command} from the stream of a received command.
 *
 */
public interface CommandUnwrapper {

	/**
	 * Unwrap a command.
	 *
	 * @param signedCommand
	 *            the stream of the received command
	 * @param monitor
	 *            the progress monitor; may be {@code null}
	 * @return the command, whose stream gives the command body
	 * @throws IOException
	 *             if the command cannot be read or is not trusted
	 * @throws InvalidCommandFormatException
	 *             if the command is malformed
	 */
	Command unwrapCommand(InputStream signedCommand, IProgressMonitor monitor)
			throws IOException, InvalidCommandFormatException;
}
