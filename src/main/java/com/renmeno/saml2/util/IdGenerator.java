package com.renmeno.saml2.util;

import com.renmeno.util.TmaxEncoder;

import java.security.SecureRandom;

public class IdGenerator {

    static SecureRandom random = new SecureRandom();

    /**
     * Generates an ID from 20 bytes of a cryptographically strong random bit
     * generator provided by <code>java.security.SecureRandom</code>.
     * 
     * @return generated ID.
     */
    public static String generateId() {
        byte[] id = new byte[20];
        random.nextBytes(id);
        // The fixed "ID" prefix makes the ID start with a letter, whatever the encoded bytes begin
        // with.
        return "ID" + TmaxEncoder.encode(id);
    }
}
