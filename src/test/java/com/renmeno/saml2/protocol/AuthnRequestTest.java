/*
 * Tests AuthnRequest marshalling and reading. One round trip sets every optional part and compares
 * each one. The others check that a missing ID blocks marshalling, that a bad attribute or a bad
 * nested Scoping fails the read and leaves the fields cleared, and that absent URIs are neither
 * read nor written.
 */
package com.renmeno.saml2.protocol;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import com.renmeno.saml2.AuthnContextClassRef;
import com.renmeno.saml2.Conditions;
import com.renmeno.saml2.Identifiers;
import com.renmeno.saml2.Issuer;
import com.renmeno.saml2.NameID;
import com.renmeno.saml2.Subject;
import com.renmeno.saml2.util.IdGenerator;

import java.net.URI;
import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Element;

public class AuthnRequestTest {

    RecordingLog log = new RecordingLog();

    @Test
    public void roundTripKeepsEveryPart() throws Exception {
        // 1700000000000 ms is a whole number of seconds, so equality after the round trip holds
        // whether or not milliseconds are written.
        AuthnRequest request = new AuthnRequest(IdGenerator.generateId(), new Date(1700000000000L));
        request.setIssuer(new Issuer("https://sp.example/metadata"));
        Subject subject = new Subject();
        subject.setNameID(new NameID("alice"));
        request.setSubject(subject);
        NameIDPolicy policy = new NameIDPolicy();
        policy.setFormat(Identifiers.NAMEID_PERSISTENT);
        policy.setAllowCreate(true);
        request.setNameIDPolicy(policy);
        // An empty Conditions is written and read back with no NotBefore.
        request.setConditions(new Conditions());
        RequestedAuthnContext context = new RequestedAuthnContext();
        // RequestedAuthnContext and Scoping are filled by parsing XML fragments. The assertTrue
        // makes a broken fixture fail here rather than later.
        assertTrue(context.unmarshall(parse("<samlp:RequestedAuthnContext " + SAMLP + " " + SAML
            + " Comparison='minimum'><saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:Password"
            + "</saml:AuthnContextClassRef></samlp:RequestedAuthnContext>"), log));
        request.setRequestedAuthnContext(context);
        Scoping scoping = new Scoping();
        assertTrue(scoping.unmarshall(parse("<samlp:Scoping " + SAMLP + " ProxyCount='2'><samlp:IDPList>"
            + "<samlp:IDPEntry ProviderID='https://idp.example' Name='IdP' Loc='https://idp.example/sso'/>"
            + "<samlp:GetComplete>https://idp.example/list</samlp:GetComplete></samlp:IDPList></samlp:Scoping>"), log));
        // The requester ID is added through the list returned by the getter. The round trip shows
        // that this is the list that gets marshalled.
        scoping.getRequesterIDs().add(URI.create("https://requester.example"));
        request.setScoping(scoping);
        request.setForceAuthn(true);
        request.setPassive(true);
        request.setProtocolBinding(URI.create("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"));
        request.setAssertionConsumerServiceURL(URI.create("https://sp.example/acs"));
        // Index 0 is set to show it is kept distinct from the -1 that marks an absent index.
        request.setAssertionConsumerServiceIndex(0);
        request.setAttributeConsumingServiceIndex(3);
        request.setProviderName("Example SP");

        Element element = roundTrip(request, log);
        AuthnRequest read = new AuthnRequest();
        // The log content becomes the failure message.
        assertTrue(log.messages.toString(), read.unmarshall(element, log));

        assertEquals(request.getID(), read.getID());
        assertEquals(new Date(1700000000000L), read.getIssueInstant());
        assertEquals("https://sp.example/metadata", read.getIssuer().getValue());
        assertEquals("alice", read.getSubject().getNameID().getValue());
        assertEquals(Identifiers.NAMEID_PERSISTENT, read.getNameIDPolicy().getFormat());
        assertTrue(read.getNameIDPolicy().isAllowCreate());
        assertNull(read.getConditions().getNotBefore());
        assertEquals(AuthnContextComparisonType.MINIMUM, read.getRequestedAuthnContext().getAuthnContextComparison());
        assertEquals(URI.create("urn:oasis:names:tc:SAML:2.0:ac:classes:Password"),
            ((AuthnContextClassRef) read.getRequestedAuthnContext().getAuthnContextClassRef().get(0)).getValue());
        Scoping readScoping = read.getScoping();
        assertEquals(2, readScoping.getProxyCount());
        assertEquals(URI.create("https://requester.example"), readScoping.getRequesterIDs().get(0));
        IDPList.IDPEntry entry = (IDPList.IDPEntry) readScoping.getIDPList().getIDPEntries().get(0);
        assertEquals("https://idp.example", entry.getProviderID());
        assertEquals("IdP", entry.getName());
        assertEquals(URI.create("https://idp.example/sso"), entry.getLoc());
        assertEquals(URI.create("https://idp.example/list"), readScoping.getIDPList().getGetComplete());
        assertTrue(read.isForceAuthn());
        assertTrue(read.isPassive());
        assertEquals(URI.create("urn:oasis:names:tc:SAML:2.0:bindings:HTTP-POST"), read.getProtocolBinding());
        assertEquals(URI.create("https://sp.example/acs"), read.getAssertionConsumerServiceURL());
        assertEquals(0, read.getAssertionConsumerServiceIndex());
        assertEquals(3, read.getAttributeConsumingServiceIndex());
        assertEquals("Example SP", read.getProviderName());
    }

    @Test
    public void requestWithoutIdIsNotMarshalled() throws Exception {
        AuthnRequest request = new AuthnRequest(null, new Date());
        request.setIssuer(new Issuer("https://sp.example/metadata"));
        Subject subject = new Subject();
        subject.setNameID(new NameID("alice"));
        request.setSubject(subject);
        assertNull(request.marshall(newDocument(), log));
        // Exactly one log message is expected for the missing ID.
        assertEquals(1, log.messages.size());
    }

    @Test
    public void nonNumericIndexFailsAndClears() throws Exception {
        AuthnRequest read = new AuthnRequest();
        // ProviderName is valid but AssertionConsumerServiceIndex is not a number, so the read
        // fails.
        assertFalse(read.unmarshall(parse("<samlp:AuthnRequest " + SAMLP + " ID='ID1' Version='2.0'"
            + " IssueInstant='2024-01-01T00:00:00Z' ProviderName='x' AssertionConsumerServiceIndex='abc'/>"), log));
        // Attributes read before the failure are cleared rather than left half filled.
        assertNull(read.getProviderName());
        // -1 is the value reported when no index is held.
        assertEquals(-1, read.getAssertionConsumerServiceIndex());
    }

    @Test
    public void idpEntryWithoutProviderIdFailsTheScopingAndTheRequest() throws Exception {
        // The fragment has no namespace declaration. It gets SAMLP added for the standalone parse
        // and inherits it from the request root otherwise.
        String scoping = "<samlp:Scoping><samlp:IDPList><samlp:IDPEntry Name='IdP'/></samlp:IDPList></samlp:Scoping>";
        assertFalse(new Scoping().unmarshall(parse(scoping.replace("<samlp:Scoping>", "<samlp:Scoping " + SAMLP + ">")), log));
        AuthnRequest read = new AuthnRequest();
        assertFalse(read.unmarshall(parse("<samlp:AuthnRequest " + SAMLP + " ID='ID1' Version='2.0'"
            + " IssueInstant='2024-01-01T00:00:00Z'>" + scoping + "</samlp:AuthnRequest>"), log));
        // A failed Scoping is not kept on the request.
        assertNull(read.getScoping());
    }

    @Test
    public void requestTextReadsProtocolChildrenAndNoAbsentUris() throws Exception {
        AuthnRequest read = new AuthnRequest();
        assertTrue(read.unmarshall(parse("<samlp:AuthnRequest " + SAMLP + " ID='ID1' Version='2.0'"
            + " IssueInstant='2024-01-01T00:00:00Z'><samlp:NameIDPolicy AllowCreate='true'/></samlp:AuthnRequest>"), log));
        assertTrue(read.getNameIDPolicy().isAllowCreate());
        assertNull(read.getProtocolBinding());
        assertNull(read.getAssertionConsumerServiceURL());
        String again = serialize(read.marshall(newDocument(), log));
        // Absent URIs stay null and produce no attribute when written.
        assertFalse(again, again.contains("ProtocolBinding") || again.contains("AssertionConsumerServiceURL"));
    }
}
