package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Wraps the URI of a referenced assertion, carried as element text.
 */
public class AssertionURIRef implements SAMLEncodable {
	
	public static final String LNAME = "AssertionURIRef";
	
	protected URI assertionURIRef;
	
	public AssertionURIRef(URI assertionURIRef) {
		this.assertionURIRef = assertionURIRef;
	}
	
	public AssertionURIRef() {
		super();
	}
	
	public URI getValue() {
		return (this.assertionURIRef);
	}
	
	public Element marshall(Document document, Log logger) {
		Element element = document.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(
			XMLUtil.generateXmlns(
				document, 
				"urn:oasis:names:tc:SAML:2.0:assertion", 
				"saml"));
		element.appendChild(document.createTextNode(this.assertionURIRef.toString()));
		return (element);
	}
	
	public boolean unmarshall(Element element, Log logger) {
		// Reads only the first child node. Text that is not a valid URI makes URI.create throw
		// IllegalArgumentException.
		this.assertionURIRef = URI.create(element.getFirstChild().getNodeValue());
		return (true);
	}
	
	public String getLocalName() {
		return (AssertionURIRef.LNAME);
	}

}
