/*
 * Models a SAML 2.0 authentication statement: a required AuthnContext and AuthnInstant, plus an
 * optional SubjectLocality, SessionIndex and SessionNotOnOrAfter, converted to and from a
 * saml:AuthnStatement element. unmarshall reads the child elements first, then checks that an
 * AuthnContext was found, then parses the attributes. Any failure clears all fields through reset
 * before it returns false. marshall checks the two required values before building anything,
 * writes SubjectLocality ahead of AuthnContext, and formats both timestamps with MeanTime.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.MeanTime;
import com.renmeno.saml2.util.XMLUtil;

import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AuthnStatement extends Statement {
	
	public static final String LNAME = "AuthnStatement";
	
	/**
	 * These attributes are read and written with a null namespace, so they are unqualified on the
	 * element.
	 */
	public static final String ATTR_AUTHNINSTANT 			= "AuthnInstant";
	public static final String ATTR_SESSIONINDEX 			= "SessionIndex";
	public static final String ATTR_SESSIONNOTONORAFTER 	= "SessionNotOnOrAfter";
	
	 /* REQUIRED */
	protected AuthnContext authnContext;
	protected Date authnInstant;
	
	/* OPTIONAL */
	protected SubjectLocality subjectLocality;
	protected String sessionIndex;
	protected Date sessionNotOnOrAfter;
	
	public AuthnStatement() {
		super();
	}

	/**
	 * Clears every field so a failed or repeated unmarshall keeps nothing from earlier input.
	 */
	private void reset() {
		this.authnContext = null;
		this.subjectLocality = null;
		this.authnInstant = null;
		this.sessionNotOnOrAfter = null;
		this.sessionIndex = null;
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#unmarshall(org.w3c.dom.Element, org.apache.commons.logging.Log)
	 */
	public boolean unmarshall(Element element, Log logger) {
		reset();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE || 
				!"urn:oasis:names:tc:SAML:2.0:assertion".equals(node.getNamespaceURI())) {
				continue;
			}
			Element n = (Element) node;
			String nm = n.getLocalName();
			// SubjectLocality is matched by its literal name. A repeated child of either kind
			// replaces the earlier one, and other assertion elements are ignored.
			if ("SubjectLocality".equals(nm)) {
				this.subjectLocality = new SubjectLocality();
				if (!this.subjectLocality.unmarshall(n, logger)) {
					logger.fatal(
						Formatter.format(
							5010019,
							new Object[] {getLocalName(), "SubjectLocality"}));
					reset();
					return (false);
				}
			} else if (AuthnContext.LNAME.equals(nm)) {
				this.authnContext = new AuthnContext();
				if (!this.authnContext.unmarshall(n, logger)) {
					logger.fatal(
						Formatter.format(
							5010019,
							new Object[] {getLocalName(), AuthnContext.LNAME}));
					reset();
					return (false);
				}
			}
		}
		// Checked after the loop because the AuthnContext may appear anywhere among the children.
		if (this.authnContext == null) {
			logger.fatal(
				Formatter.format(
					5010032,
					new Object[] {AuthnStatement.LNAME, AuthnContext.LNAME}));
			reset();
			return (false);
		}
		// DOM returns an empty string for an absent attribute, so the length check catches both a
		// missing and an empty AuthnInstant.
		String _authnInstant = element.getAttributeNS(null, ATTR_AUTHNINSTANT);
		if (_authnInstant == null || _authnInstant.length() == 0) {
			logger.fatal(
				Formatter.format(
					5010003,
					new Object[] {element.getLocalName(), ATTR_AUTHNINSTANT}));
			reset();
			return (false);
		}
		try {
			// A value MeanTime cannot parse fails the whole statement, not just this attribute.
			this.authnInstant = MeanTime.parseDate(_authnInstant);
		} catch (ParseException ex) {
			logger.fatal(
				Formatter.format(
					5010029,
					new Object[] {getLocalName(), ATTR_AUTHNINSTANT}));
			reset();
			return (false);
		}
		// An absent SessionIndex stays null, so marshall does not write it.
		if (element.hasAttributeNS(null, ATTR_SESSIONINDEX))
			this.sessionIndex = element.getAttributeNS(null, ATTR_SESSIONINDEX);
		// Absent or empty means no session end is set; a value that is present but cannot be
		// parsed is still an error.
		String _sessionNotOnOrAfter = element.getAttributeNS(null, ATTR_SESSIONNOTONORAFTER);
		if (_sessionNotOnOrAfter != null && _sessionNotOnOrAfter.length() > 0) {
			try {
				this.sessionNotOnOrAfter = MeanTime.parseDate(_sessionNotOnOrAfter);
			} catch (ParseException ex) {
				logger.fatal(
					Formatter.format(
						5010029,
						new Object[] {getLocalName(), ATTR_SESSIONNOTONORAFTER}));
				reset();
				return (false);
			}
		}
		return (true);
	}
	
	/**
	 * Sets only the two required values; the optional ones start null and are added with the
	 * setters.
	 */
	public AuthnStatement(AuthnContext authnContext, Date authnInstant) {
		this.authnContext = authnContext;
		this.authnInstant = authnInstant;
	}
	
	public void setSubjectLocality(SubjectLocality subjectLocality) {
		this.subjectLocality = subjectLocality;
	}
	
	public void setSessionIndex(String sessionIndex) {
		this.sessionIndex = sessionIndex;
	}
	
	public void setSessionNotOnOrAfter(Date sessionNotOnOrAfter) {
		this.sessionNotOnOrAfter = sessionNotOnOrAfter;
	}
	
	public SubjectLocality getSubjectLocality() {
		return (this.subjectLocality);
	}
	
	public AuthnContext getAuthnContext() {
		return (this.authnContext);
	}
	
	public Date getAuthnInstant() {
		return (this.authnInstant);
	}
	
	public String getSessionIndex() {
		return (this.sessionIndex);
	}
	
	public Date getSessionNotOnOrAfter() {
		return (this.sessionNotOnOrAfter);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#marshall(org.w3c.dom.Document, org.apache.commons.logging.Log)
	 */
	public Element marshall(Document document, Log logger) {
		// Both required values are checked before any node is created, so a failure here builds
		// nothing.
		if (this.authnContext == null) {
			logger.fatal(
				Formatter.format(
					5010004,
					new Object[] {getLocalName(), AuthnContext.LNAME}));
			return (null);
		}
		if (this.authnInstant == null) {
			logger.fatal(
				Formatter.format(
					5010004,
					new Object[] {getLocalName(), ATTR_AUTHNINSTANT}));
			return (null);
		}
		Element element = document.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(
			XMLUtil.generateXmlns(
				document, 
				"urn:oasis:names:tc:SAML:2.0:assertion", 
				"saml"));
		// SubjectLocality is placed before AuthnContext in the child order.
		if (this.subjectLocality != null) {
			Element _subjectLocality = this.subjectLocality.marshall(document, logger);
			if (_subjectLocality == null) {
				logger.fatal(
					Formatter.format(
						5010011,
						new Object[] {getLocalName(), "SubjectLocality"}));
				return (null);
			}
			element.appendChild(_subjectLocality);
		}
		Element _authnContext = this.authnContext.marshall(document, logger);
		if (_authnContext == null) {
			logger.fatal(
				Formatter.format(
					5010011,
					new Object[] {getLocalName(), AuthnContext.LNAME}));
			return (null);
		}
 		element.appendChild(_authnContext);
 		// AuthnInstant is written in every case, since the check above ensures it is set.
 		element.setAttributeNS(null, ATTR_AUTHNINSTANT, MeanTime.formatDate(this.authnInstant));
		// An empty SessionIndex is still written, because only null suppresses it.
		if (this.sessionIndex != null) {
			element.setAttributeNS(null, ATTR_SESSIONINDEX, this.sessionIndex);
		}
		if (this.sessionNotOnOrAfter != null) {
			element.setAttributeNS(null, ATTR_SESSIONNOTONORAFTER, MeanTime.formatDate(this.sessionNotOnOrAfter));
		}
		return (element);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#getLocalName()
	 */
	public String getLocalName() {
		return (AuthnStatement.LNAME);
	}
	
}
