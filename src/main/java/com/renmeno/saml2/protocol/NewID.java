/*
 * Wraps a single text value as the samlp NewID element: marshall writes the string as the
 * element's only text child, and unmarshall reads it back from the first child.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NewID
implements SAMLEncodable
{
	public static final String	LNAME	= "NewID";

	protected String	newID;

	public NewID()
	{
	}

	public NewID(String newID)
	{
		this.newID = newID;
	}

	public String getValue()
	{
		return newID;
	}

	public Element marshall(Document doc, Log logger)
	{
		Element element = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());

		element.setPrefix("samlp");
		element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));
		element.appendChild(doc.createTextNode(newID));

		return element;
	}

	public boolean unmarshall(Element element, Log logger)
	{
		// The element must have a first child; for a text child its node value is the identifier
		// string.
		newID	= element.getFirstChild().getNodeValue();
		return true;
	}

	public String getLocalName()
	{
		return LNAME;
	}
}
