/*
 * Keeps the handlers for smart cards in one shared list, reached through the static instance.
 * clear releases each card's token through TokenHelper before it empties the list and notifies the
 * listeners with the now-empty list. getCertificateFromKey searches every signer of every card for
 * a certificate serial.
 */
package zalmeno.crypto.gui.beans;

import zalmeno.crypto.gui.model.handlers.CardHandler;
import zalmeno.crypto.gui.model.handlers.ListHandler;
import zalmeno.crypto.gui.model.signer.CardSigner;
import zalmeno.desktop.Listener;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;

import java.util.Iterator;
import java.util.List;

public class CardCertificateListHandler extends ListHandler<CardHandler> {

	private static CardCertificateListHandler instance = new CardCertificateListHandler();
	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	public static CardCertificateListHandler getInstance() {
		return instance;
	}

	public List<CardHandler> getCardCerts() {
		return getList(CardHandler.class);
	}

	@Override
	public void clear() {
		if (OBJECTS.size() > 0) {
			for (CardHandler card : getCardCerts()) {
				try {
					// A failed destroy is logged and the loop moves on, so one bad token does not
					// stop the others from being released or the list from being cleared.
					TokenHelper.destroy(card.getCard().getToken());
				} catch (CapiException e) {
					logger.error(e.getMessage(), e);
				}
			}
		}
		OBJECTS.clear();
		LISTENERS.forEach((Listener listener) -> {
			listener.notify(OBJECTS);
		});

	}

	/**
	 * Returns the first signer whose serial matches exactly, in list order, or null if none
	 * matches.
	 */
	public CardSigner getCertificateFromKey(String serialNumber) {
		for (Iterator<CardHandler> iterator = getCardCerts().iterator();
			 iterator.hasNext();) {
			CardHandler cardHandler = iterator.next();
			for (CardSigner cardSigner : cardHandler.getCardSigners()) {
				if (cardSigner.getValidatedCertificate().getCertSerial()
						.equals(serialNumber)) {
					return cardSigner;
				}
			}
		}
		return null;
	}

}
