/*
 * Adds only its own local name to the inherited status response and exposes the inherited any
 * element, which no code in this class sets.
 */
package com.renmeno.saml2.protocol;

import org.w3c.dom.Element;

public class ArtifactResponse
	extends StatusResponse
{
	public static final String LNAME = "ArtifactResponse";

	//---------------------------------
	//	Getters.
	//---------------------------------

	/**
	 * Returns the any element.
	 */
	public Element getAny()
	{
		return any;
	}

	/*-- From SAMLEncodable type. --*/


	public String getLocalName()
	{
		return LNAME;
	}


}
