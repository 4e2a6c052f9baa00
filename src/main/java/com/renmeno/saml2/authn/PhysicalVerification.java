/*
 * Abstract SAMLEncodable whose default methods return an empty local name, a null element and
 * false. Subclasses may override them.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.SAMLEncodable;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class PhysicalVerification implements SAMLEncodable {	
		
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
