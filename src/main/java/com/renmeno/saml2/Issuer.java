/*
 * Writes an Issuer element that has all of NameID's attributes and text, changing only the local
 * name passed to NameID's protected marshall.
 */
package com.renmeno.saml2;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Issuer extends NameID {

    public final static String LNAME = "Issuer";

    public Issuer() {}

    public Issuer(String value) {
        super(value);
    }

    public Element marshall(Document doc, Log logger) {
        return marshall(getLocalName(), doc, logger);
    }

    public String getLocalName() {
        return LNAME;
    }

}
