/*
 * Marker interface with no members, implemented by Condition.
 */
package com.renmeno.saml2;

public interface ConditionAbstractType {
}
