/*
 * Converts a SAML 2.0 SubjectConfirmationData between objects and DOM elements, keeping five known
 * attributes, any namespace-qualified attributes and a list of child objects. Children are parsed
 * generically. A properties bundle, loaded once in the static initializer, maps a
 * "[namespace]localName" key to a class name. getClassFor loads that class, and unmarshall
 * instantiates it by reflection as a SAMLEncodable. marshall writes children first, marshalling
 * SAMLEncodable objects and importing raw DOM Elements, then sets attributes. Any failure logs a
 * fatal message: unmarshall then resets every field and returns false, and marshall returns null.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.MeanTime;
import com.renmeno.saml2.util.XMLUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <code>SubjectConfirmationData</code> SAML element implementation.
 *
 */
public class SubjectConfirmationData implements SAMLEncodable {
    /** Local name. */
    public static final String LNAME = "SubjectConfirmationData";

    /** NotBefore attribute name. */
    public static final String ATTR_NOTBEFORE = "NotBefore";

    /** NotOnOrAfter attribute name. */
    public static final String ATTR_NOTONORAFTER = "NotOnOrAfter";

    /** Recipient attribute name. */
    public static final String ATTR_RECIPIENT = "Recipient";

    /** InResponseTo attribute name. */
    public static final String ATTR_INRESPONSETO = "InResponseTo";

    /** Address attribute name. */
    public static final String ATTR_ADDRESS = "Address";

    /** Not before date value. */
    protected Date notBefore;

    /** Not on or after date value. */
    protected Date notOnOrAfter;

    /** Recipient URI value. */
    protected URI recipient;

    /** InResponseTo value. */
    protected String inResponseTo;

    /** Address */
    protected String address;

    /**
     * Holds parsed child objects; marshall also accepts raw DOM Elements here, and any other type
     * makes marshall fail.
     */
    protected List children = new ArrayList();

    public static Class getClassFor(Element e) {
        // Builds the lookup key from namespace and local name. For example, local name Foo in
        // namespace urn:x gives [urn:x]Foo, and a child with no namespace gives [null]Foo through
        // string concatenation.
        return getClassFor("["+e.getNamespaceURI()+"]"+e.getLocalName());
    }

    /**
     * Returns null for an unmapped key, or when the named class cannot be loaded. In that case the
     * stack trace is printed rather than logged.
     */
    public static Class getClassFor(String key) {
        // containsKey is checked first because ResourceBundle.getString throws
        // MissingResourceException for an absent key.
        String className = resourceBundle.containsKey(key) ? resourceBundle.getString(key) : null;
        if(className == null) {
            return null;
        }
        try {
            // The mapped class is only loaded here; the cast to SAMLEncodable happens later, in
            // unmarshall.
            return Class.forName(className);
        }
        catch (ClassNotFoundException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    public Element marshall(Document d, Log log) {
        Element eConfData = d.createElementNS("urn:oasis:names:tc:SAML:2.0:assertion", getLocalName());
        eConfData.setPrefix("saml");
        eConfData.setAttributeNodeNS(XMLUtil.generateXmlns(d, "urn:oasis:names:tc:SAML:2.0:assertion", "saml"));
        // Children are written in list order before any attribute is set; a SAMLEncodable child
        // that marshalls to null aborts with null.
        for(Iterator itr = children.iterator() ; itr.hasNext() ; ) {
        	Object c = itr.next();
        	if(c instanceof SAMLEncodable) {
        		SAMLEncodable se = (SAMLEncodable)c;
                Element ee = se.marshall(d, log);
                if (ee == null) {
                    log.fatal(Formatter.format(5010011, new Object[] { getLocalName(), se.getLocalName() }));
                    return null;
                }
                eConfData.appendChild(ee);
        	}
        	else if(c instanceof Element) 
        	{
        		// A deep import copies the element into the target document, since DOM refuses to
        		// append a node owned by another document.
        		Node n =d.importNode((Element)c, true);
        		eConfData.appendChild(n);
        	} else
        	{
                // Any child that is neither SAMLEncodable nor Element aborts marshall.
                log.fatal(Formatter.format(5010031, new Object[]{ c.getClass().getName() }));
                return null;
        	}
        }
        // Each known attribute is written only when its field is set, so unset fields produce no
        // empty attributes.
        if (notBefore != null) {
            eConfData.setAttributeNS(
                null,
                ATTR_NOTBEFORE,
                MeanTime.formatDate(notBefore));
        }
        
        if (notOnOrAfter != null) {
            eConfData.setAttributeNS(
                null,
                ATTR_NOTONORAFTER,
                MeanTime.formatDate(notOnOrAfter));
        }
        if (recipient != null) {
            eConfData.setAttributeNS(
                null,
                ATTR_RECIPIENT,
                recipient.toString());
        }
        if (inResponseTo != null) {
            eConfData.setAttributeNS(
                null,
                ATTR_INRESPONSETO,
                inResponseTo);
        }
        if (address != null) {
            eConfData.setAttributeNS(
                null,
                ATTR_ADDRESS,
                address);
        }
        // Extra attributes are replayed with their stored namespace and qualified name, which may
        // carry a prefix, matching what setAttributeNS expects.
        for (Iterator itr = otherAttributes.iterator();
            itr.hasNext();
            ) {
            AnyAttribute attr = (AnyAttribute) itr.next();
            eConfData.setAttributeNS(
                attr.getNamespace(),
                attr.getName(),
                attr.getValue());
        }
        return eConfData;
    }

    private void reset() {
        children.clear();
        notBefore = null;
        notOnOrAfter = null;
        recipient = null;
        inResponseTo = null;
        address = null;
        otherAttributes.clear();
    }

    public boolean unmarshall(Element eConfData, Log log) {
        // Clears every field, including otherAttributes, so a failed or repeated parse keeps
        // nothing from before.
        reset();
        for (Node n = eConfData.getFirstChild(); n != null;
            n = n.getNextSibling()) {
            // Unlike Subject and SubjectConfirmation, every element child, in any namespace, must
            // map to a class, and an unmapped child fails the whole parse. Text and comment nodes
            // are ignored.
            if(n.getNodeType() == Node.ELEMENT_NODE) {
                Element c = (Element)n;
                Class clazz = getClassFor(c);
                if(clazz != null) {
                    try {
                        // newInstance needs an accessible no-argument constructor. A class that
                        // cannot be built, or is not SAMLEncodable, throws, and the catch below
                        // turns that into a failed parse.
                        SAMLEncodable conf = (SAMLEncodable)clazz.newInstance();
                        if(!conf.unmarshall(c, log)) {
                            log.fatal(
                                Formatter.format(
                                    5010019,
                                    new Object[] {
                                        getLocalName(),
                                        c.getLocalName()}));
                            reset();
                            return false;
                        }
                        else {
                            // Only successfully parsed children are kept, in document order.
                            children.add(conf);
                        }
                    }
                    catch (Exception ex) {
                        log.fatal(
                            Formatter.format(
                                5010000,
                                new Object[] { Formatter.toString(ex)}));
                        reset();
                        return false;
                    }
                }
                else {
                    log.fatal(
                        Formatter.format(
                            5010019,
                            new Object[] {
                                getLocalName(),
                                c.getLocalName()}));
                    reset();
                    return false;
                }
            }
        }
        // Attributes are read after children, so a child failure returns before any attribute is
        // looked at.
        NamedNodeMap nnm = eConfData.getAttributes();
        for (int i = 0, len = nnm.getLength(); i < len; ++i) {
            Attr attr = (Attr) nnm.item(i);
            // Any namespace-qualified attribute goes to otherAttributes. Under a namespace-aware
            // parse, xmlns declarations carry the XMLNS namespace URI and so land here as well.
            if (attr.getNamespaceURI() != null) {
                otherAttributes.add(
                    new AnyAttribute(
                        attr.getNamespaceURI(),
                        attr.getName(),
                        attr.getValue()));
            } else {
                // Unqualified attributes other than the five known names are dropped.
                String n = attr.getName();
                if (ATTR_NOTBEFORE.equals(n)) {
                    try {
                        notBefore = MeanTime.parseDate(attr.getValue());
                    } catch (ParseException ex) {
                        log.fatal(
                            Formatter.format(
                                5010006,
                                new Object[] {
                                    getLocalName(),
                                    ATTR_NOTBEFORE }));
                        reset();
                        return false;
                    }
                } else if (
                    ATTR_NOTONORAFTER.equals(n)) {
                    try {
                        notOnOrAfter = MeanTime.parseDate(attr.getValue());
                    } catch (ParseException ex) {
                        log.fatal(
                            Formatter.format(
                                5010006,
                                new Object[] {
                                    getLocalName(),
                                    ATTR_NOTONORAFTER }));
                        reset();
                        return false;
                    }
                } else if (ATTR_RECIPIENT.equals(n)) {
                    try {
                        // URI.create throws IllegalArgumentException for invalid syntax. It is
                        // caught here, so a bad Recipient fails the parse instead of escaping.
                        recipient = URI.create(attr.getValue());
                    } catch (IllegalArgumentException ex) {
                        log.fatal(Formatter.format(5010035, new Object[] { getLocalName(), ex.getMessage() }));
                        reset();
                        return false;
                    }
                } else if (ATTR_INRESPONSETO.equals(n)) {
                    // InResponseTo and Address are kept as raw strings without any check.
                    inResponseTo = attr.getValue();
                } else if (ATTR_ADDRESS.equals(n)) {
                    address = attr.getValue();
                }
            }
        }
        return true;
    }

    public Date getNotBefore() {
        return notBefore;
    }

    public Date getNotOnOrAfter() {
        return notOnOrAfter;
    }

    public URI getRecipient() {
        return recipient;
    }

    public String getInResponseTo() {
        return inResponseTo;
    }

    public java.lang.String getAddress() {
        return address;
    }
    public String getLocalName() {
        return LNAME;
    }
    /** Namespace-qualified attributes. */
    protected List otherAttributes = new ArrayList();

    public void setInResponseTo(String inResponseTo) {
        this.inResponseTo = inResponseTo;
    }


    public void setNotBefore(Date notBefore) {
        this.notBefore = notBefore;
    }


    public void setNotOnOrAfter(Date notOnOrAfter) {
        this.notOnOrAfter = notOnOrAfter;
    }


    public void setRecipient(URI recipient) {
        this.recipient = recipient;
    }


    public void setAddress(String string) {
        address = string;
    }

    /** Maps "[namespace]localName" of child elements to implementing class names. */
    static ResourceBundle resourceBundle;
    static { 
        // Loads "subjectconfirmationdata.config" from this class's package, closing the stream.
        // If that throws IOException, resourceBundle stays null.
        try (InputStream in = classForName(
                    "com.renmeno.saml2.SubjectConfirmationData").
                    getResourceAsStream("subjectconfirmationdata.config")) {
            // The bundle reads the whole stream here, while try-with-resources still holds it
            // open.
            resourceBundle = new PropertyResourceBundle(in);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
	}
    /**
     * Wraps ClassNotFoundException in NoClassDefFoundError so the static initializer, which cannot
     * throw checked exceptions, can call it; a failure then aborts class initialization.
     */
    static Class classForName(
        String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
