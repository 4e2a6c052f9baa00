/*
 * Reads and writes the SAML Conditions element. It holds an optional validity window of two dates,
 * plus at most one each of a generic Condition, AudienceRestriction, OneTimeUse and
 * ProxyRestriction child. unmarshall clears state, walks the children, then parses the NotBefore
 * and NotOnOrAfter attributes with MeanTime, and clears every field again on any failure. marshall
 * writes the set children in a fixed order, followed by whichever dates are set. The generic
 * Condition and the OneTimeUse object come from factory methods rather than constructors; the
 * Condition's class is named by the system property that Condition.getInstance reads.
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

public class Conditions implements SAMLEncodable {
	static public final String LNAME = "Conditions";
	static public final String ATTR_NOTBEFORE = "NotBefore";
	static public final String ATTR_NOTONORAFTER = "NotOnOrAfter";
	/**
	 * Both dates are optional; null means the attribute was absent or empty when read.
	 */
	protected Date notBefore;
	protected Date notOnOrAfter;
	protected Condition condition;
	protected AudienceRestriction audienceRestriction;
	protected OneTimeUse oneTimeUse;
	protected ProxyRestriction proxyRestriction;
	public Date getNotBefore(){
		return notBefore;
	}
	public Date getNotOnOrAfter(){
		return notOnOrAfter;
	}
	private void reset(){
		condition = null;
		audienceRestriction = null;
		oneTimeUse = null;
		proxyRestriction = null;
		notBefore = null;
		notOnOrAfter = null;
	}
	public boolean unmarshall(Element element, Log logger) {
		Element childElement;
		String nodeName;
		Node childNode;
		reset();
		childNode = element.getFirstChild();
		// Each child kind has a single field, so when the same child name appears twice the later
		// one replaces the earlier. Unknown names and other namespaces are ignored.
		while(childNode != null) {
			if(childNode.getNodeType() == Element.ELEMENT_NODE
					&& "urn:oasis:names:tc:SAML:2.0:assertion".equals(childNode.getNamespaceURI())) {
				childElement = (Element) childNode;
				nodeName = childElement.getLocalName();
				if("Condition".equals(nodeName)) {
					// A null result from the factory is treated like a failed unmarshall, so an
					// unset or wrong condition class property rejects the whole Conditions
					// element.
					condition = Condition.getInstance(logger);
					if(condition == null || !condition.unmarshall(childElement, logger)) {
						logger.fatal(Formatter.format(5010019, new Object[] {
								getLocalName(), "Condition"
						}));
						reset();
						return false;
					}
				} else if ("AudienceRestriction".equals(nodeName)) {
					audienceRestriction = new AudienceRestriction();
					if(!audienceRestriction.unmarshall(childElement, logger)) {
						logger.fatal(Formatter.format(5010019, new Object[] {
								getLocalName(), "AudienceRestriction"
						}));
						reset();
						return false;
					}
				} else if ("OneTimeUse".equals(nodeName)) {
					// OneTimeUse also comes from a factory that may return null; null is handled
					// as a parse failure.
					oneTimeUse = OneTimeUse.getInstance(logger);
					if(oneTimeUse == null || !oneTimeUse.unmarshall(childElement, logger)){
						logger.fatal(Formatter.format(5010019, new Object[] {
							getLocalName(), "OneTimeUse"
					}));
					reset();
					return false;
					}
				} else if ("ProxyRestriction".equals(nodeName)) {
					proxyRestriction = new ProxyRestriction();
					if(!proxyRestriction.unmarshall(childElement, logger)) {
						logger.fatal(Formatter.format(5010019, new Object [] {
							getLocalName(), "ProxyRestriction"
					}));
					reset();
					return false;
					}
				}
			}
			childNode = childNode.getNextSibling();
		}
		String s;
		s = element.getAttributeNS(null, ATTR_NOTBEFORE);
		// An absent or empty attribute leaves the date null without error; only a present value
		// that MeanTime cannot parse fails the call.
		if(s != null && s.length() > 0) {
			try {
				notBefore = MeanTime.parseDate(s);
			} catch(ParseException ex) {
				logger.fatal(Formatter.format(5010029, new Object [] {
						getLocalName(), ATTR_NOTBEFORE
				}));
				reset();
				return false;
			}
		}
		s = element.getAttributeNS(null, ATTR_NOTONORAFTER);
		if(s != null && s.length() > 0) {
			try {
				notOnOrAfter = MeanTime.parseDate(s);
			} catch (ParseException ex) {
				logger.fatal(Formatter.format(5010029, new Object [] {
						getLocalName(), ATTR_NOTONORAFTER
				}));
				reset();
				return false;
			}
		}
		return true;
	}
	/**
	 * Returns null, after logging, if a child fails to marshall.
	 */
	public Element marshall(Document doc, Log logger) {
		Element element = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:assertion", "saml"));
		Element _element;
		// Children are written in the order Condition, AudienceRestriction, OneTimeUse,
		// ProxyRestriction, whatever order they were read in; for example, input with
		// ProxyRestriction before AudienceRestriction comes back with the two swapped.
		if(condition != null) {
			if ((_element=condition.marshall(doc, logger)) == null) {
				logger.fatal(Formatter.format(5010011, new Object [] {
						getLocalName(), "Condition"
				}));
				return null;
			}
			element.appendChild(_element);
		}
		if (audienceRestriction != null) {
			if ((_element = audienceRestriction.marshall(doc, logger)) == null) {
				logger.fatal(Formatter.format(5010011, new Object [] {
					getLocalName(), "AudienceRestriction"
				}));
				return null;
			}
			element.appendChild(_element);
		}
		if (oneTimeUse != null) {
			if ((_element = oneTimeUse.marshall(doc, logger)) == null) {
				logger.fatal(Formatter.format(5010011, new Object [] {
					getLocalName(), "OneTimeUse"
				}));
				return null;
			}
			element.appendChild(_element);
		}
		if (proxyRestriction != null) {
			if ((_element = proxyRestriction.marshall(doc, logger)) == null) {
				logger.fatal(Formatter.format(5010011, new Object [] {
					getLocalName(), "ProxyRestriction"
				}));
				return null;
			}
			element.appendChild(_element);
		}
		// Dates are written with MeanTime.formatDate, the counterpart of the parser used in
		// unmarshall.
		if(notBefore != null)
			element.setAttributeNS(null, ATTR_NOTBEFORE, MeanTime.formatDate(notBefore));
		if(notOnOrAfter != null)
			element.setAttributeNS(null, ATTR_NOTONORAFTER, MeanTime.formatDate(notOnOrAfter));
		return element;
	}
	public String getLocalName() {
		return LNAME;
	}
}
