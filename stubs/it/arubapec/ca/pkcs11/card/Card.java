/* Stand-in for the smart-card library's card: a software card. Each card is a PKCS#12 file
   <serial>.p12 in the folder named by the system property "cards.folder", opened with the card's
   PIN; beside it <serial>.properties keeps pin, puk, pinTries/pukTries (tries left), pinMaxTries
   (default 3), pukMaxTries (10), minPin/maxPin (5/8), pinExpired/pukExpired, atr and atrMessage. */
package it.arubapec.ca.pkcs11.card;

import it.actalis.ellips.capi.core.CapiException;
import it.actalis.ellips.capi.core.TokenSpi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

public class Card {

    public static final String FOLDER_PROPERTY = "cards.folder";

    private final File container;
    private final File stateFile;
    private final String serial;

    Card(File container, File stateFile, String serial) {
        this.container = container;
        this.stateFile = stateFile;
        this.serial = serial;
    }

    /** The cards now present: every <serial>.p12 with its <serial>.properties, by serial. */
    public static List<Card> findCards() {
        String folder = System.getProperty(FOLDER_PROPERTY);
        if (folder == null || folder.isEmpty()) {
            return Collections.emptyList();
        }
        File[] containers = new File(folder).listFiles((dir, name) -> name.endsWith(".p12"));
        if (containers == null) {
            return Collections.emptyList();
        }
        Arrays.sort(containers);
        List<Card> cards = new ArrayList<>();
        for (File p12 : containers) {
            String serial = p12.getName().substring(0, p12.getName().length() - 4);
            File state = new File(p12.getParentFile(), serial + ".properties");
            if (state.isFile()) {
                cards.add(new Card(p12, state, serial));
            }
        }
        return cards;
    }

    public String getSerial() {
        return serial;
    }

    /** The ATR the card answered with; when the state file cannot be read the ATR is empty. */
    public Atr getAtr() {
        try {
            Properties state = readState();
            return new Atr(state.getProperty("atr", ""), state.getProperty("atrMessage"));
        } catch (CapiException e) {
            return new Atr("", null);
        }
    }

    /** A new token for this card; the caller releases it with TokenHelper.destroy. */
    public TokenSpi getToken() throws CapiException {
        if (!container.isFile() || !stateFile.isFile()) {
            throw new CapiException("Card " + serial + " is not present");
        }
        return new CardToken(this);
    }

    Properties readState() throws CapiException {
        Properties state = new Properties();
        try (InputStream in = new FileInputStream(stateFile)) {
            state.load(in);
        } catch (IOException e) {
            throw new CapiException("Cannot read card " + serial, e);
        }
        return state;
    }

    void writeState(Properties state) throws CapiException {
        File tmp = new File(stateFile.getPath() + ".tmp");
        try {
            try (OutputStream out = new FileOutputStream(tmp)) {
                state.store(out, "card " + serial);
            }
            Files.move(tmp.toPath(), stateFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new CapiException("Cannot write card " + serial, e);
        }
    }

    KeyStore open(String pin) throws CapiException {
        try (InputStream in = new FileInputStream(container)) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, pin.toCharArray());
            return keyStore;
        } catch (IOException | GeneralSecurityException e) {
            throw new CapiException("Cannot open card " + serial, e);
        }
    }

    /** Re-protects every key and the container itself with the new PIN. */
    void rekey(String oldPin, String newPin) throws CapiException {
        KeyStore keyStore = open(oldPin);
        File tmp = new File(container.getPath() + ".tmp");
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(alias)) {
                    Key key = keyStore.getKey(alias, oldPin.toCharArray());
                    keyStore.setKeyEntry(alias, key, newPin.toCharArray(), keyStore.getCertificateChain(alias));
                }
            }
            try (OutputStream out = new FileOutputStream(tmp)) {
                keyStore.store(out, newPin.toCharArray());
            }
            Files.move(tmp.toPath(), container.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | GeneralSecurityException e) {
            throw new CapiException("Cannot write card " + serial, e);
        }
    }

    @Override
    public String toString() {
        return serial;
    }
}
