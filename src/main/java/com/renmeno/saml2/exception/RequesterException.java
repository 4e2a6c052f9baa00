/*
 * Unchecked SAML error created with status code StatusCode.REQUSTER and a message.
 */
package com.renmeno.saml2.exception;

import com.renmeno.saml2.protocol.StatusCode;

public class RequesterException extends Samlv2Exception {
	
	public RequesterException(String msg) {
		super(StatusCode.REQUSTER, msg);
	}
	
}
