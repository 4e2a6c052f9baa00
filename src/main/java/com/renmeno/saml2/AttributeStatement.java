/*
 * Converts an attribute statement between two lists and a saml:AttributeStatement element,
 * stopping at the first child that fails to marshall. unmarshall clears both lists, then parses
 * assertion-namespace children by local name into the matching list, and hands the stored key to
 * each EncryptedAttribute first. Other elements are skipped, and any failure clears both lists and
 * returns false.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.security.Key;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Statement holding Attribute and EncryptedAttribute children, each kept in its own list.
 */
public class AttributeStatement extends Statement {
	static public final String LNAME = "AttributeStatement";
	protected List attributes = new ArrayList();
	protected List encryptedAttributes = new ArrayList();
	/**
	 * The key is not cleared by reset, so it stays set across repeated unmarshall calls.
	 */
	protected Key key;
	/**
	 * Returns the live list of Attribute objects.
	 */
	public List getAttributes() {
		return attributes;
	}
	/**
	 * Returns the live list of EncryptedAttribute objects.
	 */
	public List getEncryptedAttributes() {
		return encryptedAttributes;
	}
	/**
	 * Set this before unmarshall, because each EncryptedAttribute child receives the key before it
	 * is parsed.
	 */
	public void setKeyDecryptionKey(Key key) {
		this.key = key;
	}
	/**
	 * Plain attributes are written before encrypted ones. Returns null, after logging, if any
	 * child fails to marshall.
	 */
	public Element marshall(Document doc, Log logger) {
		Element element = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:assertion", "saml"));
		Element _element;
		for (Iterator itr = attributes.iterator(); itr.hasNext();) {
			Attribute attribute = (Attribute) itr.next();
			if ((_element = attribute.marshall(doc, logger)) == null) {
				logger.fatal(Formatter.format(5010011, new Object[] {getLocalName(), Attribute.LNAME}));
				return null;
			}
			element.appendChild(_element);
		}
		for (Iterator itr = encryptedAttributes.iterator(); itr.hasNext();) {
			EncryptedAttribute encryptedAttribute = (EncryptedAttribute) itr.next();
			if ((_element = encryptedAttribute.marshall(doc, logger)) == null) {
				logger.fatal(Formatter.format(5010011, new Object[] {getLocalName(), EncryptedAttribute.LNAME}));
				return null;
			}
			element.appendChild(_element);
		}
		return element;
	}
	/**
	 * Called at the start of unmarshall and on each failure, so a false return leaves both lists
	 * empty rather than half filled.
	 */
	private void reset() {
		attributes.clear();
		encryptedAttributes.clear();
	}
	public boolean unmarshall(Element element, Log logger) {
		reset();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node.getNodeType() != Node.ELEMENT_NODE
					|| !"urn:oasis:names:tc:SAML:2.0:assertion".equals(node.getNamespaceURI()))
				continue;
			Element childElement = (Element) node;
			String nodeName = childElement.getLocalName();
			// Order is kept within each list, but the interleaving of the two kinds is lost; e.g.
			// input Encrypted, Attribute, Encrypted marshalls back as Attribute, Encrypted,
			// Encrypted.
			if (Attribute.LNAME.equals(nodeName)) {
				Attribute attribute = new Attribute();
				if (!attribute.unmarshall(childElement, logger)) {
					logger.fatal(Formatter.format(5010019, new Object[] {getLocalName(), Attribute.LNAME}));
					reset();
					return false;
				}
				attributes.add(attribute);
			} else if (EncryptedAttribute.LNAME.equals(nodeName)) {
				EncryptedAttribute encryptedAttribute = new EncryptedAttribute();
				// initDecrypt runs before unmarshall; if setKeyDecryptionKey was never called, the
				// key passed here is null.
				encryptedAttribute.initDecrypt(key);
				if (!encryptedAttribute.unmarshall(childElement, logger)) {
					logger.fatal(Formatter.format(5010019, new Object[] {getLocalName(), EncryptedAttribute.LNAME}));
					reset();
					return false;
				}
				encryptedAttributes.add(encryptedAttribute);
			}
		}
		return true;
	}
	public String getLocalName() {
		return LNAME;
	}
}
