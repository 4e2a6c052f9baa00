/*
 * Wraps one Artifact in a protocol request built on the shared request base. marshall gets the
 * element for this local name from the base class and appends the artifact's own element.
 * unmarshall lets the base class check the element, then reads the first Artifact child in the
 * protocol namespace. A failure is logged and gives null from marshall or false from unmarshall.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;

import java.util.Date;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * SAML 프로토콜의 ArtifactResolve 엘리먼트를 처리한다.
 */
public class ArtifactResolve
	extends RequestAbstractType
	implements SAMLEncodable
{
	/** 이 엘리먼트의 로컬네임 */
	public static final String LNAME =
		"ArtifactResolve";

	/** 아티팩트 */
	protected Artifact	artifact;

	//---------------------------------
	//
	//	Constructors.
	//
	//---------------------------------

	/** 아무 기능도 하지 않는다. */
	public ArtifactResolve()
	{
	}

	/**
	 * 아티팩트, ID, 그리고 발행시간(필수)만을 이용하여 엘리먼트를 생성한다.
	 * @param	artifact	아티팩트(필수)
	 * @param	id		아이디(필수;고유하여야 함)
	 * @param	issueInstant	발행시간(필수)
	 */
	public ArtifactResolve(
		Artifact	artifact,
		String		id,
		Date		issueInstant)
	{
		// The base class keeps the id and issue instant. A null artifact is stored as it is, and
		// marshall then refuses to build.
		super(id, issueInstant);
		this.artifact= artifact;
	}

	//---------------------------------
	//	Getters.
	//---------------------------------

	/**
	 * Returns the artifact.
	 */
	public Artifact getArtifact()
	{
		return artifact;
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
	public Element marshall(
		Document	doc, Log	logger)
	{
		Element element, _artifact;

		// Checked before the base marshall is called, so a missing artifact yields null without
		// any element being made.
		if ( artifact == null ) {
			logger.fatal(Formatter.format( 5010004,
				new Object[] {
					getLocalName(),
					Artifact.LNAME
				}
			));
			return null;
		}

		element = super.marshall( getLocalName(), doc, logger );
		if ( element == null ) return null;

		_artifact = artifact.marshall( doc, logger );
		if ( _artifact == null ) {
			logger.fatal(Formatter.format( 5010011,
				new Object[] {
					getLocalName(),
					"StatusCode"
				}
			));
			return null;
		}

		element.appendChild(_artifact);

		return element;
	}

	public boolean unmarshall( Element element, Log logger)
	{
		Node node;

		// Cleared first, so a failed parse never keeps the artifact from an earlier call.
		artifact = null;

		if (!super.unmarshall(getLocalName(), element, logger))
			return false;

		// Only the first Artifact child in the protocol namespace is used. The method returns as
		// soon as that child is handled, so later Artifact children are never read.
		for ( node = element.getFirstChild();
			node != null;
			node = node.getNextSibling() )
		{
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			if (!node.getNamespaceURI().equals(
				"urn:oasis:names:tc:SAML:2.0:protocol")) continue;
			if (!node.getLocalName().equals(
				Artifact.LNAME)) continue;

			artifact = new Artifact();
			if (!artifact.unmarshall((Element)node, logger))
			{
				logger.fatal(Formatter.format( 5010019,
					new Object[] {
						getLocalName(),
						Artifact.LNAME
					}
				));
				return false;
			}

			return true;
		}
		// Reached when no matching child exists: the result is false, nothing is logged here, and
		// artifact stays null.
		return false;
	}

	public String getLocalName()
	{
		return LNAME;
	}
}
