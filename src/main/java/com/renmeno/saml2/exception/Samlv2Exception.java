/*
 * Base of the SAML errors: an unchecked exception pairing a message with a status code URI, which
 * callers read through getStatusCode and may replace.
 */
package com.renmeno.saml2.exception;

import java.net.URI;

public class Samlv2Exception extends RuntimeException {
	
	private URI statusCode;
	
	public Samlv2Exception(URI statusCode, String msg) {
		super(msg);
		this.statusCode = statusCode;
	}

	public URI getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(URI statusCode) {
		this.statusCode = statusCode;
	}

}
