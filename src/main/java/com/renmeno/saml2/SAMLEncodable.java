/*
 * Defines the contract for SAML objects that convert to and from DOM. marshall builds an element
 * inside the given Document, unmarshall fills the object from an element and reports success, and
 * getLocalName gives the element's name. It also holds the namespace URIs and prefixes that
 * implementations share.
 */
package com.renmeno.saml2;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public interface SAMLEncodable {

    public final static String NS_XS = "http://www.w3.org/2001/XMLSchema";
    public final static String ATTR_ID = "ID";

    public final static String PX_SAML = "saml";
    public final static String NS_SAML = "urn:oasis:names:tc:SAML:2.0:assertion";

    public final static String PX_SAMLP = "samlp";
    public final static String NS_SAMLP = "urn:oasis:names:tc:SAML:2.0:protocol";

    public Element marshall(Document doc, Log logger);

    public boolean unmarshall(Element element, Log logger);

    public String getLocalName();
}
