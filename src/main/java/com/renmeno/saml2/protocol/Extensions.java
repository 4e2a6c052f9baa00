package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The Extensions of a request or response: SAMLEncodable children, each mapped from its element
 * through extensions.config when parsed.
 */
public class Extensions implements SAMLEncodable {
    public static final String LNAME = "Extensions";


    protected List extensions = new ArrayList();


    // maps "[namespace]localName" keys to implementing class names
    static ResourceBundle extensionsBundle;

    static {
        // The config is resolved relative to this class's package, and its stream is closed.
        try (InputStream in = Extensions.class.getResourceAsStream("extensions.config")) {
            extensionsBundle = new PropertyResourceBundle(in);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }


    /**
     * Returns the class mapped to "[namespace]localName" of the element, or null.
     */
    public static Class getClassFor(Element element) {
        return getClassFor("[" + element.getNamespaceURI() + "]" + element.getLocalName());
    }


    /**
     * Returns null for an unmapped name or a class that cannot be loaded.
     */
    public static Class getClassFor(String name) {
        if (! extensionsBundle.containsKey(name)) {
            return null;
        }
        try {
            return Class.forName(extensionsBundle.getString(name));
        }
        catch (ClassNotFoundException cnfe) {
            cnfe.printStackTrace();
        }
        return null;
    }


    public void addExtension(SAMLEncodable o) {
        extensions.add(o);
    }


    /**
     * Returns the live list of SAMLEncodable children.
     */
    public List getExtensions() {
        return extensions;
    }


    /**
     * Returns null, after logging, as soon as a child fails to marshall.
     */
    public Element marshall(Document doc, Log logger) {
        Element elem = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());
        elem.setPrefix("samlp");
        elem.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));

        for (Iterator itr = extensions.iterator(); itr.hasNext();) {
            SAMLEncodable encodable = (SAMLEncodable) itr.next();
            Element el = encodable.marshall(doc, logger);
            if (el == null) {
                logger.fatal(Formatter.format(5010011,
                        new Object[] { getLocalName(), encodable.getLocalName() }));
                return null;
            }
            elem.appendChild(el);
        }

        return elem;
    }


    /**
     * Every element child must map through the config to a SAMLEncodable class with a
     * no-argument constructor; otherwise the list is cleared and false is returned.
     */
    public boolean unmarshall(Element elem, Log logger) {
        extensions.clear();

        for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE)
                continue;
            Element el = (Element) node;
            Class cls = getClassFor(el);
            if (cls == null) {
                logger.fatal(Formatter.format(5010019,
                        new Object[] { getLocalName(), el.getLocalName() }));
                extensions.clear();
                return false;
            }
            try {
                SAMLEncodable obj = (SAMLEncodable) cls.newInstance();
                if (! obj.unmarshall(el, logger)) {
                    logger.fatal(Formatter.format(5010019,
                            new Object[] { getLocalName(), el.getLocalName() }));
                    extensions.clear();
                    return false;
                }
                extensions.add(obj);
            }
            catch (Exception e) {
                logger.fatal(Formatter.format(5010000,
                        new Object[] { Formatter.toString(e) }));
                extensions.clear();
                return false;
            }
        }

        return true;
    }


    public String getLocalName() {
        return LNAME;
    }

}
