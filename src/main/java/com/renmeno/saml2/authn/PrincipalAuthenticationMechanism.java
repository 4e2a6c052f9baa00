/*
 * Implements SAMLEncodable with fixed results: getLocalName returns an empty string, marshall
 * returns null and unmarshall returns false for any element.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.SAMLEncodable;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PrincipalAuthenticationMechanism implements SAMLEncodable {
	public static final String 	LNAME = "AuthnMethod";
	
	public PrincipalAuthenticationMechanism() {		
	}
	
	public String getLocalName() {
		return "";
	}

	public Element marshall(Document doc, Log log) {
		return null;
	}

	public boolean unmarshall(Element el, Log log) {
		return false;
	}

}
