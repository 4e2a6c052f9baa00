/*
 * Holds a URI that points to an authentication context declaration and converts it to and from a
 * saml:AuthnContextDeclRef element. AuthnContext writes it only when no declaration object is set.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthnContextDeclRef implements SAMLEncodable {

	public static final String LNAME = "AuthnContextDeclRef";
	
	protected URI authnContextDeclRef;
	
	/**
	 * The URI must be non-null by the time marshall runs, since marshall calls toString on it.
	 */
	public AuthnContextDeclRef(URI authnContextDeclRef) {
		this.authnContextDeclRef = authnContextDeclRef;
	}
	
	/**
	 * Leaves the value null; AuthnContext.unmarshall fills it from the element's first child.
	 */
	public AuthnContextDeclRef() {
		super();
	}
	
	public URI getValue() {
		return (this.authnContextDeclRef);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#marshall(org.w3c.dom.Document, org.apache.commons.logging.Log)
	 */
	public Element marshall(Document document, Log logger) {
		Element element = document.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(
			XMLUtil.generateXmlns(
				document, 
				"urn:oasis:names:tc:SAML:2.0:assertion", 
				"saml"));
		// Written as one text node, so unmarshall, which reads only the first child, gets the
		// whole string back.
		element.appendChild(document.createTextNode(this.authnContextDeclRef.toString()));
		return (element);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#unmarshall(org.w3c.dom.Element, org.apache.commons.logging.Log)
	 */
	public boolean unmarshall(Element element, Log logger) {
		// Reads only the first child node. A missing text, or text that is not a valid URI, is
		// logged and gives false.
		try {
			this.authnContextDeclRef = URI.create(element.getFirstChild().getNodeValue());
		} catch (RuntimeException e) {
			logger.fatal(Formatter.format(5010019, new Object[] { getLocalName(), "URI" }));
			return (false);
		}
		return (true);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#getLocalName()
	 */
	public String getLocalName() {
		return (AuthnContextDeclRef.LNAME);
	}

}
