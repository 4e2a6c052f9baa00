/*
 * Builds and parses a NameIDMappingResponse, adding one identifier child to the status header
 * handled by StatusResponse. marshall writes nameID if set, otherwise encryptedID, and neither
 * when both are null. unmarshall reads only assertion-namespace children and accepts a response
 * with no identifier at all, returning true with both fields null. The key set through
 * setKeyDecryptionKey is passed to each EncryptedID before it is parsed, so it must be set first.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.EncryptedID;
import com.renmeno.saml2.NameID;
import com.renmeno.saml2.util.Formatter;

import java.security.Key;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NameIDMappingResponse
extends StatusResponse
{
	public static final String	LNAME = "NameIDMappingResponse";

	protected	NameID				nameID;
	protected	EncryptedID		encryptedID;
	protected	Key						key;

	public NameIDMappingResponse()
	{
	}

	public NameIDMappingResponse(NameID nameID)
	{
		this.nameID = nameID;
	}

	public NameIDMappingResponse(EncryptedID encryptedID)
	{
		this.encryptedID = encryptedID;
	}

	public NameID getNameID()
	{
		return nameID;
	}

	public EncryptedID getEncryptedID()
	{
		return encryptedID;
	}

	public Element marshall(Document doc, Log logger)
	{
		Element element = super.marshall(getLocalName(), doc, logger);
		if (element == null)
			return null;

		// nameID wins: an encryptedID set alongside it is not written.
		if (nameID != null)
		{
			Element	_nameID = nameID.marshall(doc, logger);
			if (_nameID == null)
			{
				logger.fatal(Formatter.format(5010011, new Object[] { getLocalName(), "NameID" }));
				return null;
			}
			element.appendChild(_nameID);
		}
		else if (encryptedID != null)
		{
			Element	_encryptedID = encryptedID.marshall(doc, logger);
			if (_encryptedID == null)
			{
				logger.fatal(Formatter.format(5010011, new Object[] { getLocalName(), "EncryptedID" }));
				return null;
			}
			element.appendChild(_encryptedID);
		}

		return element;
	}

	public boolean unmarshall(Element element, Log logger)
	{
		// Cleared both before parsing and after a failed header parse, so the object keeps no
		// identifiers from a previous or rejected message.
		nameID	= null;
		encryptedID	= null;

		if (! super.unmarshall(getLocalName(), element, logger))
		{
			nameID	= null;
			encryptedID	= null;
			return false;
		}

		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(node.getNamespaceURI()) == false)
				continue;

			String	localName = node.getLocalName();

			// A repeated NameID or EncryptedID replaces the earlier value; if both kinds appear,
			// both are kept.
			if ("NameID".equals(localName))
			{
				nameID = new NameID();
				if (! nameID.unmarshall((Element) node, logger))
				{
					logger.fatal(Formatter.format(5010019, new Object[] { getLocalName(), "NameID" }));
					nameID = null;
					encryptedID	= null;
					return false;
				}
			}
			else if ("EncryptedID".equals(localName))
			{
				encryptedID = new EncryptedID();
				// key stays null unless setKeyDecryptionKey was called beforehand.
				encryptedID.initDecrypt(key);
				if (! encryptedID.unmarshall((Element) node, logger))
				{
					logger.fatal(Formatter.format(5010019, new Object[] { getLocalName(), "EncryptedID" }));
					nameID	= null;
					encryptedID	= null;
					return false;
				}
			}
		}

		return true;
	}

	public String getLocalName()
	{
		return LNAME;
	}

	public void setKeyDecryptionKey(Key key)
	{
		this.key = key;
	}
}
