package com.renmeno.util;

/**
 * Writes bytes as lowercase hexadecimal digits, two for each byte.
 */
public class TmaxEncoder {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static String encode(byte[] data) {
        StringBuffer sb = new StringBuffer(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            sb.append(DIGITS[(data[i] >> 4) & 0x0f]);
            sb.append(DIGITS[data[i] & 0x0f]);
        }
        return sb.toString();
    }
}
