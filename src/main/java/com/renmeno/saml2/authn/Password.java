/*
 * Converts a Password element to and from fields for an optional Length, Alphabet and Generation
 * child, an ExternalVerification attribute and a list of Extension objects. marshall writes the
 * attribute and then the children in a fixed order: Length, Alphabet, Generation, then the
 * extensions in list order. If any child yields null, it logs a fatal message and returns null for
 * the whole element. unmarshall clears all state and walks the element's children in its own
 * namespace. It dispatches on local name and resolves any other name through
 * AuthenticationContextDeclarationBase.getClassFor. Any failure clears the state again and returns
 * false.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.NamespaceEncodable;
import com.renmeno.saml2.util.Formatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Defines the core structure for a Password authentication method 
 * as well as common Password-based attributes such as minimum and 
 * maximum length, and optional forced alphabet.
 */
public class Password extends NamespaceEncodable {
	public static final String 	LNAME = "Password";
	public static final String ATTR_EXTERNALVERIFICATION = "ExternalVerification";
	
    /**
     * Each single-child field is null when that child is absent, and marshall then skips it.
     */
    protected Length			length;
    protected Alphabet			alphabet;
    protected Generation  		generation;
    protected String			externalVerification;
	/**
	 * Holds Extension instances, and marshall casts each entry to Extension.
	 */
	protected List 				extensions = new ArrayList();
	

	public Password(String namespace) {
		super(namespace, null);
	}
	
	public Password(Length length, String namespace, String prefix) {
		super(namespace, prefix);
		this.length = length;
	}

	public String getLocalName() {
		return LNAME;
	}

	public Element marshall(Document doc, Log log) {
		Element el = doc.createElementNS(getNamespace(), getLocalName());			
	
		el.setPrefix(prefix);
	
		if(externalVerification != null) {
			el.setAttributeNS(null, Password.ATTR_EXTERNALVERIFICATION, externalVerification);
		}
	
		if(length != null) {	
			Element _length = length.marshall(doc, log);
		
			if(_length == null) {
				log.fatal(Formatter.format(5010011, new Object[]{getLocalName(), Length.LNAME}));
				return null;
			} else {
				el.appendChild(_length);
			}
		}
	
		if(alphabet != null) {
			Element _alphabet = alphabet.marshall(doc, log);
		
			if(_alphabet == null) {
				log.fatal(Formatter.format(5010011, new Object[]{getLocalName(), Alphabet.LNAME}));
				return null;
			} else {
				el.appendChild(_alphabet);
			}
		}

		if(generation != null) {
			Element _generation = generation.marshall(doc, log);
		
			if(_generation == null) {
				log.fatal(Formatter.format(5010011, new Object[]{getLocalName(), Generation.LNAME}));			
				return null;
			} else {
				el.appendChild(_generation);
			}
		}
		
		// A single extension that fails to marshall discards the whole element, including the
		// children already appended.
		Iterator itr = extensions.iterator();
		while(itr.hasNext()) {
			Extension extension = (Extension)itr.next();
				
			Element _extension = extension.marshall(doc, log);
			if(_extension == null) {
				log.fatal(Formatter.format(5010011, new Object[]{getLocalName(), extension.getLocalName()}));			
				return null;
			} else {
				el.appendChild(_extension);
			}
		}
		
		return el;
	}

	/**
	 * Clears the list in place, so a list passed to setExtensions or returned by getExtensions is
	 * emptied too.
	 */
	private void reset() {
		length = null;
		alphabet = null;
		generation = null;
		externalVerification = null;
		extensions.clear();
	}
	
	public boolean unmarshall(Element el, Log log) {
		
		reset();
		
		// Text, comments and elements in other namespaces are skipped. A repeated Length, Alphabet
		// or Generation child replaces the earlier one, while repeated extensions are all kept.
		for(Node node1 = el.getFirstChild(); node1 != null; node1 = node1.getNextSibling()) {
			if(node1.getNodeType() != Node.ELEMENT_NODE || !getNamespace().equals(node1.getNamespaceURI())) {
				continue;
			}
		
			Element n1 = (Element)node1;
				
			String nm = n1.getLocalName();
			if(Length.LNAME.equals(nm)) {
				length = new Length(getNamespace());
				if(!length.unmarshall(n1, log)) {
					log.fatal(Formatter.format(5010019, new Object[]{getLocalName(), Length.LNAME}));
					reset();
					return false;
				}
			} else if(Alphabet.LNAME.equals(nm)) {
				alphabet = new Alphabet(getNamespace());
				if(!alphabet.unmarshall(n1, log)) {
					log.fatal(Formatter.format(5010019, new Object[]{getLocalName(), Alphabet.LNAME}));
					reset();
					return false;
				}
			} else if(Generation.LNAME.equals(nm)) {
				generation = new Generation(getNamespace());
				if(!generation.unmarshall(n1, log)) {
					log.fatal(Formatter.format(5010019, new Object[]{getLocalName(), Generation.LNAME}));
					reset();
					return false;
				}
			} else {
				// Any other local name is looked up as "[namespace]localName" in the configured
				// mapping, and a name with no entry fails the whole read.
				Class classIns = AuthenticationContextDeclarationBase.getClassFor(n1);
				if(classIns == null) {
					log.fatal(Formatter.format(5010019, new Object[]{getLocalName(), n1.getLocalName()}));
					reset();
					return false;
				}
			
				Extension extension = null;
				// A configured class that is not an Extension, or that cannot be built with a
				// no-argument constructor, ends up in this catch and fails the read.
				try {						
					extension = (Extension)classIns.newInstance();
				} catch (Exception ex) {
					log.fatal(Formatter.format(5010000, new Object[]{Formatter.toString(ex)}));
					reset();
					return false;					
				}
			
				if(!extension.unmarshall(n1, log)) {
					log.fatal(Formatter.format(5010019, new Object[]{getLocalName(), n1.getLocalName()}));
					reset();
					return false;
				}
			
				extensions.add(extension);
			}
		

		}	
		
		return true;
	}

	public Length getLength() {
		return length;
	}

	public Generation getGeneration() {
		return generation;
	}

	public String getExternalVerification() {
		return externalVerification;
	}
	
	public Alphabet getAlphabet() {
		return alphabet;
	}

	/**
	 * Returns the live list, which the next unmarshall clears.
	 */
	public List getExtensions() {
		return extensions;
	}

	public void setLength(Length length) {
		this.length = length;
	}

	public void setGeneration(Generation generation) {
		this.generation = generation;
	}

	public void setExternalVerification(String externalVerification) {
		this.externalVerification = externalVerification;
	}

	public void setAlphabet(Alphabet alphabet) {
		this.alphabet = alphabet;
	}
	
	public void setExtensions(List extensions) {
		this.extensions = extensions;
	}
	

}
