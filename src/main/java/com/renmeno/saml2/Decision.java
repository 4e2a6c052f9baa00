/*
 * Accepted string values for a decision: permit, deny or indeterminate.
 */
package com.renmeno.saml2;

public interface Decision {
	final String PERMIT = "Permit";
	final String DENY = "Deny";
	final String INDETERMINATE = "Indeterminate";
}
