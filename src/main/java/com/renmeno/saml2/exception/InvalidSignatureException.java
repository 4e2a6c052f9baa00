/*
 * Signature failure that carries the signature value as its message; the nested Requester and
 * Responder variants fix the status code to REQUSTER or RESPONDER, so the caller picks the side at
 * fault by type.
 */
package com.renmeno.saml2.exception;

import com.renmeno.saml2.protocol.StatusCode;

import java.net.URI;

public class InvalidSignatureException extends Samlv2Exception {
	
	public InvalidSignatureException(URI statusCode, String sigValue) {
		super(statusCode, sigValue);
	}
	
	public static class Requester extends InvalidSignatureException {
		public Requester(String sigValue) {
			super(StatusCode.REQUSTER, sigValue);
		}
	}
	
	public static class Responder extends InvalidSignatureException {
		public Responder(String sigValue) {
			super(StatusCode.RESPONDER, sigValue);
		}
	}
	
}
