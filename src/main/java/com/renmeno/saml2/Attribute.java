/*
 * Converts a SAML attribute between fields and a saml:Attribute element. marshall requires a name,
 * writes each AttributeValue as a child in list order, and then writes the Name, NameFormat and
 * FriendlyName attributes, giving null if any value fails. unmarshall clears all fields and reads
 * only AttributeValue children in the assertion namespace, then requires a non-empty Name; any
 * failure clears the fields again and returns false.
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

/**
 * An attribute with a required Name, optional NameFormat and FriendlyName, and AttributeValue
 * children whose class comes from AttributeValue.getInstance.
 */
public class Attribute implements SAMLEncodable {

	public static final String LNAME = "Attribute";
	public static final String ATTR_NAME = "Name";
	public static final String ATTR_NAMEFORMAT = "NameFormat";
	public static final String ATTR_FRIENDLYNAME = "FriendlyName";
	
	protected String name;
	protected URI nameFormat;
	protected String friendlyName;
	/**
	 * Holds AttributeValue objects in document order; marshall casts each entry to AttributeValue.
	 */
	protected List attributeValues = new ArrayList();
	
	public Attribute() {
		super();
	}
	
	public Attribute(String name) {
		this.name = name;
	}
	
	public String getName() {
		return (this.name);
	}
	
	public URI getNameFormat() {
		return (this.nameFormat);
	}
	
	public void setNameFormat(URI nameFormat) {
		this.nameFormat = nameFormat;
	}
	
	public String getFriendlyName() {
		return (this.friendlyName);
	}
	
	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}
	
	/**
	 * Returns the live list of AttributeValue objects.
	 */
	public List getAttributeValues() {
		return (this.attributeValues);
	}
	
	/**
	 * Runs at the start of unmarshall and on every failure, so a false result never leaves values
	 * from earlier or partial input.
	 */
	private void reset() {
		this.name = null;
		this.nameFormat = null;
		this.friendlyName = null;
		this.attributeValues.clear();
	}
	
	public Element marshall(Document document, Log logger) {
		if (this.name == null) {
			logger.fatal(Formatter.format(5010004, new Object[] {getLocalName(), ATTR_NAME}));
			return (null);
		}
		Element element = document.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(
			XMLUtil.generateXmlns(
				document, 
				"urn:oasis:names:tc:SAML:2.0:assertion", 
				"saml"));
		for (Iterator itr = this.attributeValues.iterator(); itr.hasNext();) {
			AttributeValue attributeValue = (AttributeValue) itr.next();
			Element _attributeValue = attributeValue.marshall(document, logger);
			if (_attributeValue == null) {
				logger.fatal(
					Formatter.format(
						5010011,
						new Object[] {getLocalName(), AttributeValue.LNAME}));
				return (null);
			}
			element.appendChild(_attributeValue);
		}
		element.setAttributeNS(null, ATTR_NAME, this.name);
		// Optional attributes are written only when set, so null means omitted rather than empty.
		if (this.nameFormat != null)
			element.setAttributeNS(null, ATTR_NAMEFORMAT, this.nameFormat.toString());
		if (this.friendlyName != null)
			element.setAttributeNS(null, ATTR_FRIENDLYNAME, this.friendlyName);
		return (element);
	}
	
	public boolean unmarshall(Element element, Log logger) {
		reset();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Other elements, text and comments are skipped without error; e.g. a child saml:Foo
			// is ignored.
			if (node.getNodeType() != Node.ELEMENT_NODE || 
				!"urn:oasis:names:tc:SAML:2.0:assertion".equals(node.getNamespaceURI()) ||
				!AttributeValue.LNAME.equals(node.getLocalName())) {
				continue;
			}
			// The concrete class comes from the system property read by AttributeValue.getInstance.
			AttributeValue attributeValue = AttributeValue.getInstance(logger);
			// A null instance, when getInstance cannot supply one, fails the same way as a value
			// that does not parse.
			if (attributeValue == null || !attributeValue.unmarshall((Element) node, logger)) {
				logger.fatal(
					Formatter.format(
						5010019,
						new Object[] {getLocalName(), AttributeValue.LNAME}));
				reset();
				return (false);
			}
			this.attributeValues.add(attributeValue);
		}
		// Values are read before Name is checked, so a missing Name also discards the values
		// already parsed, through reset.
		String _name = element.getAttributeNS(null, ATTR_NAME);
		if (_name == null || _name.length() == 0) {
			logger.fatal(Formatter.format(5010008, new Object[] {getLocalName(), ATTR_NAME}));
			reset();
			return (false);
		}
		this.name = _name;
		// getAttributeNS gives empty strings for absent attributes, and the length tests keep
		// those fields null; a NameFormat that is not a valid URI makes URI.create throw instead
		// of the method returning false.
		String _nameFormat = element.getAttributeNS(null, ATTR_NAMEFORMAT);
		if (_nameFormat != null && _nameFormat.length() > 0)
			this.nameFormat = URI.create(_nameFormat);
		String _friendlyName = element.getAttributeNS(null, ATTR_FRIENDLYNAME);
		if (_friendlyName != null && _friendlyName.length() > 0)
			this.friendlyName = _friendlyName;
		return (true);
	}
	
	public String getLocalName() {
		return (Attribute.LNAME);
	}
	
}
