/*
 * Models a SAML 2.0 authentication context: an optional class reference, a declaration or
 * declaration reference, and any number of authenticating authorities, converted to and from a
 * saml:AuthnContext element. unmarshall sends each child element, chosen by namespace and local
 * name, to the matching type's own unmarshall, and any failing child clears every field through
 * reset. Declarations lie outside the assertion namespace, so AuthenticationContextDeclarationBase
 * finds their class from the element and reflection creates it. marshall writes the class
 * reference first, then one declaration or reference, then the authorities.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.authn.AuthenticationContextDeclarationBase;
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

public class AuthnContext implements SAMLEncodable {

	public static final String LNAME = "AuthnContext";
	
	protected AuthnContextClassRef authnContextClassRef;
	protected AuthnContextDecl authnContextDecl;
	protected AuthnContextDeclRef authnContextDeclRef;
	/**
	 * Holds AuthenticatingAuthority objects, which marshall casts one by one.
	 * getAuthenticatingAuthority returns this very list, so changes made through it show up in the
	 * next marshall.
	 */
	protected List authenticatingAuthorities;
	
	public AuthnContext() {
		super();
		this.authenticatingAuthorities = new ArrayList();
	}
	
	/**
	 * Restores the empty state so a failed or repeated unmarshall keeps no values from earlier
	 * input. The list is cleared rather than replaced, so a list already obtained from
	 * getAuthenticatingAuthority stays tied to this object.
	 */
	private void reset() {
		this.authnContextClassRef = null;
		this.authnContextDecl = null;
		this.authnContextDeclRef = null;
		this.authenticatingAuthorities.clear();
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#unmarshall(org.w3c.dom.Element, org.apache.commons.logging.Log)
	 */
	public boolean unmarshall(Element element, Log logger) {
		reset();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			// Text, comments and other non-element nodes between the children are skipped.
			if (node.getNodeType() != Node.ELEMENT_NODE) {
				continue;
			}
			Element n = (Element) node;
			String nm = n.getLocalName();
			String ns = n.getNamespaceURI();
			if ("urn:oasis:names:tc:SAML:2.0:assertion".equals(ns)) {
				// A repeated AuthnContextClassRef replaces the earlier one, and the same holds for
				// AuthnContextDeclRef and for declarations, while authorities accumulate.
				if (AuthnContextClassRef.LNAME.equals(nm)) {
					this.authnContextClassRef = new AuthnContextClassRef();
					if (!this.authnContextClassRef.unmarshall(n, logger)) {
						logger.fatal(
							Formatter.format(
								5010019,
								new Object[] {getLocalName(), AuthnContextClassRef.LNAME}));
						reset();
						return (false);
					}
				} else if (AuthnContextDeclRef.LNAME.equals(nm)) {
					this.authnContextDeclRef = new AuthnContextDeclRef();
					if (!this.authnContextDeclRef.unmarshall(n, logger)) {
						logger.fatal(
							Formatter.format(
								5010019,
								new Object[] {getLocalName(), AuthnContextDeclRef.LNAME}));
						reset();
						return (false);
					}
				} else if (AuthenticatingAuthority.LNAME.equals(nm)) {
					AuthenticatingAuthority authenticatingAuthority = new AuthenticatingAuthority();
					if (!authenticatingAuthority.unmarshall(n, logger)) {
						logger.fatal(
							Formatter.format(
								5010019,
								new Object[] {getLocalName(), AuthenticatingAuthority.LNAME}));
						reset();
						return (false);
					}
					this.authenticatingAuthorities.add(authenticatingAuthority);
				}
			} else {
				// elements outside the assertion namespace are treated as authentication context declarations
				Class classIns = AuthenticationContextDeclarationBase.getClassFor(n);
				// When no class is found for the element, it is skipped without error.
				if (classIns != null) {
					try {
						// The class needs a public no-argument constructor and must implement
						// AuthnContextDecl; otherwise the cast or the construction throws and is
						// caught below.
						this.authnContextDecl = (AuthnContextDecl) classIns.newInstance();
					} catch (Exception ex) {
						logger.fatal(
							Formatter.format(
								5010000,
								new Object[] {Formatter.toString(ex)}));
						reset();
						return (false);
					}
					if (!this.authnContextDecl.unmarshall(n, logger)) {
						logger.fatal(
							Formatter.format(
								5010019,
								new Object[] {getLocalName(), this.authnContextDecl.getLocalName()}));
						reset();
						return (false);
					}
				}
			}
		}
		return (true);
	}
	
	public void setAuthnContextClassRef(AuthnContextClassRef authnContextClassRef) {
		this.authnContextClassRef = authnContextClassRef;
	}
	
	public void setAuthnContextDecl(AuthnContextDecl authnContextDecl) {
		this.authnContextDecl = authnContextDecl;
	}
	
	public void setAuthnContextDeclRef(AuthnContextDeclRef authnContextDeclRef) {
		this.authnContextDeclRef = authnContextDeclRef;
	}
	
	/**
	 * Wraps the URI at once; authorities are written in the order added, after any class
	 * reference, declaration or declaration reference.
	 */
	public void addAuthenticatingAuthority(URI authenticatingAuthority) {
		this.authenticatingAuthorities.add(new AuthenticatingAuthority(authenticatingAuthority));
	}
	
	public AuthnContextClassRef getAuthnContextClassRef() {
		return (this.authnContextClassRef);
	}
	
	public AuthnContextDecl getAuthnContextDecl() {
		return (this.authnContextDecl);
	}
	
	public AuthnContextDeclRef setAuthnContextDeclRef() {
		return (this.authnContextDeclRef);
	}
	
	public List getAuthenticatingAuthority() {
		return (this.authenticatingAuthorities);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#marshall(org.w3c.dom.Document, org.apache.commons.logging.Log)
	 */
	public Element marshall(Document document, Log logger) {
		Element element = document.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
		element.setPrefix("saml");
		element.setAttributeNodeNS(
			XMLUtil.generateXmlns(
				document, 
				"urn:oasis:names:tc:SAML:2.0:assertion", 
				"saml"));
		// Child order: a class reference, when set, comes first and is followed by the declaration
		// if set, otherwise by the declaration reference. Without a class reference the
		// declaration again takes precedence. So when both declaration fields are set, only the
		// declaration is written.
		if (this.authnContextClassRef != null) {
			Element _authnContextClassRef = this.authnContextClassRef.marshall(document, logger);
			if (_authnContextClassRef == null) {
				logger.fatal(
					Formatter.format(
						5010011,
						new Object[] {getLocalName(), AuthnContextClassRef.LNAME}));
				return (null);
			}
			element.appendChild(_authnContextClassRef);
			if (this.authnContextDecl != null) {
				Element _authnContextDecl = this.authnContextDecl.marshall(document, logger);
				if (_authnContextDecl == null) {
					logger.fatal(
						Formatter.format(
							5010011,
							new Object[] {getLocalName(), this.authnContextDecl.getLocalName()}));
					return (null);
				}
				element.appendChild(_authnContextDecl);
			} else if (this.authnContextDeclRef != null) {
				Element _authnContextDeclRef = this.authnContextDeclRef.marshall(document, logger);
				if (_authnContextDeclRef == null) {
					logger.fatal(
						Formatter.format(
							5010011,
							new Object[] {getLocalName(), AuthnContextDeclRef.LNAME}));
					return (null);
				}
				element.appendChild(_authnContextDeclRef);
			}
		} else if (this.authnContextDecl != null) {
			Element _authnContextDecl = this.authnContextDecl.marshall(document, logger);
			if (_authnContextDecl == null) {
				logger.fatal(
					Formatter.format(
						5010011,
						new Object[] {getLocalName(), this.authnContextDecl.getLocalName()}));
				return (null);
			}
			element.appendChild(_authnContextDecl);
		} else if (this.authnContextDeclRef != null) {
			Element _authnContextDeclRef = this.authnContextDeclRef.marshall(document, logger);
			if (_authnContextDeclRef == null) {
				logger.fatal(
					Formatter.format(
						5010011,
						new Object[] {getLocalName(), AuthnContextDeclRef.LNAME}));
				return (null);
			}
			element.appendChild(_authnContextDeclRef);
		}
		// Any child that fails to marshall aborts with null, and the partly built element is
		// discarded.
		for (Iterator itr = this.authenticatingAuthorities.iterator(); itr.hasNext();) {
			AuthenticatingAuthority authenticatingAuthority = (AuthenticatingAuthority) itr.next();
			Element _authenticatingAuthority = authenticatingAuthority.marshall(document, logger);
			if (_authenticatingAuthority == null) {
				logger.fatal(
					Formatter.format(
						5010011,
						new Object[] {getLocalName(), AuthenticatingAuthority.LNAME}));
				return (null);
			}
			element.appendChild(_authenticatingAuthority);
		}
		return (element);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#getLocalName()
	 */
	public String getLocalName() {
		return (AuthnContext.LNAME);
	}
	
}
