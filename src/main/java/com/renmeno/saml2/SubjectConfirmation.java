/*
 * Converts a SAML 2.0 SubjectConfirmation between objects and DOM elements: a Method URI, an
 * optional identifier (BaseID, NameID or EncryptedID) and optional SubjectConfirmationData.
 * unmarshall parses assertion-namespace children first and reads Method last. An EncryptedID child
 * gets the key from setKeyDecryptionKey, so that setter has to be called before unmarshall.
 * marshall requires a Method and at least an identifier or confirmation data, logging a fatal
 * message and returning null when either is missing or a child fails. The three URI constants name
 * the standard confirmation methods.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;
import java.security.Key;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * <code>SubjectConfirmation</code> SAML element implementation.
 *
 */
public class SubjectConfirmation implements SAMLEncodable {
    /** Local name. */
    public static final String LNAME = "SubjectConfirmation";

    /** Method attribute name. */
    public static final String ATTR_METHOD = "Method";

    /** Holder of key method. */
    public static final URI HOLDER_OF_KEY =
        URI.create("urn:oasis:names:tc:SAML:2.0:cm:holder-of-key");

    /** Sender vouches method. */
    public static final URI SENDER_VOUCHES =
        URI.create("urn:oasis:names:tc:SAML:2.0:cm:sender-vouches");

    /** Bearer method. */
    public static final URI BEARER =
        URI.create("urn:oasis:names:tc:SAML:2.0:cm:bearer");

    /** Method. */
    protected URI method;

    /**
     * At most one of baseID, nameID and encryptedID is written by marshall, chosen in that order.
     */
    protected BaseID baseID;

    protected NameID nameID;

    /**
     * Leaves method null, so marshall returns null until setMethod is called or unmarshall reads a
     * Method attribute.
     */
    public SubjectConfirmation() {
    }

    public SubjectConfirmation(URI method) {
        this.method = method;
    }

    /**
     * Sets the key for decrypting <code>EncryptedID</code> elements.
     * @param key
     *            Key for decrypting EncryptedID elements.
     */
    public void setKeyDecryptionKey(Key key) {
        this.key = key;
    }

    public Element marshall(Document d, Log log) {
        Element eConf = d.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
        eConf.setPrefix("saml");
        eConf.setAttributeNodeNS(XMLUtil.generateXmlns(d, "urn:oasis:names:tc:SAML:2.0:assertion", "saml"));
        // Method is required: without it nothing else is written and the result is null.
        if (method != null)
            eConf.setAttributeNS(null, ATTR_METHOD, method.toString());
        else {
            log.fatal(Formatter.format(5010004, new Object[] { getLocalName(),
                ATTR_METHOD }));
            return null;
        }

        // Identifier priority is BaseID, then NameID, then EncryptedID; any lower-priority
        // identifier that is also set is left out without a message.
        if (baseID != null) {
            Element eBaseID = baseID.marshall(d, log);
            if (eBaseID != null)
                eConf.appendChild(eBaseID);
            else {
                log.fatal(Formatter.format(5010011, new Object[] { getLocalName(),
                    "BaseID" }));
                return null;
            }

        } else if (nameID != null) {
            Element eNameID = nameID.marshall(d, log);
            if (eNameID != null)
                eConf.appendChild(eNameID);
            else {
                log.fatal(Formatter.format(5010011, new Object[] { getLocalName(),
                    "NameID" }));
                return null;
            }
        } else if (encryptedID != null) {
            Element eEncryptedID = encryptedID.marshall(d, log);
            if (eEncryptedID != null)
                eConf.appendChild(eEncryptedID);
            else {
                log.fatal(Formatter.format(5010011, new Object[] { getLocalName(),
                    "EncryptedID" }));
                return null;
            }
        } else if (subjectConfirmationData == null) {
            log.fatal(Formatter.format(5010004,
                new Object[] { getLocalName(), SubjectConfirmationData.LNAME }));
            return null;
        }
        // Data is appended after any identifier, so the identifier always precedes it in the
        // output.
        if (subjectConfirmationData != null) {
            Element eSubjConfData = subjectConfirmationData.marshall(d, log);
            if (eSubjConfData != null)
                eConf.appendChild(eSubjConfData);
            else {
                log.fatal(Formatter.format(5010011, new Object[] { getLocalName(),
                    SubjectConfirmationData.LNAME }));
                return null;
            }
        }

        return eConf;
    }

    /**
     * The key is not touched, so it keeps its value across unmarshall.
     */
    private void reset() {
        baseID = null;
        nameID = null;
        encryptedID = null;
        subjectConfirmationData = null;
    }

    /**
     * Reads the Method attribute and the child elements. A repeated child replaces the earlier
     * one. If any child fails, all parsed fields are cleared and false is returned, so no partial
     * state remains.
     */
    public boolean unmarshall(Element eConf, Log log) {
        // Clears identifiers and data; method is not cleared either.
        reset();
        for (Node n = eConf.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE)
                continue;
            // Children outside the assertion namespace are skipped, and unknown local names inside
            // it are ignored.
            if (!"urn:oasis:names:tc:SAML:2.0:assertion".equals(n.getNamespaceURI()))
                continue;
            Element ee = (Element) n;
            String eeName = ee.getLocalName();
            if ("BaseID".equals(eeName)) {
                baseID = new BaseID();
                if (!baseID.unmarshall(ee, log)) {
                    log.fatal(Formatter.format(5010019,
                        new Object[] { getLocalName(), "BaseID" }));
                    reset();
                    return false;
                }
            } else if ("NameID".equals(eeName)) {
                nameID = new NameID();
                if (!nameID.unmarshall(ee, log)) {
                    log.fatal(Formatter.format(5010019,
                        new Object[] { getLocalName(), "NameID" }));
                    reset();
                    return false;
                }
            } else if ("EncryptedID".equals(eeName)) {
                encryptedID = new EncryptedID();
                // Uses whatever key setKeyDecryptionKey stored; it must be set before this call
                // for the EncryptedID to receive it.
                encryptedID.initDecrypt(this.key);
                if (!encryptedID.unmarshall(ee, log)) {
                    log.fatal(Formatter.format(5010019, new Object[] {
                        getLocalName(), "EncryptedID" }));
                    reset();
                    return false;
                }
            } else if (SubjectConfirmationData.LNAME.equals(eeName)) {
                subjectConfirmationData = new SubjectConfirmationData();
                if (!subjectConfirmationData.unmarshall(ee, log)) {
                    log.fatal(Formatter.format(5010019, new Object[] {
                        getLocalName(), SubjectConfirmationData.LNAME }));
                    reset();
                    return false;
                }
            }
        }
        // Method is read only after all children parsed. DOM returns an empty string for an absent
        // attribute, and because reset leaves method alone, an absent or empty Method keeps the
        // previous value. A malformed value makes URI.create throw IllegalArgumentException, which
        // is not caught here.
        String _method = eConf.getAttributeNS(null, ATTR_METHOD);
        if (_method != null && _method.length() > 0)
            method = URI.create(_method);
        return true;
    }

    public String getLocalName() {
        return LNAME;
    }

    public BaseID getBaseID() {
        return baseID;
    }

    public EncryptedID getEncryptedID() {
        return encryptedID;
    }

    public NameID getNameID() {
        return nameID;
    }

    public SubjectConfirmationData getSubjectConfirmationData() {
        return subjectConfirmationData;
    }

    public URI getMethod() {
        return method;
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

    public void setSubjectConfirmationData(
        SubjectConfirmationData subjectConfirmationData) {
        this.subjectConfirmationData = subjectConfirmationData;
    }

    public void setMethod(URI method) {
        this.method = method;
    }

    protected SubjectConfirmationData subjectConfirmationData;

    protected EncryptedID encryptedID;

    /**
     * Read only in unmarshall, for EncryptedID children; reset does not clear it, so it serves
     * repeated parses.
     */
    protected Key key;
}
