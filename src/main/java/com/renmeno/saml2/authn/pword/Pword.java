/*
 * Namespace URI and prefix constants shared by the password context classes.
 */
package com.renmeno.saml2.authn.pword;

public interface Pword {
    public static final String NS = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
    public static final String PX = "pword";
}
