/*
 * Wraps a list of extension objects in one SyskeeperIAMExtensions element. marshall appends each
 * member's element in list order. unmarshall clears the list and rebuilds it: it looks up a class
 * for each child element in NS through Extensions.getClassFor, then creates the object with its
 * no-argument constructor.
 */
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.protocol.Extensions;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SyskeeperIAMExtensions implements SAMLEncodable, SyskeeperIAMExtension {

	public static final String LNAME = "SyskeeperIAMExtensions";
	
	protected List extensions = new ArrayList();	
	/**
	 * Set by marshall to the element most recently built, even when marshall then returns null.
	 */
	protected Element element;

	public SyskeeperIAMExtensions() {		
	}

	public SyskeeperIAMExtensions(SAMLEncodable o) {
		this.extensions.add(o);
	}

	public void addExtension(SAMLEncodable o) {
		extensions.add(o);
	}
	
	public List getExtensions() {
		return extensions;
	}
	
	public Element marshall(Document doc, Log logger) {
		
		element = doc.createElementNS(NS, getLocalName());
		element.setPrefix(PX);
		element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, NS, PX));
		
		Iterator itr = extensions.iterator();
		while (itr.hasNext()) {
			SAMLEncodable encodable = (SAMLEncodable) itr.next();
			Element _encodable = encodable.marshall(doc, logger);
			// A single member that fails to marshall makes the whole container return null.
			if (_encodable == null) {
				logger.fatal(Formatter.format(5010011, new Object[] {getLocalName(), encodable.getLocalName()}));
				return null;
			}
			element.appendChild(_encodable);
		}
		
		return element;
		
	}
	
	public boolean unmarshall(Element element, Log logger) {
		
		extensions.clear();
		
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Text, comments and elements from other namespaces are skipped; an unknown element in
			// NS fails the whole parse.
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			if (!NS.equals(node.getNamespaceURI())) continue;
			
			Element el = (Element) node;
			Class cls = Extensions.getClassFor(el);
			
			if (cls != null) {
				try {
					SAMLEncodable encodable = (SAMLEncodable) cls.newInstance();
					if (encodable.unmarshall(el, logger))
						extensions.add(encodable);
					else {
						logger.fatal(Formatter.format(5010019, new Object[] {getLocalName(), el.getLocalName()}));
						// The loop stops at the first failure, and members added before it stay in
						// the list.
						return false;
					}
				} catch (Exception ex) {
					logger.fatal(Formatter.format(5010000, new Object[] {Formatter.toString(ex)}));
					return false; 
				}
			} else {
				// unknown extension element
				logger.fatal(Formatter.format(5010019, new Object[] {getLocalName(), el.getLocalName()}));
				return false;
			}
		}
		
		return true;
	}
	
	public String getLocalName() {
		return LNAME;
	}
	
}
