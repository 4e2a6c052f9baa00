/*
 * Carries HTTP parameter names and values inside one XML extension element, with one Parameter
 * child per entry. marshall turns each map entry into a Parameter element, with the name as an
 * attribute and the value as text. unmarshall clears the map and rebuilds it from the matching
 * children. The map is a Hashtable, and getParams hands out the live instance, so changes made
 * through it show up in the next marshall.
 */
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class HttpParameters implements SAMLEncodable, SyskeeperIAMExtension {

	public static final String LNAME = "HttpParameters";
	
	// HTTP parameter names mapped to their values
	private Map params = new Hashtable();

	public HttpParameters() {
	}

	public HttpParameters(Map params) {
		// Entries are copied, and a Hashtable refuses a null key or value with a
		// NullPointerException.
		this.params.putAll(params);
	}
	
	public String getLocalName() {
		return LNAME;
	}
	
	public Element marshall(Document document, Log logger) {
		
		Element element = document.createElementNS(NS, getLocalName());
		element.setPrefix(PX);
		
		element.setAttributeNodeNS(XMLUtil.generateXmlns(document, NS, PX));
		
		if (params != null) {
			// Keys and values are cast to String, and Hashtable iteration order is unspecified, so
			// the order of the child elements is not fixed.
			Iterator i = params.keySet().iterator();
			while (i.hasNext()) {
				String k = (String) i.next();
				Parameter parameter = new Parameter(k, (String) params.get(k));
				element.appendChild(parameter.marshall(document, logger));
			}
		}
		
		return element;		
	}
	
	public boolean unmarshall(Element element, Log logger) {
		params.clear();
		
		// Only element children in NS named Parameter count; if a Name repeats, the last value
		// wins.
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;
			if (!NS.equals(node.getNamespaceURI())) continue;
			if (!Parameter.LNAME.equals(node.getLocalName())) continue;
			
			Parameter _param = new Parameter();
			_param.unmarshall((Element) node, logger);
			params.put(_param.getKey(), _param.getValue());
		}
		
		return true;
	}

	public static class Parameter implements SAMLEncodable {

		public static final String LNAME = "Parameter";		
		public static final String ATTR_NAME = "Name";
		
		private String key;
		private String value;
		
		public Parameter() {
		}
		
		public Parameter(String key, String value) {
			this.key = key;
			this.value = value;
		}
		
		public String getKey() {
			return key;
		}
		
		public String getValue() {
			return value;
		}

		public String getLocalName() {
			return LNAME;
		}

		public Element marshall(Document document, Log logger) {
			// Unlike the outer element, no xmlns attribute is added to a Parameter element.
			Element element = document.createElementNS(NS, getLocalName());
			element.setPrefix(PX);

			element.setAttributeNS(null, ATTR_NAME, key);
			element.appendChild(document.createTextNode(value));
			
			return element;
		}

		/**
		 * Reads the first child's text; an element without a child, as an empty value is
		 * written, yields an empty value. A missing Name attribute yields an empty key.
		 */
		public boolean unmarshall(Element element, Log logger) {
			key = element.getAttributeNS(null, ATTR_NAME);
			value = element.getFirstChild() != null ? element.getFirstChild().getNodeValue() : "";
			
			return true;
		}
		
	}

	public Map getParams() {
		return params;
	}

}
