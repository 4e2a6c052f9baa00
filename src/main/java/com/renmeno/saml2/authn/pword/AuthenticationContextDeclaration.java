/*
 * Converts a password authentication context declaration between its object form and a DOM element
 * in the Pword namespace. marshall builds the element from the held children in a fixed order,
 * asking each child to marshall itself. It gives up with null as soon as a child fails or the
 * required AuthnMethod is absent. unmarshall clears every field, then walks the element's
 * children, builds one child object per recognised name and hands any other name to an Extension
 * class found for it. A parse that fails at any point clears the object again, so callers get
 * either the parsed values or an empty object.
 */
package com.renmeno.saml2.authn.pword;

import com.renmeno.saml2.authn.AuthenticationContextDeclarationBase;
import com.renmeno.saml2.authn.Extension;
import com.renmeno.saml2.authn.GoverningAgreements;
import com.renmeno.saml2.authn.Identification;
import com.renmeno.saml2.authn.OperationalProtection;
import com.renmeno.saml2.authn.TechnicalProtection;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AuthenticationContextDeclaration extends AuthenticationContextDeclarationBase implements Pword {
    public static final String LNAME = "AuthenticationContextDeclaration";
    protected Identification identification;
    protected TechnicalProtection technicalProtection;
    protected OperationalProtection operationalProtection;
    protected AuthnMethod authnMethod;
    protected GoverningAgreements governingAgreements;
    /**
     * Raw list that must hold only Extension instances, since marshall casts each entry.
     * getExtensions hands out this same list and reset clears it in place, so a list shared
     * through the getter or setter is emptied by the next unmarshall.
     */
    protected List extensions = new ArrayList();

    public AuthenticationContextDeclaration() {
    }

    public AuthenticationContextDeclaration(AuthnMethod authnMethod) {
        this.authnMethod = authnMethod;
    }

    @Override
    public String getLocalName() {
        return LNAME;
    }

    @Override
    public Element marshall(Document document, Log logger) {
        // AuthnMethod is the only required child; without it no element is built, and the caller
        // gets null after a fatal log naming this element and the missing child.
        if (authnMethod == null) {
            logger.fatal(Formatter.format(5010032, new Object[]{getLocalName(), "AuthnMethod"}));
            return null;
        }

        // The element uses the fixed Pword namespace and prefix rather than a per-instance
        // namespace, and gets an xmlns attribute from XMLUtil for that namespace and prefix.
        Element element = document.createElementNS(NS, getLocalName());
        element.setPrefix(PX);
        // add namespace declarations
        element.setAttributeNodeNS(XMLUtil.generateXmlns(document, NS, PX));

        // Children are appended in this order: Identification, TechnicalProtection,
        // OperationalProtection, AuthnMethod, GoverningAgreements, then extensions in list order,
        // with null optional children skipped. Any child that returns null makes the whole method
        // return null, so a partly built element is never handed back.
        if (identification != null) {
            Element _identification = identification.marshall(document, logger);
            if (_identification == null) {
                logger.fatal(Formatter.format(5010011,
                        new Object[]{getLocalName(), identification.getLocalName()}));
                return null;
            }
            element.appendChild(_identification);
        }
        if (technicalProtection != null) {
            Element _technicalProtection = technicalProtection.marshall(document, logger);
            if (_technicalProtection == null) {
                logger.fatal(Formatter.format(5010011,
                        new Object[]{getLocalName(), technicalProtection.getLocalName()}));
                return null;
            }
            element.appendChild(_technicalProtection);
        }
        if (operationalProtection != null) {
            Element _operationalProtection = operationalProtection.marshall(document, logger);
            if (_operationalProtection == null) {
                logger.fatal(Formatter.format(5010011,
                        new Object[]{getLocalName(), operationalProtection.getLocalName()}));
                return null;
            }
            element.appendChild(_operationalProtection);
        }

        Element _authnMethod = authnMethod.marshall(document, logger);
        if (_authnMethod == null) {
            logger.fatal(Formatter.format(5010011, new Object[]{getLocalName(), authnMethod.getLocalName()}));
            return null;
        }
        element.appendChild(_authnMethod);

        if (governingAgreements != null) {
            Element _governingAgreements = governingAgreements.marshall(document, logger);
            if (_governingAgreements == null) {
                logger.fatal(Formatter.format(5010011,
                        new Object[]{getLocalName(), governingAgreements.getLocalName()}));
                return null;
            }
            element.appendChild(_governingAgreements);
        }

        Extension extension;
        // Each extension is marshalled in list order, and one failure discards everything built so
        // far.
        for (Iterator itr = extensions.iterator(); itr.hasNext(); ) {
            extension = (Extension) itr.next();
            Element _extension = extension.marshall(document, logger);
            if (_extension == null) {
                logger.fatal(Formatter.format(5010011,
                        new Object[]{getLocalName(), extension.getLocalName()}));
                return null;
            }
            element.appendChild(_extension);
        }
        return element;
    }

    /**
     * Puts the object back into its empty state; unmarshall calls it before parsing and on every
     * failure path, so no fields from an earlier or half-finished parse survive.
     */
    private void reset() {
        identification = null;
        technicalProtection = null;
        operationalProtection = null;
        authnMethod = null;
        governingAgreements = null;
        extensions.clear();
    }

    public boolean unmarshall(Element element, Log logger) {
        // Clearing first lets one instance be reused for several parses.
        reset();

        // Text, comments and elements from other namespaces are skipped without error. Children
        // may come in any order, and a repeated named child replaces the one parsed before it,
        // while extensions accumulate in document order.
        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                    NS.equals(node.getNamespaceURI())) {
                Element childElement = (Element) node;
                String childName = childElement.getLocalName();
                if ("Identification".equals(childName)) {
                    identification = new Identification();
                    if (!identification.unmarshall(childElement, logger)) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(), "Identification"}));
                        reset();
                        return false;
                    }
                } else if ("TechnicalProtection".equals(childName)) {
                    technicalProtection = new TechnicalProtection();
                    if (!technicalProtection.unmarshall(childElement, logger)) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(), "TechnicalProtection"}));
                        reset();
                        return false;
                    }
                } else if ("OperationalProtection".equals(childName)) {
                    operationalProtection = new OperationalProtection();
                    if (!operationalProtection.unmarshall(childElement, logger)) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(), "OperationalProtection"}));
                        reset();
                        return false;
                    }
                } else if (AuthnMethod.LNAME.equals(childName)) {
                    // The nested method is given this declaration's namespace, so it and its own
                    // children are read against the Pword namespace; no prefix is set on it.
                    authnMethod = new AuthnMethod(NS);
                    if (!authnMethod.unmarshall(childElement, logger)) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(), AuthnMethod.LNAME}));
                        reset();
                        return false;
                    }
                } else if ("GoverningAgreements".equals(childName)) {
                    governingAgreements = new GoverningAgreements();
                    if (!governingAgreements.unmarshall(childElement, logger)) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(), "GoverningAgreements"}));
                        reset();
                        return false;
                    }
                } else {
                    // get class associated with the element
                    Class classIns = getClassFor(childElement);
                    if (classIns == null) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(), childElement.getLocalName()}));
                        reset();
                        return false;
                    }

                    // unmarshall Extension object
                    Extension extension = null;
                    try {
                        // The class is built through its no-argument constructor, so a mapped
                        // class without an accessible one, or one that is not an Extension, ends
                        // here with a logged exception and a false result.
                        extension = (Extension) classIns.newInstance();
                    } catch (Exception ex) {
                        logger.fatal(Formatter.format(5010000, new Object[]{Formatter.toString(ex)}));
                        reset();
                        return false;
                    }

                    if (!extension.unmarshall(childElement, logger)) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(), childElement.getLocalName()}));
                        reset();
                        return false;
                    }

                    extensions.add(extension);
                }
            }
        }

        // validate
        if (authnMethod == null) {
            // AuthnMethod is checked only after every child has been read, so a declaration
            // without it fails even when all other children parsed; the log uses the parsed
            // element's own local name.
            logger.fatal(Formatter.format(5010032, new Object[]{element.getLocalName(), "AuthnMethod"}));
            reset();
            return false;
        }
        return true;
    }

    public AuthnMethod getAuthnMethod() {
        return authnMethod;
    }

    /**
     * Returns the live list rather than a copy, so entries added through it are written by the
     * next marshall.
     */
    public List getExtensions() {
        return extensions;
    }

    public GoverningAgreements getGoverningAgreements() {
        return governingAgreements;
    }

    public Identification getIdentification() {
        return identification;
    }

    public OperationalProtection getOperationalProtection() {
        return operationalProtection;
    }

    public TechnicalProtection getTechnicalProtection() {
        return technicalProtection;
    }

    public void setAuthnMethod(AuthnMethod authnMethod) {
        this.authnMethod = authnMethod;
    }

    /**
     * Replaces the list object itself; the new list is what marshall iterates and what reset later
     * clears.
     */
    public void setExtensions(List extensions) {
        this.extensions = extensions;
    }

    public void setTechnicalProtection(TechnicalProtection technicalProtection) {
        this.technicalProtection = technicalProtection;
    }

    public void setOperationalProtection(OperationalProtection operationalProtection) {
        this.operationalProtection = operationalProtection;
    }

    public void setIdentification(Identification identification) {
        this.identification = identification;
    }

    public void setGoverningAgreements(GoverningAgreements governingAgreements) {
        this.governingAgreements = governingAgreements;
    }
}
