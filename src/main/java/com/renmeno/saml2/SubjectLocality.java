package com.renmeno.saml2;

import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * <code>SubjectLocality</code> SAML element implementation.
 *
 */
public class SubjectLocality implements SAMLEncodable {
    /** Local name. */
    public static final String LNAME = "SubjectLocality";

    /** DNSName attribute name. */
    public static final String ATTR_DNSNAME = "DNSName";

    /** Address attribute name. */
    public static final String ATTR_ADDRESS = "Address";

    /**
     * Never fails. DOM returns an empty string, not null, for an absent attribute, so both fields
     * are non-null after this call.
     */
    public boolean unmarshall(Element e, Log log) {
        address = e.getAttributeNS(null, ATTR_ADDRESS);
        dNSName = e.getAttributeNS(null, ATTR_DNSNAME);
        return true;
    }


    /**
     * Sets the address.
     * @param string The address to set
     */
    public void setAddress(String string) {
        address = string;
    }

    /**
     * Sets the dNSName.
     * @param string The dNSName to set
     */
    public void setDNSName(String string) {
        dNSName = string;
    }

    /**
     * @see com.renmeno.saml2.SAMLEncodable#marshall(Document, Log)
     */
    public Element marshall(Document d, Log log) {
        // A null field is left out of the output, but an empty string is written as an empty
        // attribute.
        Element e = d.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
        e.setPrefix("saml");
        e.setAttributeNodeNS(XMLUtil.generateXmlns(d, "urn:oasis:names:tc:SAML:2.0:assertion", "saml"));
        if (address != null)
            e.setAttributeNS(null, ATTR_ADDRESS, address);
        if (dNSName != null)
            e.setAttributeNS(null, ATTR_DNSNAME, dNSName);
        return e;
    }

    /**
     * Gets the address.
     * @return Returns a String
     */
    public String getAddress() {
        return address;
    }

    public String getDNSName() {
        return dNSName;
    }
    public String getLocalName() {
        return LNAME;
    }
    /** Address. */
    protected String address;

    /** DNS name. */
    protected String dNSName;
}
