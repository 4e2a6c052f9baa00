/*
 * Models the SAML protocol StatusCode element: a Value URI plus an optional nested StatusCode,
 * forming a chain in which each level refines the one above it. marshall and unmarshall both
 * recurse through that chain, handling one level per call. The public URI constants are status
 * values from the SAML 2.0 status namespace, for building or comparing codes.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;
import com.renmeno.saml2.util.XMLUtil;

import java.net.URI;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class StatusCode implements SAMLEncodable {
    public static final String LNAME = "StatusCode";
    public static final String ATTR_VALUE = "Value";


    /**
     * The first four constants are the values SAML 2.0 allows at the top level. The rest are
     * subordinate codes, which go into a nested StatusCode.
     */
    public static final URI SUCCESS = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:Success");
    public static final URI REQUSTER = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:Requester");
    public static final URI RESPONDER = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:Responder");
    public static final URI VERSIONMISMATCH = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:VersionMismatch");


    public static final URI AUTHFAILED = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:AuthnFailed");
    public static final URI INVALIDATTRNAMEORVALUE = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:InvalidAttrNameOrValue");
    public static final URI INVALIDNAMEIDPOLICY = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:InvalidNameIDPolicy");
    public static final URI NOAUTHNCONTEXT = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:NoAuthnContext");
    public static final URI NOAVAILABLEIDP = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:NoAvailableIDP");
    public static final URI NOPASSIVE = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:NoPassive");
    public static final URI NOSUPPORTEDIDP = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:NoSupportedIDP");
    public static final URI PARTIALLOGOUT = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:PartialLogout");
    public static final URI PROXYCOUNTEXCEED = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:ProxyCountExceeded");
    public static final URI REQUESTDENIED = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:RequestDenied");
    public static final URI REQUESTUNSUPPORTED = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:RequestUnsupported");
    public static final URI REQUESTVERSIONDEPRECATED = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:RequestVersionDeprecated");
    public static final URI REQUESTVERSIONTOOHIGH = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooHigh");
    public static final URI REQUESTVERSIONTOOLOW = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:RequestVersionTooLow");
    public static final URI RESOURCENOTRECOGNIZED = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:ResourceNotRecognized");
    public static final URI TOOMANYRESPONSE = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:TooManyResponses");
    public static final URI UNKNOWNATTRPROFILE = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:UnknownAttrProfile");
    public static final URI UNKNOWNPRINCIPAL = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:UnknownPrincipal");
    public static final URI UNSUPPORTEDBINDING = 
        URI.create("urn:oasis:names:tc:SAML:2.0:status:UnsupportedBinding");


    /**
     * The nested child code; null when the chain ends at this level.
     */
    protected StatusCode statusCode;
    protected URI value;


    public StatusCode() {}


    public StatusCode(URI value) {
        this.value = value;
    }


    public StatusCode getStatusCode() {
        return statusCode;
    }


    public URI getValue() {
        return value;
    }


    /**
     * Value is required at every level of the chain. If a nested code lacks it, that level returns
     * null, and each enclosing level then logs and returns null as well.
     */
    public Element marshall(Document doc, Log logger) {
        if (value == null) {
            logger.fatal(Formatter.format(5010004, 
                    new Object[] { getLocalName(), "Value" }));
            return null;
        }

        Element elem = doc.createElementNS("urn:oasis:names:tc:SAML:2.0:protocol", getLocalName());
        elem.setPrefix("samlp");
        elem.setAttributeNodeNS(XMLUtil.generateXmlns(doc, "urn:oasis:names:tc:SAML:2.0:protocol", "samlp"));

        // The recursion ends at the first level whose statusCode is null.
        if (statusCode != null) {
            Element elmStatusCode = statusCode.marshall(doc, logger);
            if (elmStatusCode == null) {
                logger.fatal(Formatter.format(5010011, 
                        new Object[] { getLocalName(), "StatusCode" }));
                return null;
            }
            else {
                elem.appendChild(elmStatusCode);
            }
        }

        elem.setAttributeNS(null, ATTR_VALUE, value.toString());

        return elem;
    }


    public boolean unmarshall(Element elem, Log logger) {
        // Both fields are cleared on entry and again on each failure path, so a rejected element
        // leaves this object empty.
        statusCode = null;
        value = null;

        // Only the child that XMLUtil.getFirstChildElement returns for the protocol namespace and
        // the StatusCode name is parsed. It is parsed recursively, before this level's own Value
        // is read.
        Element elmStatusCode = XMLUtil.getFirstChildElement(elem, 
                "urn:oasis:names:tc:SAML:2.0:protocol", "StatusCode");

        if (elmStatusCode != null) {
            statusCode = new StatusCode();
            if (! statusCode.unmarshall(elmStatusCode, logger)) {
                logger.fatal(Formatter.format(5010019, 
                        new Object[] { getLocalName(), "StatusCode" }));
                statusCode = null;
                value = null;
                return false;
            }
        }

        // a missing attribute is reported by DOM as an empty string
        String sValue = elem.getAttributeNS(null, "Value");
        // For example, Value urn:oasis:names:tc:SAML:2.0:status:Responder with a nested Value
        // urn:oasis:names:tc:SAML:2.0:status:RequestDenied gives a value equal to RESPONDER and a
        // statusCode.getValue() equal to REQUESTDENIED. A level with no Value rejects the whole
        // chain, even if its nested codes parsed.
        if (sValue == null || sValue.length() == 0) {
            logger.fatal(Formatter.format(5010003, 
                    new Object[] { getLocalName(), "Value" }));
            statusCode = null;
            value = null;
            return false;
        }
        else {
            // URI.create throws IllegalArgumentException on text that is not a valid URI. The
            // exception is not caught here, so it reaches the caller instead of producing false.
            value = URI.create(sValue);
        }

        return true;
    }


    public String getLocalName() {
        return LNAME;
    }


    public void setStatusCode(StatusCode statusCode) {
        this.statusCode = statusCode;
    }


    public void setValue(URI value) {
        this.value = value;
    }

}
