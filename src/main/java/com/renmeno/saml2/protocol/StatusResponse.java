/*
 * Builds and reads the DOM form of a SAML 2.0 protocol status response, and attaches its
 * signature. The protected marshall checks that ID, IssueInstant and Status are set, creates a
 * samlp-prefixed element in the protocol namespace, appends Issuer, Extensions and Status in that
 * order, and then writes the attributes. The protected unmarshall clears every field with reset,
 * walks the child elements, then reads and checks the attributes, clearing all fields again on any
 * failure. Subclasses pass their own element name through the protected overloads, and sign is
 * meant to run on the element that marshall returned.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Issuer;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.Signature;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.MeanTime;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;
import java.text.ParseException;
import java.util.Date;

import org.apache.commons.logging.Log;

//본정의에 따른 인터넷 브라우저 SSO 프로파일을 사용하기 위하여, 값 IssueInstant, ID, InResponseTo 및 Version 같은 속성을
//갖는 개념적 헤더 형으로 도입된다. StatusResponse 요소는 적절한 유형을 생성함으로써 이 요소를 확장하기 위하여 사용된다.
public class StatusResponse implements SAMLEncodable {
	
	///////////////////////////////////////////////
	// Const Variables
	///////////////////////////////////////////////
	public static final String LNAME = "StatusResponse";
	/**
	 * Attribute names shared by marshall and unmarshall, so both sides always read and write the
	 * same names; the ID attribute is written as a literal instead.
	 */
	public static final String ATTR_VERSION = "Version";
	public static final String ATTR_INRESPONSETO = "InResponseTo";
	public static final String ATTR_ISSUEINSTANT = "IssueInstant";
	public static final String ATTR_DESTINATION = "Destination";
	public static final String ATTR_CONSENT = "Consent";
	
	///////////////////////////////////////////////
	// Variables
	///////////////////////////////////////////////
	protected Issuer issuer;	//요청 메시지 생성자의 URI 참조가 이 엘리먼트에 지정되었다. 
	//이 엘리먼트는 생략할 수 있으나 (가장 가능하기로는 SOAP 공유키 생략과 같은 것에), 바인딩이 발행자를 분명하게 하지 않는다면 포함되어야 한다
	protected Signature signature; //Signature 엘리먼트에는 부착된 디지털 XML 서명이 들어있다. 
	protected Extensions extensions;
	protected Status status; //요구처리의 결과를 지정시 사용한다.
	protected String id;	// 요청에 대해 만들어진 고유한 식별자.
	protected String inResponseTo; //요청에서의 응답과 함께 연관시킬 때 사용.
	/**
	 * Every marshalled element carries this value, and unmarshall rejects any other value, so
	 * getVersion agrees with parsed input.
	 */
	public static final String VERSION = "2.0"; 
	protected Date issueInstant;
	protected URI destination; //보내자 식별자로의 URI 참조이면, 메시지의 수신처가 지금의 발행되고 있는 메시지로 의도된 것을 표명한다.
	protected URI consent; //Consent 속성은 이 속성이 들어있는 메시지를 위한 원리와 발송자 사이에서의 결과가 되는 동의를 표명한다. 
	/**
	 * Holds an unrecognised child element found by unmarshall; when there are several, each one
	 * replaces the last, so only the last is kept, and marshall does not write it back.
	 */
	protected org.w3c.dom.Element any;
	
	///////////////////////////////////////////////
	// Constructor
	///////////////////////////////////////////////
	public StatusResponse() { }
	
	/**
	 * Sets the three values that marshall requires; Issuer, Extensions, InResponseTo, Destination
	 * and Consent stay null and are simply left out.
	 */
	public StatusResponse(Status status, String id,
			Date issueInstant) {
		super();
		
		this.status = status;
		this.id = id;
		this.issueInstant = issueInstant;
	}


	
	///////////////////////////////////////////////
	// Getter/Setter Methods
	///////////////////////////////////////////////
	public Issuer getIssuer() { return issuer; }
	public Signature getSignature() { return signature; }
	public Extensions getExtensions() { return extensions; }
	public Status getStatus() { return status; }
	public String getID() { return id; }
	public String getInResponseTo() { return inResponseTo; }
	public String getVersion(){ return "2.0"; }
	public Date getIssueInstant() { return issueInstant; }
	public URI getDestination() { return destination;}
	public URI getConsent() { return consent; }
	
	///////////////////////////////////////////////
	// Functional Methods
	///////////////////////////////////////////////
	public org.w3c.dom.Element marshall(org.w3c.dom.Document parent, Log log) {
		// Uses getLocalName, so a subclass that overrides it changes the element name without
		// overriding marshall.
		return marshall(getLocalName(), parent, log);
	}
	
	/**
	 * Returns null after a fatal log, never a partly built element; the required-field checks run
	 * before any node is created, so a missing field leaves the document untouched.
	 */
	protected org.w3c.dom.Element marshall(String lname, org.w3c.dom.Document parent, Log log) {
		if (id == null) {
			log.fatal(Formatter.format(5010004, new Object[]{lname, "ID"}));
			return null;
		}
		if (issueInstant == null) {
			log.fatal(Formatter.format(5010004,
					new Object[] { lname, ATTR_ISSUEINSTANT }));
			return null;
		}
		if (status == null) {
			log.fatal(Formatter.format(5010004, new Object[] { lname,
					"Status" }));
			return null;
		}
		
		org.w3c.dom.Element element = parent.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", lname);
		element.setPrefix("samlp");
		// Adds the attribute node built by XMLUtil.generateXmlns for the protocol namespace and
		// the samlp prefix to the new element.
		element.setAttributeNodeNS(XMLUtil.generateXmlns(parent, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));
		
		//있으면 넣고, 없으면 패스한다.
		if (issuer != null) {
			// A child that fails to marshall makes the whole result null, even though the child is
			// optional.
			org.w3c.dom.Element _issuer = issuer.marshall(parent, log);
			if (_issuer == null) {
				log.fatal(Formatter.format(5010011,
						new Object[] {lname, "Issuer" }));
				return null;
			}
			element.appendChild(_issuer);
		}
		
		if (extensions != null) {
			org.w3c.dom.Element _extensions = extensions.marshall(parent, log);
			if (_extensions == null) {
				log.fatal(Formatter.format(5010011,
						new Object[] { lname, "Extensions" }));
				return null;
			}
			element.appendChild(_extensions);
		}
		
		//mandatory
		org.w3c.dom.Element _status = status.marshall(parent, log);
		if (_status == null) {
			log.fatal(Formatter.format(5010011, new Object[] { lname,
					"Status" }));
			return null;
		}
		element.appendChild(_status);
		
		//add attributes
		element.setAttributeNS(null, "ID", id);
		if (inResponseTo != null)
			element.setAttributeNS(null, ATTR_INRESPONSETO, inResponseTo);	//optional
		element.setAttributeNS(null, ATTR_VERSION, VERSION);
		// MeanTime.formatDate produces the text form that MeanTime.parseDate reads back in
		// unmarshall.
		element.setAttributeNS(null, ATTR_ISSUEINSTANT, MeanTime.formatDate(issueInstant));
		if (destination != null)
			element.setAttributeNS(null, ATTR_DESTINATION, destination.toString());
		if (consent != null)
			element.setAttributeNS(null, ATTR_CONSENT, consent.toString());
		
		return element;
	}
	
	public boolean unmarshall(org.w3c.dom.Element element, Log log) {
		return unmarshall(getLocalName(), element, log);
	}
	
	/**
	 * Clears every field, including signature and any, so a failed read never leaves old and new
	 * values mixed.
	 */
	private void reset(){
		issuer = null;
		signature = null;
		extensions = null;
		status = null;
		any = null;
		id = null;
		inResponseTo = null;
		issueInstant = null;
		destination = null;
		consent = null;
	}
	
	protected boolean unmarshall(String lname, org.w3c.dom.Element element, Log log) {
		reset();
		
		// Text, comment and other non-element nodes are skipped; if the same child appears twice,
		// the later one replaces the earlier.
		org.w3c.dom.Node node = element.getFirstChild();
		while (node != null) {
			if (node.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
				node = node.getNextSibling();
				continue;
			}

			org.w3c.dom.Element n = (org.w3c.dom.Element) node;
			String ns = n.getNamespaceURI();
			String nm = n.getLocalName();

			// unmarshal the element. For unknown element, just keep a reference
			// of it.
			if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(ns)) {
				// Issuer is matched in the assertion namespace, while Extensions and Status are
				// matched in the protocol namespace.
				if ("Issuer".equals(nm)) {
					issuer = new Issuer();
					if (!issuer.unmarshall(n, log)) {
						log.fatal(Formatter.format(5010019, new Object[] { lname,
								"Issuer" }));
						reset();
						return false;
					}
				} else if ("Signature".equals(nm)) {
					// the signature element is skipped here
				}
			} else if ("urn:oasis:names:tc:SAML:2.0:protocol".equals(ns)) {
				if ("Extensions".equals(nm)) {
					extensions = new Extensions();
					if (!extensions.unmarshall(n, log)) {
						log.fatal(Formatter.format(5010019, new Object[] { lname,
								"Extensions" }));
						reset();
						return false;
					}
				} else if ("Status".equals(nm)) {
					status = new Status();
					if (!status.unmarshall(n, log)) {
						log.fatal(Formatter.format(5010019, new Object[] { lname,
								"Status" }));
						reset();
						return false;
					}
				} else {
					any = n;
				}
			} else {
				any = n;
			}
			
			node = node.getNextSibling();
		}
		
		// Status is the only required child; an element with only Issuer and Extensions is
		// rejected here.
		if (status == null) {
			log.fatal(Formatter.format(5010008, new Object[] { lname,
					"Status" }));
			reset();
			return false;
		}
		
		// For an absent attribute, DOM getAttributeNS returns an empty string, so the length check
		// catches both a missing and an empty ID.
		id = element.getAttributeNS(null, "ID");
		if (id == null || id.length() == 0) {
			log.fatal(Formatter.format(5010008, new Object[] { lname,
					"ID" }));
			reset();
			return false;
		}
		
		// An absent attribute stays null.
		if (element.hasAttributeNS(null, ATTR_INRESPONSETO))
			inResponseTo = element.getAttributeNS(null, ATTR_INRESPONSETO);
		
		// The element name given to the log here comes from getLocalName, not lname.
		String version = element.getAttributeNS(null, ATTR_VERSION);
		if (version == null || version.length() == 0) {
			log.fatal(Formatter.format(5010008, new Object[] { getLocalName(),
					ATTR_VERSION }));
			reset();
			return false;
		}
		
		// A value such as "1.1" fails this exact comparison and clears all fields.
		if (!version.equals(VERSION)) {
			log.fatal(Formatter.format(5010034, new Object[] { version }));
			reset();
			return false;
		}
		
		String _issueInstant = element.getAttributeNS(null, ATTR_ISSUEINSTANT);
		/* IssueInstant - required */
		try {
			issueInstant = MeanTime.parseDate(_issueInstant);
		} catch (ParseException e) {
			log.fatal(Formatter.format(5010029, new Object[] { lname,
					ATTR_ISSUEINSTANT }));
			reset();
			return false;
		}
		
		// An absent or empty attribute stays null; bad URI syntax fails the read and clears all
		// fields.
		String _destination = element.getAttributeNS(null, ATTR_DESTINATION);
		String _consent = element.getAttributeNS(null, ATTR_CONSENT);
		try {
			/* Destination - optional */
			if (_destination != null && _destination.length() > 0)
				destination = URI.create(_destination);
			
			if (_consent != null && _consent.length() > 0)
				consent = URI.create(_consent);
		} catch (IllegalArgumentException e) {
			// The message of the URI parsing exception goes into the log entry.
			log.fatal(Formatter.format(5010035, new Object[] { lname, e.getMessage() }));
			reset();
			return false;
		}
		
		return true;
	}
	
	//Setter methods
	public void setSignature(Signature signature) {
		this.signature = signature;
	}
	
	public void setConsent(URI consent) {
		this.consent = consent;
	}
	
	public void setDestination(URI destination) {
		this.destination = destination;
	}
	
	public void setExtensions(Extensions extensions) {
		this.extensions = extensions;
	}
	
	public void setID(String id) {
		this.id = id;
	}
	
	public void setInResponseTo(String inResponseTo) {
		this.inResponseTo = inResponseTo;
	}
	
	public void setIssueInstant(Date issueInstant) {
		this.issueInstant = issueInstant;
	}
	
	public void setIssuer(Issuer issuer) {
		this.issuer = issuer;		
	}
	
	public void setStatus(Status status) {
		this.status = status;
	}
	
	/**
	 * Call this after marshall, on the element it returned, and with ID set. Because Issuer comes
	 * first, putting the signature before Extensions, or else before Status, places it right after
	 * Issuer. For example, with Issuer and Status as children, the result is Issuer, Signature,
	 * Status. Exceptions from signing propagate to the caller.
	 */
	public void sign(org.w3c.dom.Element element, Log log) throws Exception{
		if (signature!=null){
			signature.sign(element.getOwnerDocument(), id, log);
			// the signature goes before Extensions, else before Status, else at the end
			org.w3c.dom.Element next = XMLUtil.getFirstChildElement(element, "urn:oasis:names:tc:SAML:2.0:protocol", "Extensions");
			if (next==null){
				next = XMLUtil.getFirstChildElement(element, "urn:oasis:names:tc:SAML:2.0:protocol", "Status");
			}
			if (next!=null){
				element.insertBefore(signature.getXMLSignature().getElement(), next);
			}else{
				element.appendChild(signature.getXMLSignature().getElement());
			}
		}
	}
	
	/**
	 * Subclasses override this to supply the element name that the public marshall and unmarshall
	 * use.
	 */
	public String getLocalName() {
		return LNAME;
	}
}
