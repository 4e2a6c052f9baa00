/*
 * Reads and writes a SAML Evidence element, which holds a mixed, ordered list of assertion
 * references and assertions. unmarshall looks at the direct element children in the SAML assertion
 * namespace and turns each AssertionIDRef, AssertionURIRef, Assertion or EncryptedAssertion into
 * its object, keeping document order in one list. marshall writes that list back, in the same
 * order, under a new saml-prefixed element. Call setKeyDecryptionKey before unmarshall, because
 * the key is given to each EncryptedAssertion before it parses.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Evidence implements SAMLEncodable {

    public final static String LNAME = "Evidence";

    /**
     * Holds the parsed children in document order; the types are mixed, and marshall casts each
     * one to SAMLEncodable.
     */
    protected List children = new ArrayList();
    /**
     * Given to each EncryptedAssertion through initDecrypt; it stays null if setKeyDecryptionKey
     * is never called.
     */
    protected Key key;

    public boolean unmarshall(Element element, Log logger) {
        // Clearing first leaves a reused instance with only this element's children. Text nodes,
        // elements in other namespaces and unknown local names are skipped without a log or a
        // failure.
        children.clear();
        for (Node node = element.getFirstChild();node != null;node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE 
                && NS_SAML.equals(node.getNamespaceURI())) {
                Element n = (Element) node;
                String nm = n.getLocalName();
                if ("AssertionIDRef".equals(nm)) {
                    AssertionIDRef assertionIDRef = new AssertionIDRef();
                    if (!assertionIDRef.unmarshall(n, logger)) {
                        logger.fatal(Formatter.format(5010019, new Object []{getLocalName(), "AssertionIDRef"}));
                        // A failed child empties the whole list, so no partial Evidence is left
                        // behind, and the caller gets false; the other three branches below do the
                        // same.
                        children.clear();
                        return false;
                    }
                    children.add(assertionIDRef);
                } else if ("AssertionURIRef".equals(nm)) {
                    AssertionURIRef assertionURIRef = new AssertionURIRef();
                    if (!assertionURIRef.unmarshall(n, logger)) {
                        logger.fatal(Formatter.format(5010019, new Object []{getLocalName(), "AssertionURIRef"}));
                        children.clear();
                        return false;
                    }
                    children.add(assertionURIRef);
                } else if ("Assertion".equals(nm)) {
                    Assertion assertion = new Assertion();
                    if (!assertion.unmarshall(n, logger)) {
                        logger.fatal(Formatter.format(5010019, new Object []{getLocalName(), "Assertion"}));
                        children.clear();
                        return false;
                    }
                    children.add(assertion);
                } else if ("EncryptedAssertion".equals(nm)) {
                    EncryptedAssertion encryptedAssertion = new EncryptedAssertion();
                    // The key has to be in place before unmarshall, since that is the step that
                    // parses the encrypted content.
                    encryptedAssertion.initDecrypt(key);
                    if (!encryptedAssertion.unmarshall(n, logger)) {
                        logger.fatal(Formatter.format(5010019, new Object []{getLocalName(), "EncryptedAssertion"}));
                        children.clear();
                        return false;
                    }
                    children.add(encryptedAssertion);
                } 
            }
        return true;
    }

    public Element marshall(Document doc, Log logger) {
        Element element = doc.createElementNS(NS_SAML, getLocalName());
        element.setPrefix(PX_SAML);
        element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, NS_SAML, PX_SAML));

        for (Iterator itr = children.iterator();itr.hasNext();) {
            SAMLEncodable encodable = (SAMLEncodable)itr.next();
            Element _encodable = encodable.marshall(doc, logger);
            // A null from any child drops the half-built element and returns null, logging this
            // element's name and the child's.
            if (_encodable == null) {
                logger.fatal(Formatter.format(5010011, new Object []{getLocalName(), encodable.getLocalName()}));
                return null;
            }
            element.appendChild(_encodable);
        }

        return element;
    }

    /**
     * Affects only unmarshall calls made after it; children that are already parsed keep the key
     * they were given.
     */
    public void setKeyDecryptionKey(Key key) {
        this.key = key;
    }

    public String getLocalName() {
        return LNAME;
    }

}
