/*
 * A Length named RestrictedLength whose min must be at least MIN (3) in both directions. A lower
 * value logs code 5010033.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.util.Formatter;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RestrictedLength extends Length {
	public static final String LNAME = "RestrictedLength";
	public static final int MIN = 3;
	
	public RestrictedLength(String namespace) {
		super(namespace);
	}

	public RestrictedLength(String namespace, String prefix) {
		super(MIN, namespace, prefix);
	}

	public RestrictedLength(int min, String namespace, String prefix) {
		super(min, namespace, prefix);
	}

	public String getLocalName() {
		return LNAME;
	}
	
	public Element marshall(Document doc, Log log) {
		// The three-argument constructor accepts any min, so a value such as 2 is rejected only
		// here, and marshall returns null.
		if(min < MIN) {
			log.fatal(Formatter.format(5010033, new Object[]{getLocalName(), Length.ATTR_MIN}));
			return null;
		}	
		
		return super.marshall(doc, log);
	}
	
	public boolean unmarshall(Element el, Log log) {
		if(super.unmarshall(el, log)) {
			// A min of 2 has already been stored by the superclass when this check returns false.
			if(super.getMin() < MIN) {
				log.fatal(Formatter.format(5010033, new Object[]{getLocalName(), Length.ATTR_MIN}));
				return false;
			}
			
			return true;
		} else {
			return false;
		}
	}
}
