/*
 * Read-only view of the two name qualifiers that BaseID implements.
 */
package com.renmeno.saml2;

public interface BaseIDAbstractType {
	String getNameQualifier();
	String getSPNameQualifier();
}
