/*
 * Hashes the string's default-charset bytes with SHA-1 and writes each byte as two lowercase hex
 * digits, 40 in all; a byte of -1 becomes ff.
 */
package com.velrotor.toc.tools;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SHA {
    public static String shaEncrypt(String str) {
        try {
            StringBuilder builder = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(str.getBytes())) {
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
