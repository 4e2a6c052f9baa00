/*
 * Converts the AuthnMethod part of a password context declaration between objects and DOM, in
 * whatever namespace it is constructed with. marshall appends an optional
 * PrincipalAuthenticationMechanism, the required Authenticator, an optional
 * AuthenticatorTransportProtocol and then extensions, and returns null on the first child failure.
 * unmarshall resets every field and reads children of its namespace in any order, mapping
 * unrecognised names to Extension classes. It resets again on any failure or when no Authenticator
 * was found. It passes its namespace on to the Authenticator it builds.
 */
package com.renmeno.saml2.authn.pword;

import com.renmeno.saml2.authn.AuthenticationContextDeclarationBase;
import com.renmeno.saml2.authn.AuthenticatorTransportProtocol;
import com.renmeno.saml2.authn.AuthnMethodBase;
import com.renmeno.saml2.authn.Extension;
import com.renmeno.saml2.authn.PrincipalAuthenticationMechanism;
import com.renmeno.saml2.util.Formatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AuthnMethod extends AuthnMethodBase implements Pword {
    public static final String LNAME = "AuthnMethod";
    protected PrincipalAuthenticationMechanism principalAuthenticationMechanism;
    protected Authenticator authenticator;
    protected AuthenticatorTransportProtocol authenticatorTransportProtocol;
    /**
     * Holds only Extension instances, because marshall casts each entry; unmarshall clears and
     * refills this same list object.
     */
    protected List extensions = new ArrayList();

    public AuthnMethod(String namespace) {
        // No prefix is given here, so an instance created while parsing marshalls with a null
        // prefix.
        super(namespace, null);
    }

    public AuthnMethod(Authenticator authenticator, String namespace, String prefix) {
        super(namespace, prefix);
        this.authenticator = authenticator;
    }

    @Override
    public String getLocalName() {
        return LNAME;
    }

    @Override
    public Element marshall(Document document, Log logger) {
        // Authenticator is required; without it nothing is built and null is returned after a
        // fatal log.
        if (authenticator == null) {
            logger.fatal(Formatter.format(5010032,
                    new Object[]{getLocalName(), Authenticator.LNAME}));
            return null;
        }
        // Namespace and prefix come from construction, and unlike the enclosing declaration no
        // xmlns attribute is added here.
        Element element = document.createElementNS(getNamespace(), getLocalName());
        element.setPrefix(getPrefix());
        // Null optional children are skipped, while any present child that fails to marshall makes
        // the whole method return null.
        if (principalAuthenticationMechanism != null) {
            Element _principalAuthenticationMechanism
                = principalAuthenticationMechanism.marshall(document, logger);
            if (_principalAuthenticationMechanism == null) {
                logger.fatal(Formatter.format(5010011,
                        new Object[]{getLocalName(), principalAuthenticationMechanism.getLocalName()}));
                return null;
            }
            element.appendChild(_principalAuthenticationMechanism);
        }

        Element _authenticator = authenticator.marshall(document, logger);
        if (_authenticator == null) {
            logger.fatal(Formatter.format(5010011,
                    new Object[]{getLocalName(), authenticator.getLocalName()}));
            return null;
        }
        element.appendChild(_authenticator);

        if (authenticatorTransportProtocol != null) {
            Element _authenticatorTransportProtocol
                = authenticatorTransportProtocol.marshall(document, logger);
            if (_authenticatorTransportProtocol == null) {
                logger.fatal(Formatter.format(5010011,
                        new Object[]{getLocalName(), authenticatorTransportProtocol.getLocalName()}));
                return null;
            }
            element.appendChild(_authenticatorTransportProtocol);
        }

        Extension extension;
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
     * Returns to the empty state; it is called before a parse and on every failure so no stale or
     * partial children remain.
     */
    private void reset() {
        principalAuthenticationMechanism = null;
        authenticator = null;
        authenticatorTransportProtocol = null;
        extensions.clear();
    }

    public boolean unmarshall(Element element, Log logger) {
        reset();

        for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only element children in this instance's namespace count. A repeated child
            // overwrites the earlier one, while extensions pile up in document order.
            if (node.getNodeType() == Node.ELEMENT_NODE &&
                    getNamespace().equals(node.getNamespaceURI())) {
                Element childElement = (Element) node;
                String childName = childElement.getLocalName();
                if ("PrincipalAuthenticationMechanism".equals(childName)) {
                    principalAuthenticationMechanism = new PrincipalAuthenticationMechanism();
                    if (!principalAuthenticationMechanism.unmarshall(childElement, logger)) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(), LNAME}));
                        reset();
                        return false;
                    }
                } else if (Authenticator.LNAME.equals(childName)) {
                    // The Authenticator is built in this method's namespace, which it then uses to
                    // find its RestrictedPassword child.
                    authenticator = new Authenticator(getNamespace());
                    if (!authenticator.unmarshall(childElement, logger)) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(), Authenticator.LNAME}));
                        reset();
                        return false;
                    }
                } else if ("AuthenticatorTransportProtocol".equals(childName)) {
                    authenticatorTransportProtocol = new AuthenticatorTransportProtocol();
                    if (!authenticatorTransportProtocol.unmarshall(childElement, logger)) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(), LNAME}));
                        reset();
                        return false;
                    }
                } else {
                    // get class associated with the element
                    Class classIns = AuthenticationContextDeclarationBase.getClassFor(childElement);
                    if (classIns == null) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(), childElement.getLocalName()}));
                        reset();
                        return false;
                    }

                    // unmarshall Extension object
                    Extension extension = null;
                    try {
                        // Needs an accessible no-argument constructor; instantiation or cast
                        // failures are caught, logged and turned into false.
                        extension = (Extension) classIns.newInstance();
                    } catch (Exception ex) {
                        logger.fatal(Formatter.format(5010000, new Object[]{Formatter.toString(ex)}));
                        reset();
                        return false;
                    }

                    if (!extension.unmarshall(childElement, logger)) {
                        logger.fatal(Formatter.format(5010019,
                                new Object[]{getLocalName(),  childElement.getLocalName()}));
                        reset();
                        return false;
                    }

                    extensions.add(extension);
                }
            }
        }

        // validate
        if (authenticator == null) {
            // The Authenticator is checked only after the loop, so input with only optional
            // children parses them all, then fails and is cleared.
            logger.fatal(Formatter.format(5010032,
                    new Object[]{element.getLocalName(), Authenticator.LNAME}));
            reset();
            return false;
        }
        return true;
    }
}
