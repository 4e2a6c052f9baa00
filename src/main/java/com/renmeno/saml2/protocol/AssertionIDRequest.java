/*
 * Carries a list of AssertionIDRef objects inside a request built on the shared request base.
 * marshall gets the base element and appends one child per list entry, in list order. unmarshall
 * fills the list from AssertionIDRef children in the assertion namespace, in document order. Any
 * child that fails to convert makes the whole call fail.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.AssertionIDRef;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AssertionIDRequest
	extends RequestAbstractType
	implements SAMLEncodable
{
	public static final String LNAME = "AssertionIDRequest";
	protected List assertionIDRefs;

	//---------------------------------
	// Constructors.
	//---------------------------------

	public AssertionIDRequest(String id, Date issueInstant)
	{
		super(id, issueInstant);
		// marshall reads this live list and unmarshall fills it. getAssertionIDRefs hands out this
		// same list, so callers add references through it.
		assertionIDRefs = new ArrayList();
	}

	//---------------------------------
	//	Getters.
	//---------------------------------

	public List getAssertionIDRefs()
	{
		return assertionIDRefs;
	}

	//---------------------------------
	//
	//	Detailed implementation.
	//
	//---------------------------------

	/*-- From SAMLEncodable --*/

	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#marshall(
	 * 	org.w3c.dom.Document, org.apache.commons.logging.Log)
	 */
	public Element marshall(Document doc, Log logger)
	{
		Element element, _assertionIDRef;

		element = super.marshall( getLocalName(), doc, logger );
		if ( element == null ) return null;
		// Every entry is cast to AssertionIDRef, so an entry of any other type throws
		// ClassCastException. An empty list gives an element with no such children.
		Iterator itr = assertionIDRefs.iterator();
		while ( itr.hasNext() ) {
			AssertionIDRef assertionIDRef = (AssertionIDRef)itr.next();
			_assertionIDRef = assertionIDRef.marshall( doc, logger);
			if ( _assertionIDRef == null ) {
				logger.fatal(Formatter.format( 5010011,
					new Object[] {
						getLocalName(),
						"AssertionIDRef"
					}
				));
				// One failing child discards the element already built, so the caller gets null
				// rather than a partial request.
				return null;
			}
			element.appendChild(_assertionIDRef);
		}

		return element;
	}

	public boolean unmarshall( Element element, Log logger)
	{
		// Cleared first so that a failure never leaves references from an earlier call.
		assertionIDRefs.clear();
		if ( !super.unmarshall(getLocalName(), element, logger) )
			return false;

		for ( Node node = element.getFirstChild();
			node != null;
			node = node.getNextSibling() )
		{
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			// Children outside the assertion namespace, and assertion children with any other
			// local name, are skipped without error.
			if (!"urn:oasis:names:tc:SAML:2.0:assertion".equals(
				node.getNamespaceURI())) continue;

			if ("AssertionIDRef".equals(node.getLocalName()))
			{
				AssertionIDRef assertionIDRef = new AssertionIDRef();
				if (!assertionIDRef.unmarshall((Element)node, logger))
				{
					logger.fatal(Formatter.format( 5010019,
						new Object[] {
							getLocalName(),
							"AssertionIDRef"
						}
					));
					assertionIDRefs.clear();
					return false;
				}

				assertionIDRefs.add(assertionIDRef);
			}
		}

		return true;
	}

	public String getLocalName()
	{
		return LNAME;
	}
}
