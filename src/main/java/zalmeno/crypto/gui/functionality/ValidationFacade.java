/*
 * Computes a ValidatedCertificate from four checks: validity at a date, a one-step chain to the
 * trusted list, the signature verified with that issuer's key, and the key usage accepted by the
 * profile. verifyCertificate fixes the date and runs validate on the default async executor,
 * blocking until it returns. validate is package-visible and takes the trusted list as a
 * parameter, so it can run without the database.
 */
package zalmeno.crypto.gui.functionality;

import zalmeno.crypto.gui.updater.UpdaterUtils;
import zalmeno.crypto.gui.utils.GUIUtils;
import zalmeno.tsl.CertDb;
import zalmeno.validator.ValidatorConfig;
import zalmeno.validator.bean.ValidatedCertificate;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.security.GeneralSecurityException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

/**
 * Certificate checks for the GUI: validity period, key usage for the profile and the chain to the
 * trusted certificates held by the certificate database.
 */
public class ValidationFacade {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Validates cert at the given date (now when null) on a worker thread and waits for it. A
	 * failure inside the check comes back as ExecutionException.
	 */
	public static ValidatedCertificate verifyCertificate(Certificate cert, ValidationProfile profile, Date at)
			throws InterruptedException, ExecutionException {
		// The date is fixed before the task starts, so a null date means the moment of the call,
		// not of the check.
		Date when = at != null ? at : new Date();
		// trustedCertificates runs inside the task, so the database is read on the worker thread;
		// a RuntimeException from validate reaches the caller wrapped in ExecutionException.
		return CompletableFuture.supplyAsync(() -> validate(cert, profile, when, trustedCertificates())).get();
	}

	public static ValidatorConfig getValidatorConfig() {
		return GUIUtils.getValidatorConfig();
	}

	/**
	 * An empty list means validate finds no candidate at all, so every certificate comes back
	 * untrusted and not corrupted.
	 */
	private static List<X509Certificate> trustedCertificates() {
		CertDb certDb = UpdaterUtils.getCertDb();
		if (certDb == null) {
			// getCertDb has logged why; with no database nothing is trusted.
			return Collections.emptyList();
		}
		return certDb.listCertificates();
	}

	static ValidatedCertificate validate(Certificate cert, ValidationProfile profile, Date at, List<X509Certificate> anchors) {
		X509Certificate x509 = cert.getInternalCert();

		boolean timeValid = true;
		try {
			// Either exception only clears timeValid; the chain and key-usage checks still run and
			// their results are still reported.
			x509.checkValidity(at);
		} catch (CertificateExpiredException | CertificateNotYetValidException e) {
			timeValid = false;
		}

		// The chain ends at a trusted certificate: the certificate itself, or a trusted one named as
		// its issuer whose key verifies its signature. An issuer that is found but whose key does
		// not verify the signature means the certificate was altered.
		boolean trusted = false;
		// Set as soon as any trusted subject equals the issuer name, even if no candidate's key
		// then verifies.
		boolean issuerFound = false;
		for (X509Certificate candidate : anchors) {
			// An exact match of the certificate itself makes it trusted without any signature
			// check.
			if (candidate.equals(x509)) {
				trusted = true;
				break;
			}
			if (candidate.getSubjectX500Principal().equals(x509.getIssuerX500Principal())) {
				issuerFound = true;
				try {
					x509.verify(candidate.getPublicKey());
					trusted = true;
					break;
				} catch (GeneralSecurityException e) {
					// A failed verify moves on to the next candidate, since several trusted
					// certificates may share one subject name.
					logger.debug("Signature not verified by " + candidate.getSubjectX500Principal().getName());
				}
			}
		}
		// Cases: issuer found and verified gives trusted and not corrupted; issuer found but no
		// key verifies gives corrupted; no issuer listed gives neither, only untrusted.
		boolean corrupted = issuerFound && !trusted;

		// getKeyUsage returns null when the extension is absent, and that null is passed to
		// accepts unchanged.
		boolean keyUsageOk = profile.accepts(x509.getKeyUsage());
		// All four must hold; e.g. a trusted, unexpired certificate whose key usage the profile
		// rejects comes back with valid false but trusted and timeValid true.
		boolean valid = trusted && timeValid && !corrupted && keyUsageOk;

		logger.debug("Certificate " + cert.getSubjectDN() + " trusted " + trusted + ", time valid " + timeValid
				+ ", corrupted " + corrupted + ", key usage " + keyUsageOk);
		return new ValidatedCertificate(cert, valid, trusted, timeValid, corrupted);
	}
}
