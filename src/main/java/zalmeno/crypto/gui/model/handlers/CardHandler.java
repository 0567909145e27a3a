/*
 * Pairs one Card with the list of CardSigner objects built for it, held as a mutable bean whose
 * getters return the stored references and whose setCardHandlers replaces the signer list.
 */
package zalmeno.crypto.gui.model.handlers;

import zalmeno.crypto.gui.model.signer.CardSigner;

import it.arubapec.ca.pkcs11.card.Card;

import java.util.List;

public class CardHandler
{
	private Card card;
	private List<CardSigner> cardSigners;

	public CardHandler(Card card, List<CardSigner> cardSigners) {
		this.card = card;
		this.cardSigners = cardSigners;
	}


	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
	}

	public List<CardSigner> getCardSigners() {
		return cardSigners;
	}

	public void setCardHandlers(List<CardSigner> cardSigners) {
		this.cardSigners = cardSigners;
	}

}
