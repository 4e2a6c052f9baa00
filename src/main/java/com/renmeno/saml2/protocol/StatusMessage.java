package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class StatusMessage implements SAMLEncodable {
    public static final String LNAME = "StatusMessage";


    protected String statusMessage;


    public StatusMessage() {}


    public StatusMessage(String value) {
        this.statusMessage = value;
    }


    public String getValue() {
        return statusMessage;
    }


    /**
     * Writes the message as one text child under the samlp prefix, declaring that prefix on this
     * element.
     */
    public Element marshall(Document doc, Log logger) {
        Element elem = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());
        elem.setPrefix("samlp");
        elem.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));

        Text text = doc.createTextNode(statusMessage);
        elem.appendChild(text);

        return elem;
    }


    /**
     * Only the first child node's value is kept, so a message split across text and CDATA nodes
     * keeps just its first part. An empty element gives an empty message.
     */
    public boolean unmarshall(Element elem, Log logger) {
        statusMessage = elem.getFirstChild() != null ? elem.getFirstChild().getNodeValue() : "";

        return true;
    }


    public String getLocalName() {
        return LNAME;
    }

}
