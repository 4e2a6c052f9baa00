/*
 * Produces a NewEncryptedID element by handing its local name to the marshall of
 * EncryptedElementType, which builds the element itself.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.EncryptedElementType;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class NewEncryptedID
	extends EncryptedElementType
{
	public static final String	LNAME	= "NewEncryptedID";

	public NewEncryptedID()
	{
	}

	public Element marshall(Document doc, Log logger)
	{
		return super.marshall(getLocalName(), doc, logger);
	}

	public String getLocalName()
	{
		return LNAME;
	}
}
