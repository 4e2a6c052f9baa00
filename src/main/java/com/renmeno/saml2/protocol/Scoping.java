/*
 * Models the SAML protocol Scoping element, made of an optional IDPList, any number of RequesterID
 * URIs and a ProxyCount, and converts it to and from DOM. marshall writes the IDPList first, then
 * one RequesterID per list entry, then the ProxyCount attribute. unmarshall resets all three
 * fields and rebuilds them from the element's protocol-namespace children and its attribute.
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

public class Scoping implements SAMLEncodable {
    public static final String LNAME = "Scoping";
    public static final String REQUESTERID = "RequesterID";
    public static final String ATTR_PROXYCOUNT = "ProxyCount";


    protected IDPList iDPList;
    protected List requesterIDs = new ArrayList();
    /**
     * Defaults to 0, and marshall always writes it, so an unset count is emitted as
     * ProxyCount="0".
     */
    protected int proxyCount;


    public IDPList getIDPList() {
        return iDPList;
    }


    public List getRequesterIDs() {
        return requesterIDs;
    }


    public int getProxyCount() {
        return proxyCount;
    }


    /**
     * Writes the IDPList, then one RequesterID for each entry of requesterIDs (URIs), and the
     * ProxyCount attribute.
     */
    public Element marshall(Document doc, Log logger) {
        Element elem = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());
        elem.setPrefix("samlp");
        elem.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));

        if (iDPList != null) {
            Element el = iDPList.marshall(doc, logger);
            if (el == null) {
                logger.fatal(Formatter.format(5010011, new Object[] { getLocalName(), IDPList.LNAME }));
                return null;
            }
            elem.appendChild(el);
        }
        for (Iterator itr = requesterIDs.iterator(); itr.hasNext();) {
            Element el = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", REQUESTERID);
            el.setPrefix("samlp");
            // Each entry is written through toString(), so any object in the list is accepted
            // here, although unmarshall only ever fills the list with URI instances.
            el.appendChild(doc.createTextNode(itr.next().toString()));
            elem.appendChild(el);
        }
        elem.setAttributeNS(null, ATTR_PROXYCOUNT, String.valueOf(proxyCount));

        return elem;
    }


    public boolean unmarshall(Element elem, Log logger) {
        // Reset first so that a reused instance carries nothing over from an earlier parse.
        iDPList = null;
        requesterIDs.clear();
        proxyCount = 0;

        for (Node node = elem.getFirstChild(); node != null; node = node.getNextSibling()) {
            // Non-element nodes and elements outside the protocol namespace are skipped. A later
            // IDPList child replaces an earlier one.
            if (node.getNodeType() != Node.ELEMENT_NODE
                    || !"urn:oasis:names:tc:SAML:2.0:protocol".equals(node.getNamespaceURI()))
                continue;
            if (IDPList.LNAME.equals(node.getLocalName())) {
                iDPList = new IDPList();
                if (! iDPList.unmarshall((Element) node, logger)) {
                    logger.fatal(Formatter.format(5010019, new Object[] { getLocalName(), IDPList.LNAME }));
                    iDPList = null;
                    requesterIDs.clear();
                    return false;
                }
            }
            else if (REQUESTERID.equals(node.getLocalName())) {
                // The text of the RequesterID's first child becomes the URI. URI.create throws
                // IllegalArgumentException on malformed text, and that exception is not caught
                // here.
                requesterIDs.add(URI.create(node.getFirstChild().getNodeValue()));
            }
        }

        String _proxyCount = elem.getAttributeNS(null, ATTR_PROXYCOUNT);
        // A missing attribute comes back as an empty string and leaves proxyCount at 0. The value
        // "3" parses to 3, while "three" fails the whole parse and clears the IDPList and the
        // RequesterIDs.
        if (_proxyCount.length() > 0) {
            try {
                proxyCount = Integer.parseInt(_proxyCount);
            }
            catch (NumberFormatException e) {
                logger.fatal(Formatter.format(5010021, new Object[] { getLocalName(), ATTR_PROXYCOUNT }));
                iDPList = null;
                requesterIDs.clear();
                return false;
            }
        }

        return true;
    }


    public String getLocalName() {
        return LNAME;
    }

}
