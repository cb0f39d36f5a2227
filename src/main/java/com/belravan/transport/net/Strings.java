/*
 * Percent-encodes a string as UTF-8 form data: bytes that are ASCII letters, digits, '-', '.', '_'
 * or '~' pass through, a space becomes '+', and every other byte becomes %XX in upper-case hex.
 */
package com.belravan.transport.net;

import java.io.UnsupportedEncodingException;

public final class Strings {

    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Bit masks over ASCII: bit n of an _L mask marks character n and bit n of an _H mask marks
     * character n+64; ALPHA_H covers A-Z and a-z, DIGIT_L covers 0-9.
     */
    private static final long ALPHA_H = Long.parseLong(
            "0000011111111111111111111111111000000111111111111111111111111110", 2);
    private static final long DIGIT_L = Long.parseLong(
            "0000001111111111000000000000000000000000000000000000000000000000", 2);
    private static final long UNRESERVED_H = ALPHA_H | 0L
            | Long
                    .parseLong(
                            // ~ and _
                            "0100000000000000000000000000000010000000000000000000000000000000"
                    , 2);
    private static final long UNRESERVED_L = 0L | DIGIT_L
            | Long
                    .parseLong(
                            // . and -
                            "0000000000000000011000000000000000000000000000000000000000000000"
                    , 2);
    
    private static boolean matches(int c, long a, long b) {
        // Bytes 128 and above never match, so every non-ASCII UTF-8 byte is encoded.
        if (c < 64) {
            return (a & (1L << c)) != 0L;
        } else if (c < 128) {
            return (b & (1L << (c - 64))) != 0L;
        } else {
            return false;
        }
    }

    /**
     * Encode input string using URL encoding.
     */
    public static String urlEncode(String input) {
        StringBuffer sb = null;
        byte[] bytes;
        try {
            bytes = input.getBytes("UTF-8");
        } catch (UnsupportedEncodingException uee) {
            throw new RuntimeException(uee.toString());
        }
        for (int i = 0, len = bytes.length; i < len; i++) {
            int c = bytes[i] & 0xff;
            if (!matches(c, UNRESERVED_L, UNRESERVED_H)) {
                // The buffer is created only at the first byte that needs encoding, copying the
                // unreserved bytes before it; if none needs encoding the input is returned as is,
                // e.g. "a b" gives "a+b" but "abc" returns input.
                if (sb == null) {
                    sb = new StringBuffer();
                    for (int j = 0; j < i; j++) {
                        sb.append((char) bytes[j]);
                    }
                }
                if (c == ' ') {
                    sb.append('+');
                } else {
                    sb.append('%');
                    sb.append(HEX_DIGITS[(c >> 4) & 0x0f]);
                    sb.append(HEX_DIGITS[(c     ) & 0x0f]);
                }
            }
            else {
                if (sb != null) {
                    sb.append((char) c);
                }
            }
        }
        return (sb != null ? sb.toString() : input);
    }
}
