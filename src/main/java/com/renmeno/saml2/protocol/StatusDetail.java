/*
 * Models the SAML protocol StatusDetail element as a list of arbitrary child content, holding both
 * SAMLEncodable objects and raw DOM Elements. On unmarshall, each child element's namespace and
 * local name form a key such as "[urn:example]Foo", which is looked up in a properties bundle
 * loaded once from statusdetail.config. The mapped class is then instantiated by reflection and
 * asked to parse that child. On marshall, SAMLEncodable children marshal themselves and raw
 * Elements are copied into the target document.
 */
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

public class StatusDetail implements SAMLEncodable {
    public static final String LNAME = "StatusDetail";


    /**
     * A mixed list: unmarshall only ever adds SAMLEncodable objects, while addAnyChild(Element)
     * lets raw Elements in. marshall rejects any other type.
     */
    protected List children = new ArrayList();


    // maps "[namespace]localName" keys to implementing class names
    static ResourceBundle statusDetailBundle;

    static {
        // The config is resolved relative to this class's package, and its stream is closed. If
        // loading throws IOException, the stack trace is printed and statusDetailBundle stays null.
        try (InputStream in = StatusDetail.class.getResourceAsStream("statusdetail.config")) {
            statusDetailBundle = new PropertyResourceBundle(in);
        }
        catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }


    /**
     * Returns the associated java class for the Element
     * @param element org.w3c.dom.Element.
     * @return java.lang.Class or null
     */
    public static Class getClassFor(Element element) {
        // StringBuffer.append turns a null namespace into the text "null", so an element named Foo
        // with no namespace looks up the key "[null]Foo".
        return getClassFor(
                new StringBuffer().append("[").append(element.getNamespaceURI())
                        .append("]").append(element.getLocalName()).toString());
    }


    /**
     * Returns the associated java class for the Name.
     * @param name Name 
     * @return java.lang.Class or null 
     */
    public static Class getClassFor(String name) {
        // An unmapped name gives null. A mapped class name that cannot be loaded prints its stack
        // trace and also gives null, so callers cannot tell the two cases apart.
        String clazz = statusDetailBundle.containsKey(name) ? statusDetailBundle.getString(name) : null;
        if (clazz == null) {
            return null;
        }
        else {
            try {
                return Class.forName(clazz);
            }
            catch (ClassNotFoundException cnfe) {
                cnfe.printStackTrace();
            }
        }

        return null;
    }


    public void addAnyChild(SAMLEncodable o) {
        children.add(o);
    }


    public void addAnyChild(Element elem) {
        children.add(elem);
    }


    public List getStatusDetails() {
        return children;
    }


    public Element marshall(Document doc, Log logger) {
        Element elem = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());
        elem.setPrefix("samlp");
        elem.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));

        Iterator itr = children.iterator();
        while (itr.hasNext()) {
            Object obj = itr.next();

            if (obj instanceof SAMLEncodable) {
                Element el = ((SAMLEncodable) obj).marshall(doc, logger);
                if (el == null) {
                    logger.fatal(Formatter.format(5010011, 
                            new Object[] { getLocalName(), 
                                ((SAMLEncodable) obj).getLocalName() }));
                    return null;
                }
                else {
                    elem.appendChild(el);
                }
            }
            else if (obj instanceof Element) {
                // importNode with deep set to true copies the element and its subtree into doc.
                // The stored Element is left unchanged and may belong to a different document.
                Node node = doc.importNode((Element) obj, true);
                elem.appendChild(node);
            }
            else {
                logger.fatal(Formatter.format(5010031, 
                        new Object[] { obj.getClass().getName() }));
                return null;
            }
        }

        return elem;
    }


    public boolean unmarshall(Element elem, Log logger) {
        // Cleared on entry and on every failure, so a failed parse leaves the detail empty rather
        // than partly filled.
        children.clear();

        for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Only element children are considered; text and comments between them are skipped.
            // Every element child must map to a class, otherwise the whole parse fails.
            if (node.getNodeType() == Node.ELEMENT_NODE) {
                Element el = (Element) node;
                Class cls = getClassFor(el);
                if (cls != null) {
                    try {
                        // The mapped class needs a public no-argument constructor. A class that
                        // does not implement SAMLEncodable fails this cast and lands in the catch
                        // below, like any other reflection error.
                        SAMLEncodable obj = (SAMLEncodable) cls.newInstance();
                        if (! obj.unmarshall(el, logger)) {
                            logger.fatal(Formatter.format(5010019, 
                                    new Object[] { getLocalName(), el.getLocalName() }));
                            children.clear();
                            return false;
                        }
                        else {
                            children.add(obj);
                        }
                    }
                    catch (Exception e) {
                        logger.fatal(Formatter.format(5010000, 
                                new Object[] { Formatter.toString(e) }));
                        children.clear();
                        return false;
                    }
                }
                else {
                    logger.fatal(Formatter.format(5010019, 
                            new Object[] { getLocalName(), el.getLocalName() }));
                    children.clear();
                    return false;
                }
            } // end if
        } // end for

        return true;
    }


    public String getLocalName() {
        return LNAME;
    }

}
