package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds the IDPList, requester IDs and proxy count of a Scoping element. requesterIDs starts as an
 * empty list and proxyCount as zero.
 */
public class Scoping implements SAMLEncodable {
    public static final String LNAME = "Scoping";


    protected IDPList iDPList;
    protected List requesterIDs = new ArrayList();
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


    public Element marshall(Document doc, Log logger) {
        return null;
    }


    public boolean unmarshall(Element elem, Log logger) {
        return false;
    }


    public String getLocalName() {
        return LNAME;
    }

}
