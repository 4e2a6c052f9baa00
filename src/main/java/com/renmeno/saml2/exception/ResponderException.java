/*
 * Unchecked SAML error created with status code StatusCode.RESPONDER and a message.
 */
package com.renmeno.saml2.exception;

import com.renmeno.saml2.protocol.StatusCode;

public class ResponderException extends Samlv2Exception {
	
	public ResponderException(String msg) {
		super(StatusCode.RESPONDER, msg);
	}
	
}
