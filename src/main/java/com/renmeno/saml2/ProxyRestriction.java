/*
 * Reads and writes the SAML ProxyRestriction condition, made of Audience children and an optional
 * Count attribute. count uses -1 to mean absent, and marshall writes Count only when it is zero or
 * more. unmarshall resets both fields first, so the instance reflects only the last element read,
 * and any Audience failure leaves it empty.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ProxyRestriction implements ConditionAbstractType, SAMLEncodable {

    public final static String LNAME = "ProxyRestriction";
    public final static String ATTR_COUNT = "Count";

    protected List audiences = new ArrayList();
    /**
     * Zero is a real value and is written as Count="0"; only negative values are left out.
     */
    protected int count = -1;

    public Element marshall(Document doc, Log logger) {
        Element element = doc.createElementNS(NS_SAML, getLocalName());
        element.setPrefix(PX_SAML);
        element.setAttributeNodeNS(XMLUtil.generateXmlns(doc, NS_SAML, PX_SAML));

        for (Iterator itr = audiences.iterator();itr.hasNext();) {
            Audience audience = (Audience) itr.next();
            Element _audience = audience.marshall(doc, logger);
            // One Audience that fails to marshall drops the whole element and returns null.
            if (_audience == null) {
                logger.fatal(Formatter.format(5010011, new Object []{getLocalName(), "Audience"}));
                return null;
            }
            element.appendChild(_audience);
        }

        //set attribute of ProxyRestriction : count
        if (count >= 0)
            element.setAttributeNS(null, ATTR_COUNT, String.valueOf(count));
        
        return element;
    }

    public boolean unmarshall(Element element, Log logger) {
        // Absent a Count attribute, count stays -1, so a later marshall writes no Count.
        audiences.clear(); count = -1;

        // Only Audience elements in the SAML assertion namespace are read; every other child is
        // skipped.
        for (Node node = element.getFirstChild();node != null;node = node.getNextSibling())
            if (node.getNodeType() == Node.ELEMENT_NODE 
                && NS_SAML.equals(node.getNamespaceURI())) {
                Element n = (Element) node;
                String nm = n.getLocalName();
                if ("Audience".equals(nm)) {
                    Audience audience = new Audience();
                    if (!audience.unmarshall(n, logger)) {
                        logger.fatal(Formatter.format(5010019, new Object []{getLocalName(), "Audience"}));
                        audiences.clear(); count = -1;
                        return false;
                    }
                    audiences.add(audience);
                }
            }

        // getAttributeNS gives an empty string for a missing attribute, so the length check leaves
        // count at -1. A value like "3" gives 3. A value like "-2" is stored and then left out on
        // marshall. A non-numeric value makes Integer.parseInt throw NumberFormatException, which
        // is not caught here.
        String _count = element.getAttributeNS(null, ATTR_COUNT);
        if (_count != null && _count.length() > 0)
            count = Integer.parseInt(_count);

        return true;
    }

    public String getLocalName() {
        return LNAME;
    }

}
