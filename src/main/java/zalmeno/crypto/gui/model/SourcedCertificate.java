/*
 * Adds a source tag to a Certificate built from encoded bytes. If the superclass constructor
 * throws CapiException, no instance is created.
 */
package zalmeno.crypto.gui.model;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;

/**
 * A certificate together with the place it was found. Equality is the certificate's own (by its
 * encoding), so the same certificate from two sources is one.
 */
public class SourcedCertificate extends Certificate {

	public enum CertificateSource {
		LDAP, DATABASE
	}

	private final CertificateSource source;

	public SourcedCertificate(byte[] encoded, CertificateSource source) throws CapiException {
		super(encoded);
		this.source = source;
	}

	public CertificateSource getSource() {
		return source;
	}
}
