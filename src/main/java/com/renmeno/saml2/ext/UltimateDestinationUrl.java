/*
 * Holds one destination URL as the text of an extension element, written by marshall and read back
 * by unmarshall.
 */
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UltimateDestinationUrl implements SAMLEncodable, SyskeeperIAMExtension {
	
	public static final String LNAME = "UltimateDestinationUrl";
	
	private String value;
	
	public UltimateDestinationUrl() {
	}
	
	public UltimateDestinationUrl(String uri) {
		this.value = uri;
	}
	
	public String getLocalName() {
		return LNAME;
	}
	
	public Element marshall(Document document, Log logger) {
		
		Element element = document.createElementNS(NS, getLocalName());
		element.setPrefix(PX);

		element.setAttributeNodeNS(XMLUtil.generateXmlns(document, NS, PX));
		element.appendChild(document.createTextNode(value));
		
		return element;
	}
	
	public boolean unmarshall(Element element, Log logger) {
		// Reads the first child's value, so the element must have a child node; a nested element
		// in place of text gives a null value.
		value = element.getFirstChild().getNodeValue();
		
		return true;
	}
	
	public String getValue() {
		return value;
	}
	
}
