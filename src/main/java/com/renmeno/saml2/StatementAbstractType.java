/*
 * Declares an empty interface with no methods, usable only as a marker type.
 */
package com.renmeno.saml2;

public interface StatementAbstractType {
}
