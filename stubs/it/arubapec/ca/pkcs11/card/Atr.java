/* Stand-in for the smart-card library's answer-to-reset of a card: its bytes (hex) and the
   card model they name. */
package it.arubapec.ca.pkcs11.card;

public class Atr {

    private final String hex;
    private final String message;

    public Atr(String hex, String message) {
        this.hex = hex;
        this.message = message;
    }

    /** The card model, or the ATR bytes when the model is not known. */
    public String getMessage() {
        return message != null && !message.isEmpty() ? message : "ATR " + hex;
    }
}
