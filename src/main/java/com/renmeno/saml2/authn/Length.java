/*
 * Reads and writes a Length element holding an integer min and an optional integer max. marshall
 * always writes min, and it writes max only when max is not 0, so 0 means that no maximum is set.
 * unmarshall clears both values, requires a parseable min, and treats a missing or empty max as
 * success. For example, min="4" with no max gives min 4, max 0 and a result of true.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.NamespaceEncodable;
import com.renmeno.saml2.util.Formatter;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Length extends NamespaceEncodable {	
	
	public static final String 	LNAME = "Length";
	public static final String 	ATTR_MIN  = "min";
	public static final String 	ATTR_MAX  = "max";

	protected int min;
	protected int max;
	
	public Length(String namespace) {
		super(namespace, null);
	}
	
	public Length(int min, String namespace, String prefix) {
		super(namespace, prefix);
		this.min = min;
	}

	public String getLocalName() {
		return LNAME;
	}

	public Element marshall(Document doc, Log log) {
				
		Element el = doc.createElementNS(getNamespace(), getLocalName());		
		el.setPrefix(prefix);
		// max is written only when set; unmarshall reads an absent max as 0.
		el.setAttributeNS(null, Length.ATTR_MIN, String.valueOf(min));
		if(max != 0)
			el.setAttributeNS(null, Length.ATTR_MAX, String.valueOf(max));
		return el;
	}

	public boolean unmarshall(Element el, Log log) {

		// Clearing first means a failed parse leaves min at 0, and an absent max leaves no earlier
		// value behind.
		min = 0;
		max = 0;
		
		String sval = el.getAttributeNS(null, Length.ATTR_MIN);
		// DOM returns an empty string for an absent attribute, so the length test catches a
		// missing min as well as min="".
		if(sval == null || sval.length() <= 0) {
			log.fatal(Formatter.format(5010003, new Object[]{el.getLocalName(), Length.ATTR_MIN}));
			return false;
		}
		
		try {
			min = Integer.parseInt(sval);
		} catch (NumberFormatException ex) {
			log.fatal(Formatter.format(5010021, new Object[]{getLocalName(), Length.ATTR_MIN}));
			return false;
		}

		// max="abc" fails the read with code 5010021, but min keeps the value already parsed.
		sval = el.getAttributeNS(null, Length.ATTR_MAX);
		if(sval == null || sval.length() <= 0) {
			return true;
		}
		
		try {
			max = Integer.parseInt(sval);
		} catch (NumberFormatException ex) {
			log.fatal(Formatter.format(5010021, new Object[]{getLocalName(), Length.ATTR_MAX}));
			return false;
		}
		return true;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public void setMax(int i) {
		max = i;
	}

	public void setMin(int i) {
		min = i;
	}

}
