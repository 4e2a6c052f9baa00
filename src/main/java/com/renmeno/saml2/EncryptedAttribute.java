/*
 * marshall only creates the empty saml:EncryptedAttribute wrapper; encryption and decryption are
 * inherited from the shared base class.
 */
package com.renmeno.saml2;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EncryptedAttribute extends EncryptedElementType {
	static public final String LNAME="EncryptedAttribute";
	public EncryptedAttribute() {
		super();
	}
	public Element marshall(Document doc, Log logger) {
		return super.marshall(getLocalName(), doc, logger);
	}
	public String getLocalName(){
		return LNAME;
	}
}
