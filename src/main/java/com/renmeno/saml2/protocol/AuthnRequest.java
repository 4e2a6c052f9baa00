/*
 * Models an authentication request on the shared request base, with five optional child objects
 * and seven optional attributes. marshall gets the base element, appends each non-null child in a
 * fixed order (Subject, NameIDPolicy, Conditions, RequestedAuthnContext, Scoping), then writes
 * only the attributes that hold a value. unmarshall clears every field, lets the base check the
 * element, reads children by namespace and local name, then parses the attributes. Any failure is
 * logged, clears every field through reset, and returns false.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Conditions;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.Subject;
import com.renmeno.saml2.util.Formatter;

import java.net.URI;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class AuthnRequest extends RequestAbstractType
	implements SAMLEncodable
{
	public static final String LNAME =
		"AuthnRequest";

	public static final String ATTR_FORCEAUTHN =
		"ForceAuthn";
	public static final String ATTR_ISPASSIVE =
		"IsPassive";
	public static final String ATTR_PROTOCOLBINDING =
		"ProtocolBinding";
	public static final String ATTR_ASSERTIONCONSUMERSERVICEINDEX =
		"AssertionConsumerServiceIndex";
	public static final String ATTR_ASSERTIONCONSUMERSERVICEURL =
		"AssertionConsumerServiceURL";
	public static final String ATTR_ATTRIBUTECONSUMINGSERVICEINDEX =
		"AttributeConsumingServiceIndex";
	public static final String ATTR_PROVIDERNAME =
		"ProviderName";

	/**
	 * Each of the five child fields is optional. marshall leaves out a null one, and after
	 * unmarshall a null one means that child was not present.
	 */
	protected Subject subject;

	protected NameIDPolicy nameIDPolicy;

	protected Conditions conditions;

	protected RequestedAuthnContext requestedAuthnContext;

	protected Scoping scoping;

	/**
	 * Both flags default to false, and marshall writes their attribute only when true, so a false
	 * value is never written out.
	 */
	protected boolean forceAuthn;

	protected boolean passive;

	/**
	 * -1 means unset. marshall writes the index only when it is zero or more, and reset puts it
	 * back to -1.
	 */
	protected int assertionConsumerServiceIndex = -1;

	/**
	 * Stays null unless set or parsed; unmarshall leaves it null for an empty attribute.
	 */
	protected URI assertionConsumerServiceURL;

	protected URI protocolBinding;

	protected int attributeConsumingServiceIndex = -1;

	protected String providerName;

	//---------------------------------
	//
	//	Constructors.
	//
	//---------------------------------

	/**
	 * 아무 기능도 하지 않는다.
	 */
	public AuthnRequest()
	{
	}

	/**
	 * ID, issue instant 정보를 이용하여 요청을 생성한다.
	 * @param	id		아이디(필수;고유하여야 함)
	 * @param	issueInstant	발행시간(필수)
	 */
	public AuthnRequest(String id, Date issueInstant)
	{
		// The base class keeps the id and issue instant. Every other field keeps its default, so
		// marshall on a fresh request adds nothing beyond what the base class writes.
		super( id, issueInstant );
	}

	//---------------------------------
	//	Getters and setters.
	//---------------------------------

	/**
	 * Returns the subject.
	 */
	public Subject getSubject()
	{
		return subject;
	}

	/**
	 * Sets the subject.
	 */
	public void setSubject(Subject subject)
	{
		this.subject = subject;
	}

	/**
	 * Returns the nameIDPolicy.
	 */
	public NameIDPolicy getNameIDPolicy()
	{
		return nameIDPolicy;
	}

	/**
	 * Sets the nameIDPolicy.
	 */
	public void setNameIDPolicy(NameIDPolicy nameIDPolicy)
	{
		this.nameIDPolicy = nameIDPolicy;
	}

	/**
	 * Returns the conditions.
	 */
	public Conditions getConditions()
	{
		return conditions;
	}

	/**
	 * Sets the conditions.
	 */
	public void setConditions(Conditions conditions)
	{
		this.conditions = conditions;
	}

	/**
	 * Returns the requestedAuthnContext.
	 */
	public RequestedAuthnContext getRequestedAuthnContext()
	{
		return requestedAuthnContext;
	}

	/**
	 * Sets the requestedAuthnContext.
	 */
	public void setRequestedAuthnContext(RequestedAuthnContext requestedAuthnContext)
	{
		this.requestedAuthnContext = requestedAuthnContext;
	}

	/**
	 * Returns the scoping.
	 */
	public Scoping getScoping()
	{
		return scoping;
	}

	/**
	 * Sets the scoping.
	 */
	public void setScoping(Scoping scoping)
	{
		this.scoping = scoping;
	}

	/**
	 * Returns the forceAuthn.
	 */
	public boolean isForceAuthn()
	{
		return forceAuthn;
	}

	/**
	 * Sets the forceAuthn.
	 */
	public void setForceAuthn(boolean forceAuthn)
	{
		this.forceAuthn = forceAuthn;
	}

	/**
	 * Returns the passive.
	 */
	public boolean isPassive()
	{
		return passive;
	}

	/**
	 * Sets the passive.
	 */
	public void setPassive(boolean passive)
	{
		this.passive = passive;
	}

	/**
	 * Returns the protocolBinding.
	 */
	public URI getProtocolBinding()
	{
		return protocolBinding;
	}

	/**
	 * Sets the protocolBinding.
	 */
	public void setProtocolBinding(URI protocolBinding)
	{
		this.protocolBinding = protocolBinding;
	}

	public int getAssertionConsumerServiceIndex()
	{
		return assertionConsumerServiceIndex;
	}

	public void setAssertionConsumerServiceIndex(int assertionConsumerServiceIndex)
	{
		this.assertionConsumerServiceIndex = assertionConsumerServiceIndex;
	}

	public URI getAssertionConsumerServiceURL()
	{
		return assertionConsumerServiceURL;
	}

	public void setAssertionConsumerServiceURL(URI assertionConsumerServiceURL)
	{
		this.assertionConsumerServiceURL = assertionConsumerServiceURL;
	}

	public int getAttributeConsumingServiceIndex()
	{
		return attributeConsumingServiceIndex;
	}

	public void setAttributeConsumingServiceIndex(int attributeConsumingServiceIndex)
	{
		this.attributeConsumingServiceIndex = attributeConsumingServiceIndex;
	}

	public String getProviderName()
	{
		return providerName;
	}

	public void setProviderName(String providerName)
	{
		this.providerName = providerName;
	}

	//---------------------------------
	//
	//	Detailed implementations.
	//
	//---------------------------------

	/**
	 * 이 엘리먼트를 DOM 의 Element 로 marshall 한다.
	 */
	public Element marshall(Document doc, Log logger)
	{
		Element element, _subject, _nameIDPolicy, _conditions,
			_requestedAuthnContext, _scoping;

		// The base class returns the element for this local name. A null from it ends marshalling
		// at once.
		element = super.marshall(getLocalName(), doc, logger);
		if ( element == null ) return null;

		//	마샬한다.

		if ( subject != null ) {
			// A Subject that fails to marshall discards the whole element, so the caller gets null
			// and never a request missing that child. Each child below follows the same rule.
			_subject = subject.marshall(doc, logger);
			if ( _subject == null ) {
				logger.fatal(Formatter.format(5010011,
					new Object[]{
						getLocalName(),
						"Subject"
					}
				));
				return null;
			}

			element.appendChild(_subject);
		}

		if ( nameIDPolicy != null ) {
			_nameIDPolicy = nameIDPolicy.marshall(doc, logger);
			if ( _nameIDPolicy == null ) {
				logger.fatal(Formatter.format(5010011,
					new Object[]{
						this.getLocalName(),
						"NameIDPolicy"
					}
				));
				return null;
			}

			element.appendChild(_nameIDPolicy);
		}

		if ( conditions != null ) {
			_conditions = conditions.marshall(doc, logger);
			if ( _conditions == null ) {
				logger.fatal(Formatter.format(5010011,
					new Object[]{
						getLocalName(),
						"Conditions"
					}
				));
				return null;
			}

			element.appendChild(_conditions);
		}

		if ( requestedAuthnContext != null ) {
			_requestedAuthnContext = requestedAuthnContext.marshall(doc, logger);
			if ( _requestedAuthnContext == null ) {
				logger.fatal(Formatter.format(5010011,
					new Object[]{
						getLocalName(),
						"RequestedAuthnContext"
					}
				));
				return null;
			}

			element.appendChild(_requestedAuthnContext);
		}

		// Scoping is appended last, after RequestedAuthnContext. Moving these blocks changes the
		// child order in the output.
		if ( scoping != null ) {
			_scoping = scoping.marshall(doc, logger);
			if ( _scoping == null ) {
				logger.fatal(Formatter.format(5010011,
					new Object[]{
						getLocalName(),
						"Scoping"
					}
				));
				return null;
			}

			element.appendChild(_scoping);
		}

		// Attributes are written after the children, and each optional one is left out when it is
		// false, null or negative. For example, forceAuthn false with
		// assertionConsumerServiceIndex -1 adds neither attribute.
		if ( forceAuthn )
			element.setAttributeNS(null, ATTR_FORCEAUTHN, "true");
		if ( passive )
			element.setAttributeNS(null, ATTR_ISPASSIVE, "true");
		if ( protocolBinding != null )
			element.setAttributeNS(
				null, ATTR_PROTOCOLBINDING, protocolBinding.toString());
		// Zero is a valid index and is written as "0". Only values below zero count as unset.
		if ( assertionConsumerServiceIndex >= 0 )
			element.setAttributeNS(null, ATTR_ASSERTIONCONSUMERSERVICEINDEX,
				String.valueOf(assertionConsumerServiceIndex));
		if ( assertionConsumerServiceURL != null )
			element.setAttributeNS(null, ATTR_ASSERTIONCONSUMERSERVICEURL,
				assertionConsumerServiceURL.toString());
		if ( attributeConsumingServiceIndex >= 0 )
			element.setAttributeNS(null, ATTR_ATTRIBUTECONSUMINGSERVICEINDEX,
				String.valueOf(attributeConsumingServiceIndex));
		if ( providerName != null )
			element.setAttributeNS(
				null, ATTR_PROVIDERNAME, providerName);

		//	리턴한다.

		return element;
	}

	/**
	 * Puts every field of this class back to the state of a new instance, with -1 for both
	 * indexes. unmarshall calls it first and on every failure path, so a false result never leaves
	 * a partly filled request.
	 */
	private void reset()
	{
		subject						= null;
		nameIDPolicy				= null;
		conditions					= null;
		requestedAuthnContext		= null;
		scoping						= null;
		forceAuthn					= false;
		passive						= false;
		protocolBinding				= null;
		assertionConsumerServiceURL	= null;
		// -1 means the index attribute is absent
		assertionConsumerServiceIndex = -1;
		attributeConsumingServiceIndex 	= -1;
		providerName				= null;
	}

	/**
	 * DOM 의 Element 를 이 엘리먼트의 표현으로 언마샬한다.
	 */
	public boolean unmarshall(Element element, Log logger)
	{
		// Cleared before the base check, so values from an earlier parse never carry into this
		// one.
		reset();

		if ( !super.unmarshall(getLocalName(), element, logger)) {
			// Clears again on this path too, so every false return ends in the same empty state.
			reset();
			return false;
		}

		//	언마샬한다.

		for ( Node node = element.getFirstChild() ;
			node != null ;
			node = node.getNextSibling() )
		{
			// Children are chosen by namespace and local name. Subject and Conditions come from
			// the assertion namespace and the rest from the protocol namespace. Document order
			// does not matter, and a repeated child replaces the earlier one. A child that fails
			// to unmarshall fails the whole parse and clears every field.
			if (node.getNodeType() != Node.ELEMENT_NODE) continue;

			Element n = (Element)node;
			String ns = n.getNamespaceURI();
			String nm = n.getLocalName();
			// ok starts as true, so children outside both namespaces, or with other local names,
			// pass through without being read.
			boolean ok = true;

			if ( "urn:oasis:names:tc:SAML:2.0:assertion".equals(ns) ) {
				if ("Subject".equals(nm)) {
					// The new object is stored before it is checked. If its unmarshall fails,
					// reset below clears it again.
					subject = new Subject();
					ok = subject.unmarshall(n, logger);
				}
				else if ("Conditions".equals(nm)) {
					conditions = new Conditions();
					ok = conditions.unmarshall(n, logger);
				}
			} else if ( "urn:oasis:names:tc:SAML:2.0:protocol".equals(ns) ) {
				if ("NameIDPolicy".equals(nm)) {
					nameIDPolicy = new NameIDPolicy();
					ok = nameIDPolicy.unmarshall(n, logger);
				}
				else if ("RequestedAuthnContext".equals(nm)) {
					requestedAuthnContext = new RequestedAuthnContext();
					ok = requestedAuthnContext.unmarshall(n, logger);
				}
				else if ("Scoping".equals(nm)) {
					scoping = new Scoping();
					ok = scoping.unmarshall(n, logger);
				}
			}
			if ( !ok ) {
				// The log names the local name of the failing child; for example, "Scoping" when a
				// Scoping child fails.
				logger.fatal(Formatter.format(5010019,
					new Object[]{ getLocalName(), nm }));
				reset();
				return false;
			}
		}

		// Only the exact text "true" sets the flag. "false", the empty string DOM returns for a
		// missing attribute, or any other text leaves the false that reset set.
		String _forceAuthn = element.getAttributeNS(
			null, ATTR_FORCEAUTHN);
		if ( _forceAuthn != null ) {
			if ( "true".equals(_forceAuthn) )
				forceAuthn = true;
		}

		String _isPassive = element.getAttributeNS(
			null, ATTR_ISPASSIVE);
		if ( _isPassive != null ) {
			if ( "true".equals(_isPassive) )
				passive = true;
		}

		// An absent or empty URI attribute stays null; bad URI syntax fails the whole parse.
		String _protocolBinding = element.getAttributeNS(
			null, ATTR_PROTOCOLBINDING);
		try {
			// An empty value counts as absent, so ProtocolBinding="" leaves the field null instead
			// of failing.
			if ( _protocolBinding != null && _protocolBinding.length() > 0 )
				protocolBinding = URI.create(_protocolBinding);
		}
		catch(IllegalArgumentException e) {
			logger.fatal(Formatter.format(
				5010035,
				new Object[]{ getLocalName(), e.getMessage() }));
			reset();
			return false;
		}

		String _assertionConsumerServiceIndex =
			element.getAttributeNS(
				null, ATTR_ASSERTIONCONSUMERSERVICEINDEX);
		// The text is parsed with Integer.parseInt, so "3" gives 3, while "abc" or a value past
		// the int range fails the whole parse. A negative number such as "-2" is kept, and
		// marshall then leaves the attribute out.
		if (_assertionConsumerServiceIndex != null &&
			_assertionConsumerServiceIndex.length() > 0)
		{
			try {
				assertionConsumerServiceIndex =
					Integer.parseInt(_assertionConsumerServiceIndex);
			}
			catch(NumberFormatException e) {
				logger.fatal(Formatter.format(
					5010021,
					new Object[]{
						getLocalName(),
						ATTR_ASSERTIONCONSUMERSERVICEINDEX
					}
				));
				reset();
				return false;
			}
		}

		String _assertionConsumerServiceURL =
			element.getAttributeNS(
				null, ATTR_ASSERTIONCONSUMERSERVICEURL);
		try {
			if ( _assertionConsumerServiceURL != null && _assertionConsumerServiceURL.length() > 0 )
				assertionConsumerServiceURL =
					URI.create(_assertionConsumerServiceURL);
		}
		catch(IllegalArgumentException e) {
			logger.fatal(Formatter.format(
				5010035,
				new Object[]{ getLocalName(), e.getMessage() }));
			reset();
			return false;
		}

		String _attributeConsumingServiceIndex =
			element.getAttributeNS(
				null, ATTR_ATTRIBUTECONSUMINGSERVICEINDEX);
		// Parsed by the same rules as the consumer service index, keeping the -1 default when the
		// attribute is empty or absent.
		if (_attributeConsumingServiceIndex != null &&
			_attributeConsumingServiceIndex.length() > 0)
		{
			try {
				attributeConsumingServiceIndex =
					Integer.parseInt(_attributeConsumingServiceIndex);
			}
			catch(NumberFormatException e) {
				logger.fatal(Formatter.format(
					5010021,
					new Object[]{
						getLocalName(),
						ATTR_ATTRIBUTECONSUMINGSERVICEINDEX
					}
				));
				reset();
				return false;
			}
		}

		// hasAttributeNS is checked first, so a ProviderName that is present but empty is kept as
		// an empty string, and an absent one stays null.
		if ( element.hasAttributeNS(null, ATTR_PROVIDERNAME) )
			providerName = element.getAttributeNS(
				null, ATTR_PROVIDERNAME);

		// Reaching here means every child and attribute parsed. Fields with no matching input keep
		// their reset values.
		return true;
	}

	public String getLocalName()
	{
		return LNAME;
	}
}
