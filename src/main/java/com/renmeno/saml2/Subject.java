/*
 * Converts a SAML 2.0 Subject between objects and DOM elements: one identifier (BaseID, NameID or
 * EncryptedID) plus a list of SubjectConfirmation children. unmarshall resets all parsed state,
 * walks the element's assertion-namespace children and hands each one to a new child object to
 * parse. Before parsing, every EncryptedID and SubjectConfirmation receives the key set through
 * setKeyDecryptionKey. marshall writes at most one identifier and then the confirmations,
 * returning null as soon as a child fails. When parsing fails, the fields are reset and false is
 * returned.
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

public class Subject implements SAMLEncodable {
    public static final String LNAME = "Subject";

    protected BaseID baseID;

    protected NameID nameID;

    /**
     * Confirmations in document order. setSubjectConfirmation replaces this list object itself,
     * and getSubjectConfirmation returns it directly, so changes made through either side are seen
     * by marshall.
     */
    protected List subjectConfirmations = new ArrayList();

    protected Key key;

    /**
     * Set this before unmarshall, because each EncryptedID child, and each SubjectConfirmation for
     * its own, receives the key before it is parsed.
     */
    public void setKeyDecryptionKey(Key key) {
        this.key = key;
    }

    private void reset() {
        baseID = null;
        nameID = null;
        encryptedID = null;
        // Empties the current list in place rather than replacing it, so a list supplied through
        // setSubjectConfirmation is emptied too; the key field is kept.
        subjectConfirmations.clear();
    }

    public boolean unmarshall(Element e, Log log) {
        reset();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) continue;
            // Text, comments and elements outside the assertion namespace are skipped, and unknown
            // local names inside it are ignored without error.
            if (!"urn:oasis:names:tc:SAML:2.0:assertion".equals(n.getNamespaceURI())) continue;
            Element ee = (Element)n;
            String nm = ee.getLocalName();
            // A repeated identifier replaces the earlier one of its kind, but no branch clears the
            // other kinds, so a parse can leave, for example, both a NameID and an EncryptedID
            // set.
            if ("BaseID".equals(nm)) {
                baseID = new BaseID();
                if (!baseID.unmarshall(ee, log)) {
                    log.fatal(Formatter.format(5010019, new Object[] {getLocalName(), "BaseID"}));
                    reset();
                    return false;
                }
            } else if ("NameID".equals(nm)) {
                nameID = new NameID();
                if (!nameID.unmarshall(ee, log)) {
                    log.fatal(Formatter.format(5010019, new Object[] {getLocalName(), "NameID"}));
                    reset();
                    return false;
                }
            } else if ("EncryptedID".equals(nm)) {
                encryptedID = new EncryptedID();
                encryptedID.initDecrypt(key);
                if (!encryptedID.unmarshall(ee, log)) {
                    log.fatal(Formatter.format(5010019, new Object[] {getLocalName(), "EncryptedID"}));
                    reset();
                    return false;
                }
            } else if (SubjectConfirmation.LNAME.equals(nm)) {
                SubjectConfirmation sc = new SubjectConfirmation();
                sc.setKeyDecryptionKey(key);
                if (!sc.unmarshall(ee, log)) {
                    log.fatal(Formatter.format(5010019, new Object[] {getLocalName(), SubjectConfirmation.LNAME}));
                    reset();
                    return false;
                }
                subjectConfirmations.add(sc);
            }
        }
        return true;
    }

    public BaseID getBaseID() {
        return baseID;
    }


    public NameID getNameID() {
        return nameID;
    }

    protected EncryptedID encryptedID;

    public EncryptedID getEncryptedID() {
        return encryptedID;
    }

    public List getSubjectConfirmation() {
        return subjectConfirmations;
    }

    public Element marshall(Document d, Log log) {
        Element e = d.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
        e.setPrefix("saml");
        e.setAttributeNodeNS(XMLUtil.generateXmlns(d, "urn:oasis:names:tc:SAML:2.0:assertion", "saml"));
        // Only one identifier is written, chosen in the order BaseID, NameID, EncryptedID; for
        // example, with both nameID and encryptedID set, only the NameID appears in the output.
        if (baseID != null) {
            Element ee = baseID.marshall(d, log);
            if (ee == null) {
                log.fatal(Formatter.format(5010011, new Object[] {getLocalName(), "BaseID"}));
                return null;
            }
            e.appendChild(ee);
        } else if (nameID != null) {
            Element ee = nameID.marshall(d, log);
            if (ee == null) {
                log.fatal(Formatter.format(5010011, new Object[] {getLocalName(), "NameID"}));
                return null;
            }
            e.appendChild(ee);
        } else if (encryptedID != null) {
            Element ee = encryptedID.marshall(d, log);
            if (ee == null) {
                log.fatal(Formatter.format(5010011, new Object[] {getLocalName(), "EncryptedID"}));
                return null;
            }
            e.appendChild(ee);
        }
		// Confirmations follow the identifier in list order; the first one that fails to marshall
		// makes the whole method return null, dropping the partly built element.
		for (Iterator itr = subjectConfirmations.iterator(); itr.hasNext(); ) {
			SubjectConfirmation sc = (SubjectConfirmation)itr.next();
            Element ee = sc.marshall(d, log);
            if (ee == null) {
                log.fatal(Formatter.format(5010011, new Object[] {getLocalName(), SubjectConfirmation.LNAME}));
                return null;
            }
            e.appendChild(ee);
		}

        return e;
    }

    public String getLocalName() {
        return LNAME;
    }

    public void setBaseID(BaseID baseID) {
        this.baseID = baseID;
    }


    public void setEncryptedID(EncryptedID encryptedID) {
        this.encryptedID = encryptedID;
    }


    public void setNameID(NameID nameID) {
        this.nameID = nameID;
    }


    public void setSubjectConfirmation(List subjectConfirmation) {
        this.subjectConfirmations = subjectConfirmation;
    }

    public void addSubjectConfirmation(SubjectConfirmation subjectConfirmation) {
        this.subjectConfirmations.add(subjectConfirmation);
    }
}
