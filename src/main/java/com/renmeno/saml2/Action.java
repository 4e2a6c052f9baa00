/*
 * Maps an action string and its required namespace URI to and from a saml:Action element, with the
 * action as text and the namespace as an unqualified attribute. marshall logs and returns null
 * when no namespace is set; unmarshall logs and returns false when the attribute is absent or
 * empty.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * An action as element text, with the required Namespace attribute naming its action namespace,
 * such as Identifiers.RWEDC.
 */
public class Action implements SAMLEncodable {

	public static final String LNAME = "Action";
	public static final String ATTR_NAMESPACE = "Namespace";
	
	protected URI namespace;
	protected String action;
	
	public Action() {
		super();
	}
	
	public Action(URI namespace, String action) {
		this.namespace = namespace;
		this.action = action;
	}
	
	public URI getNamespace() {
		return (this.namespace);
	}
	
	public String getValue() {
		return (this.action);
	}
	
	public Element marshall(Document document, Log logger) {
		if (this.namespace == null) {
			logger.fatal(Formatter.format(5010004, new Object[] {getLocalName(), ATTR_NAMESPACE}));
			return (null);
		}
		Element element = document.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(
			XMLUtil.generateXmlns(
				document, 
				"urn:oasis:names:tc:SAML:2.0:assertion", 
				"saml"));
		// The attribute is set with a null namespace, so it is unqualified, and unmarshall reads
		// it back the same way.
		element.setAttributeNS(null, ATTR_NAMESPACE, this.namespace.toString());
		element.appendChild(document.createTextNode(this.action));
		return (element);
	}
	
	public boolean unmarshall(Element element, Log logger) {
		// getAttributeNS gives an empty string when the attribute is absent, so the length test
		// catches that case.
		String _namespace = element.getAttributeNS(null, ATTR_NAMESPACE);
		if (_namespace == null || _namespace.length() == 0) {
			logger.fatal(Formatter.format(5010008, new Object[] {getLocalName(), ATTR_NAMESPACE}));
			return (false);
		}
		// URI.create throws IllegalArgumentException, rather than the method returning false, when
		// the text is not a valid URI.
		this.namespace = URI.create(_namespace);
		// Reads only the first child node, as Audience does.
		this.action = element.getFirstChild().getNodeValue();
		return (true);
	}
	
	public String getLocalName() {
		return (Action.LNAME);
	}
	
}
