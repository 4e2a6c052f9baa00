/*
 * A Password variant named RestrictedPassword that reads a RestrictedLength child in place of
 * Length and has no Alphabet branch. Marshalling is inherited from Password and uses this class's
 * local name. As in Password, unmarshall clears its state, walks the child elements in its own
 * namespace, and clears again before returning false on any failure.
 */
package com.renmeno.saml2.authn;

import com.renmeno.saml2.util.Formatter;

import org.apache.commons.logging.Log;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class RestrictedPassword extends Password {
	public static final String LNAME = "RestrictedPassword";
	
	public RestrictedPassword(String namespace) {
		super(namespace);
	}

	public RestrictedPassword(RestrictedLength length, String namespace, String prefix) {
		super(length, namespace, prefix);
	}

	public String getLocalName() {
		return LNAME;
	}

	/**
	 * This reset leaves alphabet as it is, so an Alphabet set before unmarshall is kept and
	 * written by the inherited marshall.
	 */
	private void reset() {
		length = null;
		generation = null;
		externalVerification = null;
		extensions.clear();
	}
		
	public boolean unmarshall(Element el, Log log) {
		
		reset();
		
		for(Node node1 = el.getFirstChild(); node1 != null; node1 = node1.getNextSibling()) {
			if(node1.getNodeType() != Node.ELEMENT_NODE || !getNamespace().equals(node1.getNamespaceURI())) {
				continue;
			}
		
			Element n1 = (Element)node1;
				
			String nm = n1.getLocalName();
			// Only RestrictedLength is matched here: a child named Length or Alphabet falls
			// through to the configured extension lookup and fails if no mapping exists.
			if(RestrictedLength.LNAME.equals(nm)) {
				// A min below 3 makes this unmarshall fail, which rejects the whole element.
				length = new RestrictedLength(getNamespace());
				if(!length.unmarshall(n1, log)) {
					log.fatal(Formatter.format(5010019, new Object[]{getLocalName(), RestrictedLength.LNAME}));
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
				// The lookup key is "[namespace]localName", built from the child element.
				Class classIns = AuthenticationContextDeclarationBase.getClassFor(n1);
				if(classIns == null) {
					log.fatal(Formatter.format(5010019, new Object[]{getLocalName(), n1.getLocalName()}));
					reset();
					return false;
				}
			
				Extension extension = null;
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

	
}
