/*
 * Names four comparison values as string constants that implementers and callers can share.
 */
package com.renmeno.saml2.protocol;

public interface AuthnContextComparisonType
{
	String EXACT = "exact";
	String MINIMUM = "minimum";
	String MAXIMUM = "maximum";
	String BETTER = "better";
}
