package com.renmeno.saml2.ext;

/**
 * Namespace URI and prefix shared by every extension element in this package.
 */
public interface SyskeeperIAMExtension {

	public static final String NS = "http://www.renmeno.com/syskeeperiam/saml2";
	public static final String PX = "skiam";
	
}
