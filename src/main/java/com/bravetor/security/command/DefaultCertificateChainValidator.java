package com.bravetor.security.command;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.x500.X500Principal;

/**
 * DefaultCertificateChainValidator uses the trusted CA certificates provided as a resource to validate the
 * certificate chain.
 *
 */
public class DefaultCertificateChainValidator implements CertificateChainValidator {

	/**
	 * Classpath resource that holds the trusted CA certificates; subclasses can choose another one
	 * through getTrustedCertsStorageID.
	 */
	private static final String TRUSTED_CERTS_DER_STORAGE_ID = "/trustedCAs.der"; //$NON-NLS-1$
	/**
	 * Read once, when the instance is created.
	 */
	private final boolean trustSelfSigned = Boolean.getBoolean("com.bravetor.security.command.trustSelfSignedCertificates"); //$NON-NLS-1$
	private final Logger logger = Logger.getLogger(DefaultCertificateChainValidator.class.getName());

	@Override
	public boolean validateCertificate(Certificate previousCert, Certificate cert, boolean isLast,
			boolean isAlreadyAuthorized) throws CertificateException {
		if (!(cert instanceof X509Certificate)) {
			throw new CertificateException(new ClassCastException(cert.getClass().getName()));
		}

		X509Certificate x509cert = (X509Certificate) cert;
		X500Principal subject = null;

		// only collect subject if level is FINER
		if (logger.isLoggable(Level.FINER)) {
			subject = x509cert.getSubjectX500Principal();
			logger.finer("Validating certificate for " + subject); //$NON-NLS-1$
		}

		if (previousCert == null) {
			// first in chain; check that it is signed by a trusted CA (or self-signed, if allowed)
			if (subject == null) {
				subject = x509cert.getSubjectX500Principal();
			}
			// Self-signed roots are accepted only when the property is true and the issuer equals
			// the subject.
			if (trustSelfSigned && x509cert.getIssuerX500Principal().equals(subject)) {
				final PublicKey pubKey = cert.getPublicKey();
				try {
					cert.verify(pubKey);
				} catch (final InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException
						| SignatureException e) {
					throw new CertificateException(e);
				}
			} else {
				// The resource is opened again for each first certificate in a chain.
				try (final InputStream trustedCAs = DefaultCertificateChainValidator.class
						.getResourceAsStream(getTrustedCertsStorageID())) {
					if (trustedCAs == null) {
						throw new CertificateException("No trust anchors"); //$NON-NLS-1$
					}
					final CertificateFactory cf = CertificateFactory.getInstance("X.509"); //$NON-NLS-1$
					boolean valid = false;
					// null ends the scan, either at the end of the resource or at the first entry
					// that cannot be parsed.
					X509Certificate currentTrustedCA = getNextCertificate(cf, trustedCAs);
					while (currentTrustedCA != null) {
						if (logger.isLoggable(Level.FINER)) {
							logger.finer("Checking against CA: " + currentTrustedCA.getSubjectX500Principal()); //$NON-NLS-1$
						}
						PublicKey pubKey = currentTrustedCA.getPublicKey();
						// The first CA whose key verifies the certificate is used; later CAs are
						// not checked.
						if (isCertificateValid(x509cert, pubKey)) {
							valid = true;
							if (!isAlreadyAuthorized) {
								// The CA subject is checked first; if it is not authorized, the
								// certificate's own subject is checked below.
								isAlreadyAuthorized = isAuthorized(currentTrustedCA.getSubjectX500Principal());
							}
							break;
						}
						currentTrustedCA = getNextCertificate(cf, trustedCAs);
					}
					if (!valid) {
						throw new CertificateException("No matching Trust Anchor found"); //$NON-NLS-1$
					}
				} catch (IOException e) {
					throw new CertificateException(e);
				}
			}
		} else {
			// check that the previous certificate is a CA and that certificate is signed by previous subject
			if (!(previousCert instanceof X509Certificate)
					|| ((X509Certificate) previousCert).getBasicConstraints() < 0) {
				throw new CertificateException("Issuer certificate is not a CA"); //$NON-NLS-1$
			}
			try {
				if (logger.isLoggable(Level.FINER)) {
					logger.finer("Checking against previous certificate"); //$NON-NLS-1$
				}
				x509cert.verify(previousCert.getPublicKey());
			} catch (final InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException
					| SignatureException e) {
				throw new CertificateException(e);
			}
		}

		// check if subject is authorized
		if (!isAlreadyAuthorized) {
			// only collect subject if we haven't already found it
			if (subject == null) {
				subject = x509cert.getSubjectX500Principal();
			}
			isAlreadyAuthorized = isAuthorized(subject);
		}

		return isAlreadyAuthorized;
	}

	/**
	 * Checks the specified DN has been authorized.
	 *
	 * @param subject
	 *            the Subject DN in the certificate to be evaluated
	 * @return <code>true</code> if the Subject DN is authorized, <code>false</code> otherwise
	 */
	protected boolean isAuthorized(X500Principal subject) {
		// Read on every call; when the property is not set, every DN is authorized.
		String authorizedDN = System.getProperty("com.bravetor.security.command.authorized.DN"); //$NON-NLS-1$
		if (authorizedDN != null) {
			String name = subject.getName();
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("authorizedDN=" + authorizedDN); //$NON-NLS-1$
				logger.finer("  incomingDN=" + name); //$NON-NLS-1$
			}
			// Exact string comparison against the RFC 2253 form of the name.
			return authorizedDN.equals(name);
		}
		return true;
	}

	/**
	 * Any parse failure, including the end of the stream, is reported as null.
	 */
	private X509Certificate getNextCertificate(final CertificateFactory cf, InputStream trustedCAs) {
		try {
			return (X509Certificate) cf.generateCertificate(trustedCAs);
		} catch (CertificateException e) {
			return null;
		}
	}

	private boolean isCertificateValid(Certificate certificateToValidate, PublicKey pubKey) {
		try {
			certificateToValidate.verify(pubKey);
			return true;
		} catch (Exception e) {
			// any failure means the certificate was not signed with this key
			return false;
		}
	}

	protected String getTrustedCertsStorageID() {
		return TRUSTED_CERTS_DER_STORAGE_ID;
	}
}
