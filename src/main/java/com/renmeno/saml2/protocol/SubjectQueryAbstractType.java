/*
 * Adds a required Subject child to a RequestAbstractType request. marshall lets the superclass
 * build the element first and then appends the marshalled Subject, so Subject comes after the
 * superclass's children. unmarshall runs the superclass read first and only then looks up the
 * Subject in the assertion namespace.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.Subject;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.util.Date;

import org.apache.commons.logging.Log;

public abstract class SubjectQueryAbstractType extends RequestAbstractType{

///////////////////////////////////////////////
//  Variables
///////////////////////////////////////////////
	
	protected Subject subject;
	
///////////////////////////////////////////////
//  Constructor
///////////////////////////////////////////////
	protected SubjectQueryAbstractType() {
		super();
	}

	protected SubjectQueryAbstractType(String id,
			Date issueInstant) {
		super(id, issueInstant);
	}

///////////////////////////////////////////////
//  Getter/Setter Methods
///////////////////////////////////////////////
	public Subject getSubject() {
		return subject;
	}

	public void setSubject(Subject subject) {
		this.subject = subject;
	}
///////////////////////////////////////////////
//  Functional Methods
///////////////////////////////////////////////
	public org.w3c.dom.Element marshall(String lname, org.w3c.dom.Document doc, Log log){
		// The subject must be set before this is called; a null result from the superclass passes
		// straight through as null, and Subject is not marshalled.
		org.w3c.dom.Element element = super.marshall(lname, doc, log);
	
		if (element!=null){
			org.w3c.dom.Element _subject = subject.marshall(doc, log);
			
			if (_subject==null){
				log.fatal(Formatter.format(5010011, new Object[]{lname, "Subject"}));
				return null;
			}
			element.appendChild(_subject);
			
			return element;
		}
		
		return null;
	}
	
	public boolean unmarshall(String lname, org.w3c.dom.Element element, Log log) {
		// Cleared up front and on each failure path, so a failed read never keeps an earlier
		// Subject.
		subject = null;
		
		if (!super.unmarshall(lname, element, log)){
			subject = null;
			return false;
		}
		
		// Only the first Subject child is read; any further Subject children are ignored.
		org.w3c.dom.Element _subject = XMLUtil.getFirstChildElement(element, "urn:oasis:names:tc:SAML:2.0:assertion", "Subject");
		if (_subject==null){
			log.fatal(Formatter.format(5010004, 
					new Object[]{lname, "Subject"}));	
			subject = null;
			return false;
		}
		subject = new Subject();
		if (!subject.unmarshall(_subject, log)){
			log.fatal(Formatter.format(5010019, new Object[]{lname, "Subject"}));
			subject = null;
			return false;
		}
		
		return true;
	}
	
	
}
