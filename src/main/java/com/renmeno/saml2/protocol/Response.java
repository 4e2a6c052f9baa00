/*
 * Represents a SAML protocol Response that carries plain and encrypted assertions on top of the
 * StatusResponse base, and converts it to and from DOM. marshall lets the base class build the
 * element, then appends every Assertion followed by every EncryptedAssertion. unmarshall first
 * parses the base part, then walks the children that lie in the SAML assertion namespace. The key
 * given to setKeyDecryptionKey is handed to each EncryptedAssertion before that child is parsed,
 * so it must be set before unmarshall is called. In both directions, a single child that cannot be
 * marshalled or parsed makes the whole call return null or false.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Assertion;
import com.renmeno.saml2.EncryptedAssertion;
import com.renmeno.saml2.util.Formatter;

import java.security.Key;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Response extends StatusResponse {

    public static final String LNAME = "Response";

    /**
     * These lists hold Assertion and EncryptedAssertion objects. The getters return the live
     * lists, and the setters replace them with the caller's own list, so later add calls go into
     * that list.
     */
    protected List assertions = new ArrayList();
    protected List encryptedAssertions = new ArrayList();
    /**
     * Set only through setKeyDecryptionKey, together with keyDecryptionKey; unmarshall reads this
     * field when it initialises each EncryptedAssertion.
     */
    protected Key key;

    private Key keyDecryptionKey;

    public Response() {}

    public Response(Status status, String id, Date issueInstant) {
        super(status, id, issueInstant);
    }


    public List getAssertions() {
        return assertions;
    }


    public List getEncryptedAssertions() {
        return encryptedAssertions;
    }


    public Key getKeyDecryptionKey() {
        return keyDecryptionKey;
    }


    public Element marshall(Document doc, Log logger) {
        // The base class creates the element named by getLocalName(). A null from it means the
        // base part failed, and it is passed straight up.
        Element elem = super.marshall(getLocalName(), doc, logger);
        if (elem == null) {
            return null;
        }

        if (assertions.size() > 0) {
            Iterator itr = assertions.iterator();
            while (itr.hasNext()) {
                Assertion assertion = (Assertion) itr.next();
                Element elmAssertion = assertion.marshall(doc, logger);

                if (elmAssertion == null) {
                    logger.fatal(Formatter.format(5010011, 
                            new Object[] { getLocalName(), "Assertion" }));
                    return null;
                }
                else {
                    elem.appendChild(elmAssertion);
                }
            }
        }

        // Encrypted assertions are appended after all plain ones, so interleaved input is written
        // back grouped: Assertion, EncryptedAssertion, Assertion comes out as Assertion,
        // Assertion, EncryptedAssertion.
        if (encryptedAssertions.size() > 0) {
            Iterator itr = encryptedAssertions.iterator();
            while (itr.hasNext()) {
                EncryptedAssertion assertion = (EncryptedAssertion) itr.next();
                
                Element elmEncryptedAssertion = assertion.marshall(doc, logger);
                if (elmEncryptedAssertion == null) {
                    logger.fatal(Formatter.format(5010011, 
                            new Object[] { getLocalName(), "EncryptedAssertion" }));
                    return null;
                }
                else {
                    elem.appendChild(elmEncryptedAssertion);
                }
            }
        }

        return elem;
    }


    public boolean unmarshall(Element elem, Log logger) {
        // Both lists are emptied on entry and again on each failure, so the object never keeps
        // assertions from an earlier call or from a half-read element.
        assertions.clear();
        encryptedAssertions.clear();

        if (! super.unmarshall(getLocalName(), elem, logger)) {
            assertions.clear();
            encryptedAssertions.clear();

            return false;
        }

        for (Node node = elem.getFirstChild(); 
                node != null; 
                node = node.getNextSibling()) {

            // Only element children in the SAML assertion namespace are looked at; other elements,
            // text and comments are skipped here.
            if ((node.getNodeType() == Node.ELEMENT_NODE) 
                    && "urn:oasis:names:tc:SAML:2.0:assertion".equals(node.getNamespaceURI())) {
                
                String lname = node.getLocalName();

                if ("Assertion".equals(lname)) {
                    Assertion assertion = new Assertion();
                    if (! assertion.unmarshall((Element) node, logger)) {
                        logger.fatal(Formatter.format(5010019, 
                                new Object[] { getLocalName(), "Assertion" }));

                        assertions.clear();
                        encryptedAssertions.clear();

                        return false;
                    }
                    else {
                        assertions.add(assertion);
                    }
                }
                else if ("EncryptedAssertion".equals(lname)) {
                    EncryptedAssertion assertion = new EncryptedAssertion();
                    // The key must already be in place here; if setKeyDecryptionKey was never
                    // called, key is null when it is passed on.
                    assertion.initDecrypt(key);
                    if (! assertion.unmarshall((Element) node, logger)) {
                        logger.fatal(Formatter.format(5010019, 
                                new Object[] { getLocalName(), "EncryptedAssertion" }));

                        assertions.clear();
                        encryptedAssertions.clear();

                        return false;
                    }
                    else {
                        encryptedAssertions.add(assertion);
                    }
                }
            }
        }

        return true;
    }


    public void setKeyDecryptionKey(Key key) {
        this.key = key;
        this.keyDecryptionKey = key;
    }


    public void setAssertions(List assertions) {
        this.assertions = assertions;
    }


    public void addAssertion(Assertion assertion) {
        assertions.add(assertion);
    }


    public void setEncryptedAssertions(List encryptedAssertions) {
        this.encryptedAssertions = encryptedAssertions;
    }


    public void addEncryptedAssertions(EncryptedAssertion assertion) {
        encryptedAssertions.add(assertion);
    }


    public String getLocalName() {
        return LNAME;
    }

}
