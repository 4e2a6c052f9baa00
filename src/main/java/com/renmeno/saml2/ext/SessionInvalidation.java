/*
 * Turns a session invalidation request into an extension element and back. KeepOneSession and an
 * optional SessionId become attributes, and an optional URL becomes the text content. unmarshall
 * reads the same three values back into the fields.
 */
package com.renmeno.saml2.ext;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SessionInvalidation implements SAMLEncodable, SyskeeperIAMExtension {
	
	public static final String LNAME			= "SessionInvalidation";
	public static final String ATTR_SESSIONID	= "SessionId";
	public static final String ATTR_KEEPONESESSION = "KeepOneSession";
	
	private String value;
	private String sessionid;
	private boolean keepOne;
	
	public SessionInvalidation() {
	}
	
	public SessionInvalidation(boolean keepOne) {
		this.keepOne = keepOne;
	}
	
	public String getLocalName() {
		return LNAME;
	}
	
	public Element marshall(Document document, Log logger) {
		
		Element element = document.createElementNS(NS, getLocalName());
		element.setPrefix(PX);

		element.setAttributeNodeNS(XMLUtil.generateXmlns(document, NS, PX));
		// KeepOneSession is written on every marshall, as "true" or "false".
		element.setAttributeNS(null, ATTR_KEEPONESESSION, String.valueOf(keepOne));
		if (sessionid != null)
			element.setAttributeNS(null, ATTR_SESSIONID, sessionid);
		if (value != null)
			element.appendChild(document.createTextNode(value));
		
		return element;
	}
	
	public boolean unmarshall(Element element, Log logger) {
		String _keepOne = element.getAttributeNS(null, ATTR_KEEPONESESSION);
		// Only the exact string "true" sets the flag; "TRUE" or a missing attribute gives false.
		if ("true".equals(_keepOne))
			keepOne = true;
		else
			keepOne = false;
		
		// DOM getAttributeNS returns an empty string for an absent attribute, so sessionid becomes
		// "" instead of null, and a later marshall writes an empty SessionId.
		sessionid = element.getAttributeNS(null, ATTR_SESSIONID);
		if (element.getFirstChild() != null)
			value = element.getFirstChild().getNodeValue();
		
		return true;
	}
	
	public String getURL() {
		return value;
	}
	
	public void setURL(String value) {
		this.value = value;
	}
	
	public boolean isKeepOne() {
		return keepOne;
	}

	public String getSessionid() {
		return sessionid;
	}

	public void setSessionid(String sessionid) {
		this.sessionid = sessionid;
	}

}
