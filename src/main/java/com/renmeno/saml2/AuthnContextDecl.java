/*
 * Marker type for authentication context declarations that AuthnContext creates reflectively.
 */
package com.renmeno.saml2;

public interface AuthnContextDecl extends SAMLEncodable {

}
