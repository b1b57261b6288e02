import java.io.FileInputStream;
import java.io.InputStream;

import org.eclipse.core.runtime.NullProgressMonitor;

import com.bravetor.security.command.Command;
import com.bravetor.security.command.CommandUnwrapperVerifier;

/**
 * Unwraps the signed command in the file named by the first argument, then prints its id and its body.
 * <p>
 * The trusted CA certificates are read from {@code trustedCAs.der} on the class path. Any failure ends the program
 * with the exception.
 */
public class UnwrapCommand {

	public static void main(String[] args) throws Exception {
		try (InputStream signedCommand = new FileInputStream(args[0])) {
			Command command = new CommandUnwrapperVerifier().unwrapCommand(signedCommand, new NullProgressMonitor() {
				@Override
				public void subTask(String name) {
					System.err.println(name);
				}
			});
			// reading the body to its end verifies the signature
			byte[] body = command.getInputStream().readAllBytes();
			System.out.println("Command " + command.getId());
			System.out.write(body);
			System.out.flush();
		}
	}
}
