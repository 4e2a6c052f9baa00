package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds one audience string, written as the text of a saml:Audience element.
 */
public class Audience implements SAMLEncodable {

	public static final String LNAME = "Audience";
	
	protected String audience;
	
	public Audience() {
		super();
	}
	
	public Audience(String audience) {
		this.audience = audience;
	}
	
	public String getValue() {
		return (this.audience);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#marshall(org.w3c.dom.Document, org.apache.commons.logging.Log)
	 */
	public Element marshall(Document document, Log logger) {
		// Declares the saml prefix on this element itself, so the output does not rely on an
		// ancestor declaring it.
		Element element = document.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(
			XMLUtil.generateXmlns(
				document, 
				"urn:oasis:names:tc:SAML:2.0:assertion", 
				"saml"));
		element.appendChild(document.createTextNode(this.audience));
		return (element);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#unmarshall(org.w3c.dom.Element, org.apache.commons.logging.Log)
	 */
	public boolean unmarshall(Element element, Log logger) {
		// Reads only the first child node, so the text must come first; text split into several
		// nodes keeps only its first piece. An empty element is logged and gives false.
		if (element.getFirstChild() == null) {
			logger.fatal(Formatter.format(5010019, new Object[] { getLocalName(), "text" }));
			return (false);
		}
		this.audience = element.getFirstChild().getNodeValue();
		return (true);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#getLocalName()
	 */
	public String getLocalName() {
		return (Audience.LNAME);
	}
	
}
