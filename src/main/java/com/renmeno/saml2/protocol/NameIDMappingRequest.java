/*
 * Builds and parses a NameIDMappingRequest element in the SAML protocol namespace. The shared
 * request header comes from RequestAbstractType, and both marshall and unmarshall call it before
 * handling the identifier and NameIDPolicy children here. NameIDPolicy is required in both
 * directions, while marshall writes at most one identifier. A key given through
 * setKeyDecryptionKey is kept across calls and handed to any EncryptedID met during unmarshall, so
 * it has to be set before parsing. Each failure logs a fatal message and returns null or false,
 * and a failed unmarshall clears the parsed children.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.BaseID;
import com.renmeno.saml2.EncryptedID;
import com.renmeno.saml2.NameID;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;

import java.security.Key;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class NameIDMappingRequest
extends RequestAbstractType
implements SAMLEncodable
{
	public static final String	LNAME		= "NameIDMappingRequest";

	/**
	 * Marshall writes only one of baseID, nameID and encryptedID, picked in that order; unmarshall
	 * can fill several when the input holds several.
	 */
	protected	BaseID						baseID;
	protected	NameID					nameID;
	protected	EncryptedID			encryptedID;
	protected	NameIDPolicy		nameIDPolicy;
	/**
	 * Used only to prepare EncryptedID decryption in unmarshall; reset leaves it untouched, so one
	 * key serves repeated parses.
	 */
	protected	Key							key;

	public NameIDMappingRequest()
	{
	}

	public NameIDMappingRequest(String id, Date issueInstant)
	{
		super(id, issueInstant);
	}

	public BaseID getBaseID()
	{
		return baseID;
	}

	public NameID getNameID()
	{
		return nameID;
	}

	public EncryptedID getEncryptedID()
	{
		return encryptedID;
	}

	public NameIDPolicy getNameIDPolicy()
	{
		return nameIDPolicy;
	}

	public Element marshall(Document doc, Log logger)
	{
		// Checked before the header is built, so a missing policy yields null without creating any
		// element.
		if (nameIDPolicy == null)
		{
			logger.fatal(Formatter.format(5010004, new Object[] { getLocalName(), "NameIDPolicy" }));
			return null;
		}
		Element element = super.marshall(getLocalName(), doc, logger);
		if (element == null)
			return null;

		// A set baseID hides nameID and encryptedID even when they are non-null; likewise a set
		// nameID hides encryptedID.
		if (baseID != null)
		{
			Element	_baseID = baseID.marshall(doc, logger);
			if (_baseID == null)
			{
				logger.fatal(Formatter.format(5010011, new Object[] { getLocalName(), "BaseID" }));
				return null;
			}
			element.appendChild(_baseID);
		}
		else if (nameID != null)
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

		Element	_nameIDPolicy = nameIDPolicy.marshall(doc, logger);
		if (_nameIDPolicy == null)
		{
			logger.fatal(Formatter.format(5010011, new Object[] { getLocalName(), "NameIDPolicy" }));
			return null;
		}
		element.appendChild(_nameIDPolicy);

		return element;
	}

	private void reset()
	{
		baseID	= null;
		nameID	= null;
		encryptedID	= null;
		nameIDPolicy	= null;
	}

	public boolean unmarshall(Element element, Log logger)
	{
		// Clearing first keeps children from an earlier parse out of this one; super.unmarshall
		// clears the header fields itself.
		reset();
		if (! super.unmarshall(getLocalName(), element, logger))
		{
			reset();
			return false;
		}

		// The namespace filter lets either namespace through for every name, so children are
		// matched by local name; a repeated element replaces the earlier one.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// NameIDPolicy is a protocol element; the identifiers are assertion elements.
			if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(node.getNamespaceURI()) == false
				&& "urn:oasis:names:tc:SAML:2.0:protocol".equals(node.getNamespaceURI()) == false)
				continue;

			String	localName = node.getLocalName();

			if ("BaseID".equals(localName))
			{
				baseID = new BaseID();
				if (! baseID.unmarshall((Element) node, logger))
				{
					logger.fatal(Formatter.format(5010019,
						new Object[] { getLocalName(), "BaseID" }));
					reset();
					return false;
				}
			}
			else if ("NameID".equals(localName))
			{
				nameID = new NameID();
				if (! nameID.unmarshall((Element) node, logger))
				{
					logger.fatal(Formatter.format(5010019, new Object[] { getLocalName(), "NameID" }));
					reset();
					return false;
				}
			}
			else if ("EncryptedID".equals(localName))
			{
				encryptedID = new EncryptedID();
				// The decryption key is handed over before unmarshall runs on the element.
				encryptedID.initDecrypt(key);
				if (! encryptedID.unmarshall((Element) node, logger))
				{
					logger.fatal(Formatter.format(5010019, new Object[] { getLocalName(), "EncryptedID" }));
					reset();
					return false;
				}
			}
			else if (NameIDPolicy.LNAME.equals(localName))
			{
				nameIDPolicy	= new NameIDPolicy();
				if (! nameIDPolicy.unmarshall((Element) node, logger))
				{
					logger.fatal(Formatter.format(5010019,
						new Object[] { getLocalName(), NameIDPolicy.LNAME }));
					reset();
					return false;
				}
			}
		}
		// A request without NameIDPolicy is rejected even though every child it did have parsed.
		if (nameIDPolicy == null)
		{
			logger.fatal(Formatter.format(5010004, new Object[] { getLocalName(), NameIDPolicy.LNAME }));
			reset();
			return false;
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
