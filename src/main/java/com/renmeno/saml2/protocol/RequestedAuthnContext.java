/*
 * Models the RequestedAuthnContext protocol element: a list of AuthnContextClassRef or
 * AuthnContextDeclRef items plus an optional Comparison attribute. marshall writes the class
 * references when there are any and the declaration references only otherwise, so when both lists
 * hold items the declaration ones are dropped. unmarshall clears both lists, collects each
 * matching assertion-namespace child in document order into the matching list, and then reads
 * Comparison. The lists are raw and are handed out and stored by reference, so callers edit the
 * live lists that marshall reads and unmarshall clears.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.AuthnContextClassRef;
import com.renmeno.saml2.AuthnContextDeclRef;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RequestedAuthnContext
implements SAMLEncodable
{
	public static final String	LNAME		= "RequestedAuthnContext";
	public static final String	ATTR_COMPARISON = "Comparison";

	/**
	 * Expected to hold only AuthnContextClassRef items; marshall casts each one, and a different
	 * type throws ClassCastException.
	 */
	protected List	authnContextClassRefs = new ArrayList(); // NonEmptyAuthnContextClassRef
	protected List	authnContextDeclRefs = new ArrayList(); // NonEmptyAuthnContextDeclRef
	/**
	 * Set only by unmarshall; this class has no setter for it.
	 */
	protected String	authnContextComparison; // AuthnContextComparisonType

	public RequestedAuthnContext()
	{
	}

	public List getAuthnContextClassRef()
	{
		return authnContextClassRefs;
	}

	public List getAuthnContextDeclRef()
	{
		return authnContextDeclRefs;
	}

	/**
	 * Stores the caller's list itself, so a later unmarshall clears that same list.
	 */
	public void setAuthnContextClassRef(List authnContextClassRefs)
	{
		this.authnContextClassRefs	= authnContextClassRefs;
	}

	public void setAuthnContextDeclRef(List authnContextDeclRefs)
	{
		this.authnContextDeclRefs	= authnContextDeclRefs;
	}

	public String getAuthnContextComparison()
	{
		return authnContextComparison;
	}

	public Element marshall(Document doc, Log logger)
	{
		Element element = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());

		element.setPrefix("samlp");
		element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));

		// Example: two class refs and one decl ref give two AuthnContextClassRef children and no
		// AuthnContextDeclRef.
		if (authnContextClassRefs.size() > 0)
		{
			for (Iterator itr = authnContextClassRefs.iterator(); itr.hasNext();)
			{
				AuthnContextClassRef authnContextClassRef = (AuthnContextClassRef) itr.next();
				Element	_authnContextClassRef = authnContextClassRef.marshall(doc, logger);
				if (_authnContextClassRef == null)
				{
					logger.fatal(Formatter.format(5010011, new Object[] { getLocalName(), "AuthnContextClassRef" }));
					return null;
				}
				element.appendChild(_authnContextClassRef);
			}
		}
		else if (authnContextDeclRefs.size() > 0)
		{
			for (Iterator itr = authnContextDeclRefs.iterator(); itr.hasNext();)
			{
				AuthnContextDeclRef authnContextDeclRef = (AuthnContextDeclRef) itr.next();
				Element	_authnContextDeclRef = authnContextDeclRef.marshall(doc, logger);
				if (_authnContextDeclRef == null)
				{
					logger.fatal(Formatter.format(5010011, new Object[] { getLocalName(), "AuthnContextDeclRef" }));
					return null;
				}
				element.appendChild(_authnContextDeclRef);
			}
		}

		if (authnContextComparison != null)
			element.setAttributeNS(null, ATTR_COMPARISON, authnContextComparison);

		return element;
	}

	public boolean unmarshall(Element element, Log logger)
	{
		// The lists are cleared in place rather than replaced, which also empties any list a
		// caller supplied or obtained through a getter.
		authnContextClassRefs.clear();
		authnContextDeclRefs.clear();
		authnContextComparison	= null;

		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling())
		{
			if (node.getNodeType() != Node.ELEMENT_NODE)
				continue;
			// Children outside the assertion namespace, and assertion children with other names,
			// are skipped without error.
			if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(node.getNamespaceURI()) == false)
				continue;

			Element	child = (Element) node;
			String	localName = child.getLocalName();

			if ("AuthnContextClassRef".equals(localName))
			{
				AuthnContextClassRef authnContextClassRef = new AuthnContextClassRef();
				if (! authnContextClassRef.unmarshall(child, logger))
				{
					logger.fatal(Formatter.format(5010019, new Object[] { getLocalName(), "AuthnContextClassRef" }));
					authnContextClassRefs.clear();
					authnContextDeclRefs.clear();
					authnContextComparison	= null;
					return false;
				}
				authnContextClassRefs.add(authnContextClassRef);
			}
			else if ("AuthnContextDeclRef".equals(localName))
			{
				AuthnContextDeclRef authnContextDeclRef = new AuthnContextDeclRef();
				if (! authnContextDeclRef.unmarshall(child, logger))
				{
					logger.fatal(Formatter.format(5010019, new Object[] { getLocalName(), "AuthnContextDeclRef" }));
					authnContextClassRefs.clear();
					authnContextDeclRefs.clear();
					authnContextComparison	= null;
					return false;
				}
				authnContextDeclRefs.add(authnContextDeclRef);
			}
		}

		// Read only after every child parsed, so a failed child leaves it null.
		authnContextComparison = element.getAttributeNS(null, ATTR_COMPARISON);

		return true;
	}

	public String getLocalName()
	{
		return LNAME;
	}
}
