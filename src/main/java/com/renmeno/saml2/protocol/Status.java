/*
 * Models the SAML protocol Status element, made of a required StatusCode and an optional
 * StatusMessage and StatusDetail, each of which marshalls and unmarshalls itself. marshall refuses
 * to run without a StatusCode and appends the children in the fixed order code, message, detail.
 * unmarshall clears all three fields through reset, then dispatches each protocol-namespace child
 * by its local name to a fresh object. If any child fails to parse, the whole Status is reset and
 * the call returns false.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class Status implements SAMLEncodable {
    public static final String LNAME = "Status";


    protected StatusCode statusCode;
    protected StatusMessage statusMessage;
    protected StatusDetail statusDetail;


    public Status() {}


    public Status(StatusCode statusCode) {
        this.statusCode = statusCode;
    }


    public StatusCode getStatusCode() {
        return statusCode;
    }


    public StatusMessage getStatusMessage() {
        return statusMessage;
    }


    public StatusDetail getStatusDetail() {
        return statusDetail;
    }


    /**
     * Returns null, logging the child's name, when statusCode is absent or when any present child
     * marshals to null. The output order does not depend on the order in which the setters were
     * called.
     */
    public Element marshall(Document doc, Log logger) {
        if (statusCode == null) {
            logger.fatal(Formatter.format(5010004, 
                    new Object[] { getLocalName(), "StatusCode" }));
            return null;
        }

        Element elem = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());
        elem.setPrefix("samlp");
        elem.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));

        Element elmStatusCode = statusCode.marshall(doc, logger);
        if (elmStatusCode == null) {
            logger.fatal(Formatter.format(5010011, 
                    new Object[] { getLocalName(), "StatusCode" }));
            return null;
        }
        else {
            elem.appendChild(elmStatusCode);
        }

        if (statusMessage != null) {
            Element elmStatusMessage = statusMessage.marshall(doc, logger);
            if (elmStatusMessage == null) {
                logger.fatal(Formatter.format(5010011, 
                        new Object[] { getLocalName(), "StatusMessage" }));
                return null;
            }
            else {
                elem.appendChild(elmStatusMessage);
            }
        }

        if (statusDetail != null) {
            Element elmStatusDetail = statusDetail.marshall(doc, logger);
            if (elmStatusDetail == null) {
                logger.fatal(Formatter.format(5010011, 
                        new Object[] { getLocalName(), "StatusDetail" }));
                return null;
            }
            else {
                elem.appendChild(elmStatusDetail);
            }
        }

        return elem;
    }


    /**
     * Called on entry to unmarshall and on every failure path, so a failed parse never leaves a
     * partly filled Status.
     */
    private void reset() {
        statusCode = null;
        statusMessage = null;
        statusDetail = null;
    }


    public boolean unmarshall(Element elem, Log logger) {
        reset();

        // Children are matched by local name, and only in the protocol namespace; text, comments
        // and unknown names are ignored. If a child repeats, as with two StatusCode elements, the
        // last one parsed is kept.
        for (Node node = elem.getFirstChild();
                node != null;
                node = node.getNextSibling()) {

            if ((node.getNodeType() == Node.ELEMENT_NODE) 
                    && "urn:oasis:names:tc:SAML:2.0:protocol".equals(node.getNamespaceURI())) {
                Element elm = (Element) node;
                String lname = elm.getLocalName();
                // No child is required on input. An element without a StatusCode still returns
                // true with statusCode left null, and marshall would then return null for this
                // object.
                if ("StatusCode".equals(lname)) {
                    statusCode = new StatusCode();
                    if (! statusCode.unmarshall(elm, logger)) {
                        logger.fatal(Formatter.format(5010019, 
                                new Object[] { getLocalName(), "StatusCode" }));
                        reset();
                        return false;
                    }
                }
                else if ("StatusMessage".equals(lname)) {
                    statusMessage = new StatusMessage();
                    if (! statusMessage.unmarshall(elm, logger)) {
                        logger.fatal(Formatter.format(5010019, 
                                new Object[] { getLocalName(), "StatusMessage" }));
                        reset();
                        return false;
                    }
                }
                else if ("StatusDetail".equals(lname)) {
                    statusDetail = new StatusDetail();
                    if (! statusDetail.unmarshall(elm, logger)) {
                        logger.fatal(Formatter.format(5010019, 
                                new Object[] { getLocalName(), "StatusDetail" }));
                        reset();
                        return false;
                    }
                }
            }
        }

        return true;
    }


    public String getLocalName() {
        return LNAME;
    }


    /**
     * Setters store the reference as given. Passing null to setStatusCode makes the next marshall
     * call fail.
     */
    public void setStatusCode(StatusCode statusCode) {
        this.statusCode = statusCode;
    }


    public void setStatusDetail(StatusDetail statusDetail) {
        this.statusDetail = statusDetail;
    }


    public void setStatusMessage(StatusMessage statusMessage) {
        this.statusMessage = statusMessage;
    }

}
