/*
 * Converts a SAML assertion between object form and a saml:Assertion DOM element, and signs that
 * element afterwards. marshall checks ID, IssueInstant and Issuer first, then writes Issuer, the
 * optional Subject and Conditions, and the statements. unmarshall clears all fields and dispatches
 * each assertion-namespace child to a new object by local name. It passes the key from
 * setKeyDecryptionKey to Subject and AttributeStatement, then checks Issuer, ID, Version and
 * IssueInstant, clearing everything again on any failure. sign runs separately on the marshalled
 * element because it needs the element inside its document.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.MeanTime;
import com.renmeno.saml2.util.XMLUtil;

import java.security.Key;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A SAML assertion: required Issuer, ID and IssueInstant, an optional Subject and Conditions, and
 * any number of statements. Failures are logged and give null from marshall or false from
 * unmarshall.
 */
public class Assertion implements SAMLEncodable {

    public static final String LNAME = "Assertion";
    public static final String ATTR_VERSION = "Version";
    public static final String ATTR_ISSUEINSTANT = "IssueInstant";
    public static final String VERSION = "2.0";

    protected Issuer issuer;
    protected Signature signature;
    protected Subject subject;
    protected Conditions conditions;
    /** Statement objects, written in list order after Subject and Conditions. */
    protected List statements = new ArrayList();
    protected String id;
    protected Date issueInstant;
    /**
     * The key is not cleared by reset, so it carries over between unmarshall calls.
     */
    protected Key key;

    public Assertion() {}

    public Assertion(Issuer issuer, String id, Date issueInstant) {
        this.issuer = issuer;
        this.id = id;
        this.issueInstant = issueInstant;
    }

    public Issuer getIssuer() { return issuer; }
    public Signature getSignature() { return signature; }
    public Subject getSubject() { return subject; }
    public Conditions getConditions() { return conditions; }
    /**
     * Returns the live list of statements.
     */
    public List getStatements() { return statements; }
    public String getID() { return id; }
    /**
     * The version is the constant, not a field, so every instance reports 2.0; unmarshall rejects
     * any other Version.
     */
    public String getVersion() { return VERSION; }
    public Date getIssueInstant() { return issueInstant; }

    public void setIssuer(Issuer issuer) { this.issuer = issuer; }
    public void setSignature(Signature signature) { this.signature = signature; }
    public void setSubject(Subject subject) { this.subject = subject; }
    public void setConditions(Conditions conditions) { this.conditions = conditions; }
    public void addStatement(Statement statement) { statements.add(statement); }

    /**
     * Set this before unmarshall: the key is handed to the Subject and the AttributeStatements
     * read, for their encrypted children.
     */
    public void setKeyDecryptionKey(Key key) {
        this.key = key;
    }

    public Element marshall(Document doc, Log log) {
        if (id == null) {
            log.fatal(Formatter.format(5010004, new Object[] { getLocalName(), "ID" }));
            return null;
        }
        if (issueInstant == null) {
            log.fatal(Formatter.format(5010004, new Object[] { getLocalName(), ATTR_ISSUEINSTANT }));
            return null;
        }
        if (issuer == null) {
            log.fatal(Formatter.format(5010004, new Object[] { getLocalName(), Issuer.LNAME }));
            return null;
        }

        Element element = doc.createElementNS(NS_SAML, getLocalName());
        element.setPrefix(PX_SAML);
        element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, NS_SAML, PX_SAML));

        // Building one list lets a single loop keep the order Issuer, Subject, Conditions,
        // statements; e.g. with no Subject, no Conditions and two statements, the children are
        // Issuer, statement 1, statement 2.
        List children = new ArrayList();
        children.add(issuer);
        if (subject != null)
            children.add(subject);
        if (conditions != null)
            children.add(conditions);
        children.addAll(statements);
        for (Iterator itr = children.iterator(); itr.hasNext();) {
            SAMLEncodable child = (SAMLEncodable) itr.next();
            Element _child = child.marshall(doc, log);
            if (_child == null) {
                log.fatal(Formatter.format(5010011, new Object[] { getLocalName(), child.getLocalName() }));
                return null;
            }
            element.appendChild(_child);
        }

        // The attributes are set after the children; the ID attribute is what sign later
        // references.
        element.setAttributeNS(null, ATTR_VERSION, VERSION);
        element.setAttributeNS(null, ATTR_ID, id);
        element.setAttributeNS(null, ATTR_ISSUEINSTANT, MeanTime.formatDate(issueInstant));
        return element;
    }

    /**
     * Clears everything except key, so a failed or repeated unmarshall keeps no data from earlier
     * input.
     */
    private void reset() {
        issuer = null;
        signature = null;
        subject = null;
        conditions = null;
        statements.clear();
        id = null;
        issueInstant = null;
    }

    /**
     * Children are matched by local name in the assertion namespace; others, such as the
     * ds:Signature, are skipped. A repeated Issuer, Subject or Conditions replaces the earlier one.
     */
    public boolean unmarshall(Element element, Log log) {
        reset();
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE || !NS_SAML.equals(node.getNamespaceURI()))
                continue;
            Element n = (Element) node;
            String nm = n.getLocalName();
            SAMLEncodable child;
            if (Issuer.LNAME.equals(nm))
                child = issuer = new Issuer();
            else if (Subject.LNAME.equals(nm)) {
                // The key must be handed over before the child's unmarshall runs below, as with
                // AttributeStatement.
                subject = new Subject();
                subject.setKeyDecryptionKey(key);
                child = subject;
            } else if (Conditions.LNAME.equals(nm))
                child = conditions = new Conditions();
            else if (AuthnStatement.LNAME.equals(nm))
                child = new AuthnStatement();
            else if (AuthzDecisionStatement.LNAME.equals(nm))
                child = new AuthzDecisionStatement();
            else if (AttributeStatement.LNAME.equals(nm)) {
                AttributeStatement attributeStatement = new AttributeStatement();
                attributeStatement.setKeyDecryptionKey(key);
                child = attributeStatement;
            } else if (Statement.LNAME.equals(nm))
                // The concrete class comes from the system property read by Statement.getInstance.
                child = Statement.getInstance(log);
            else
                continue;

            // Issuer, Subject and Conditions are already assigned to their fields at this point,
            // so a failure must reset to drop the half-read child.
            if (child == null || !child.unmarshall(n, log)) {
                log.fatal(Formatter.format(5010019, new Object[] { getLocalName(), nm }));
                reset();
                return false;
            }
            // Only Statement subclasses go into the list; Issuer, Subject and Conditions are
            // already held in their fields.
            if (child instanceof Statement)
                statements.add(child);
        }

        // Issuer is checked only after all children are read, so an assertion without one fails
        // even if every child parsed.
        if (issuer == null) {
            log.fatal(Formatter.format(5010008, new Object[] { getLocalName(), Issuer.LNAME }));
            reset();
            return false;
        }

        // DOM returns an empty string for an absent attribute.
        id = element.getAttributeNS(null, ATTR_ID);
        if (id == null || id.length() == 0) {
            log.fatal(Formatter.format(5010008, new Object[] { getLocalName(), ATTR_ID }));
            reset();
            return false;
        }

        // An absent Version and a wrong one are logged differently; e.g. Version="1.1" passes the
        // first test and fails the second.
        String version = element.getAttributeNS(null, ATTR_VERSION);
        if (version == null || version.length() == 0) {
            log.fatal(Formatter.format(5010008, new Object[] { getLocalName(), ATTR_VERSION }));
            reset();
            return false;
        }
        if (!version.equals(VERSION)) {
            log.fatal(Formatter.format(5010034, new Object[] { version }));
            reset();
            return false;
        }

        try {
            // An absent IssueInstant reaches MeanTime.parseDate as an empty string; only its
            // ParseException is turned into false.
            issueInstant = MeanTime.parseDate(element.getAttributeNS(null, ATTR_ISSUEINSTANT));
        } catch (ParseException e) {
            log.fatal(Formatter.format(5010029, new Object[] { getLocalName(), ATTR_ISSUEINSTANT }));
            reset();
            return false;
        }
        return true;
    }

    /**
     * Call after marshall, with the element in its document. It does nothing when no signature is
     * set; otherwise the signature references the ID and is placed right after Issuer.
     */
    public void sign(Element element, Log log) throws Exception {
        if (signature != null) {
            // The ds:Signature is built against the owner document and the assertion's ID, then
            // moved into place after Issuer.
            signature.sign(element.getOwnerDocument(), id, log);
            Element _issuer = XMLUtil.getFirstChildElement(element, NS_SAML, Issuer.LNAME);
            // If Issuer is the last child, its next sibling is null and insertBefore appends the
            // signature at the end.
            element.insertBefore(signature.getXMLSignature().getElement(), _issuer.getNextSibling());
        }
    }

    public String getLocalName() {
        return LNAME;
    }
}
