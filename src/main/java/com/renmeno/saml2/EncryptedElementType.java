/*
 * Wraps XML Encryption for SAML encrypted elements using the Apache XML Security library. Callers
 * set up one direction first: initEncrypt stores the key-wrapping key and algorithms, and
 * initDecrypt stores the unwrapping key. Until the matching init has run, encrypt and decrypt log
 * a fatal message and do nothing. encrypt encrypts an element with a data key, wraps that key, and
 * appends the EncryptedData and EncryptedKey elements to a parent. decrypt finds those children
 * again, recovers the key and parses the plaintext back into a DOM element. Errors are logged,
 * never thrown, and unmarshall accepts any element without reading it.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;
import org.apache.xml.security.algorithms.JCEMapper;
import org.apache.xml.security.encryption.EncryptedData;
import org.apache.xml.security.encryption.EncryptedKey;
import org.apache.xml.security.encryption.XMLCipher;

import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.KeyGenerator;

import org.apache.commons.logging.Log;
import org.apache.xml.utils.QName;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class EncryptedElementType implements SAMLEncodable {
	/**
	 * Results of the latest encryption, exposed through the getters; each stays null until encrypt
	 * gets far enough to set it.
	 */
	protected EncryptedKey encryptedKey;
	protected EncryptedData encryptedData;
	protected Key keyEncryptionKey;
	protected String keyWrappingAlgorithm;
	protected Key dataEncryptionKey;
	protected String dataEncryptionAlgorithm;
	protected Key keyDecryptionKey;
	protected boolean decryptionInitialized;
	protected boolean encryptionInitialized;
	static {
		org.apache.xml.security.Init.init();
	}
	protected EncryptedElementType(){
	}
	public void initDecrypt(Key keyDecryptionKey){
		this.keyDecryptionKey = keyDecryptionKey;
		this.decryptionInitialized = true;
	}
	public void initEncrypt(Key keyEncryptionKey, String keyWrappingAlgorithm, String dataEncryptionAlgorithm){
		// A null data key makes each encrypt call generate a fresh key from the data encryption
		// algorithm.
		initEncrypt(keyEncryptionKey, keyWrappingAlgorithm, null, dataEncryptionAlgorithm);
	}
	public void initEncrypt(Key keyEncryptionKey, String keyWrappingAlgorithm, Key dataEncryptionKey, String dataEncryptionAlgorithm){
		this.keyEncryptionKey = keyEncryptionKey;
		this.keyWrappingAlgorithm = keyWrappingAlgorithm;
		this.dataEncryptionKey = dataEncryptionKey;
		this.dataEncryptionAlgorithm = dataEncryptionAlgorithm;
		this.encryptionInitialized = true;
	}
	public EncryptedData getEncryptedData(){
		return this.encryptedData;
	}
	public EncryptedKey getEncryptedKey(){
		return this.encryptedKey;
	}
	public Element marshall(String name, Document doc, Log logger) {
		Element element = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", name);
		element.setPrefix("saml");
		element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:assertion", "saml"));
		return element;
	}
	public void encrypt(Element element, Element parent, Log logger){
		if (!this.encryptionInitialized){
			logger.fatal(Formatter.format(5010024, new Object [] {
					new QName(element.getNamespaceURI(), element.getLocalName()).toString()
			}));
			return;
		}
		try{
			_encrypt(element, parent, logger);
		} catch (Exception e){
			logger.fatal(Formatter.format(5010000, new Object [] {
					Formatter.toString(e)
			}));
			return;
		}
	}
	public boolean unmarshall(Element element, Log logger) {
		return true;
	}
	public Element decrypt(Element element, Log logger){
		if (!this.decryptionInitialized){
			logger.fatal(Formatter.format(5010026, new Object [] {
					new QName(element.getNamespaceURI(), element.getLocalName()).toString()
			}));
			return null;
		}
		try {
			Element encryptedData = XMLUtil.getFirstChildElement(element, "http://www.w3.org/2001/04/xmlenc#", "EncryptedData");
			if (encryptedData == null){
				logger.fatal(Formatter.format(5010002, new Object [] {
					element.getNamespaceURI(), element.getLocalName(), "EncryptedData"
				}));
				return null;
			}
			// The EncryptedKey child is optional; when it is missing, null is passed on and the
			// data cipher is initialized without a recovered key.
			Element encryptedKey = XMLUtil.getFirstChildElement(element, "http://www.w3.org/2001/04/xmlenc#", "EncryptedKey");
			DocumentFragment df = _decrypt(encryptedData, encryptedKey, this.keyDecryptionKey);
			Node fc = df.getFirstChild();
			// Only a fragment that starts with an element is accepted; for example, plaintext
			// starting with whitespace yields a text node first, and the call returns null.
			if (fc == null || fc.getNodeType() != Node.ELEMENT_NODE){
				logger.fatal(Formatter.format(5010027, null));
				return null;
			}
			return (Element) fc;
		} catch (Exception e) {
			logger.fatal(Formatter.format(5010000, new Object []{
					Formatter.toString(e)
			}));
			return null;
		}
	}
	protected void _encrypt(Element element, Node parent, Log logger) throws Exception {
		Document doc = parent.getOwnerDocument();
		Key dataEncryptionKey = this.dataEncryptionKey;
		if(dataEncryptionKey == null)
			dataEncryptionKey = generateDataEncryptionKey(this.dataEncryptionAlgorithm, logger);
		XMLCipher keyCipher = XMLCipher.getInstance(this.keyWrappingAlgorithm);
		keyCipher.init(XMLCipher.WRAP_MODE, this.keyEncryptionKey);
		// The data key is wrapped before the data is encrypted, and both ciphers use the parent's
		// owner document, so their output can be appended to the parent.
		this.encryptedKey = keyCipher.encryptKey(doc, dataEncryptionKey);
		XMLCipher xmlCipher = XMLCipher.getInstance(this.dataEncryptionAlgorithm);
		xmlCipher.init(XMLCipher.ENCRYPT_MODE, dataEncryptionKey);
		this.encryptedData = xmlCipher.encryptData(doc, element);
		Element elem1 = keyCipher.martial(this.encryptedKey);
		Element elem2 = xmlCipher.martial(this.encryptedData);
		// EncryptedData goes in before EncryptedKey; decrypt looks each one up by name, so it does
		// not rely on this order.
		parent.appendChild(elem2);
		parent.appendChild(elem1);
	}
	protected DocumentFragment _decrypt(Element encryptedData, Element encryptedKey, Key keyDecryptionKey) throws Exception {
		XMLCipher xmlCipher = XMLCipher.getInstance();
		Document doc = encryptedData.getOwnerDocument();
		Key key = null;
		EncryptedKey ek = null;
		EncryptedData ed = null;
		if (encryptedKey != null) {
			XMLCipher keyCipher = XMLCipher.getInstance();
			keyCipher.init(XMLCipher.DECRYPT_MODE, keyDecryptionKey);
			ek = keyCipher.loadEncryptedKey(doc, encryptedKey);
			ed = keyCipher.loadEncryptedData(doc, encryptedData);
			// The algorithm for the unwrapped key is taken from the EncryptedData's
			// EncryptionMethod, so the recovered key matches the data cipher.
			key = keyCipher.decryptKey(ek, ed.getEncryptionMethod().getAlgorithm());
			xmlCipher.init(XMLCipher.DECRYPT_MODE, key);
		} else
			xmlCipher.init(XMLCipher.DECRYPT_MODE, null);
		byte plain[] = xmlCipher.decryptToByteArray(encryptedData);
		// The plaintext is decoded as UTF-8 and parsed in the context of the EncryptedData's
		// parent, inside the same document.
		String sdata = new String(plain, "UTF-8");
		return XMLUtil.deserialize(sdata, encryptedData.getParentNode(), doc);
	}

	/**
	 * Gets the key algorithm name and bit length for the URI from JCEMapper and generates a key of
	 * that size. For example, an AES-128 encryption URI gives a 128-bit AES key. An unmapped URI
	 * or an unavailable generator logs a fatal message and returns null.
	 */
	static final public Key generateDataEncryptionKey(String dataEncryptionAlgorithm, Log logger) {
			String name  = JCEMapper.getJCEKeyAlgorithmFromURI(dataEncryptionAlgorithm);
			if (name == null) {
				logger.fatal(Formatter.format(5010022, new Object[] {
					dataEncryptionAlgorithm
				}));
				return null;
			}
			int keylen = JCEMapper.getKeyLengthFromURI(dataEncryptionAlgorithm);
			if (name == null) {
				logger.fatal(Formatter.format(5010025, new Object[] {
					dataEncryptionAlgorithm
				}));
				return null;
			}
			KeyGenerator generator = null;
			try {
				generator = KeyGenerator.getInstance(name);
			} catch (NoSuchAlgorithmException e) {
				logger.fatal(Formatter.format(5010023, new Object[] {
					name
				}));
				return null;
			}
			generator.init(keylen);
		return generator.generateKey();
	}
}
