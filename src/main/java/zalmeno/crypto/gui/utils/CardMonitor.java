/*
 * Static service that rebuilds the card list used by the GUI. reload is synchronized, so two
 * reloads never interleave. It fires the start listeners, reads every card found, replaces the
 * list in CardCertificateListHandler, and fires the end listeners even if reading throws.
 * readSigners opens a public session on each card, validates each signing certificate against the
 * qualified signature profile, and keeps one CardSigner for each certificate whose validation
 * completes, whatever the outcome.
 */
package zalmeno.crypto.gui.utils;

import zalmeno.crypto.gui.beans.CardCertificateListHandler;
import zalmeno.crypto.gui.functionality.ValidationFacade;
import zalmeno.crypto.gui.model.handlers.CardHandler;
import zalmeno.crypto.gui.model.signer.CardSigner;
import zalmeno.validator.constants.ValidationProfile;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.Certificate;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.core.TokenSpi;
import it.actalis.ellips.capi.logging.EllipsLogger;
import it.actalis.ellips.capi.logging.EllipsLoggerFactory;
import it.actalis.vol.utils.Constants;
import it.arubapec.ca.pkcs11.card.Card;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

/**
 * Reads the smart cards present into CardCertificateListHandler, one CardHandler a card with a
 * CardSigner for each signing certificate, and tells its listeners when a reload starts and ends.
 */
public final class CardMonitor {

	private static final EllipsLogger logger = EllipsLoggerFactory.getLogger(Constants.CAPI_LOGGER_NAME);

	/**
	 * Copy-on-write lists let listeners be added or removed from other threads, or from inside a
	 * listener, while a reload iterates them.
	 */
	private static final List<Runnable> START_LISTENERS = new CopyOnWriteArrayList<>();
	private static final List<Runnable> END_LISTENERS = new CopyOnWriteArrayList<>();

	private CardMonitor() {
	}

	public static void addOnStartReloadingListener(Runnable listener) {
		START_LISTENERS.add(listener);
	}

	public static void addOnEndReloadingListener(Runnable listener) {
		END_LISTENERS.add(listener);
	}

	public static void removeOnStartReloadingListener(Runnable listener) {
		// Removal is by identity, so the very reference passed to add is needed; an equal but
		// distinct lambda is not removed, and every occurrence of the reference is.
		START_LISTENERS.removeIf(l -> l == listener);
	}

	public static void removeOnEndReloadingListener(Runnable listener) {
		END_LISTENERS.removeIf(l -> l == listener);
	}

	/**
	 * Replaces the card list with the cards now present. A card whose token cannot be read is
	 * listed with no signers; a certificate that cannot be read or validated is left out.
	 */
	public static synchronized void reload() {
		// Runs on the reloading thread before any card is touched.
		START_LISTENERS.forEach(Runnable::run);
		try {
			// Built in a local list first, so if findCards or a handler throws, the shared list
			// keeps its old content.
			List<CardHandler> cards = new ArrayList<>();
			for (Card card : Card.findCards()) {
				cards.add(new CardHandler(card, readSigners(card)));
			}
			CardCertificateListHandler.getInstance().clear();
			CardCertificateListHandler.getInstance().addAll(cards);
		} finally {
			// In finally so listeners see one end for each start, even when an exception
			// propagates.
			END_LISTENERS.forEach(Runnable::run);
		}
	}

	private static List<CardSigner> readSigners(Card card) {
		List<CardSigner> signers = new ArrayList<>();
		// Declared outside the try so the destroy step below can see a token obtained before a
		// failure.
		TokenSpi token = null;
		try {
			token = card.getToken();
			TokenHelper.openPublicSession(token);
			for (String alias : TokenHelper.listObjects(token, null, TokenHelper.SIGNATURE_CERTIFICATES)) {
				try {
					// Each alias is handled on its own: a failure is logged and the loop moves to
					// the next alias.
					Certificate certificate = new Certificate(TokenHelper.getCertificate(token, alias).getBytes());
					// verifyCertificate blocks, so certificates are validated one at a time; an
					// invalid certificate whose validation completed is still kept with its
					// result.
					signers.add(new CardSigner(token, alias, ValidationFacade.verifyCertificate(certificate,
							ValidationProfile.QUALIFIED_ELECTRONIC_SIGNATURE_PROFILE, null)));
				} catch (CapiException | ExecutionException e) {
					logger.error(e.getMessage(), e);
				} catch (InterruptedException e) {
					// Restores the interrupt flag and stops reading this card; the signers
					// gathered so far are kept and logout still runs.
					Thread.currentThread().interrupt();
					break;
				}
			}
			// Reached only when every token call above succeeds; a CapiException from the session
			// or the listing skips it and is only logged.
			TokenHelper.logout(token);
		} catch (CapiException e) {
			logger.error(e.getMessage(), e);
		}
		// A token with no signers is destroyed; one with signers stays open because each
		// CardSigner holds it. e.g. a card whose only certificate is unreadable loses its token,
		// while a card with one validated certificate keeps it.
		if (signers.isEmpty() && token != null) {
			TokenHelper.destroy(token);
		}
		return signers;
	}
}
