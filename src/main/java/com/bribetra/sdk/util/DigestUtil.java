/*
 * Turns text into a lower-case hex digest with any algorithm that MessageDigest knows, and reports
 * an unknown algorithm as IllegalArgumentException.
 */
package com.bribetra.sdk.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtil {

    /**
     * The lower-case hex of the algorithm's digest over the text's UTF-8 bytes.
     */
    public static String digest(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte b : digest) {
                // %02x pads each byte to two digits and formats a negative byte as unsigned, so 10
                // gives 0a and -1 gives ff.
                result.append(String.format("%02x", b));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
