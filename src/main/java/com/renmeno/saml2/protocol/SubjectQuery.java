/*
 * Names the SubjectQuery element and passes the request ID and issue instant up to
 * SubjectQueryAbstractType, which owns the Subject handling.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;

import java.util.Date;

import org.apache.commons.logging.Log;

public class SubjectQuery extends SubjectQueryAbstractType implements SAMLEncodable{

	///////////////////////////////////////////////
	// Const Variables
	///////////////////////////////////////////////
	public static final String LNAME = "SubjectQuery";

///////////////////////////////////////////////
//  Constructor
///////////////////////////////////////////////
	public SubjectQuery(String id,
			Date issueInstant) {
		// Both values go to the superclass constructor, and no other field is set here.
		super(id, issueInstant);
	}

///////////////////////////////////////////////
//  Functional Methods
///////////////////////////////////////////////
	public org.w3c.dom.Element marshall(org.w3c.dom.Document doc, Log log) {
		return null;
	}

	public boolean unmarshall(org.w3c.dom.Element element, Log log) {
		return false;
	}

	public String getLocalName() {
		return LNAME;
	}

}
