/*
 * Holds the header shared by SAML protocol requests: ID, Version, IssueInstant, Destination and
 * Consent attributes plus Issuer, Signature and Extensions children. Subclasses pass their own
 * local name to marshall, which checks the required fields and returns the root element for them
 * to append their children to; when parsing they call unmarshall first. sign runs on an element
 * already built by marshall and places the XML signature after Issuer. Both directions log a fatal
 * message and return null or false on the first problem, and unmarshall clears every field it owns
 * before returning false.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Issuer;
import com.renmeno.saml2.Signature;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.MeanTime;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class RequestAbstractType
{
	public static final String	ATTR_VERSION		= "Version";
	public static final String	ATTR_ISSUEINSTANT	= "IssueInstant";
	public static final String	ATTR_DESTINATION	= "Destination";
	public static final String	ATTR_CONSENT		= "Consent";

	protected	Issuer		issuer;
	protected	Signature	signature;
	protected	Extensions	extensions;

	protected	String	id;
	/**
	 * The only version marshall writes and the only one unmarshall accepts.
	 */
	public		static final	String	VERSION = "2.0";
	protected	Date	issueInstant;
	protected	URI		destination;
	protected	URI		consent;

	protected RequestAbstractType()
	{
	}

	protected RequestAbstractType(String id, Date issueInstant)
	{
		this.id				= id;
		this.issueInstant	= issueInstant;
	}

	public void setIssuer(Issuer issuer)
	{
		this.issuer = issuer;
	}

	public Issuer getIssuer()
	{
		return issuer;
	}

	public Signature getSignature()
	{
		return signature;
	}

	public void setExtensions(Extensions extensions)
	{
		this.extensions = extensions;
	}

	public Extensions getExtensions()
	{
		return extensions;
	}

	public String getID()
	{
		return id;
	}

	public String getVersion()
	{
		return VERSION;
	}

	public Date getIssueInstant()
	{
		return issueInstant;
	}

	public void setDestination(URI destination)
	{
		this.destination	= destination;
	}

	public URI getDestination()
	{
		return destination;
	}

	public void setConsent(URI consent)
	{
		this.consent = consent;
	}

	public URI getConsent()
	{
		return consent;
	}

	/**
	 * lname serves both as the element's tag and in log messages; ID and IssueInstant must be set,
	 * or null comes back before any element exists.
	 */
	public Element marshall(String lname, Document doc, Log logger)
	{
		if (id == null)
		{
			logger.fatal(Formatter.format(5010004, new Object[] { lname, "ID" }));
			return null;
		}
		if (issueInstant == null)
		{
			logger.fatal(Formatter.format(5010004, new Object[] { lname, ATTR_ISSUEINSTANT }));
			return null;
		}

		Element element = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", lname);

		element.setPrefix("samlp");
		element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));

		// Issuer is appended before Extensions so that sign can later slot the signature between
		// them.
		if (issuer != null)
		{
			Element	_issuer = issuer.marshall(doc, logger);
			if (_issuer == null)
			{
				logger.fatal(Formatter.format(5010011, new Object[] { lname, "Issuer" }));
				return null;
			}
			element.appendChild(_issuer);
		}

		if (extensions != null)
		{
			Element	_extensions = extensions.marshall(doc, logger);
			if (_extensions == null)
			{
				logger.fatal(Formatter.format(5010011, new Object[] { lname, "Extensions" }));
				return null;
			}
			element.appendChild(_extensions);
		}

		element.setAttributeNS(null, ATTR_VERSION, VERSION);
		element.setAttributeNS(null, "ID", id);
		element.setAttributeNS(null, ATTR_ISSUEINSTANT, MeanTime.formatDate(issueInstant));
		if (destination != null)
			element.setAttributeNS(null, ATTR_DESTINATION, destination.toString());
		if (consent != null)
			element.setAttributeNS(null, ATTR_CONSENT, consent.toString());

		return element;
	}

	/**
	 * Private, so a subclass's own reset does not override it; each class clears only the fields
	 * it declares.
	 */
	private void reset()
	{
		id	= null;
		issuer	= null;
		signature	= null;
		extensions	= null;
		issueInstant	= null;
		destination	= null;
		consent	= null;
	}

	public boolean unmarshall(String lname, Element element, Log logger)
	{
		reset();

		// Only Issuer and Extensions are parsed; a Signature child is matched but skipped, so
		// signature stays null after parsing, and unknown children are ignored.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;

			Element	child = (Element) node;

			String	namespaceURI	= child.getNamespaceURI();
			String	localName		= child.getLocalName();

			if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(namespaceURI))
			{
				if ("Issuer".equals(localName))
				{
					issuer = new Issuer();
					if (! issuer.unmarshall(child, logger))
					{
						logger.fatal(Formatter.format(5010019, new Object[] { lname, "Issuer" }));
						reset();
						return	false;
					}
				}
				else if ("Signature".equals(localName))	// Signature(XMLSignature)
				{
				}
			}
			else if ("urn:oasis:names:tc:SAML:2.0:protocol".equals(namespaceURI))
			{
				if ("Extensions".equals(localName))
				{
					extensions = new Extensions();
					if (! extensions.unmarshall(child, logger))
					{
						logger.fatal(Formatter.format(5010019, new Object[] { lname, "Extensions" }));
						reset();
						return	false;
					}
				}
			}
		}

		// Attributes are read after the children, so a bad ID is reported only when every child
		// parsed.
		id = element.getAttributeNS(null, "ID");
		if (id == null || id.length() == 0)
		{
			logger.fatal(Formatter.format(5010008, new Object[] { lname, "ID" }));
			reset();
			return	false;
		}

		String	version = element.getAttributeNS(null, ATTR_VERSION);
		if (version == null || version.length() == 0)
		{
			logger.fatal(Formatter.format(5010008, new Object[] { lname, ATTR_VERSION }));
			reset();
			return	false;
		}
		// The comparison is exact: "2.1" or "2" is rejected with a message carrying the received
		// value.
		if (! version.equals(VERSION))
		{
			logger.fatal(Formatter.format(5010034, new Object[] { version }));
			reset();
			return	false;
		}

		String	_issueInstant = element.getAttributeNS(null, ATTR_ISSUEINSTANT);
		try
		{
			// A ParseException from MeanTime.parseDate becomes a false return with all fields
			// cleared.
			issueInstant	= MeanTime.parseDate(_issueInstant);
		}
		catch (ParseException ex)
		{
			logger.fatal(Formatter.format(5010029, new Object[] { lname, ATTR_ISSUEINSTANT }));
			reset();
			return	false;
		}

		String	_destination = element.getAttributeNS(null, ATTR_DESTINATION);
		if (_destination != null)
			destination = URI.create(_destination);

		String	_consent = element.getAttributeNS(null, ATTR_CONSENT);
		if (_consent != null)
			consent = URI.create(_consent);

		return true;
	}

	public void setSignature(Signature signature)
	{
		this.signature	= signature;
	}

	/**
	 * Call on an element built by marshall; signature.sign receives its owner document before the
	 * signature element is inserted, and nothing happens when no signature is set.
	 */
	public void sign(Element element, Log logger)
		throws Exception
	{
		if (signature != null)
  		{
			signature.sign(element.getOwnerDocument(), null, logger);
			// the signature goes right after Issuer, else first
			Element	_issuer = XMLUtil.getFirstChildElement(element, "urn:oasis:names:tc:SAML:2.0:assertion", Issuer.LNAME);
			// When Issuer is the last child, or the element has no children, the reference node is
			// null and DOM insertBefore appends the signature at the end.
			element.insertBefore(signature.getXMLSignature().getElement(),
				_issuer != null ? _issuer.getNextSibling() : element.getFirstChild());
  		}
	}
}
