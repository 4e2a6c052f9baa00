/*
 * Holds the two optional qualifier attributes of a SAML BaseID and converts them to and from an
 * assertion-namespace element; the setters, unmarshall and marshall all work on the same two
 * fields.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class BaseID implements BaseIDAbstractType, SAMLEncodable {
	static public final String ATTR_NAMEQUALIFIER = "NameQualifier";
	static public final String ATTR_SPNAMEQUALIFIER = "SPNameQualifier";
	static public final String LNAME = "BaseID";
	protected String nameQualifier;
	protected String sPNameQualifier;

	public void setNameQualifier(String ns) {
		this.nameQualifier = ns;
	}
	public void setSPNameQualifier(String ns){
		this.sPNameQualifier = ns;
	}
	public String getNameQualifier() {
		return this.nameQualifier;
	}
	public String getSPNameQualifier(){
		return sPNameQualifier;
	}
	/**
	 * Always succeeds; an absent attribute is read back as null.
	 */
	public boolean unmarshall(Element element, Log logger) {
		// Each call overwrites both fields, so a qualifier missing from the element clears any
		// value set earlier.
		nameQualifier = XMLUtil.getAttributeOrNull(element, ATTR_NAMEQUALIFIER);
		sPNameQualifier = XMLUtil.getAttributeOrNull(element, ATTR_SPNAMEQUALIFIER);
		return true;
	}
	public Element marshall(Document doc, Log logger) {
		Element element = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:assertion", "saml"));
		// Null qualifiers are left out instead of being written as empty attributes, so an absent
		// attribute stays absent after a read and write.
		if (nameQualifier != null)
			element.setAttributeNS(null, ATTR_NAMEQUALIFIER, nameQualifier);
		if (sPNameQualifier != null)
			element.setAttributeNS(null, ATTR_SPNAMEQUALIFIER, sPNameQualifier);
		return element;
	}
	public String getLocalName() {
		return LNAME;
	}
}
