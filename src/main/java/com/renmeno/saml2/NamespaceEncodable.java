/*
 * Abstract base that stores the namespace URI and prefix given to its constructor, so subclasses
 * can read them back through the protected getters.
 */
package com.renmeno.saml2;

public abstract class NamespaceEncodable implements SAMLEncodable {

    protected String namespace;
    protected String prefix;

    protected NamespaceEncodable(String namespace, String prefix) {
        this.namespace = namespace;
        this.prefix = prefix;
    }

    protected String getNamespace() {
        return namespace;
    }

    protected String getPrefix() {
        return prefix;
    }
}
