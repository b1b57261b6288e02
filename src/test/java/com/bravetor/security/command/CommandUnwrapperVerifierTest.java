/*
 * Exercises CommandUnwrapperVerifier end to end on commands assembled in memory: parts signs BODY
 * with a key from the test resources and returns the five values of a command, der turns them into
 * DER bytes, and each test swaps one value, cuts the bytes or sets a system property before
 * unwrapping. Most cases go through unwrapAndRead, which also drains the body, so a failure counts
 * whether it is raised by unwrapping or by reading. Tests that set properties rely on
 * clearProperties to reset them.
 */
package com.bravetor.security.command;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravetor.security.util.DerFormatException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Unwraps commands built and signed here, with the certificates of src/test/resources: trustedCAs.der holds an
 * unrelated CA, then the root CA that issued intermediate.der, which issued rsa-signer.der and ec-signer.der.
 */
class CommandUnwrapperVerifierTest {

	/**
	 * System property holding a DN; the tests show the DNs of the chain and its CA being accepted
	 * and any other DN refused after verification.
	 */
	private static final String AUTHORIZED_DN = "com.bravetor.security.command.authorized.DN";
	/**
	 * When set to true, a chain made of one self-signed certificate is accepted, as
	 * trustsSelfSignedSignerWhenConfigured shows.
	 */
	private static final String TRUST_SELF_SIGNED = "com.bravetor.security.command.trustSelfSignedCertificates";
	private static final byte[] BODY = "set volume 7".getBytes(StandardCharsets.US_ASCII);
	/**
	 * A DER NULL, tag 0x05 with length 0, used as the parameter of every algorithm identifier
	 * built here.
	 */
	private static final byte[] NO_PARAMETER = { 0x05, 0x00 };

	/**
	 * System properties are shared by the whole JVM, so both are cleared after each test to keep
	 * one test's settings out of the next.
	 */
	@AfterEach
	void clearProperties() {
		System.clearProperty(AUTHORIZED_DN);
		System.clearProperty(TRUST_SELF_SIGNED);
	}

	@Test
	void unwrapsRsaCommandSignedThroughIntermediateCA() throws Exception {
		// A null monitor is allowed by CommandUnwrapper.
		Command command = new CommandUnwrapperVerifier().unwrapCommand(new ByteArrayInputStream(rsaCommand()), null);
		assertEquals(3, command.getId());
		assertArrayEquals(BODY, command.getInputStream().readAllBytes());
	}

	@Test
	void unwrapsWrappedEcCommand() throws Exception {
		// The command SEQUENCE is itself wrapped in an OCTET STRING (tag 0x04), and is signed with
		// an EC key instead of RSA.
		byte[] wrapped = der(0x04, der(0x30, parts("ec-signer.key", "intermediate.der", "ec-signer.der")));
		InputStream body = new CommandUnwrapperVerifier().unwrapCommand(new ByteArrayInputStream(wrapped), null)
				.getInputStream();
		// one byte at a time, so the single-byte read path feeds the signature
		ByteArrayOutputStream read = new ByteArrayOutputStream();
		for (int b = body.read(); b >= 0; b = body.read()) {
			read.write(b);
		}
		assertArrayEquals(BODY, read.toByteArray());
	}

	@Test
	void detectsChangedBodyOrSignature() throws Exception {
		byte[][] changedBody = rsaParts();
		// The body changes but the signature still covers the original BODY, so verification must
		// fail.
		changedBody[3] = der(0xA3, "set volume 9".getBytes(StandardCharsets.US_ASCII));
		assertThrows(InvalidSignatureException.class, () -> unwrapAndRead(der(0x30, changedBody)));

		byte[] changedSignature = rsaCommand();
		// The signature is the last value of the command, so flipping the lowest bit of the final
		// byte alters only the signature.
		changedSignature[changedSignature.length - 1] ^= 1;
		assertThrows(InvalidSignatureException.class, () -> unwrapAndRead(changedSignature));
	}

	@Test
	void rejectsMalformedCommands() throws Exception {
		byte[][] version2 = rsaParts();
		// Version 2 where parts writes 1.
		version2[0] = der(0x02, new byte[] { 2 });
		assertThrows(InvalidCommandFormatException.class, () -> unwrapAndRead(der(0x30, version2)));

		byte[][] notInteger = rsaParts();
		// The version as an OCTET STRING instead of an INTEGER; the DER error must be kept as the
		// cause.
		notInteger[0] = der(0x04, new byte[] { 1 });
		InvalidCommandFormatException formatError = assertThrows(InvalidCommandFormatException.class,
				() -> unwrapAndRead(der(0x30, notInteger)));
		assertTrue(formatError.getCause() instanceof DerFormatException, formatError.toString());

		byte[][] sha1 = rsaParts();
		// An algorithm identifier whose OID is neither of the two that parts uses.
		sha1[1] = der(0x30, der(0x06, HexFormat.of().parseHex("2a864886f70d010105")), NO_PARAMETER);
		assertThrows(InvalidCommandFormatException.class, () -> unwrapAndRead(der(0x30, sha1)));

		// The outer OCTET STRING holds one zero byte after the command, so its content is longer
		// than the command inside it.
		byte[] longerWrapper = der(0x04, rsaCommand(), new byte[1]);
		assertThrows(InvalidCommandFormatException.class, () -> unwrapAndRead(longerWrapper));

		// An empty SEQUENCE, with none of the five values.
		assertThrows(InvalidCommandFormatException.class, () -> unwrapAndRead(new byte[] { 0x30, 0x00 }));

		byte[] command = rsaCommand();
		// A command cut short may fail either as a format error or as an end of stream, so both
		// are accepted.
		for (int end : new int[] { 300, command.length - 20 }) { // in the certificate path, in the signature
			IOException e = assertThrows(IOException.class, () -> unwrapAndRead(Arrays.copyOf(command, end)));
			assertTrue(e instanceof InvalidCommandFormatException || e instanceof EOFException, e.toString());
		}
	}

	@Test
	void rejectsUntrustedChains() throws Exception {
		// A chain whose only certificate is self-signed and is not among the trusted CAs.
		IOException untrustedRoot = assertThrows(IOException.class,
				() -> unwrapAndRead(der(0x30, parts("self-signed.key", "self-signed.der"))));
		// Positions count the certificates of the chain from 1 in the order given, so the lone
		// self-signed certificate is position 1 and non-ca-issued.der, third in the list, is
		// position 3.
		assertTrue(untrustedRoot.getMessage().contains("position 1"), untrustedRoot.getMessage());

		IOException nonCAIssuer = assertThrows(IOException.class, () -> unwrapAndRead(
				der(0x30, parts("rsa-signer.key", "intermediate.der", "rsa-signer.der", "non-ca-issued.der"))));
		assertTrue(nonCAIssuer.getMessage().contains("position 3"), nonCAIssuer.getMessage());

		// Points the trust store at a resource that is not on the class path, so there are no
		// trust anchors; this failure comes from unwrapCommand itself, before any body is read.
		CommandUnwrapperVerifier noTrustAnchors = new CommandUnwrapperVerifier(new DefaultCertificateChainValidator() {
			@Override
			protected String getTrustedCertsStorageID() {
				return "/missing.der";
			}
		});
		IOException noResource = assertThrows(IOException.class,
				() -> noTrustAnchors.unwrapCommand(new ByteArrayInputStream(rsaCommand()), null));
		assertEquals("No trust anchors", noResource.getCause().getMessage());
	}

	@Test
	void authorizesOnlyTheConfiguredDN() throws Exception {
		// The DN of the root CA, which only trustedCAs.der holds, and the DN of the signer each
		// authorize the same command.
		for (String dn : new String[] { "CN=Root CA,O=Security Tests", "CN=RSA Signer,O=Security Tests" }) {
			System.setProperty(AUTHORIZED_DN, dn);
			assertArrayEquals(BODY, unwrapAndRead(rsaCommand()), dn);
		}
		System.setProperty(AUTHORIZED_DN, "CN=Someone Else");
		IOException e = assertThrows(IOException.class, () -> unwrapAndRead(rsaCommand()));
		assertEquals("Certificate chain was verified but not authorized", e.getMessage());
	}

	@Test
	void trustsSelfSignedSignerWhenConfigured() throws Exception {
		// without the property the same command is refused (rejectsUntrustedChains)
		System.setProperty(TRUST_SELF_SIGNED, "true");
		byte[] selfSigned = der(0x30, parts("self-signed.key", "self-signed.der"));
		// The self-signed chain now verifies and the whole body reads back.
		assertArrayEquals(BODY, unwrapAndRead(selfSigned));
		// trusting it does not pass the authorized DN check
		System.setProperty(AUTHORIZED_DN, "CN=Someone Else");
		IOException e = assertThrows(IOException.class, () -> unwrapAndRead(selfSigned));
		assertEquals("Certificate chain was verified but not authorized", e.getMessage());
	}

	@Test
	void reportsProgress() throws Exception {
		List<String> subTasks = new ArrayList<>();
		// An array, because the anonymous monitor can only capture effectively final locals yet
		// must add to the total.
		int[] worked = new int[1];
		NullProgressMonitor monitor = new NullProgressMonitor() {
			@Override
			public void subTask(String name) {
				subTasks.add(name);
			}

			@Override
			public void worked(int work) {
				worked[0] += work;
			}
		};
		Command command = new CommandUnwrapperVerifier().unwrapCommand(new ByteArrayInputStream(rsaCommand()),
				monitor);
		// Work reported during unwrapping, compared below with the total after the body has been
		// read.
		int workedBeforeBody = worked[0];
		command.getInputStream().readAllBytes();
		// The sub-tasks must arrive exactly in this order, with no others.
		assertEquals(List.of("Checking headers", "Checking certpath", "Checking signature", "Finalizing operation"),
				subTasks);
		// Work must be reported both while unwrapping and while reading the body.
		assertTrue(workedBeforeBody > 0 && worked[0] > workedBeforeBody, workedBeforeBody + " then " + worked[0]);
	}

	/**
	 * Reads the body to its end, so a check done while the body is read also fails this call.
	 */
	private static byte[] unwrapAndRead(byte[] command) throws IOException {
		return new CommandUnwrapperVerifier().unwrapCommand(new ByteArrayInputStream(command), null).getInputStream()
				.readAllBytes();
	}

	private static byte[] rsaCommand() throws Exception {
		return der(0x30, rsaParts());
	}

	private static byte[][] rsaParts() throws Exception {
		return parts("rsa-signer.key", "intermediate.der", "rsa-signer.der");
	}

	/**
	 * The values of a command with id 3 and {@link #BODY}, signed with the given key: version, algorithm,
	 * certificates, body, signature.
	 */
	private static byte[][] parts(String key, String... certificates) throws Exception {
		// Any key name not starting with rsa is taken as an EC key.
		boolean rsa = key.startsWith("rsa");
		Signature signature = Signature.getInstance(rsa ? "SHA256withRSA" : "SHA256withECDSA");
		signature.initSign(KeyFactory.getInstance(rsa ? "RSA" : "EC")
				.generatePrivate(new PKCS8EncodedKeySpec(resource(key))));
		// Only BODY is signed, so changing the version, algorithm or certificates leaves the
		// signature valid and tests those checks alone.
		signature.update(BODY);
		byte[][] chain = new byte[certificates.length][];
		for (int i = 0; i < chain.length; i++) {
			chain[i] = resource(certificates[i]);
		}
		// Encoded OIDs; DerInputStreamHelperTest reads the RSA one as 1.2.840.113549.1.1.11.
		byte[] oid = HexFormat.of().parseHex(rsa ? "2a864886f70d01010b" : "2a8648ce3d040302");
		// Version INTEGER 1, algorithm SEQUENCE of OID and NULL, certificate SEQUENCE, body under
		// tag 0xA3, and a BIT STRING whose first byte, zero, counts unused bits before the
		// signature bytes.
		return new byte[][] { der(0x02, new byte[] { 1 }), der(0x30, der(0x06, oid), NO_PARAMETER), der(0x30, chain),
				der(0xA3, BODY), der(0x03, new byte[1], signature.sign()) };
	}

	/** A DER value of the given tag holding the given parts. */
	private static byte[] der(int tag, byte[]... parts) {
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		for (byte[] part : parts) {
			content.writeBytes(part);
		}
		int length = content.size();
		// Short form below 128 bytes, else 0x81 or 0x82 followed by one or two length bytes; for
		// 300 bytes the header after the tag is 0x82 0x01 0x2C, and content must stay below 65536
		// bytes.
		int lengthBytes = length < 0x80 ? 0 : length < 0x100 ? 1 : 2;
		ByteArrayOutputStream value = new ByteArrayOutputStream();
		value.write(tag);
		value.write(lengthBytes == 0 ? length : 0x80 | lengthBytes);
		// Writes the length bytes high byte first; write keeps only the low 8 bits of each shifted
		// value.
		for (int i = lengthBytes - 1; i >= 0; i--) {
			value.write(length >> (8 * i));
		}
		value.writeBytes(content.toByteArray());
		return value.toByteArray();
	}

	private static byte[] resource(String name) throws IOException {
		// Names are resolved from the root of the class path.
		try (InputStream in = CommandUnwrapperVerifierTest.class.getResourceAsStream("/" + name)) {
			return in.readAllBytes();
		}
	}
}
