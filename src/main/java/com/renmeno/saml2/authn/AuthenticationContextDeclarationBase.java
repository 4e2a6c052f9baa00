package com.renmeno.saml2.authn;

import com.renmeno.saml2.AuthnContextDecl;

import java.io.IOException;
import java.io.InputStream;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.w3c.dom.Element;

/**
 * 
 * Base class of AuthnContextDecl implementations. It provides helper 
 * methods to look up implementation classes of AuthnContextDecl 
 * elements.
 * 
 * @see AuthnContextDecl
 * 
 */
public abstract class AuthenticationContextDeclarationBase 
    implements AuthnContextDecl { 
    
    // Maps "[namespace]localName" keys to
    // their implementation class name.
	static ResourceBundle authnContextDeclaration = null;
	/**
	 * Class object of AuthnContextDecl; the config file below is read relative to its package.
	 */
	static Class authnContextDeclClass = null;
	
    static {
        try{
            // The field is still null at this point, so this always loads the class. A missing
            // class becomes NoClassDefFoundError and class initialisation fails.
            authnContextDeclClass = (authnContextDeclClass == null 
                   ? (authnContextDeclClass =
                          loadClass("com.renmeno.saml2.AuthnContextDecl")) 
                   : authnContextDeclClass);
         	// Keys have the form "[namespace]localName". In the properties file any ':' or '='
         	// inside a key must be escaped with a backslash. The stream is closed after loading.
         	try (InputStream in = authnContextDeclClass.getResourceAsStream(
            	        "authenticationcontextdeclaration.config")) {
         	authnContextDeclaration =
            	new PropertyResourceBundle(in);
         	}
        
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads a Class implementation of the AuthnContextDecl
     * @return Class implementation. null if Class is not available.
     */
	public static Class getClassFor(Element element) {
		// Example: namespace "urn:a" and local name "Foo" give the key "[urn:a]Foo".
		return getClassFor("[" + element.getNamespaceURI() + 
		        "]" + element.getLocalName());
	}
		
	public static Class getClassFor(String authnContextDeclID) {
		String className = authnContextDeclaration.containsKey(authnContextDeclID)
		        ? authnContextDeclaration.getString(authnContextDeclID) : null;
		if(className == null) {
			return null;
		}
		
		try {								
			// Resolved with this class's own class loader, so mapped classes must be visible to
			// it.
			return Class.forName(className);
		} catch (ClassNotFoundException ex1) {
			ex1.printStackTrace();
			return null;
		}
	}
	
	static Class loadClass(String className) {
        try {                               
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
	
}
