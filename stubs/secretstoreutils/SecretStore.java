/*
 * Stand-in for the secret-store library: password-based encryption (PBKDF2 key from user and salt,
 * AES-GCM), with its own random salt and IV in the Base64 output. Text that is not its ciphertext
 * makes DecryptByPassword throw an unchecked exception.
 */
package secretstoreutils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SecretStore {

    public static String CryptByPassword(String user, String salt, String plain) {
        try {
            byte[] random = new byte[28];
            new SecureRandom().nextBytes(random);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key(user, salt, random), new GCMParameterSpec(128, random, 16, 12));
            byte[] encrypted = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] out = new byte[random.length + encrypted.length];
            System.arraycopy(random, 0, out, 0, random.length);
            System.arraycopy(encrypted, 0, out, random.length, encrypted.length);
            return Base64.getEncoder().encodeToString(out);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String DecryptByPassword(String user, String salt, String cipherText) {
        try {
            byte[] data = Base64.getDecoder().decode(cipherText);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, key(user, salt, data), new GCMParameterSpec(128, data, 16, 12));
            return new String(cipher.doFinal(data, 28, data.length - 28), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | RuntimeException e) {
            throw new IllegalArgumentException("Not a secret-store value", e);
        }
    }

    private static SecretKey key(String user, String salt, byte[] random) throws GeneralSecurityException {
        byte[] fullSalt = (salt + ":").getBytes(StandardCharsets.UTF_8);
        byte[] mixed = new byte[fullSalt.length + 16];
        System.arraycopy(fullSalt, 0, mixed, 0, fullSalt.length);
        System.arraycopy(random, 0, mixed, fullSalt.length, 16);
        PBEKeySpec spec = new PBEKeySpec(String.valueOf(user).toCharArray(), mixed, 10000, 256);
        return new SecretKeySpec(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded(), "AES");
    }
}
