/*
 * Abstract NamespaceEncodable base that forwards its namespace and prefix to the superclass.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.NamespaceEncodable;

public abstract class AuthenticatorBase extends NamespaceEncodable {

	public AuthenticatorBase(String namespace, String prefix) {
		super(namespace, prefix);
	}
}
