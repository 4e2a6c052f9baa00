/*
 * Generation element type with fixed results: unmarshall returns false, so Password rejects any
 * Generation child, and marshall returns null.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.SAMLEncodable;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Generation implements SAMLEncodable {	
	public static final String 	LNAME = "Generation";
	
	public Generation(String namespace) {
		
	}
	
	
	public String getLocalName() {
		return LNAME;
	}

	public Element marshall(Document doc, Log log) {
		return null;
	}

	public boolean unmarshall(Element el, Log log) {
		return false;
	}

}
