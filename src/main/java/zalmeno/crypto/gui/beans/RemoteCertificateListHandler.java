/*
 * Keeps the remote signers in one shared list, reached through the static instance. clear destroys
 * each signer's token before it empties the list and notifies the listeners, and
 * getCertificateFromKey finds a signer by its certificate serial.
 */
package zalmeno.crypto.gui.beans;

import zalmeno.crypto.gui.model.handlers.ListHandler;
import zalmeno.crypto.gui.model.signer.RemoteSigner;
import zalmeno.desktop.Listener;

import it.actalis.ellips.capi.core.TokenHelper;

import java.util.List;

public class RemoteCertificateListHandler extends ListHandler<RemoteSigner> {

	private static RemoteCertificateListHandler instance = new RemoteCertificateListHandler();

	public static RemoteCertificateListHandler getInstance() {
		return instance;
	}

	@Override
	public void clear() {
		if (OBJECTS.size() > 0) {
			for (RemoteSigner remote : getRemoteCerts()) {
				TokenHelper.destroy(remote.getTokenSpi());
			}
		}
		OBJECTS.clear();
		LISTENERS.forEach((Listener listener) -> {
			listener.notify(OBJECTS);
		});

	}

	public List<RemoteSigner> getRemoteCerts() {
		return getList(RemoteSigner.class);
	}

	/**
	 * Returns the first signer whose serial string is equal, in list order, or null when none
	 * matches.
	 */
	public RemoteSigner getCertificateFromKey(String serialNumber) {
		for (RemoteSigner remote : getRemoteCerts()) {
			if (remote.getValidatedCertificate().getCertSerial()
					.equals(serialNumber)) {
				return remote;
			}
		}
		return null;
	}
}
