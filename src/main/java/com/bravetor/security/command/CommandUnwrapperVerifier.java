package com.bravetor.security.command;

import com.bravetor.security.util.DerFormatException;
import com.bravetor.security.util.DerInputStreamHelper;
import com.bravetor.security.util.DerValueInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubMonitor;

/**
 * Unwrap command stream.
 * <p>
 * This implementation of {@link CommandUnwrapper} verifies the signature of the received commands and authenticate the
 * sender using a Certificate Chain.
 * <p>
 * Each command has a leading type field and a length field, followed by the command specific content, prior to digital
 * signature over the entire content of the command.
 * <p>
 * <pre>
 * SIGNED COMMAND &lt;== SequenceData
 * +----------+--------+-----------------+----------------+--------------+-------+--------------+
 * | Sequence | Length | Version Integer | AlgorithmID &lt;== ALG_SHA256withRSA      | CertPath    &lt;===> | Bit String    |
 * +----------+--------+-----------------+----------------+--------------+-------+--------------+
 * 
 * CERT CHAIN SEQUENCE &lt;== SequenceData
 * +-----------------+-------+-------+
 * |   CertEntry     |   ...   | ...       |
 * +-----------------+-------+-------+
 * 
 * CERT ENTRY
 * +----+--------+--------+
 * | 30 | Length | Value |
 * +----+--------+--------+
 * </pre>
 *
 */
public class CommandUnwrapperVerifier implements CommandUnwrapper {

	/**
	 * Standard JCA algorithm names passed to Signature.getInstance once the matching OID has been
	 * read.
	 */
	private static final String ALG_SHA256withRSA = "SHA256withRSA"; //$NON-NLS-1$
	private static final String ALG_SHA256withECDSA = "SHA256withECDSA"; //$NON-NLS-1$

	/**
	 * Dotted string representation of the SHA256withRSA OID.
	 */
	public static final String OID_SHA256withRSA = "1.2.840.113549.1.1.11"; //$NON-NLS-1$
	/**
	 * Dotted string representation of the SHA256withECDSA OID.
	 */
	public static final String OID_SHA256withECDSA = "1.2.840.10045.4.3.2"; //$NON-NLS-1$

	/**
	 * Encoding of OID_SHA256withRSA in hex format.
	 */
	public static final String OID_HEX_SHA256withRSA = "2a864886f70d01010b"; //$NON-NLS-1$

	/**
	 * Overwritten by every unwrapCommand call and read again by validateSignature when the command
	 * body ends, so one instance must not unwrap two commands at the same time or interleaved.
	 */
	private InputStream is; // stream of the command being unwrapped

	/** Context-specific and constructed bits of the command tag. */
	private final static byte COMMAND_TAG_MASK = (byte) 0xA0;

	private final CertificateChainValidator certificateChainValidator;

	/**
	 * Constructor of {@link CommandUnwrapperVerifier} which is using the given certificate chain validator.
	 */
	CommandUnwrapperVerifier(CertificateChainValidator certificateChainValidator) {
		this.certificateChainValidator = certificateChainValidator;
	}

	/**
	 * Instantiates a new command unwrapper verifier using a {@link DefaultCertificateChainValidator}.
	 */
	public CommandUnwrapperVerifier() {
		this(new DefaultCertificateChainValidator());
	}

	@Override
	public Command unwrapCommand(InputStream signedCommand, IProgressMonitor monitor)
			throws IOException, InvalidCommandFormatException {
		final SubMonitor progress = SubMonitor.convert(monitor, 100);
		try {
			this.is = signedCommand;
			progress.subTask("Checking headers");
			// The first byte is either the sequence tag itself or an outer wrapper tag; only the
			// wrapper case has a nested sequence header to check.
			int tag = is.read();
			int length = DerInputStreamHelper.readDERLength(signedCommand);
			// A zero or negative length is rejected before any further parsing.
			if (length <= 0) {
				throw new InvalidCommandFormatException("Inconsistent length.");
			}
			if (tag != 0x30) {
				// the outer value wraps the sequence: its length also counts the sequence tag (1 byte) and the
				// sequence length field (1 byte up to 0x7f, 2 up to 0xff, 3 up to 0xffff, 4 up to 0xffffff, 5 above)
				int expected;
				// Example: an outer length of 512 falls in the 0xffff range, so 4 header bytes are
				// deducted and the sequence must announce 508.
				if (length <= 0x7f) {
					expected = length - 2;
				} else if (length <= 0xff) {
					expected = length - 3;
				} else if (length <= 0xffff) {
					expected = length - 4;
				} else if (length <= 0xffffff) {
					expected = length - 5;
				} else {
					expected = length - 6;
				}
				int sequenceLen = DerInputStreamHelper.expectTag((byte) 0x30, signedCommand);
				if (sequenceLen != expected) {
					throw new InvalidCommandFormatException(
							"Inconsistent length: got " + sequenceLen + " while expecting " + expected);
				}
			}

			// Version, AlgorithmIdentifier and CertPath are read one after another from the same
			// stream, so this order must match the wire order.
			checkVersion();
			progress.worked(5);
			// The returned Signature is not yet initialized; certPath must call initVerify before
			// any body byte reaches update.
			final Signature signature = algId();
			progress.worked(5);
			progress.subTask("Checking certpath");
			certPath(signature);
			progress.worked(15);
			// Every body byte read through this stream is fed to the signature, and the signature
			// check is tied to onStreamEnd, so body data handed to the caller is not verified
			// until the end is reached.
			final DerValueInputStream commandInputStream = new DerValueInputStream(signedCommand) {
				@Override
				protected void onStreamEnd() throws InvalidSignatureException, IOException {
					progress.subTask("Checking signature");
					// The signature bit string follows the command body in the outer stream, so it
					// can only be read once the body is exhausted.
					validateSignature(signature);
					progress.subTask("Finalizing operation");
				}

				@Override
				protected void onDataRead(byte[] data, int off, int len) throws InvalidSignatureException {
					try {
						// Both read paths must update the signature, or the computed digest would
						// miss bytes and verification would fail.
						signature.update(data, off, len);
						progress.worked(len);
					} catch (SignatureException e) {
						throw new InvalidSignatureException(e);
					}
				}

				@Override
				protected void onDataRead(byte b) throws InvalidSignatureException {
					try {
						signature.update(b);
						progress.worked(1);
					} catch (SignatureException e) {
						throw new InvalidSignatureException(e);
					}
				}

			};
			// Progress units are body bytes. Example: 1000 remaining bytes give 1100 units,
			// leaving about 10% for the signature check and the final steps.
			int remaining = commandInputStream.remainingLength();
			remaining = (remaining * 110) / 100;
			progress.setWorkRemaining(remaining);
			// Clears the context-specific and constructed bits and everything above them. Example:
			// tag 0xA3 gives command id 3.
			int commandId = commandInputStream.getTag() & (~COMMAND_TAG_MASK);
			return new Command(commandInputStream, commandId);
		} catch (NoSuchAlgorithmException | InvalidKeyException | CertificateException | DerFormatException e) {
			// Callers see parsing, algorithm, key and certificate failures as
			// InvalidCommandFormatException.
			throw new InvalidCommandFormatException(e);
		}
	}

	/**
	 * Parse the last part of the signed command and validate the signature.
	 * <p>
	 * This method verify the signature of the command by reading the last part of the command: the signature itself.
	 * <p>
	 *
	 * <pre>
	 * SIGNED COMMAND <== SequenceData
	 * +----------+--------+-----------------+----------------+--------------+-------+--------------+
	 * | Sequence | Length | Version Integer | AlgorithmID  <== | CertPath <<=> |  Bit String |
	 * +----------+--------+-----------------+----------------+--------------+-------+--------------+
	 * </pre>
	 *
	 * @param signature
	 *            the signature engine already configured.
	 * @throws IOException
	 */
	private void validateSignature(final Signature signature) throws IOException {
		try {
			final byte[] signatureBytes = DerInputStreamHelper.readBitString(is);
			try {
				// A signature that does not match and an engine failure both surface as
				// InvalidSignatureException.
				if (!signature.verify(signatureBytes)) {
					throw new InvalidSignatureException("Command signature does not match with trusted certificate.");
				}
			} catch (SignatureException e) {
				throw new InvalidSignatureException("Problem while verifying signature.", e);
			}
		} catch (DerFormatException | EOFException e) {
			throw new InvalidCommandFormatException(e);
		}
	}

	/**
	 * Only an exact match is accepted; there is no range of compatible versions.
	 */
	private static final int VERSION = 1;

	/**
	 * Parse the first part of the signed command and check the version marker.
	 * <p>
	 *
	 * <pre>
	 * SIGNED COMMAND
	 * +----------+--------+-----------------+----------------+--------------+-------+--------------+
	 * | Sequence | Length | Version Integer &lt;== | AlgorithmID    | CertPath    &lt;===> | Bit String    |
	 * +----------+--------+-----------------+----------------+--------------+-------+--------------+
	 * </pre>
	 * <p>
	 * Specifies protocol version. If a command is encoded in a newly defined version, it could contain additional data
	 * and deviate from this specification. It is strongly recommended that new version number should still remain
	 * compatible with old version as it is decided by the protocol.
	 *
	 * @throws IOException
	 * @throws DerFormatException
	 */
	private void checkVersion() throws IOException, DerFormatException {
		try {
			final int version = DerInputStreamHelper.readInteger(is);
			if (VERSION != version) {
				throw new InvalidCommandFormatException(
						"Stream version (" + version + ") is not supported. Supported version is (" + VERSION + ").");
			}
		} catch (final EOFException e) {
			// A stream that ends before the version integer counts as a format error.
			throw new InvalidCommandFormatException(e);
		}
	}


	/**
	 * Parse the AlgorithmIdentifier part of the signed command and extract the Signature object.
	 * <p>
	 * This method read the AlgorithmIdentifier part of the signed command.
	 * <p>
	 *
	 * <pre>
	 * SIGNED COMMAND
	 * +----------+--------+-----------------+----------------+--------------+-------+--------------+
	 * | Sequence | Length | Version Integer | AlgorithmID &lt;== | CertPath    &lt;===> | Bit String    |
	 * +----------+--------+-----------------+----------------+--------------+-------+--------------+
	 * </pre>
	 * <p>
	 * The algorithm identifier used to sign the command. It is noted that the command itself includes the signature
	 * algorithm [ ALG_SHA256withRSA or ALG_SHA256withECDSA ].
	 * <p>
	 * X.509 AlgorithmIdentifier is encoded as follows:
	 *
	 * <pre>
	 *  AlgorithmIdentifier  ::=  SEQUENCE  {
	 *       algorithm               OBJECT IDENTIFIER,
	 *       parameters              ANY DEFINED BY algorithm OPTIONAL  
	 *  }
	 * </pre>
	 *
	 * The supported algorithms are sha256WithRSAEncryption(1.2.840.113549.1.1.11) and
	 * ecdsa-with-SHA256(1.2.840.10045.4.3.2); a NULL parameter is expected after the OID. For sha256WithRSAEncryption,
	 * ALG_ID is encoded as follows:
	 *
	 * <pre>
	 *       30 0C
	 *           06 09 2A 86 48 86 F7 0D 01 01 0B
	 *           05 00
	 * </pre>
	 *
	 * @return the signature algorithm which will verify the signature of following stream chunks
	 * @throws DerFormatException
	 * @throws NoSuchAlgorithmException
	 * @throws IOException
	 */
	private Signature algId() throws IOException, NoSuchAlgorithmException, DerFormatException {
		try {
			// Reads only within the AlgorithmIdentifier sequence, so the OID and its parameter
			// cannot run past it.
			final InputStream algID = new DerValueInputStream(is);
			final String oid = DerInputStreamHelper.readOIDString(algID);
			switch (oid) {
				// the hex encoding of the RSA OID is also accepted
				case OID_HEX_SHA256withRSA:
				case OID_SHA256withRSA: {
					// The NULL parameter must follow the OID before the Signature is created.
					DerInputStreamHelper.readNull(algID);
					return Signature.getInstance(ALG_SHA256withRSA);
				}
				case OID_SHA256withECDSA: {
					DerInputStreamHelper.readNull(algID);
					return Signature.getInstance(ALG_SHA256withECDSA);
				}
				default: {
					throw new InvalidCommandFormatException("Unsupported ObjectIdentifier '" + oid + "'.");
				}
			}
		} catch (EOFException e) {
			throw new InvalidCommandFormatException(e);
		}
	}

	/**
	 * Parse the CertPath part of the signed command and validate the certificate chain.
	 * <p>
	 * This method read the CertPath part of the signed command. In fact it verifies that the certificate chain belongs
	 * to the chain of trust, is a CA and belong to provisioned certificates store. Finally it initializes the signature
	 * object with the public key of the last entry in the certificate chain.
	 * <p>
	 *
	 * <pre>
	 * SIGNED COMMAND
	 * +----------+--------+-----------------+----------------+--------------+-------+--------------+
	 * | Sequence | Length | Version Integer | AlgorithmID    | CertPath    &lt;=> | Bit String    |
	 * +----------+--------+-----------------+----------------+--------------+-------+--------------+
	 * </pre>
	 * <p>
	 * CertPath contains all the certificates of the chain of trust used to sign a command following this order
	 * (S=Subject(their public key), I=Issuer, CA=Root&amp;Intermediate CA)
	 * <ol>
	 * <li>S1 + I1</li>
	 * <li>S2 + I2 ... etc .</li>
	 * <li>I2 = S3</li>
	 * <li>S3 + I3</li>
	 * </ol>
	 * CertPath is encoded as a X.509 Sequence (30).
	 *
	 * @param signature
	 *            the signature where to set the initialized verification object initialized with the public key of the
	 *            last entry in the chain
	 * @throws IOException
	 *             if the certificate is not trusted or the chain is not authorized
	 * @throws InvalidKeyException
	 * @throws CertificateException
	 */
	private void certPath(final Signature signature)
			throws IOException, CertificateException, InvalidKeyException, DerFormatException {
		final DerValueInputStream certPathInputStream = new DerValueInputStream(is);
		// Holds the last certificate that was processed; the loop runs at least once, so after it
		// this is never null.
		X509Certificate previousCert = null;
		final CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
		int certPosition = 1;
		X509Certificate currentCert;
		boolean isLast;
		// Carried from one certificate to the next, so each validator call knows whether an
		// earlier certificate was already authorized.
		boolean isAuthorized = false;
		do {
			currentCert = (X509Certificate) cf.generateCertificate(certPathInputStream);
			try {
				// Assumes generateCertificate consumed exactly one certificate, so nothing left
				// means this one precedes the signature part.
				isLast = certPathInputStream.remainingLength() == 0;
				isAuthorized = certificateChainValidator.validateCertificate(previousCert, currentCert, isLast,
						isAuthorized);
			} catch (final CertificateException e) {
				// certPosition is 1-based, counted from the first certificate in the CertPath.
				throw new IOException(
						"Certificate in position " + certPosition + " of the cert path is not trusted. ", e);
			}
			certPosition++;
			previousCert = currentCert;
		} while (certPathInputStream.remainingLength() > 0);
		// Only the result of the last validator call decides authorization.
		if (!isAuthorized) {
			throw new IOException("Certificate chain was verified but not authorized");
		}
		// The command signature is verified with the key of the last certificate in the chain.
		signature.initVerify(previousCert.getPublicKey());
	}

}
