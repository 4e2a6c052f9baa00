package com.renmeno.util;

import java.util.Base64;

/**
 * Base64 with the standard alphabet and padding, written on one line without breaks.
 */
public class SunBase64 {

    public static String byteArrayToBase64(byte[] data) {
        return Base64.getEncoder().encodeToString(data);
    }

    /**
     * Throws IllegalArgumentException for text that is not Base64.
     */
    public static byte[] base64ToByteArray(String base64) {
        return Base64.getDecoder().decode(base64);
    }
}
