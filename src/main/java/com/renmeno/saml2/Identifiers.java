/*
 * Holds fixed SAML URIs as java.net.URI constants for action namespaces, attribute name formats,
 * NameID formats and consent values. They are built once, when the class loads. The class is
 * abstract and has only static fields, so callers read the constants directly instead of creating
 * an instance.
 */
package com.renmeno.saml2;

import java.net.URI;

public abstract class Identifiers {

    /**
     * Action namespace URIs. Their URNs carry SAML 1.0 because SAML 2.0 still names its action
     * namespaces that way.
     */
    public static final URI RWEDC = URI.create("urn:oasis:names:tc:SAML:1.0:action:rwedc");
    public static final URI RWEDC_NEGATION = URI.create("urn:oasis:names:tc:SAML:1.0:action:rwedc-negation");
    public static final URI GHPP = URI.create("urn:oasis:names:tc:SAML:1.0:action:ghpp");
    public static final URI UNIX = URI.create("urn:oasis:names:tc:SAML:1.0:action:unix");

    /**
     * Values for the NameFormat of an attribute name: unspecified, a URI reference, or a basic
     * name.
     */
    public static final URI ATTR_UNSPECIFIED = URI.create("urn:oasis:names:tc:SAML:2.0:attrname-format:unspecified");
    public static final URI ATTR_URI = URI.create("urn:oasis:names:tc:SAML:2.0:attrname-format:uri");
    public static final URI ATTR_BASIC = URI.create("urn:oasis:names:tc:SAML:2.0:attrname-format:basic");

    /**
     * Values for a NameID Format. The SAML 1.1 URNs are reused unchanged in SAML 2.0, while
     * kerberos, entity, persistent and transient exist only in 2.0.
     */
    public static final URI NAMEID_UNSPECIFIED = URI.create("urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified");
    public static final URI NAMEID_EMAIL = URI.create("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");
    public static final URI NAMEID_X509SUBJECT = URI.create("urn:oasis:names:tc:SAML:1.1:nameid-format:X509SubjectName");
    public static final URI NAMEID_WINDOWS = URI.create("urn:oasis:names:tc:SAML:1.1:nameid-format:WindowsDomainQualifiedName");
    public static final URI NAMEID_KERBEROS = URI.create("urn:oasis:names:tc:SAML:2.0:nameid-format:kerberos");
    public static final URI NAMEID_ENTITY = URI.create("urn:oasis:names:tc:SAML:2.0:nameid-format:entity");
    public static final URI NAMEID_PERSISTENT = URI.create("urn:oasis:names:tc:SAML:2.0:nameid-format:persistent");
    public static final URI NAMEID_TRANSIENT = URI.create("urn:oasis:names:tc:SAML:2.0:nameid-format:transient");

    /**
     * Values for the Consent attribute that a protocol message can carry about the principal's
     * consent.
     */
    public static final URI CONSENT_UNSPECIFIED = URI.create("urn:oasis:names:tc:SAML:2.0:consent:unspecified"); 
    public static final URI CONSENT_OBTAINED = URI.create ("urn:oasis:names:tc:SAML:2.0:consent:obtained");
    public static final URI CONSENT_PRIOR = URI.create("urn:oasis:names:tc:SAML:2.0:consent:prior");
    public static final URI CONSENT_IMPLICIT = URI.create("urn:oasis:names:tc:SAML:2.0:consent:current-implicit");
    public static final URI CONSENT_EXPLICIT = URI.create("urn:oasis:names:tc:SAML:2.0:consent:current-explicit");
    public static final URI CONSENT_UNAVAILABLE = URI.create("urn:oasis:names:tc:SAML:2.0:consent:unavailable");
    public static final URI CONSENT_INAPPLICABLE = URI.create("urn:oasis:names:tc:SAML:2.0:consent:inapplicable");

}
