/*
 * Holds Attribute objects inside a query built on the subject query base. marshall gets the base
 * element and appends each attribute in list order. unmarshall clears the list, lets the base
 * check the element, then collects each Attribute child in the assertion namespace. The list is
 * empty whenever unmarshall returns false.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Attribute;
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

public class AttributeQuery
	extends SubjectQueryAbstractType
	implements SAMLEncodable
{
	public static final String LNAME =
		"AttributeQuery";

	protected List attributes;


	//---------------------------------
	//	Constructors.
	//---------------------------------

	public AttributeQuery(String id, Date issueInstant)
	{
		super(id, issueInstant);
		// getAttributes returns this same list, so callers add Attribute objects to it before
		// marshall.
		attributes = new ArrayList();
	}

	//---------------------------------
	//	Getters.
	//---------------------------------

	public List getAttributes()
	{
		return attributes;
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
		Element element, _attribute;

		element = super.marshall( getLocalName(), doc, logger );
		if ( element == null ) return null;

		// Each entry must be an Attribute or the cast throws. With no entries, the element holds
		// only what the base class wrote.
		Iterator itr = attributes.iterator();
		while ( itr.hasNext() ) {
			Attribute attribute = (Attribute)itr.next();
			_attribute = attribute.marshall( doc, logger );
			if ( _attribute == null ) {
				logger.fatal(Formatter.format( 5010011,
					new Object[] {
						getLocalName(),
						"Attribute"
					}
				));
				return null;
			}
			element.appendChild(_attribute);
		}

		return element;
	}

	public boolean unmarshall( Element element, Log logger)
	{
		Node node;

		// Cleared before the base check, so a false result from any step keeps no attributes from
		// an earlier call.
		attributes.clear();
		if ( !super.unmarshall(getLocalName(), element, logger) )
			return false;

		for ( node = element.getFirstChild();
			node != null;
			node = node.getNextSibling() )
		{
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			if (!"urn:oasis:names:tc:SAML:2.0:assertion".equals(
				node.getNamespaceURI())) continue;

			// Other saml children are ignored. Attributes are kept in document order.
			if ("Attribute".equals(node.getLocalName()))
			{
				Attribute attribute = new Attribute();
				if (!attribute.unmarshall((Element)node, logger))
				{
					logger.fatal(Formatter.format( 5010019,
						new Object[] {
							getLocalName(),
							"Attribute"
						}
					));
					// Drops the attributes already read, so a partial list never survives a failed
					// parse.
					attributes.clear();
					return false;
				}

				attributes.add(attribute);
			}
		}

		return true;
	}

	public String getLocalName()
	{
		return LNAME;
	}
}
