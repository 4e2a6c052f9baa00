package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Holds the text of a samlp:Artifact element as a plain string; the value is not parsed or
 * checked.
 */
public class Artifact
	implements SAMLEncodable
{
	public static final String LNAME =
		"Artifact";

	protected String artifact;

	//---------------------------------
	//	Constructors.
	//---------------------------------

	public Artifact()
	{
	}

	public Artifact(String value)
	{
		this.artifact = value;
	}

	//---------------------------------
	//	Getters.
	//---------------------------------

	/**
	 * Returns the artifact.
	 */
	public String getValue()
	{
		return artifact;
	}

	//---------------------------------
	//
	//	Detailed implementation.
	//
	//---------------------------------

	/*-- From SAMLEncodable. --*/

 	public Element marshall(
		Document	doc,
		Log	logger)
	{
		// The element goes in the protocol namespace with the samlp prefix, and the xmlns
		// declaration is added explicitly so it is written out with the element.
		Element element = doc.createElementNS(
			"urn:oasis:names:tc:SAML:2.0:protocol", getLocalName() );
		element.setPrefix("samlp");

		element.setAttributeNodeNS(XMLUtil.generateXmlns(
			doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));

		Node text = doc.createTextNode(artifact);

		element.appendChild(text);

		return element;
	}

	public boolean unmarshall(
		Element		element,
		Log	logger)
	{
		// Only the first child node is read, so the value must sit in one text node. Later nodes
		// are ignored. An empty element is logged and gives false.
		Node child = element.getFirstChild();
		if (child == null) {
			logger.fatal(Formatter.format(5010019, new Object[] { getLocalName(), "text" }));
			return false;
		}
		artifact = child.getNodeValue();
		return true;
	}

	public String getLocalName()
	{
		return LNAME;
	}


}
