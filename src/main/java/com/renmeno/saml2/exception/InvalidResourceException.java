/*
 * Unchecked SAML error for an unrecognized named resource, reported with status
 * RESOURCENOTRECOGNIZED.
 */
package com.renmeno.saml2.exception;

import com.renmeno.saml2.protocol.StatusCode;

public class InvalidResourceException extends Samlv2Exception {
	public InvalidResourceException(String name) {
		super(StatusCode.RESOURCENOTRECOGNIZED, name);
	}
}
