/*
 * Reads and writes an Alphabet element that must carry a requiredChars attribute and may carry
 * excludedChars and case attributes. Both directions refuse a null requiredChars, logging a fatal
 * message: marshall then returns null and unmarshall returns false. The one-argument constructor
 * leaves requiredChars null, so that instance cannot marshall until requiredChars is filled, for
 * example by a successful unmarshall.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.NamespaceEncodable;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Alphabet extends NamespaceEncodable {	
	public static final String 	LNAME = "Alphabet";
	public static final String ATTR_REQUIREDCHARS = "requiredChars";
	public static final String ATTR_EXCLUDEDCHARS = "excludedChars";
	public static final String ATTR_CASE = "case";
	
	protected String requiredChars;
	protected String excludedChars;
	protected String _case;	
	
	public Alphabet(String namespace) {
		super(namespace, null);
	}
	
	public Alphabet(String requiredChars, String namespace, String prefix) {
		super(namespace, prefix);
		this.requiredChars = requiredChars;
	}

	public String getLocalName() {
		return LNAME;
	}

	public Element marshall(Document doc, Log log) {

		if(requiredChars == null) {
			log.fatal(Formatter.format(5010032, new Object[]{getLocalName(), ATTR_REQUIREDCHARS}));
			return null;
		}

		Element el = doc.createElementNS(getNamespace(), getLocalName());		
		el.setPrefix(prefix);
		// Attributes are set with a null namespace, so they are written unqualified, and
		// unmarshall reads them the same way.
		el.setAttributeNS(null, Alphabet.ATTR_REQUIREDCHARS, requiredChars);

		if(excludedChars != null) {
			el.setAttributeNS(null, Alphabet.ATTR_EXCLUDEDCHARS, excludedChars);
		}

		if(_case != null) {
			el.setAttributeNS(null, Alphabet.ATTR_CASE, _case);
		}

		return el;
	}

	public boolean unmarshall(Element el, Log log) {
		
		// An absent attribute is read as null, so a missing requiredChars fails here and the
		// optional ones are not written back.
		requiredChars = XMLUtil.getAttributeOrNull(el, Alphabet.ATTR_REQUIREDCHARS);
		if(requiredChars == null) {
			log.fatal(Formatter.format(5010003, new Object[]{el.getLocalName(), Alphabet.ATTR_REQUIREDCHARS}));
			return false;
		}
		
		// The optional attributes are assigned even when absent, so values left from an earlier
		// successful read become null rather than lingering.
		excludedChars = XMLUtil.getAttributeOrNull(el, Alphabet.ATTR_EXCLUDEDCHARS);

		_case = XMLUtil.getAttributeOrNull(el, Alphabet.ATTR_CASE);
			
		return true;
	}
}
