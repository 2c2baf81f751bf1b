/*
 * Encrypts text for use in URLs in a single call; a reader must decode with the URL-safe Base64
 * alphabet, take the first 16 bytes as the IV, and decrypt the rest with the same hashed key.
 */
package net.belrirel.ekmobile.lib;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-256-CBC with PKCS#5 padding. The key is the SHA-256 of the given key text (the PHPSESSID
 * value; a missing one counts as empty). The result is the random 16-byte IV followed by the
 * cipher text, in URL-safe Base64 without padding, so it stands in a URL query as it is.
 */
public class AesCipher {
    public static String encrypt(String key, String text) {
        try {
            byte[] iv = new byte[16];
            // A new IV on every call makes the same text encrypt differently each time.
            new SecureRandom().nextBytes(iv);
            // SHA-256 always yields 32 bytes, which is the key length for AES-256.
            byte[] keyBytes = MessageDigest.getInstance("SHA-256")
                    .digest((key == null ? "" : key).getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
            // For example, a 20-byte UTF-8 text pads to 32 bytes, so the result is 48 bytes, which
            // unpadded Base64 turns into 64 characters.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            return Base64.encodeToString(result, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (GeneralSecurityException e) {
            // Checked crypto failures are rethrown unchecked, so callers need no try block.
            throw new IllegalStateException(e);
        }
    }
}
