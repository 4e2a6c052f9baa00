/*
 * Extends the subject query base with an optional RequestedAuthnContext child and an optional
 * SessionIndex attribute. marshall writes each one only when its field is non-null. unmarshall
 * resets both fields, lets the base check the element, then reads the child before the attribute.
 * Of the methods shown, only unmarshall sets these two fields.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AuthQuery
	extends SubjectQueryAbstractType
	implements SAMLEncodable
{
	public static final String LNAME =
		"AuthQuery";

	public static final String ATTR_SESSIONINDEX =
		"SessionIndex";

	protected RequestedAuthnContext requestedAuthnContext;

	protected String sessionIndex;

	//---------------------------------
	//	Constructors.
	//---------------------------------

	public AuthQuery()
	{
	}

	public AuthQuery(String id, Date issueInstant)
	{
		// Leaves both optional fields null, so marshall right after construction writes neither
		// the child nor SessionIndex.
		super(id, issueInstant);
	}

	//---------------------------------
	//	Getters.
	//---------------------------------

	public RequestedAuthnContext getRequestedAuthnContext()
	{
		return requestedAuthnContext;
	}

	public String getSessionIndex()
	{
		return sessionIndex;
	}

	//---------------------------------
	//
	//	Detailed implementation.
	//
	//---------------------------------

	/*-- From SAMLEncodable. --*/

	public Element marshall(Document doc, Log logger)
	{
		Element element, _requestedAuthnContext;

		element = super.marshall( getLocalName(), doc, logger );
		if ( element == null ) return null;

		// A null context is left out. A non-null context that fails to marshall fails the whole
		// element.
		if ( requestedAuthnContext != null ) {
			_requestedAuthnContext = requestedAuthnContext.marshall( doc, logger );
			if ( _requestedAuthnContext == null ) {
				logger.fatal(Formatter.format(5010011,
					new Object[] {
						getLocalName(),
						"RequestedAuthnContext"
					}
				));
				return null;
			}

			element.appendChild( _requestedAuthnContext );
		}

		// Set with no namespace, which matches the null-namespace lookup in unmarshall.
		if ( sessionIndex != null )
			element.setAttributeNS(
				null, ATTR_SESSIONINDEX, sessionIndex );

		return element;
	}

	public boolean unmarshall( Element element, Log logger)
	{
		// Both fields are reset first, so a false result never keeps values from an earlier parse.
		requestedAuthnContext = null;
		sessionIndex = null;

		if ( !super.unmarshall( getLocalName(), element, logger ) )
			return false;

		Element _requestedAuthnContext =
			XMLUtil.getFirstChildElement(element,
				"urn:oasis:names:tc:SAML:2.0:protocol", "RequestedAuthnContext");

		// When XMLUtil finds no such child, the field stays null and parsing goes on.
		if (_requestedAuthnContext != null)
		{
			requestedAuthnContext = new RequestedAuthnContext();
			if (!requestedAuthnContext.unmarshall(_requestedAuthnContext, logger)) {
				logger.fatal(Formatter.format(5010019,
					new Object[] {
						getLocalName(),
						"RequestedAuthnContext"
					}
				));
				requestedAuthnContext = null;
				sessionIndex = null;
				return false;
			}
		}

		// Read after the child, so if the child fails, the method returns with sessionIndex still
		// null. An absent attribute leaves it null too.
		if ( element.hasAttributeNS( null, ATTR_SESSIONINDEX ) )
			sessionIndex = element.getAttributeNS(
				null, ATTR_SESSIONINDEX);

		return true;
	}

	public String getLocalName()
	{
		return LNAME;
	}
}
