/*
 * Hashes text with MD5 into 32 lower-case hex characters, two for each of the 16 digest bytes.
 */
package com.lanrevan.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Crypto
{
    /**
     * The MD5 of the text, in lower-case hex: the signature the server checks.
     */
    public static String digest(final String text) {
        try {
            final byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder();
            for (final byte b : hash) {
                // %02x on a byte keeps the leading zero and prints negatives as their unsigned
                // value: byte 10 gives "0a", byte -1 gives "ff".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        }
        catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
