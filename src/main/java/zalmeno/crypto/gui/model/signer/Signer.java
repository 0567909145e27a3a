/*
 * Three getters that identify a signing key and its certificate. CardSigner implements them with
 * values fixed at construction.
 */
package zalmeno.crypto.gui.model.signer;

import zalmeno.validator.bean.ValidatedCertificate;

import it.actalis.ellips.capi.core.TokenSpi;

/**
 * A signing key: the token holding it, its alias on that token and its validated certificate.
 */
public interface Signer
{
	TokenSpi getToken();

	String getAlias();

	ValidatedCertificate getValidatedCertificate();
}
