/* Stand-in for the smart-card library's PKCS#11 token of one card: PIN and PUK checks with retry
   counters, PIN change, unlock and PUK change on the software card, and its certificates. */
package it.arubapec.ca.pkcs11.card;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenHelper;
import it.actalis.ellips.capi.core.TokenSpi;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

class CardToken implements TokenSpi {

    static final int PIN_INCORRECT = 2000;
    static final int PIN_INCORRECT_FINAL_TRY = 2001;
    static final int PIN_LOCKED = 2003;
    static final int PUK_INCORRECT = 2005;
    static final int PIN_INVALID = 2006;
    static final int PIN_EXPIRED = 2007;
    static final int PUK_LOCKED = 2008;
    static final int PUK_INCORRECT_FINAL_TRY = 2009;
    static final int PUK_EXPIRED = 2010;

    private final Card card;
    private boolean destroyed;

    CardToken(Card card) {
        this.card = card;
    }

    @Override
    public int getMinPINLen() throws CapiException {
        return intOf(state(), "minPin", 5);
    }

    @Override
    public int getMaxPINLen() throws CapiException {
        return intOf(state(), "maxPin", 8);
    }

    @Override
    public void changePIN(String oldPin, String newPin) throws CapiException {
        synchronized (Card.class) {
            Properties state = state();
            verify(state, "pin", oldPin, PIN_INCORRECT, PIN_INCORRECT_FINAL_TRY, PIN_LOCKED, PIN_EXPIRED, 3);
            checkNewPin(state, newPin);
            card.rekey(oldPin, newPin);
            state.setProperty("pin", newPin);
            card.writeState(state);
        }
    }

    @Override
    public void unblockPIN(String puk, String newPin) throws CapiException {
        synchronized (Card.class) {
            Properties state = state();
            verify(state, "puk", puk, PUK_INCORRECT, PUK_INCORRECT_FINAL_TRY, PUK_LOCKED, PUK_EXPIRED, 10);
            checkNewPin(state, newPin);
            card.rekey(state.getProperty("pin"), newPin);
            state.setProperty("pin", newPin);
            state.setProperty("pinTries", state.getProperty("pinMaxTries", "3"));
            state.setProperty("pinExpired", "false");
            card.writeState(state);
        }
    }

    @Override
    public void changePUK(String oldPuk, String newPuk) throws CapiException {
        synchronized (Card.class) {
            Properties state = state();
            verify(state, "puk", oldPuk, PUK_INCORRECT, PUK_INCORRECT_FINAL_TRY, PUK_LOCKED, PUK_EXPIRED, 10);
            if (newPuk == null || !newPuk.matches("[0-9]+")) {
                throw new CapiException("The new PUK is not valid", PIN_INVALID);
            }
            state.setProperty("puk", newPuk);
            card.writeState(state);
        }
    }

    @Override
    public void openPublicSession() throws CapiException {
        state();
    }

    /** The aliases of the card's signing keys that carry a certificate. */
    @Override
    public String[] listObjects(String label, byte objectClass) throws CapiException {
        if (objectClass != TokenHelper.SIGNATURE_CERTIFICATES) {
            return new String[0];
        }
        KeyStore keyStore = card.open(state().getProperty("pin", ""));
        List<String> ids = new ArrayList<>();
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias) && keyStore.getCertificate(alias) != null
                        && (label == null || label.equals(alias))) {
                    ids.add(alias);
                }
            }
        } catch (KeyStoreException e) {
            throw new CapiException("Cannot read card " + card.getSerial(), e);
        }
        Collections.sort(ids);
        return ids.toArray(new String[0]);
    }

    @Override
    public String getCertificate(String objectId) throws CapiException {
        KeyStore keyStore = card.open(state().getProperty("pin", ""));
        try {
            X509Certificate certificate = (X509Certificate) keyStore.getCertificate(objectId);
            if (certificate == null) {
                throw new CapiException("No certificate " + objectId + " on card " + card.getSerial());
            }
            return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (KeyStoreException | CertificateEncodingException e) {
            throw new CapiException("Cannot read card " + card.getSerial(), e);
        }
    }

    @Override
    public void logout() {
    }

    @Override
    public void destroy() {
        destroyed = true;
    }

    private Properties state() throws CapiException {
        if (destroyed) {
            throw new CapiException("The token of card " + card.getSerial() + " was released");
        }
        return card.readState();
    }

    /**
     * Checks a PIN or PUK against the card: a locked or expired code is refused, a wrong one takes a
     * try off (the last one locks it), a right one gives all tries back.
     */
    private void verify(Properties state, String name, String given, int incorrect, int finalTry, int locked,
            int expired, int defaultTries) throws CapiException {
        int maxTries = intOf(state, name + "MaxTries", defaultTries);
        int tries = intOf(state, name + "Tries", maxTries);
        if (tries <= 0) {
            throw new CapiException("The " + name.toUpperCase() + " is locked", locked);
        }
        if (Boolean.parseBoolean(state.getProperty(name + "Expired"))) {
            throw new CapiException("The " + name.toUpperCase() + " is expired", expired);
        }
        if (given == null || !given.equals(state.getProperty(name))) {
            tries--;
            state.setProperty(name + "Tries", Integer.toString(tries));
            card.writeState(state);
            if (tries == 0) {
                throw new CapiException("Wrong " + name.toUpperCase() + ", now locked", locked);
            }
            throw new CapiException("Wrong " + name.toUpperCase() + ", " + tries + " tries left",
                    tries == 1 ? finalTry : incorrect);
        }
        state.setProperty(name + "Tries", Integer.toString(maxTries));
        card.writeState(state);
    }

    private void checkNewPin(Properties state, String newPin) throws CapiException {
        if (newPin == null || !newPin.matches("[0-9]+") || newPin.length() < intOf(state, "minPin", 5)
                || newPin.length() > intOf(state, "maxPin", 8)) {
            throw new CapiException("The new PIN is not valid", PIN_INVALID);
        }
    }

    private static int intOf(Properties state, String key, int def) {
        String value = state.getProperty(key);
        return value == null ? def : Integer.parseInt(value.trim());
    }
}
