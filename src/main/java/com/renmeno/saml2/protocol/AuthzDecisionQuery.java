/*
 * Builds and reads an authorization decision query on the subject query base. It has a required
 * Resource URI attribute, a list of Action children and an optional Evidence child. marshall needs
 * a resource, gets the base element, appends the actions in list order and then the evidence.
 * unmarshall clears the fields, collects Action and Evidence children in the assertion namespace,
 * then requires and parses Resource. Every failure is logged and leaves the fields cleared.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Action;
import com.renmeno.saml2.Evidence;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AuthzDecisionQuery
	extends SubjectQueryAbstractType
	implements SAMLEncodable
{
	public static final String LNAME =
		"AuthzDecisionQuery";

	public static final String ATTR_RESOURCE =
		"Resource";

	protected List actions;

	protected Evidence evidence;

	protected URI resource;

	//---------------------------------
	//	Constructors.
	//---------------------------------

	public AuthzDecisionQuery()
	{
		actions = new ArrayList();
	}

	/**
	 * Only this constructor sets the resource. The no-argument constructor leaves it null, so
	 * marshall on such an instance fails until unmarshall fills it.
	 */
	public AuthzDecisionQuery(String id, Date issueInstant,
		URI resource)
	{
		super(id, issueInstant);
		actions = new ArrayList();
		this.resource = resource;
	}

	//---------------------------------
	//	Getters.
	//---------------------------------

	public List getActions()
	{
		return actions;
	}

	public Evidence getEvidence()
	{
		return evidence;
	}

	public URI getResource()
	{
		return resource;
	}

	//---------------------------------
	//
	//	Detailed implementation.
	//
	//---------------------------------


	/*-- From SAMLEncodable --*/

	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#marshall(
	 *  org.w3c.dom.Document, org.apache.commons.logging.Log)
	 */
	public Element marshall(Document doc, Log logger)
	{
		Element element, _action, _evidence;

		// Checked before the base marshall is called, so a missing resource yields null with no
		// element made.
		if ( resource == null ) {
			logger.fatal(Formatter.format( 5010004,
				new Object[] {
					getLocalName(),
					ATTR_RESOURCE
				}
			));
			return null;
		}

		element = super.marshall( getLocalName(), doc, logger );
		if ( element == null ) return null;

		// An empty list adds no Action children. Each entry must be an Action or the cast throws.
		if ( actions.size() > 0 ) {
			Iterator itr = actions.iterator();
			while ( itr.hasNext() ) {
				Action action = (Action)itr.next();
				_action = action.marshall( doc, logger );
				if ( _action == null ) {
					logger.fatal(Formatter.format( 5010011,
						new Object[] {
							getLocalName(),
							"Action"
						}
					));
					return null;
				}

				element.appendChild(_action);
			}
		}

		if ( evidence != null ) {
			_evidence = evidence.marshall(
				doc, logger );
			if ( _evidence == null ) {
				logger.fatal(Formatter.format( 5010011,
					new Object[] {
						getLocalName(),
						"Evidence"
					}
				));
				return null;
			}

			element.appendChild(_evidence);
		}

		// Set after all children and with no namespace, which matches the lookup in unmarshall.
		element.setAttributeNS(null, ATTR_RESOURCE,
			resource.toString());

		return element;
	}

	/**
	 * Clears the current list in place, so a list already handed out by getActions is emptied too.
	 */
	private void reset()
	{
		evidence	= null;
		resource	= null;
		actions.clear();
	}

	public boolean unmarshall( Element element, Log logger)
	{

		reset();

		if ( !super.unmarshall( getLocalName(), element, logger ) ) {
			reset();
			return false;
		}

		// From here, actions go into a new list object, and later getActions calls return this
		// one.
		actions = new ArrayList();
		for ( Node node = element.getFirstChild() ;
			node != null ;
			node = node.getNextSibling() )
		{
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			if (!"urn:oasis:names:tc:SAML:2.0:assertion".equals(
				node.getNamespaceURI())) continue;

			if ("Action".equals(node.getLocalName()))
			{
				Action action = new Action();
				if (!action.unmarshall((Element)node, logger))
				{
					logger.fatal(Formatter.format( 5010019,
						new Object[] {
							getLocalName(),
							"Action"
						}
					));
					reset();
					return false;
				}

				actions.add(action);
			}
			else if ("Evidence".equals(
				node.getLocalName()))
			{
				// A second Evidence child replaces the first, so only the last one read is kept.
				evidence = new Evidence();
				if (!evidence.unmarshall(
					(Element)node, logger))
				{
					logger.fatal(Formatter.format( 5010019,
						new Object[] {
							getLocalName(),
							"Evidence"
						}
					));
					reset();
					return false;
				}
			}
		}


		String _resource = element.getAttributeNS(
			null, ATTR_RESOURCE);
		// DOM returns an empty string for an absent attribute, so an absent Resource and an empty
		// one both fail the parse and clear every field.
		if (_resource == null || _resource.length() == 0)
		{
			logger.fatal(Formatter.format(
				5010003,
				new Object[] {
					element.getLocalName(),
					ATTR_RESOURCE
				}
			));

			reset();
			return false;
		}

		// Text that is not a valid URI fails the whole parse.
		try {
			resource = URI.create(_resource);
		}
		catch (IllegalArgumentException e) {
			logger.fatal(Formatter.format( 5010035,
				new Object[] { getLocalName(), e.getMessage() }));
			reset();
			return false;
		}

		// At this point resource is set, and actions holds every Action child in document order.
		return true;
	}

	public String getLocalName()
	{
		return LNAME;
	}
}
