/*
 * Picks length characters from 62 letters and digits with SecureRandom; a zero or negative length
 * gives an empty string, e.g. 16 gives a 16-character key.
 */
package com.velrotor.toc.tools;

import java.security.SecureRandom;

public class Rand32 {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom random = new SecureRandom();

    public static String getRandomString(int length) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < length; i++) {
            builder.append(CHARS.charAt(random.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
