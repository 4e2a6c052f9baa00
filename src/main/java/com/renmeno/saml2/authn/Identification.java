/*
 * Implements SAMLEncodable with fixed results: an empty local name, a null element from marshall
 * and false from unmarshall for any input.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.SAMLEncodable;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Identification implements SAMLEncodable {
	public static final String LNAME = "Identification";
	
	public Identification() {
		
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
