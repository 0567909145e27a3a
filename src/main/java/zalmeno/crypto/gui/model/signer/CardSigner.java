/*
 * Immutable Signer that holds what CardMonitor found for one certificate: the card's token, the
 * alias and the validation result computed when the card was read. All signers from one card share
 * the same token object.
 */
package zalmeno.crypto.gui.model.signer;

import zalmeno.validator.bean.ValidatedCertificate;

import it.actalis.ellips.capi.core.TokenSpi;

/**
 * Signer backed by a key on a smart card: the card's token, the key alias and its certificate.
 */
public class CardSigner implements Signer
{
	private final TokenSpi token;
	private final String alias;
	private final ValidatedCertificate validatedCertificate;

	public CardSigner(TokenSpi token, String alias, ValidatedCertificate validatedCertificate) {
		this.token = token;
		this.alias = alias;
		this.validatedCertificate = validatedCertificate;
	}

	@Override
	public TokenSpi getToken() {
		return token;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public ValidatedCertificate getValidatedCertificate() {
		return validatedCertificate;
	}
}
