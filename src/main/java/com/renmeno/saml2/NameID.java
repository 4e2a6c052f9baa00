/*
 * Holds a SAML name identifier, made of four optional attributes and a text value. unmarshall
 * reads them from a DOM element and marshall writes them back. The protected marshall takes the
 * element's local name as a parameter, so a subclass such as Issuer writes the same content under
 * another tag. Null fields are left out of the output entirely.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NameID implements SAMLEncodable {

    public final static String LNAME = "NameID";

    public final static String ATTR_NAMEQUALIFIER = "NameQualifier";
    public final static String ATTR_SPNAMEQUALIFIER = "SPNameQualifier";
    public final static String ATTR_FORMAT = "Format";
    public final static String ATTR_SPPROVIDERID = "SPProviderID";

    protected String format;
    protected String sPProviderID;
    protected String nameQualifier;
    protected String sPNameQualifier;
    protected String value;

    public NameID(String value) {
        this.value = value;
    }

    public NameID() {}

    public void setNameQualifier(String nameQualifier) {
        this.nameQualifier = nameQualifier;
    }

    public String getNameQualifier() {
        return this.nameQualifier;
    }

    public void setSPNameQualifier(String sPNameQualifier) {
        this.sPNameQualifier = sPNameQualifier;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getSPNameQualifier() {
        return sPNameQualifier;
    }

    public boolean unmarshall(Element element, Log logger) {
        // getAttributeNS returns an empty string, not null, for a missing attribute, so a missing
        // attribute is read as null and marshall does not write it back.
        nameQualifier = XMLUtil.getAttributeOrNull(element, ATTR_NAMEQUALIFIER);
        sPNameQualifier = XMLUtil.getAttributeOrNull(element, ATTR_SPNAMEQUALIFIER);
        format = XMLUtil.getAttributeOrNull(element, ATTR_FORMAT);
        sPProviderID = XMLUtil.getAttributeOrNull(element, ATTR_SPPROVIDERID);

        // Only the first child node is read: its text if it is a text node, or null if it is an
        // element. Content split across several nodes loses everything after the first. With no
        // child at all, value keeps what it held before, because it is not reset here.
        if (element.getFirstChild() != null)
            value = element.getFirstChild().getNodeValue();

        // Reading an element can't fail here; the result is always true.
        return true;
    } 

    public String getFormat() {
        return format;
    }

    public String getSPProviderID() {
        return sPProviderID;
    }

    public String getValue() {
        return value;
    }

    /**
     * Attributes are set with a null namespace, so they come out unqualified. For example, with
     * format set and nothing else, only Format is written.
     */
    protected Element marshall(String lname, Document doc, Log logger) {
        Element element = doc.createElementNS(NS_SAML, lname);
        element.setPrefix(PX_SAML);
        element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, NS_SAML, PX_SAML));

        if (nameQualifier != null)
            element.setAttributeNS(null, ATTR_NAMEQUALIFIER, nameQualifier);
        if (sPNameQualifier != null)
            element.setAttributeNS(null, ATTR_SPNAMEQUALIFIER, sPNameQualifier);
        if (format != null)
            element.setAttributeNS(null, ATTR_FORMAT, format);
        if (sPProviderID != null)
            element.setAttributeNS(null, ATTR_SPPROVIDERID, sPProviderID);
        // With a null value the element is written with no text node at all.
        if (value != null)
            element.appendChild(doc.createTextNode(value));
        return element;
    }

    public Element marshall(Document doc, Log logger) {
        return marshall(getLocalName(), doc, logger);
    }

    public String getLocalName() {
        return LNAME;
    }

}
