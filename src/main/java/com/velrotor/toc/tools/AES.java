/*
 * Static AES/CBC/PKCS5Padding helpers; each call builds its own Cipher, Encrypt returns cipher
 * bytes and Decrypt returns UTF-8 text.
 */
package com.velrotor.toc.tools;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES {
    public static byte[] Encrypt(String key, String iv, byte[] content) throws Exception {
        return cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(content);
    }

    public static String Decrypt(String key, String iv, byte[] content) throws Exception {
        return new String(cipher(Cipher.DECRYPT_MODE, key, iv).doFinal(content), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String key, String iv) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        // Key and IV bytes use the platform default charset; the IV must give 16 bytes and the key
        // 16, 24 or 32, or init throws, e.g. a 16-character ASCII key selects AES-128.
        cipher.init(mode, new SecretKeySpec(key.getBytes(), "AES"), new IvParameterSpec(iv.getBytes()));
        return cipher;
    }
}
