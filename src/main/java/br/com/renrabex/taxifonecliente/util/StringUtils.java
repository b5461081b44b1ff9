/*
 * Stateless text helpers for the screens and services. Emptiness tests hand off to LangUtil, so
 * whitespace-only text counts as empty throughout. The other helpers change one string at a time:
 * they strip accents, pad, trim zeroes, hash or URL-encode it. Null is returned as null, treated
 * as "", or, for the hashing and encoding helpers, simply passed to the library call.
 */
package br.com.renrabex.taxifonecliente.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;

/**
 * String helpers shared by the screens and services.
 */
public class StringUtils {

    /**
     * Null, empty and whitespace-only text count as empty (the rule of LangUtil.isNullOrEmpty).
     */
    public static boolean isNullOrEmpty(CharSequence value) {
        return LangUtil.isNullOrEmpty(value);
    }

    /**
     * Whitespace-only text is empty here too, so " " gives false.
     */
    public static boolean isNotNullOrEmpty(String value) {
        return !isNullOrEmpty(value);
    }

    public static String notEmptyOrElse(String value, String other) {
        // A whitespace-only value also falls back: notEmptyOrElse(" ", "x") returns "x".
        return isNullOrEmpty(value) ? other : value;
    }

    public static String stringOrBlank(String value) {
        return value == null ? "" : value;
    }

    public static String removeAccents(String value) {
        if (value == null) {
            return null;
        }
        // NFD splits a letter from its accent, and \p{M} then drops the mark: "São José" becomes
        // "Sao Jose".
        return Normalizer.normalize(value, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }

    public static boolean equalsIgnoreCaseAndAccents(String a, String b) {
        if (a == null || b == null) {
            // Two nulls are equal; one null against text is not.
            return a == b;
        }
        return removeAccents(a).equalsIgnoreCase(removeAccents(b));
    }

    public static String padLeft(String value, int length, String pad) {
        StringBuilder result = new StringBuilder(stringOrBlank(value));
        // The whole pad is inserted on each turn, so the result can be longer than length: ("7",
        // 3, "0") gives "007", and ("7", 4, "ab") gives "abab7". A value already at or over length
        // comes back unchanged, and null pads from "".
        while (result.length() < length) {
            result.insert(0, pad);
        }
        return result.toString();
    }

    public static String removeLeadingZeroes(String value) {
        // Only the leading run is removed: "0070" gives "70", and "000" gives "".
        return value == null ? null : value.replaceFirst("^0+", "");
    }

    /**
     * SHA-1 of the UTF-8 bytes as 40 lower-case hex digits.
     */
    public static String toSha1Hash(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02x prints a byte as two unsigned digits: -1 gives "ff" and 10 gives "0a".
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform must provide SHA-1, so the checked exception is wrapped rather
            // than declared.
            throw new IllegalStateException(e);
        }
    }

    public static String urlEncode(String value) {
        try {
            // Form encoding: a space becomes "+" and "é" becomes "%C3%A9". UTF-8 is always
            // supported.
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
