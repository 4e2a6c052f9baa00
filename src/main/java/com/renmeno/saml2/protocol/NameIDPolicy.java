/*
 * Models the NameIDPolicy protocol element with three optional attributes: Format, SPNameQualifier
 * and AllowCreate. marshall writes the element with its own samlp namespace declaration and emits
 * each attribute only when set, while unmarshall overwrites all three fields from the element's
 * attributes and returns true whenever it returns normally.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NameIDPolicy
implements SAMLEncodable
{
	public static final String	LNAME				= "NameIDPolicy";
	public static final String	ATTR_FORMAT				= "Format";
	public static final String	ATTR_SPNAMEQUALIFIER	= "SPNameQualifier";
	public static final String	ATTR_ALLOWCREATE		= "AllowCreate";

	protected URI				format;
	protected String			sPNameQualifier;
	protected boolean			allowCreate;

	public NameIDPolicy()
	{
	}

	public URI getFormat()
	{
		return format;
	}

	public void setFormat(URI format)
	{
		this.format	= format;
	}

	public String getSPNameQualifier()
	{
		return sPNameQualifier;
	}

	public void setSPNameQualifier(String sPNameQualifier)
	{
		this.sPNameQualifier	= sPNameQualifier;
	}

	public boolean isAllowCreate()
	{
		return allowCreate;
	}

	public void setAllowCreate(boolean allowCreate)
	{
		this.allowCreate	= allowCreate;
	}

	public Element marshall(Document doc, Log logger)
	{
		Element element = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());

		element.setPrefix("samlp");
		element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));
		if (format != null)
			element.setAttributeNS(null, ATTR_FORMAT, format.toString());
		if (sPNameQualifier != null)
			element.setAttributeNS(null, ATTR_SPNAMEQUALIFIER, sPNameQualifier);
		// AllowCreate is written only when true, so false and absent read back the same way.
		if (allowCreate)
			element.setAttributeNS(null, ATTR_ALLOWCREATE, "true");

		return element;
	}

	public boolean unmarshall(Element element, Log logger)
	{
		String	_format = element.getAttributeNS(null, ATTR_FORMAT);
		// URI.create throws IllegalArgumentException on malformed syntax, so a bad Format value
		// ends this method by exception rather than by a false return.
		format	= URI.create(_format);

		sPNameQualifier = element.getAttributeNS(null, ATTR_SPNAMEQUALIFIER);

		String	allowCreate = element.getAttributeNS(null, ATTR_ALLOWCREATE);
		// Only the exact string "true" sets the flag; "TRUE" or "1" leave it false.
		if ("true".equals(allowCreate))
			this.allowCreate	= true;
		else
			this.allowCreate	= false;

		return true;
	}

	public String getLocalName()
	{
		return LNAME;
	}
}
