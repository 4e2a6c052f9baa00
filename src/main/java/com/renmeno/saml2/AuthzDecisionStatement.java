/*
 * Converts an authorization decision statement between its in-memory form and a SAML 2.0
 * assertion-namespace DOM element. marshall needs both a resource and a decision. It builds the
 * element, appends each Action and then each Evidence child in list order, and sets the two
 * attributes. A missing value or a failing child logs a fatal message and yields null. unmarshall
 * clears all state first, collects Action and Evidence children in document order, then reads and
 * checks the attributes. It clears state again on any failure, so a false result never leaves
 * partial data behind.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AuthzDecisionStatement extends Statement {
	/**
	 * Raw lists of Action and Evidence objects; marshall casts each entry, so an entry of another
	 * type would raise a ClassCastException there.
	 */
	protected List actions = new ArrayList();
	protected List evidences = new ArrayList();
	protected URI resource;
	static public final String LNAME="AuthzDecisionStatement";
	static public final String ATTR_RESOURCE="Resource";
	static public final String ATTR_DECISION="Decision";
	protected String decision;
	public Element marshall(Document doc, Log logger) {
		// Both required values are checked before any element is created, so a missing one
		// produces no DOM nodes at all.
		if(resource == null){
			logger.fatal(Formatter.format(5010004, new Object[]{getLocalName(), ATTR_RESOURCE}));
			return null;
		}
		if(decision == null){
			logger.fatal(Formatter.format(5010004, new Object[]{getLocalName(), ATTR_DECISION}));
			return null;
		}
		Element element = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:assertion", "saml"));
		Element _element;
		Iterator actionIterator = actions.iterator();
		while (actionIterator.hasNext()){
			Action action = (Action)actionIterator.next();
			// One failing child abandons the whole element; children appended so far stay only in
			// the discarded element.
			if ((_element = action.marshall(doc, logger)) == null){
				logger.fatal(Formatter.format(5010011, new Object []{
						getLocalName(), "Action"
				}));
				return null;	
			}
			element.appendChild(_element);		
		}
		Iterator evidenceIterator = evidences.iterator();
		while (evidenceIterator.hasNext()){
			Evidence evidence = (Evidence)evidenceIterator.next();
			if ((_element = evidence.marshall(doc, logger)) == null){
				logger.fatal(Formatter.format(5010011, new Object []{
						getLocalName(), "Evidence"
				}));
				return null;	
			}
			element.appendChild(_element);		
		}
		element.setAttributeNS(null, ATTR_RESOURCE, resource.toString());
		element.setAttributeNS(null, ATTR_DECISION, decision);
		return element;
	}
	private void reset(){
		actions.clear();
		evidences.clear();
		resource = null;
		decision = null;
	}
	public boolean unmarshall(Element element, Log logger) {
		Element childElement;
		String nodeName;
		Node childNode;
		// Clearing first keeps values from an earlier unmarshall from mixing with this one.
		reset();
		childNode = element.getFirstChild();
		while (childNode != null){
			// Only element children in the assertion namespace count; text, comments and elements
			// with other names or namespaces are skipped without error.
			if (childNode.getNodeType() == Element.ELEMENT_NODE
					&&"urn:oasis:names:tc:SAML:2.0:assertion".equals(childNode.getNamespaceURI())){
				childElement = (Element) childNode;
				nodeName = childElement.getLocalName();
				if ("Action".equals(nodeName)) {
					Action _action = new Action();
					if (!_action.unmarshall(childElement, logger)) {
						logger.fatal(Formatter.format(5010019, new Object[] {
								getLocalName(), "Action"
						}));
						reset();
						return false;
					}
					actions.add(_action);
				}
				if ("Evidence".equals(nodeName)) {
					Evidence _evidence = new Evidence();
					if (!_evidence.unmarshall(childElement, logger)) {
						logger.fatal(Formatter.format(5010019, new Object[] {
								getLocalName(), "Evidence"
						}));
						reset();
						return false;
					}
					evidences.add(_evidence);
				}
			}
			childNode = childNode.getNextSibling();
		}
		// An absent attribute comes back from getAttributeNS as an empty string, so absent and
		// empty values fail alike.
		String s = element.getAttributeNS(null, ATTR_RESOURCE);
		if (s == null || s.length() == 0){
			logger.fatal(Formatter.format(5010008, new Object[] {
					getLocalName(), ATTR_RESOURCE
			}));
			reset();
			return false;
		}
		// A malformed value fails the whole statement.
		try {
			resource = URI.create(s);
		} catch (IllegalArgumentException e) {
			logger.fatal(Formatter.format(5010035, new Object[] {
					getLocalName(), e.getMessage()
			}));
			reset();
			return false;
		}
		// Any non-empty string is accepted and stored as given; it is not checked against the
		// Decision constants.
		this.decision = element.getAttributeNS(null, ATTR_DECISION);
		if (this.decision == null || this.decision.length() == 0){
			logger.fatal(Formatter.format(5010008, new Object [] {
					getLocalName(), ATTR_DECISION
			}));
			reset();
			return false;
		}
		return true;
	}
	public String getLocalName() {
		return LNAME;
	}
}
