/* Stand-in for the crypto library's envelope content-encryption algorithm: names the CMS cipher. */
package it.actalis.ellips.capi.cms.encrypt;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cms.CMSAlgorithm;

public enum EncryptionAlgorithm {
	AES256_CBC(CMSAlgorithm.AES256_CBC);

	private final ASN1ObjectIdentifier oid;

	EncryptionAlgorithm(ASN1ObjectIdentifier oid) {
		this.oid = oid;
	}

	public ASN1ObjectIdentifier getOid() {
		return oid;
	}
}
