/*
 * Keeps a single shared list of SourcedCertificate entries, adding a certificate lookup to the
 * inherited ListHandler behaviour.
 */
package zalmeno.crypto.gui.model.handlers;

import zalmeno.crypto.gui.model.SourcedCertificate;

import it.actalis.ellips.capi.core.Certificate;

import java.util.List;

public class CertsForEnryptHandler extends ListHandler<SourcedCertificate>
{
	// Singleton instance!
	private static CertsForEnryptHandler instance = new CertsForEnryptHandler();
	
	// Recuperare istanza!
	public static CertsForEnryptHandler getInstance() {
		return instance;
	}
	
	public List<SourcedCertificate> getList()
	{
		return getList(SourcedCertificate.class);
	}
	
	/**
	 * Returns false for a null certificate; otherwise checks each stored entry through
	 * SourcedCertificate.equals with the plain Certificate.
	 */
	public boolean contains(Certificate certificate)
	{
		if (OBJECTS == null || certificate == null) {
			return false;
		}
		
		for (Object object : OBJECTS) {			
			if (((SourcedCertificate) object).equals(certificate)) {
				return true;
			}	
		}
		
		return false;
	}
}
