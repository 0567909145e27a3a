/*
 * Signer that holds a token, a key alias, a validated certificate and an automatic-mark flag, all
 * fixed by the constructor and never changed afterwards.
 */
package zalmeno.crypto.gui.model.signer;

import zalmeno.validator.bean.ValidatedCertificate;

import it.actalis.ellips.capi.core.TokenSpi;

public class RemoteSigner implements Signer
{
	private TokenSpi tokenSpi;
	private String alias;
	private ValidatedCertificate validatedCertificate;
	private boolean automaticMark;

	public RemoteSigner(TokenSpi tokenSpi, String alias, ValidatedCertificate validatedCertificate,
			boolean automaticMark) {
		super();
		this.tokenSpi = tokenSpi;
		this.alias = alias;
		this.validatedCertificate = validatedCertificate;
		this.automaticMark = automaticMark;
	}

	/**
	 * Returns the same object as getToken.
	 */
	public TokenSpi getTokenSpi() {
		return tokenSpi;
	}

	@Override
	public TokenSpi getToken() {
		return tokenSpi;
	}

	@Override
	public String getAlias() {
		return alias;
	}

	@Override
	public ValidatedCertificate getValidatedCertificate() {
		return validatedCertificate;
	}
	/**
	 * Returns the flag as given at construction; this class does not act on it itself.
	 */
	public boolean isAutomaticMark() {
		return automaticMark;
	}
}
