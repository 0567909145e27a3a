/*
 * Builds throwaway signing material for tests: a 256-bit EC key pair, a self-signed certificate
 * over it, its PEM text, and a software card. A card is a PKCS#12 file plus a properties file
 * holding PIN, PUK, retry counters and PIN length limits. card chains keyPair and certificate and
 * writes both files under the folder, named after the card serial. state and opensWith read those
 * same files back, so a test can check what the code under test changed.
 */
package zalmeno.crypto.gui.utils;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Properties;

/** Software cards and self-signed certificates made at run time for the tests. */
public final class CardRemoteTestData {

    private CardRemoteTestData() {
    }

    public static KeyPair keyPair() throws Exception {
        // Every call makes a fresh pair, so certificates from separate calls never share a key.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        return generator.generateKeyPair();
    }

    /** A self-signed signing certificate with the given common name and serial. */
    public static X509Certificate certificate(String cn, long serial, KeyPair keys) throws Exception {
        // The same name is passed as both issuer and subject below, which is what makes the
        // certificate self-signed. cn must not contain characters that X.500 string syntax treats
        // specially, such as a comma, or the name's structure changes.
        X500Name name = new X500Name("CN=" + cn + ",O=Test,C=IT");
        // Validity runs from one day before now to 365 days after. The L literal keeps 365 ×
        // 86,400,000 = 31,536,000,000 ms in long arithmetic, a value beyond int range.
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(serial),
                new Date(now - 86_400_000L), new Date(now + 365 * 86_400_000L), name, keys.getPublic());
        // Marked critical and carrying only the nonRepudiation and digitalSignature bits.
        builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation | KeyUsage.digitalSignature));
        // SHA256withECDSA needs the EC private key that keyPair produces; a key of another
        // algorithm would fail here.
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(keys.getPrivate())));
    }

    public static String pem(X509Certificate certificate) throws Exception {
        // MIME base64 with 64-character lines separated by bare newlines. The encoder adds no
        // separator after the last line, hence the explicit newline before the END line.
        return "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    /** Card <serial>.p12 (one key, opened with the PIN) and its <serial>.properties state in folder. */
    public static void card(File folder, String serial, String pin, String puk, String alias, long certSerial)
            throws Exception {
        // Each card gets its own new key pair and certificate.
        KeyPair keys = keyPair();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // Loading with nulls initialises an empty store; setKeyEntry on a store that was never
        // loaded throws.
        keyStore.load(null, null);
        keyStore.setKeyEntry(alias, keys.getPrivate(), pin.toCharArray(),
                new X509Certificate[] {certificate(alias, certSerial, keys)});
        try (OutputStream out = new FileOutputStream(new File(folder, serial + ".p12"))) {
            keyStore.store(out, pin.toCharArray());
        }
        // PIN and PUK are stored as given. The counters start fixed at 3 and 10 and the PIN length
        // limits at 5 and 8, so a test can compare them with state() after the code under test
        // runs.
        Properties state = new Properties();
        state.setProperty("pin", pin);
        state.setProperty("puk", puk);
        state.setProperty("pinTries", "3");
        state.setProperty("pukTries", "10");
        state.setProperty("minPin", "5");
        state.setProperty("maxPin", "8");
        state.setProperty("atr", "3BFF1800008131FE45");
        state.setProperty("atrMessage", "Test card");
        try (OutputStream out = new FileOutputStream(new File(folder, serial + ".properties"))) {
            state.store(out, null);
        }
    }

    public static Properties state(File folder, String serial) throws Exception {
        Properties state = new Properties();
        // Reads whatever is on disk now, including changes the code under test wrote; a missing
        // file throws.
        state.load(Files.newInputStream(new File(folder, serial + ".properties").toPath()));
        return state;
    }

    /** Whether the card's container opens with this PIN. */
    public static boolean opensWith(File folder, String serial, String pin) {
        // Every failure returns false: wrong PIN, missing file or damaged container. So false
        // alone does not prove the PIN was wrong.
        try {
            KeyStore.getInstance("PKCS12").load(Files.newInputStream(new File(folder, serial + ".p12").toPath()),
                    pin.toCharArray());
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
