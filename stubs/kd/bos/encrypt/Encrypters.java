/*
 * Stand-in for the host platform: reversible encryption of short secrets (AES-128/CBC with an IV
 * derived from the text, key from host.misc.HostSettings), encoded as Base64 text.
 */
package kd.bos.encrypt;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import host.misc.HostSettings;

public final class Encrypters {

    private static final String PREFIX = "{AES}";

    private Encrypters() {
    }

    /** Encrypts the text; null stays null. */
    public static String encode(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            // the IV is derived from the key and the text, so the same text always gives the same
            // cipher text (callers build cache keys from encode(user name))
            java.security.MessageDigest digest = java.security.MessageDigest.getInstance("SHA-256");
            digest.update(HostSettings.encryptKey());
            byte[] iv = java.util.Arrays.copyOf(digest.digest(plain.getBytes(StandardCharsets.UTF_8)), 16);
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HostSettings.encryptKey(), "AES"), new IvParameterSpec(iv));
            byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            byte[] all = new byte[iv.length + body.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(body, 0, all, iv.length, body.length);
            return PREFIX + Base64.getEncoder().encodeToString(all);
        } catch (Exception e) {
            throw new IllegalStateException("encode failed: " + e.getMessage(), e);
        }
    }

    /** Decrypts text made by encode; text that was not encrypted by encode is given back as it is. */
    public static String decode(String cipherText) {
        if (cipherText == null || !cipherText.startsWith(PREFIX)) {
            return cipherText;
        }
        try {
            byte[] all = Base64.getDecoder().decode(cipherText.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(HostSettings.encryptKey(), "AES"),
                    new IvParameterSpec(all, 0, 16));
            return new String(cipher.doFinal(all, 16, all.length - 16), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("decode failed: " + e.getMessage(), e);
        }
    }
}
