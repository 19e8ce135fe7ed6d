/*
 * Holds one random key for the life of the process and encrypts data with AES under a key derived
 * from any secret string. getKey makes its key once and hands the same one back after; encrypt
 * hashes the secret it is given, so the same secret always yields the same AES key while each call
 * draws a fresh IV.
 */
package security;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** The process's key, made at random once, and the AES encryption that uses such keys. */
public class Keys {
    public static final SecureRandom RANDOM = new SecureRandom();
    public static String key;

    /**
     * Synchronized, so threads that race on the first call still all get the same key.
     */
    public static synchronized String getKey() {
        if (key == null) {
            byte[] bytes = new byte[16];
            RANDOM.nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            // 16 random bytes become 32 lowercase hex characters, two per byte.
            for (byte b : bytes) hex.append(String.format("%02x", b));
            key = hex.toString();
        }
        return key;
    }

    /** AES/CBC under the SHA-256 of the secret; the random IV comes first in the result. */
    public static byte[] encrypt(String secret, byte[] data) {
        try {
            // SHA-256 gives 32 bytes, so the cipher runs AES with a 256-bit key.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(secret.getBytes(Charset.forName("UTF-8")));
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            byte[] sealed = cipher.doFinal(data);
            // Output is 16 IV bytes followed by the padded ciphertext; 20 bytes of data pad to 32,
            // giving 48 bytes in all.
            byte[] result = new byte[iv.length + sealed.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(sealed, 0, result, iv.length, sealed.length);
            return result;
        } catch (Exception e) {
            // Any failure, including a null secret, surfaces as an unchecked
            // IllegalStateException.
            throw new IllegalStateException("encryption failed", e);
        }
    }
}
