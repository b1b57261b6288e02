package com.bravetor.security.command;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * CertificateChainValidator is responsible to validate a certificate chain.
 * <p>
 * This interface is used by {@link CommandUnwrapperVerifier} to validate the certificate chain.
 * <p>
 * It must be implemented if a custom certificate chain policy should be implemented.
 *
 */
public interface CertificateChainValidator {

	/**
	 * Validate a certificate.
	 * <p>
	 * Validating a certificate checks several points: <li>the certificate is trusted: <li>it belongs to the chain of
	 * trust <li>it is a CA (either Trusted CA or intermediate CA) <li>it belongs to provisioned certificates store
	 * <li>the certificate is authorized to access the module
	 *
	 * @param previousCert
	 *            the previously validated certificate in the chain; may be {@code null} when validating the first
	 *            certificate in the chain
	 * @param cert
	 *            the certificate to validate
	 * @param isLast
	 *            a boolean indicating if it is the last certificate before the signature part of the command
	 * @param alreadyAuthorized
	 *            a boolean indicating if a certificate of the previous chain has already been authorized
	 * @return {@code true} if the chain is trusted <i>and</i> the {@code cert} is authorized to access the module;
	 *         {@code false} if the {@code cert} is trusted but not allowed to access the module
	 * @throws CertificateException
	 *             if the certificate chain is not trusted
	 */
	boolean validateCertificate(Certificate previousCert, Certificate cert, boolean isLast, boolean alreadyAuthorized)
			throws CertificateException;
}
