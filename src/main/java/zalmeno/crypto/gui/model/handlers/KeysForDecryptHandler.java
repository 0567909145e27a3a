/*
 * Single shared ListHandler of CardSigner keys that can also hand out a copy ordered by
 * certificate expiry.
 */
package zalmeno.crypto.gui.model.handlers;

import zalmeno.crypto.gui.model.signer.CardSigner;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class KeysForDecryptHandler extends ListHandler<CardSigner>
{
	// Singleton instance
	private static KeysForDecryptHandler instance = new KeysForDecryptHandler();
	
	// Recuperare istanza!
	public static KeysForDecryptHandler getInstance() {
		return instance;
	}
	
	public List<CardSigner> getList()
	{
		return getList(CardSigner.class);
	}
	
	/**
	 * Sorts a copy, so the stored order is untouched, comparing the notAfter date of each signer's
	 * underlying certificate. If signer A expires before signer B, false puts A first and true
	 * puts B first.
	 */
	public List<CardSigner> getListSortedByExpiration(boolean isDesc)
	{
		List<CardSigner> list = getList(CardSigner.class);
		
		Collections.sort(list, new Comparator<CardSigner>() {
			@Override
			public int compare(CardSigner cardSigner1, CardSigner cardSigner2)
			{
				int result = cardSigner1
								.getValidatedCertificate()
									.getCert()
										.getInternalCert()
											.getNotAfter()
												.compareTo(
														cardSigner2.getValidatedCertificate()
																	.getCert()
																		.getInternalCert()
																			.getNotAfter()
														);
				
				return (isDesc) ? -result : result;
			}
		});
		
		return list;
	}
}
