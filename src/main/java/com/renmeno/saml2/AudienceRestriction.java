/*
 * Holds an ordered list of Audience values and converts it to and from a saml:AudienceRestriction
 * element in the SAML 2.0 assertion namespace. marshall writes one child per stored Audience in
 * list order, and unmarshall rebuilds the list from matching child elements. Both stop at the
 * first child that fails.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AudienceRestriction implements ConditionAbstractType, SAMLEncodable {

	public static final String LNAME = "AudienceRestriction";
	
	/**
	 * Entries are cast to Audience in marshall, so anything else placed here throws there.
	 */
	protected List audiences;
	
	public AudienceRestriction() {
		super();
		this.audiences = new ArrayList();
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#marshall(org.w3c.dom.Document, org.apache.commons.logging.Log)
	 */
	public Element marshall(Document document, Log logger) {
		Element element = document.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(
			XMLUtil.generateXmlns(
				document, 
				"urn:oasis:names:tc:SAML:2.0:assertion", 
				"saml"));
		// An empty list yields an element with no children, not a failure.
		for (Iterator itr = this.audiences.iterator(); itr.hasNext();) {
			Audience audience = (Audience) itr.next();
			Element _audience = audience.marshall(document, logger);
			if (_audience == null) {
				logger.fatal(
					Formatter.format(
						5010011,
						new Object[] {getLocalName(), Audience.LNAME}));
				return (null);
			}
			element.appendChild(_audience);
		}
		return (element);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#unmarshall(org.w3c.dom.Element, org.apache.commons.logging.Log)
	 */
	public boolean unmarshall(Element element, Log logger) {
		// Clearing first means a reused object never keeps audiences from an earlier parse.
		this.audiences.clear();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE || 
				!"urn:oasis:names:tc:SAML:2.0:assertion".equals(node.getNamespaceURI())) {
				continue;
			}
			Element n = (Element) node;
			String nm = n.getLocalName();
			// Assertion-namespace elements with any other local name are skipped without error.
			if (Audience.LNAME.equals(nm)) {
				Audience audience = new Audience();
				if (!audience.unmarshall(n, logger)) {
					logger.fatal(
						Formatter.format(
							5010019,
							new Object[] {getLocalName(), Audience.LNAME}));
					// On failure the list is emptied, so callers never see a partial set of
					// audiences.
					this.audiences.clear();
					return (false);
				}
				this.audiences.add(audience);
			}
		}
		return (true);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#getLocalName()
	 */
	public String getLocalName() {
		return (AudienceRestriction.LNAME);
	}

}
