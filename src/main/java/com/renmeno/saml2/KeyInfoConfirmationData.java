package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Here the inherited children list holds only KeyInfo objects, and marshall casts every entry to
 * KeyInfo.
 */
public class KeyInfoConfirmationData extends SubjectConfirmationData {

    public final static String LNAME = "KeyInfoConfirmationData";

    static {
        org.apache.xml.security.Init.init();
    }

    public Element marshall(Document doc, Log logger) {
        // KeyInfo elements are appended after whatever the superclass marshall produced. They are
        // kept out of the list while it runs, since it takes only SAMLEncodable and Element.
        List keyInfos = children;
        children = new ArrayList();
        Element element = super.marshall(doc, logger);
        children = keyInfos;
        if (element == null)
            return null;

        for (Iterator itr = children.iterator();itr.hasNext();) {
            KeyInfo keyInfo = (KeyInfo) itr.next();
            // A copy of the KeyInfo's own element is imported, so it may come from another
            // Document and stays where it is.
            element.appendChild(doc.importNode(keyInfo.getElement(), true));
        }

        return element;
    }

    public boolean unmarshall(Element element, Log logger) {
        children.clear();
        // Only KeyInfo elements in the XML Signature namespace are kept. A KeyInfo that fails to
        // parse clears the list and returns false.
        for (Node node = element.getFirstChild();node != null;node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE 
                && "http://www.w3.org/2000/09/xmldsig#".equals(node.getNamespaceURI())
                && "KeyInfo".equals(node.getLocalName())) {
                try {
                    children.add(new KeyInfo((Element) node, null));
                } catch (XMLSecurityException ex) {
                    logger.fatal(Formatter.format(5010000, new Object []{Formatter.toString(ex)}));
                    children.clear();
                    return false;
                }
            }
        }
        return true;
    }

    public String getLocalName() {
        return LNAME;
    }

}
