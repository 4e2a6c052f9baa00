/*
 * Wraps a single required RestrictedPassword child in an Authenticator element whose namespace and
 * prefix come from the constructor rather than from the Pword constants. Both marshall and
 * unmarshall fail when that child is missing or its own conversion fails.
 */
package com.renmeno.saml2.authn.pword;

import com.renmeno.saml2.authn.AuthenticatorBase;
import com.renmeno.saml2.authn.RestrictedPassword;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Authenticator extends AuthenticatorBase implements Pword {
    public static final String LNAME = "Authenticator";
    public static final String NS = "urn:oasis:names:tc:SAML:2.0:ac:classes:Password";
    public static final String PX = "pword";
    /**
     * Required: marshall and unmarshall both treat its absence as failure.
     */
    protected RestrictedPassword restrictedPassword;

    public Authenticator(String namespace) {
        // No prefix is given here, so an instance created while parsing marshalls with a null
        // prefix.
        super(namespace, null);
    }

    public Authenticator(RestrictedPassword restrictedPassword, String namespace, String prefix) {
        super(namespace, prefix);
        this.restrictedPassword = restrictedPassword;
    }

    @Override
    public String getLocalName() {
        return LNAME;
    }

    @Override
    public Element marshall(Document document, Log logger) {
        if (restrictedPassword == null) {
            logger.fatal(Formatter.format(5010032,
                    new Object[]{getLocalName(), "RestrictedPassword"}));
            return null;
        }
        Element element = document.createElementNS(getNamespace(), getLocalName());
        element.setPrefix(prefix);
        Element _restrictedPassword = restrictedPassword.marshall(document, logger);
        if (_restrictedPassword == null) {
            logger.fatal(Formatter.format(5010011,
                    new Object[]{getLocalName(), restrictedPassword.getLocalName()}));
            return null;
        }
        element.appendChild(_restrictedPassword);
        return element;
    }

    @Override
    public boolean unmarshall(Element element, Log logger) {
        // the RestrictedPassword element is treated as required
        Element _restrictedPassword = XMLUtil.getFirstChildElement(element,
                getNamespace(), "RestrictedPassword");
        // The child is looked up by this namespace and name; when none is found, the field is
        // cleared so no value from an earlier parse remains.
        if (_restrictedPassword == null) {
            logger.fatal(Formatter.format(5010032,
                    new Object[]{getLocalName(), "RestrictedPassword"}));
            restrictedPassword = null;
            return false;
        }
        // The child is parsed in the same namespace and its result is returned directly; the new
        // object stays in the field even when that parse returns false.
        restrictedPassword = new RestrictedPassword(getNamespace());
        return restrictedPassword.unmarshall(_restrictedPassword, logger);
    }

    public RestrictedPassword getRestrictedPassword() {
        return restrictedPassword;
    }

    public void setRestrictedPassword(RestrictedPassword restrictedPassword) {
        this.restrictedPassword = restrictedPassword;
    }
}
