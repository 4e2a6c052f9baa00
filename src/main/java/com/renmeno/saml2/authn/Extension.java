/*
 * Abstract SAMLEncodable type that Password creates by reflection for child elements it does not
 * name.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.SAMLEncodable;

public abstract class Extension implements SAMLEncodable {

	
}
