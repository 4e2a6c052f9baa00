/*
 * Reports an unknown algorithm identifier, inheriting the RESOURCENOTRECOGNIZED status.
 */
package com.renmeno.saml2.exception;

public class UnsupportedAlgorithmException extends InvalidResourceException {
	public UnsupportedAlgorithmException(String alg) {
		super(alg);
	}
}
