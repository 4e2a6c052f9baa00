package com.renmeno.saml2.binding;

import javax.servlet.http.HttpServletRequest;

/**
 * Base for SAML bindings. It holds the parameter name, the raw message bytes and the RelayState
 * that a binding sends or parses.
 */
public abstract class Samlv2Binding {

	static int sequence = 0;
	public static final String SHA1WITHDSA		= "http://www.w3.org/2000/09/xmldsig#dsa-sha1";
	public static final String SHA1WITHRSA		= "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
	
	public static final String SAMLREQUEST = "SAMLRequest";
	public static final String SAMLRESPONSE = "SAMLResponse";
	public static final String RELAYSTATE = "RelayState";
	
	protected String paramName;
	// raw message bytes, not deflated or Base64 encoded
	protected byte[] data;
	protected String relayState;
	
	/**
	 * Produces "<millis>-<sequence>", for example "123-4". Once the counter wraps negative it
	 * restarts at 0. Callers on several threads each get their own sequence number.
	 */
	public static synchronized String generateRelayState() {
		sequence ++;
		if (sequence < 0)
			sequence = 0;
		return new StringBuffer().
				append(System.currentTimeMillis()).
				append('-').
				append(sequence).toString();
	}
	
	public abstract void parse(HttpServletRequest request, String paramName);
	
	public byte[] getData() {
		return data;
	}
	
	public String getParamName() {
		return paramName;
	}
	
	public String getRelayState() {
		return relayState;
	}
	
	public void setData(String paramName, byte[] data) {
		this.data = data;
		this.paramName = paramName;
	}
	
	public void setRelayState(String relayState) {
		this.relayState = relayState;
	}

}
