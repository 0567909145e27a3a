/*
 * get lazily builds one shared instance under the class lock, creating and reading the key file
 * the first time. encryptByCustomStore writes a 12-byte random IV followed by the GCM ciphertext
 * and its 16-byte tag. decryptByCustomStore splits the decoded bytes at that same offset.
 * passwordCrypt is static and does not use the stored key at all; it derives its result from the
 * password and the fixed salt in Constants.
 */
package zalmeno.crypto.gui.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encryption of the settings with the user's custom store: an AES key kept in the user's home folder
 * (system property crypto.gui.keyFile overrides its path). Values are AES-GCM, Base64 text.
 */
public class CryptUtils {

    /**
     * This field is assigned only inside the synchronized get, so the key file is read at most
     * once per class loader. Until that read succeeds, the field stays null.
     */
    private static CryptUtils instance;

    /**
     * All encryption and decryption use this key. Replacing the key file after the first get has
     * no effect in the running program. Values written with another key fail in
     * decryptByCustomStore with an IOException.
     */
    private final SecretKey key;

    private CryptUtils(SecretKey key) {
        this.key = key;
    }

    /**
     * Gets the single instance, creating the user's key on first use.
     *
     * @return the instance
     */
    public static synchronized CryptUtils get() {
        if (instance == null) {
            // Example: with no override and a home of /home/u, the path is
            // /home/u/.crypto-gui/custom.key.
            File keyFile = new File(System.getProperty("crypto.gui.keyFile",
                    System.getProperty("user.home") + File.separator + ".crypto-gui" + File.separator + "custom.key"));
            try {
                // A new 256-bit key is generated only when no regular file exists there. An
                // existing file is read as it is.
                if (!keyFile.isFile()) {
                    KeyGenerator generator = KeyGenerator.getInstance("AES");
                    generator.init(256);
                    // The result of mkdirs is not checked. If the folder cannot be made,
                    // Files.write throws an IOException, which then surfaces as the
                    // IllegalStateException below.
                    keyFile.getAbsoluteFile().getParentFile().mkdirs();
                    Files.write(keyFile.toPath(), generator.generateKey().getEncoded());
                }
                // The key is read back from the file on both paths, so a freshly generated key and
                // an existing one are loaded the same way.
                instance = new CryptUtils(new SecretKeySpec(Files.readAllBytes(keyFile.toPath()), "AES"));
            } catch (IOException | GeneralSecurityException e) {
                // A failure leaves instance null, so the next call to get tries the whole setup
                // again.
                throw new IllegalStateException("Cannot open the custom store " + keyFile, e);
            }
        }
        return instance;
    }

    /**
     * Encrypts a value with the custom store.
     *
     * @param plain the value
     * @return the Base64 text of the IV and the ciphertext
     */
    public String encryptByCustomStore(String plain) {
        try {
            // A new random IV on every call means the same text encrypts to a different output
            // each time. GCM needs the IV never to repeat under one key.
            byte[] iv = new byte[12];
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            // copyOf makes the output array long enough and puts the IV first; the ciphertext is
            // then copied after it. Example: a 5-byte UTF-8 value gives 12 + 5 + 16 = 33 bytes,
            // which is 44 Base64 characters.
            byte[] out = Arrays.copyOf(iv, iv.length + encrypted.length);
            System.arraycopy(encrypted, 0, out, iv.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Decrypts a value of the custom store.
     *
     * @param encrypted the Base64 text
     * @return the value
     * @throws IOException when the text is not a value of this store
     */
    public String decryptByCustomStore(String encrypted) throws IOException {
        try {
            byte[] data = Base64.getDecoder().decode(encrypted);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The IV is taken from bytes 0 to 11, and the rest is ciphertext with the 128-bit tag.
            // If the decoded data is shorter than 12 bytes, GCMParameterSpec throws an
            // IllegalArgumentException. Data with a wrong key or altered bytes fails the tag check
            // in doFinal.
            cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, data, 0, 12));
            return new String(cipher.doFinal(data, 12, data.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new IOException("Not a value of the custom store", e);
        }
    }

    /**
     * Derives a key from a password, always the same for the same password.
     *
     * @param password the password
     * @return the key as hex text
     */
    public static String passwordCrypt(char[] password) {
        try {
            // The fixed salt, 10000 iterations and a 256-bit length give 32 bytes. HexFormat.of
            // writes these as 64 lower-case hex characters, and the same password always yields
            // the same text.
            PBEKeySpec spec = new PBEKeySpec(password, Constants.CRYPT_SALT.getBytes(StandardCharsets.UTF_8), 10000, 256);
            return HexFormat.of().formatHex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
