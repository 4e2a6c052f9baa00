/*
 * Raised when a named resource is absent; status REQUESTUNSUPPORTED, with the name as message.
 */
package com.renmeno.saml2.exception;

import com.renmeno.saml2.protocol.StatusCode;

public class ResourceNotFoundException extends Samlv2Exception {
	public ResourceNotFoundException(String name) {
		super(StatusCode.REQUESTUNSUPPORTED, name);
	}
}
