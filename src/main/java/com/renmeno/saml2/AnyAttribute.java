package com.renmeno.saml2;

/**
 * A namespace-qualified attribute kept by name and value, for writing back as it was read.
 */
public class AnyAttribute {

    protected String namespace;
    protected String name;
    protected String value;

    public AnyAttribute(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
