package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionIndex implements SAMLEncodable {
    public static final String LNAME = "SessionIndex";


    protected String sessionIndex;


    public SessionIndex() {}


    public SessionIndex(String value) {
        this.sessionIndex = value;
    }


    public String getValue() {
        return sessionIndex;
    }


    /**
     * Writes the value as a single text child under the samlp prefix, declaring that prefix on
     * this element itself.
     */
    public Element marshall(Document doc, Log logger) {
        Element elem = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());
        elem.setPrefix("samlp");
        elem.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));

        elem.appendChild(doc.createTextNode(sessionIndex));

        return elem;
    }


    /**
     * Takes only the first child node's value, so content split over several nodes keeps just its
     * first part. An empty element gives an empty value.
     */
    public boolean unmarshall(Element elem, Log logger) {
        sessionIndex = elem.getFirstChild() != null ? elem.getFirstChild().getNodeValue() : "";

        return true;
    }


    public String getLocalName() {
        return LNAME;
    }

}
