/*
 * Result holder whose constructor copies both lists, so later changes to the modal's own lists do
 * not reach it.
 */
package zalmeno.crypto.gui.form.settings;

import zalmeno.crypto.gui.model.SourcedCertificate;

import java.util.ArrayList;
import java.util.List;

/**
 * What the LDAP modal changed against the initial selection: the certificates selected and those
 * deselected. The lists are copies taken when the user confirms.
 */
public class LdapCertificateResult {

	private final List<SourcedCertificate> selected;
	private final List<SourcedCertificate> deselected;

	public LdapCertificateResult(List<SourcedCertificate> selected, List<SourcedCertificate> deselected) {
		this.selected = new ArrayList<>(selected);
		this.deselected = new ArrayList<>(deselected);
	}

	/**
	 * Returns the internal copy itself, so a caller that changes it changes this result.
	 */
	public List<SourcedCertificate> getSelected() {
		return selected;
	}

	public List<SourcedCertificate> getDeselected() {
		return deselected;
	}
}
