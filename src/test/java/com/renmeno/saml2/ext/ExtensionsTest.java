/*
 * Checks that a nested extension set survives marshalling inside both an AuthnRequest and a
 * Response. It also checks that unknown child elements make both the outer Extensions and the
 * inner container fail to read. The fixture and the checker agree on order: encryption info, HTTP
 * parameters, session invalidation, then destination URL, read back by position.
 */
package com.renmeno.saml2.ext;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import com.renmeno.saml2.protocol.AuthnRequest;
import com.renmeno.saml2.protocol.Extensions;
import com.renmeno.saml2.protocol.Response;
import com.renmeno.saml2.protocol.Status;
import com.renmeno.saml2.protocol.StatusCode;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class ExtensionsTest {

    RecordingLog log = new RecordingLog();

    /**
     * Builds fresh objects on each call, so the request and the response share nothing.
     */
    static Extensions allExtensions() {
        SyskeeperIAMExtensions iam = new SyskeeperIAMExtensions(new EncryptionInfo("AES"));
        Map params = new HashMap();
        params.put("lang", "ko");
        // An empty value checks that blank parameters are kept rather than dropped.
        params.put("empty", "");
        iam.addExtension(new HttpParameters(params));
        // The constructor flag is what isKeepOne is expected to report after the round trip.
        SessionInvalidation invalidation = new SessionInvalidation(true);
        invalidation.setSessionid("S1");
        invalidation.setURL("https://sp.example/logout");
        iam.addExtension(invalidation);
        iam.addExtension(new UltimateDestinationUrl("https://sp.example/home"));
        Extensions extensions = new Extensions();
        extensions.addExtension(iam);
        return extensions;
    }

    static void assertAllExtensions(Extensions extensions) {
        // The positional casts throw ClassCastException if the order changes on reading.
        SyskeeperIAMExtensions iam = (SyskeeperIAMExtensions) extensions.getExtensions().get(0);
        EncryptionInfo info = (EncryptionInfo) iam.getExtensions().get(0);
        assertEquals("AES", info.getAlgorithm());
        // Only the algorithm was given, yet a key size of 128 is expected after the round trip.
        assertEquals(128, info.getKeySize());
        assertEquals("ko", ((HttpParameters) iam.getExtensions().get(1)).getParams().get("lang"));
        assertEquals("", ((HttpParameters) iam.getExtensions().get(1)).getParams().get("empty"));
        SessionInvalidation invalidation = (SessionInvalidation) iam.getExtensions().get(2);
        assertTrue(invalidation.isKeepOne());
        assertEquals("S1", invalidation.getSessionid());
        assertEquals("https://sp.example/logout", invalidation.getURL());
        assertEquals("https://sp.example/home", ((UltimateDestinationUrl) iam.getExtensions().get(3)).getValue());
    }

    @Test
    public void requestAndResponseCarryTheExtensions() throws Exception {
        AuthnRequest request = new AuthnRequest("Q1", new Date());
        request.setExtensions(allExtensions());
        AuthnRequest readRequest = new AuthnRequest();
        assertTrue(log.messages.toString(), readRequest.unmarshall(roundTrip(request, log), log));
        assertAllExtensions(readRequest.getExtensions());

        Response response = new Response(new Status(new StatusCode(StatusCode.SUCCESS)), "R1", new Date());
        response.setExtensions(allExtensions());
        Response readResponse = new Response();
        assertTrue(readResponse.unmarshall(roundTrip(response, log), log));
        assertAllExtensions(readResponse.getExtensions());
    }

    @Test
    public void unknownExtensionElementFails() throws Exception {
        // An unknown element in another namespace fails the outer container.
        assertFalse(new Extensions().unmarshall(parse("<samlp:Extensions " + SAMLP
            + "><x:Other xmlns:x='urn:other'/></samlp:Extensions>"), log));
        // The inner container rejects an unknown element even when it is in its own namespace.
        assertFalse(new SyskeeperIAMExtensions().unmarshall(parse("<skiam:SyskeeperIAMExtensions xmlns:skiam='"
            + SyskeeperIAMExtension.NS + "'><skiam:Other/></skiam:SyskeeperIAMExtensions>"), log));
    }
}
