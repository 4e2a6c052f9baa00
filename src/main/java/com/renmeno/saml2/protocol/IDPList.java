/*
 * Converts a samlp:IDPList element and its nested IDPEntry elements to and from objects.
 * IDPList.marshall writes each entry in list order, then a GetComplete child holding the URI as
 * text, and gives null if an entry fails. unmarshall clears both fields, reads protocol-namespace
 * IDPEntry and GetComplete children, and ignores the rest. IDPEntry keeps its three values as
 * unqualified attributes and requires ProviderID on both write and read.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The identity providers a requester trusts: IDPEntry children and an optional GetComplete URI.
 */
public class IDPList implements SAMLEncodable {
    public static final String LNAME = "IDPList";
    public static final String GETCOMPLETE = "GetComplete";


    /**
     * Holds IDPEntry objects; marshall casts each entry to IDPEntry.
     */
    protected List iDPEntries = new ArrayList();
    protected URI getComplete;


    /**
     * Returns the live list of IDPEntry objects.
     */
    public List getIDPEntries() {
        return iDPEntries;
    }


    public URI getGetComplete() {
        return getComplete;
    }


    public Element marshall(Document doc, Log logger) {
        Element elem = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());
        elem.setPrefix("samlp");
        elem.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));

        for (Iterator itr = iDPEntries.iterator(); itr.hasNext();) {
            Element el = ((IDPEntry) itr.next()).marshall(doc, logger);
            if (el == null) {
                logger.fatal(Formatter.format(5010011, new Object[] { getLocalName(), IDPEntry.LNAME }));
                return null;
            }
            elem.appendChild(el);
        }
        if (getComplete != null) {
            // In the output GetComplete always follows the entries, while unmarshall accepts it at
            // any position.
            Element el = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", GETCOMPLETE);
            el.setPrefix("samlp");
            el.appendChild(doc.createTextNode(getComplete.toString()));
            elem.appendChild(el);
        }

        return elem;
    }


    public boolean unmarshall(Element elem, Log logger) {
        // Both fields are cleared first so that nothing from an earlier read survives.
        iDPEntries.clear();
        getComplete = null;

        for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() != Node.ELEMENT_NODE
                    || !"urn:oasis:names:tc:SAML:2.0:protocol".equals(node.getNamespaceURI()))
                continue;
            if (IDPEntry.LNAME.equals(node.getLocalName())) {
                IDPEntry entry = new IDPEntry();
                if (! entry.unmarshall((Element) node, logger)) {
                    logger.fatal(Formatter.format(5010019, new Object[] { getLocalName(), IDPEntry.LNAME }));
                    iDPEntries.clear();
                    return false;
                }
                iDPEntries.add(entry);
            }
            else if (GETCOMPLETE.equals(node.getLocalName())) {
                // Only the first child node's text is read, and a repeated GetComplete replaces
                // the earlier one; URI.create throws IllegalArgumentException on text that is not
                // a valid URI.
                getComplete = URI.create(node.getFirstChild().getNodeValue());
            }
        }

        return true;
    }


    public String getLocalName() {
        return LNAME;
    }


    /**
     * One identity provider: the required ProviderID, and an optional Name and Loc.
     */
    public static class IDPEntry implements SAMLEncodable {
        public static final String LNAME = "IDPEntry";
        public static final String ATTR_PROVIDERID = "ProviderID";
        public static final String ATTR_NAME = "Name";
        public static final String ATTR_LOC = "Loc";

        protected String providerID;
        protected String name;
        protected URI loc;

        public String getProviderID() {
            return providerID;
        }

        public String getName() {
            return name;
        }

        public URI getLoc() {
            return loc;
        }

        public Element marshall(Document doc, Log logger) {
            if (providerID == null) {
                logger.fatal(Formatter.format(5010004, new Object[] { getLocalName(), ATTR_PROVIDERID }));
                return null;
            }
            Element elem = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());
            elem.setPrefix("samlp");
            // Attributes are set with a null namespace, so they are unqualified; the optional ones
            // are written only when set.
            elem.setAttributeNS(null, ATTR_PROVIDERID, providerID);
            if (name != null)
                elem.setAttributeNS(null, ATTR_NAME, name);
            if (loc != null)
                elem.setAttributeNS(null, ATTR_LOC, loc.toString());
            return elem;
        }

        public boolean unmarshall(Element elem, Log logger) {
            // getAttributeNS returns an empty string, not null, for an absent attribute, which the
            // length test relies on.
            providerID = elem.getAttributeNS(null, ATTR_PROVIDERID);
            if (providerID.length() == 0) {
                logger.fatal(Formatter.format(5010003, new Object[] { getLocalName(), ATTR_PROVIDERID }));
                // ProviderID is set back to null so that a failed read does not leave the empty
                // string behind.
                providerID = null;
                return false;
            }
            String _name = elem.getAttributeNS(null, ATTR_NAME);
            // An empty Name or Loc becomes null, so absent and empty are treated alike; e.g.
            // Loc="" gives a null loc rather than an empty URI.
            name = _name.length() > 0 ? _name : null;
            String _loc = elem.getAttributeNS(null, ATTR_LOC);
            loc = _loc.length() > 0 ? URI.create(_loc) : null;
            return true;
        }

        public String getLocalName() {
            return LNAME;
        }
    }
}
