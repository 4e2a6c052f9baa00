package com.renmeno.saml2.binding;

import com.renmeno.saml2.exception.RequesterException;
import com.renmeno.saml2.exception.ResourceNotFoundException;
import com.renmeno.saml2.exception.ResponderException;
import com.renmeno.saml2.exception.Samlv2Exception;
import com.renmeno.saml2.exception.UnsupportedAlgorithmException;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.util.SunBase64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * SAML HTTP-Redirect binding. The message travels deflated, Base64 and URL encoded in one query
 * parameter, with an optional signature over the query string. Every query value is URL encoded.
 */
public class HttpRedirect extends Samlv2Binding {
	
	public static final String SIGALG		= "SigAlg";
	public static final String SIGNATURE	= "Signature";
	public static final String ENCODING		= "UTF-8";
	public static final int MAXLEN			= 2048;
	
	// for message signing
	private PrivateKey privateKey;
	private X509Certificate cert;
	private String sigAlg;
	
	public void setSigningInfo(PrivateKey privateKey, String sigAlg) {
		this.privateKey = privateKey;
		this.sigAlg = sigAlg;
	}
	
	public void setVerifingInfo(X509Certificate cert) {
		this.cert = cert;
	}
	
	/**
	 * Builds the query, signed when a private key is set, and redirects to action. The cache
	 * headers are set first because sendRedirect commits the response.
	 */
	public void binding(HttpServletResponse response, String action) {
		String parameter = generate(paramName, data, relayState);
		response.setHeader("Cache-Control", "no-cache, no-store");
		response.setHeader("Pragma", "no-cache");		
		try {
			response.sendRedirect(appendParam(action, parameter));
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Fields are reset first, so a rejected request leaves nothing from an earlier one. Non-GET
	 * requests return with data null. Errors map to RequesterException for SAMLRequest and to
	 * ResponderException otherwise.
	 */
	public void parse(HttpServletRequest request, String paramName) {
		this.paramName = paramName;
		data = null;
		relayState = null;
		sigAlg = null;
		
		if (!request.getMethod().equalsIgnoreCase("get"))
			return;
		
		String _data = request.getParameter(SAMLREQUEST);
		if (_data != null)
			paramName = SAMLREQUEST;
		else {
			_data = request.getParameter(SAMLRESPONSE);
			if (_data != null)
				paramName = SAMLRESPONSE;
		}
		
		if (_data == null)
			throw new ResourceNotFoundException("SAMLRequest|SAMLResponse");
		// the name of the parameter found, for getParamName
		this.paramName = paramName;
			
		relayState = request.getParameter(RELAYSTATE);
		sigAlg = request.getParameter(SIGALG);
		
		// signature validation
		String sigValue = request.getParameter(SIGNATURE);
		if (sigValue == null)
			throw new ResourceNotFoundException(SIGNATURE);
		
		// The verified string has the fixed order message, RelayState, SigAlg, with the values URL
		// encoded again as the sender signed them. Changing the order changes the bytes checked.
		StringBuffer sb = makeMsg(paramName, urlEncode(_data), relayState);
		
		try {
			Signature signature = null;
			// Only the two SHA-1 XML-DSig URIs are accepted. Any other SigAlg, or none, fails in
			// the catch below.
			if (SHA1WITHRSA.equals(sigAlg))
				signature = Signature.getInstance("SHA1withRSA");
			else
			if (SHA1WITHDSA.equals(sigAlg))
				signature = Signature.getInstance("SHA1withDSA");
			else
				throw new UnsupportedAlgorithmException(sigAlg);
			
			signature.initVerify(cert);
			signature.update(sb.toString().getBytes(ENCODING));
			if (!signature.verify(SunBase64.base64ToByteArray(sigValue)))
				throw new SignatureException("invalid signature");
		} catch (Exception ex) {
			if (SAMLREQUEST.equals(paramName))
				throw new RequesterException(Formatter.toString(ex));
			else
				throw new ResponderException(Formatter.toString(ex));			
		}
		
		// Decoding happens only after the signature verifies, so data is never set from an
		// unverified message.
		data = SunBase64.base64ToByteArray(_data);
		try {
			data = decompresssByInflater(data);
		} catch (Exception ex) {
			if (SAMLREQUEST.equals(paramName))
				throw new RequesterException(Formatter.toString(ex));
			else
				throw new ResponderException(Formatter.toString(ex));			
		}
	}
	
	/**
	 * Joins with '&' when a '?' appears past index 0, else with '?'. For example "a?x=1" becomes
	 * "a?x=1&p", and "a" becomes "a?p".
	 */
	public static String appendParam(String url, String param) {
		int idx = url.lastIndexOf('?');
		if (idx > 0)
			return url + "&" + param;
		return url + "?" + param;
	}
	
	/**
	 * Builds the signed string from the URL encoded message. RelayState and SigAlg are URL encoded
	 * here. SigAlg is left out when it is null.
	 */
	private StringBuffer makeMsg(String paramName, String _data, String relayState) {
		StringBuffer sb = new StringBuffer();
		sb.append(paramName);
		sb.append('=');
		sb.append(_data);
		if (relayState != null) {
			sb.append('&');
			sb.append(RELAYSTATE);
			sb.append('=');
			sb.append(urlEncode(relayState));
		}
		if (sigAlg != null) {
			sb.append('&');
			sb.append(SIGALG);
			sb.append('=');
			sb.append(urlEncode(sigAlg));
		}
		
		return sb;		
	}
		
	/**
	 * Returns null when encoding fails. The Signature parameter is appended after signing, so it
	 * is not part of the signed bytes.
	 */
	private String generate(String paramName, byte[] data, String relayState) throws Samlv2Exception {
		String _data = encodeDeflate(data);
		if (_data == null)
			return null;
		
		StringBuffer sb = makeMsg(paramName, _data, relayState);
		if (privateKey != null) {
			byte[] signatureValue = null;
			try {
				Signature signature = null;
				if (SHA1WITHRSA.equals(sigAlg))
					signature = Signature.getInstance("SHA1withRSA");
				else
				if (SHA1WITHDSA.equals(sigAlg))
					signature = Signature.getInstance("SHA1withDSA");
				else
					throw new UnsupportedAlgorithmException(sigAlg);
				signature.initSign(privateKey);
				signature.update(sb.toString().getBytes(ENCODING));
				signatureValue = signature.sign();
			} catch (Exception ex) {
				if (SAMLREQUEST.equals(paramName))
					throw new RequesterException(Formatter.toString(ex));
				else
					throw new ResponderException(Formatter.toString(ex));
			}
			
			sb.append('&');
			sb.append(SIGNATURE);
			sb.append('=');
			sb.append(urlEncode(SunBase64.byteArrayToBase64(signatureValue)));
		}
		
		return sb.toString();
	}
	
	private static String urlEncode(String value) {
		try {
			return URLEncoder.encode(value, ENCODING);
		} catch (UnsupportedEncodingException ex) {
			throw new IllegalStateException(ex.getMessage());
		}
	}
	
	/**
	 * Deflate the data, then Base64 encode and URL encode it
	 * @param data The data which is UTF-8 encoded.
	 * @return the encoded string, or null if the encoding is not supported
	 */
	public String encodeDeflate(byte[] data) {
		try {
			byte[] _data = compresssByDeflater(data);
			String base64 = SunBase64.byteArrayToBase64(_data);
			return URLEncoder.encode(base64, ENCODING);			
		} catch (UnsupportedEncodingException ex) {
			ex.printStackTrace();			
		}
		return null;
	}
	
	/**
	 * Deflates the whole input, MAXLEN (2048) bytes of output at a time, and returns all the bytes
	 * written.
	 */
	public byte[] compresssByDeflater(byte[] src) {
		Deflater deflater = new Deflater();
		deflater.setInput(src);
		deflater.finish();
		byte[] buffer = new byte[MAXLEN];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (!deflater.finished())
			out.write(buffer, 0, deflater.deflate(buffer));
		deflater.end();
		return out.toByteArray();
	}
	
	/**
	 * Inflates the whole message, MAXLEN (2048) bytes at a time. Data that ends before the
	 * deflate stream does is refused with a DataFormatException.
	 */
	public byte[] decompresssByInflater(byte[] src) throws Exception {
		Inflater inflater = new Inflater();
		inflater.setInput(src);
		byte[] buffer = new byte[MAXLEN];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		while (!inflater.finished()) {
			int outLen = inflater.inflate(buffer);
			if (outLen == 0 && (inflater.needsInput() || inflater.needsDictionary()))
				throw new DataFormatException("incomplete deflate data");
			out.write(buffer, 0, outLen);
		}
		inflater.end();
		return out.toByteArray();
	}
	
}
