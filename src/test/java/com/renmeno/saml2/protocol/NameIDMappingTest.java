/*
 * Tests three things: that NameIDMappingRequest reads a fixture and then its own output, that it
 * fails without a NameIDPolicy, and that NameIDMappingResponse round trips but refuses to marshal
 * without a Status.
 */
package com.renmeno.saml2.protocol;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import com.renmeno.saml2.Identifiers;
import com.renmeno.saml2.NameID;

import java.util.Date;

import org.junit.Test;

public class NameIDMappingTest {

    RecordingLog log = new RecordingLog();

    /**
     * The fixture has an issuer, a name ID and a policy carrying format and SPNameQualifier;
     * another test edits it as text.
     */
    static final String REQUEST = "<samlp:NameIDMappingRequest " + SAMLP + " " + SAML + " ID='M1' Version='2.0'"
        + " IssueInstant='2024-01-01T00:00:00Z'><saml:Issuer>https://sp.example</saml:Issuer>"
        + "<saml:NameID>alice</saml:NameID>"
        + "<samlp:NameIDPolicy Format='" + Identifiers.NAMEID_PERSISTENT + "' SPNameQualifier='https://other.example'/>"
        + "</samlp:NameIDMappingRequest>";

    @Test
    public void requestParsesItsNameIDAndPolicy() throws Exception {
        NameIDMappingRequest request = new NameIDMappingRequest();
        assertTrue(request.unmarshall(parse(REQUEST), log));
        assertEquals("alice", request.getNameID().getValue());
        assertEquals(Identifiers.NAMEID_PERSISTENT, request.getNameIDPolicy().getFormat());
        assertEquals("https://other.example", request.getNameIDPolicy().getSPNameQualifier());
        // The same object reads back its own marshalled output.
        assertTrue(request.unmarshall(parse(serialize(request.marshall(newDocument(), log))), log));
    }

    @Test
    public void requestWithoutPolicyFails() throws Exception {
        // The regex removes the self-closing policy element and leaves the rest of the request
        // unchanged.
        assertFalse(new NameIDMappingRequest().unmarshall(parse(REQUEST.replaceAll("<samlp:NameIDPolicy[^>]*>", "")), log));
    }

    @Test
    public void responseWithNameIDRoundTrip() throws Exception {
        NameIDMappingResponse response = new NameIDMappingResponse(new NameID("x-alice"));
        response.setID("MR1");
        response.setIssueInstant(new Date());
        response.setStatus(new Status(new StatusCode(StatusCode.SUCCESS)));

        NameIDMappingResponse read = new NameIDMappingResponse();
        assertTrue(read.unmarshall(roundTrip(response, log), log));
        assertEquals("MR1", read.getID());
        assertEquals("x-alice", read.getNameID().getValue());

        // Status is cleared on the response that was already round tripped, after which marshall
        // returns null.
        response.setStatus(null);
        assertNull(response.marshall(newDocument(), log));
    }
}
