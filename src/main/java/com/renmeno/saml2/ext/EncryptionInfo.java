/*
 * Maps an encryption settings element to and from three fields, with the algorithm name as text
 * content and the key size and key type as attributes. marshall writes the element with its own
 * namespace declaration. unmarshall clears every field first, then fills only what the element
 * carries.
 */
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EncryptionInfo implements SAMLEncodable, SyskeeperIAMExtension {
	
	public static final String LNAME		= "EncryptionInfo";
	public static final String ATTR_KEYSIZE	= "KeySize";
	public static final String ATTR_KEYTYPE = "KeyType";
	
	/**
	 * The defaults 128 and "fixed" only apply to objects built by a constructor; unmarshall does
	 * not restore them.
	 */
	private int keySize = 128;
	private String algorithm;
	private String keyType = "fixed";
	
	public EncryptionInfo() {
	}
	
	public EncryptionInfo(String algorithm) {
		this.algorithm = algorithm;
	}
	
	public String getLocalName() {
		return LNAME;
	}
	
	public Element marshall(Document document, Log logger) {
		
		Element element = document.createElementNS(NS, getLocalName());
		element.setPrefix(PX);

		element.setAttributeNodeNS(XMLUtil.generateXmlns(document, NS, PX));
		element.setAttributeNS(null, ATTR_KEYSIZE, String.valueOf(keySize));
		element.setAttributeNS(null, ATTR_KEYTYPE, keyType);
		
		element.appendChild(document.createTextNode(algorithm));
		
		return element;
	}
	
	public boolean unmarshall(Element element, Log logger) {
		// Because the fields are cleared first, a missing KeySize reads as 0 and a missing KeyType
		// as null.
		algorithm = null;
		keySize = 0;
		keyType = null;
		
		String _keySize = element.getAttributeNS(null, ATTR_KEYSIZE);
		if (_keySize != null && _keySize.length() > 0) {
			try {
				keySize = Integer.parseInt(_keySize);
			} catch (NumberFormatException ex) {
				// A non-numeric KeySize such as "abc" clears every field again and returns false,
				// so no partial result survives.
				logger.fatal(Formatter.toString(ex));
				algorithm = null;
				keySize = 0;
				keyType = null;
				return false;
			}
		}
		
		String _keyType = element.getAttributeNS(null, ATTR_KEYTYPE);
		if (_keyType != null && _keyType.length() > 0) {
			keyType = _keyType;
		}
		
		// Only the first child is read; with no child the algorithm stays null.
		if (element.getFirstChild() != null) {
			algorithm = element.getFirstChild().getNodeValue();
		}
		
		return true;
	}
	
	public String getKeyType() {
		return keyType;
	}
	
	public int getKeySize() {
		return keySize;
	}
	
	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	public void setKeySize(int keySize) {
		this.keySize = keySize;
	}

	public void setKeyType(String keyType) {
		this.keyType = keyType;
	}

}
