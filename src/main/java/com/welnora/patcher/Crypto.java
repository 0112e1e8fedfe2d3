/*
 * Encrypts and decrypts the licence text as a matching pair. encrypt puts a fresh 16-byte IV in
 * front of the AES-CBC ciphertext and Base64-encodes both together. decrypt takes the first 16
 * decoded bytes back as the IV and decrypts the rest with the same key.
 */
package com.welnora.patcher;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// The licence file's encryption: AES-CBC under the app's fixed key, a random IV before
// the ciphertext, all as Base64 on one line (the readers join the file's lines).
public class Crypto {

    /**
     * PKCS5 padding rounds the ciphertext up to whole 16-byte blocks, so a 20-byte text gives 32
     * bytes, and with the IV that is 48 bytes, or 64 Base64 characters.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";
    /**
     * The key's 32 ASCII characters give a 256-bit AES key, and any change to the string makes
     * every licence written before it fail to decrypt.
     */
    private static final SecretKeySpec KEY = new SecretKeySpec(
            "SharedSubscriptionLicenseKey2026".getBytes(StandardCharsets.UTF_8), "AES");

    public static String encrypt(String plain) throws Exception {
        byte[] iv = new byte[16];
        // A new IV on every call makes the same text encrypt differently each time, so two
        // ciphertexts can't be compared to see whether the licence changed.
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance(CIPHER);
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new IvParameterSpec(iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));

        byte[] out = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, out, 0, iv.length);
        System.arraycopy(body, 0, out, iv.length, body.length);
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }

    public static String decrypt(String encrypted) throws Exception {
        byte[] in = Base64.decode(encrypted, Base64.NO_WRAP);
        Cipher cipher = Cipher.getInstance(CIPHER);
        // Input that decodes to fewer than 16 bytes makes IvParameterSpec throw, and a wrong key
        // or damaged body usually fails the padding check in doFinal; either exception reaches the
        // caller.
        cipher.init(Cipher.DECRYPT_MODE, KEY, new IvParameterSpec(in, 0, 16));
        return new String(cipher.doFinal(in, 16, in.length - 16), StandardCharsets.UTF_8);
    }
}
