package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the ID of a referenced assertion, written as the text of a saml:AssertionIDRef element.
 */
public class AssertionIDRef implements SAMLEncodable {

	public static final String LNAME = "AssertionIDRef";
	
	protected String assertionIDRef;
	
	public AssertionIDRef() {
		super();
	}
	
	public AssertionIDRef(String assertionIDRef) {
		this.assertionIDRef = assertionIDRef;
	}
	
	public String getValue() {
		return (this.assertionIDRef);
	}
	
	public Element marshall(Document document, Log logger) {
		Element element = document.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(
			XMLUtil.generateXmlns(
				document, 
				"urn:oasis:names:tc:SAML:2.0:assertion", 
				"saml"));
		element.appendChild(document.createTextNode(this.assertionIDRef));
		return (element);
	}
	
	public boolean unmarshall(Element element, Log logger) {
		// Reads only the first child node, as Audience does.
		this.assertionIDRef = element.getFirstChild().getNodeValue();
		return (true);
	}
	
	public String getLocalName() {
		return (AssertionIDRef.LNAME);
	}
	
}
