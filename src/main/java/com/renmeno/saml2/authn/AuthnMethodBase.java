/*
 * Abstract NamespaceEncodable whose protected constructor only forwards namespace and prefix, so
 * only subclasses can create instances.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.NamespaceEncodable;

/**
 * Base class for AuthnMethod implementations. 
 */
public abstract class AuthnMethodBase extends NamespaceEncodable {

	protected AuthnMethodBase(String namespace, String prefix) {
		super(namespace, prefix);
	}
}
