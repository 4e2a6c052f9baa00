/*
 * Round trips each query type (AttributeQuery, AuthzDecisionQuery, AuthQuery and
 * AssertionIDRequest) and checks that missing or invalid required parts fail. Queries are built
 * either through setters or by parsing XML fixtures, then marshalled and read into a fresh object.
 * SUBJECT and alice() give the same subject in both styles.
 */
package com.renmeno.saml2.protocol;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import com.renmeno.saml2.Action;
import com.renmeno.saml2.AssertionIDRef;
import com.renmeno.saml2.Attribute;
import com.renmeno.saml2.AuthnContextClassRef;
import com.renmeno.saml2.Identifiers;
import com.renmeno.saml2.NameID;
import com.renmeno.saml2.Subject;

import java.net.URI;
import java.util.Date;

import org.junit.Test;

public class QueryTest {

    RecordingLog log = new RecordingLog();

    /**
     * The Subject fragment has no namespace declaration of its own and relies on the saml prefix
     * declared on each enclosing root.
     */
    static final String SUBJECT = "<saml:Subject><saml:NameID>alice</saml:NameID></saml:Subject>";

    static Subject alice() {
        Subject subject = new Subject();
        subject.setNameID(new NameID("alice"));
        return subject;
    }

    @Test
    public void attributeQueryRoundTrip() throws Exception {
        AttributeQuery query = new AttributeQuery("Q1", new Date());
        query.setSubject(alice());
        Attribute mail = new Attribute("mail");
        mail.setFriendlyName("E-mail");
        query.getAttributes().add(mail);

        // A null ID and instant are fine here because unmarshall fills them.
        AttributeQuery read = new AttributeQuery(null, null);
        assertTrue(read.unmarshall(roundTrip(query, log), log));
        assertEquals("Q1", read.getID());
        assertEquals("alice", read.getSubject().getNameID().getValue());
        assertEquals("E-mail", ((Attribute) read.getAttributes().get(0)).getFriendlyName());
    }

    @Test
    public void authzDecisionQueryRoundTrip() throws Exception {
        AuthzDecisionQuery query = new AuthzDecisionQuery();
        assertTrue(query.unmarshall(parse("<samlp:AuthzDecisionQuery " + SAMLP + " " + SAML + " ID='Q2' Version='2.0'"
            + " IssueInstant='2024-01-01T00:00:00Z' Resource='https://sp.example/doc'>" + SUBJECT
            + "<saml:Evidence><saml:AssertionIDRef>A1</saml:AssertionIDRef>"
            + "<saml:AssertionURIRef>https://idp.example/a/2</saml:AssertionURIRef>"
            + "<saml:Assertion ID='A3' Version='2.0' IssueInstant='2024-01-01T00:00:00Z'>"
            + "<saml:Issuer>https://idp.example</saml:Issuer></saml:Assertion></saml:Evidence>"
            + "</samlp:AuthzDecisionQuery>"), log));
        // An action is added after parsing, so the round trip covers both parsed content and
        // content added in code.
        query.getActions().add(new Action(Identifiers.GHPP, "GET"));

        // The serialized text is kept so the Evidence children can be checked, since the object is
        // only checked for having Evidence.
        String xml = serialize(roundTrip(query, log));
        AuthzDecisionQuery read = new AuthzDecisionQuery();
        assertTrue(read.unmarshall(parse(xml), log));
        assertEquals(URI.create("https://sp.example/doc"), read.getResource());
        assertEquals("alice", read.getSubject().getNameID().getValue());
        Action action = (Action) read.getActions().get(0);
        assertEquals(Identifiers.GHPP, action.getNamespace());
        assertEquals("GET", action.getValue());
        assertNotNull(read.getEvidence());
        assertTrue(xml, xml.contains(">A1</saml:AssertionIDRef>"));
        assertTrue(xml, xml.contains(">https://idp.example/a/2</saml:AssertionURIRef>"));
        // The embedded assertion must keep its ID through the round trip.
        assertTrue(xml, xml.contains("ID=\"A3\""));
    }

    @Test
    public void authQueryRoundTrip() throws Exception {
        AuthQuery query = new AuthQuery();
        assertTrue(query.unmarshall(parse("<samlp:AuthQuery " + SAMLP + " " + SAML + " ID='Q3' Version='2.0'"
            + " IssueInstant='2024-01-01T00:00:00Z' SessionIndex='S1'>" + SUBJECT
            + "<samlp:RequestedAuthnContext Comparison='exact'><saml:AuthnContextClassRef>"
            + "urn:oasis:names:tc:SAML:2.0:ac:classes:Password</saml:AuthnContextClassRef>"
            + "</samlp:RequestedAuthnContext></samlp:AuthQuery>"), log));

        AuthQuery read = new AuthQuery();
        assertTrue(read.unmarshall(roundTrip(query, log), log));
        assertEquals("S1", read.getSessionIndex());
        assertEquals("exact", read.getRequestedAuthnContext().getAuthnContextComparison());
        assertEquals(URI.create("urn:oasis:names:tc:SAML:2.0:ac:classes:Password"),
            ((AuthnContextClassRef) read.getRequestedAuthnContext().getAuthnContextClassRef().get(0)).getValue());

        // The same object reads a second query that has no SessionIndex.
        assertTrue(read.unmarshall(parse("<samlp:AuthQuery " + SAMLP + " " + SAML + " ID='Q3' Version='2.0'"
            + " IssueInstant='2024-01-01T00:00:00Z'>" + SUBJECT + "</samlp:AuthQuery>"), log));
        // The earlier SessionIndex is cleared rather than carried over.
        assertNull(read.getSessionIndex());
    }

    @Test
    public void assertionIDRequestRoundTrip() throws Exception {
        AssertionIDRequest request = new AssertionIDRequest("Q4", new Date());
        request.getAssertionIDRefs().add(new AssertionIDRef("A1"));
        request.getAssertionIDRefs().add(new AssertionIDRef("A2"));

        AssertionIDRequest read = new AssertionIDRequest(null, null);
        assertTrue(read.unmarshall(roundTrip(request, log), log));
        // Both the count and the order of the refs are kept, so the second ref is still A2.
        assertEquals(2, read.getAssertionIDRefs().size());
        assertEquals("A2", ((AssertionIDRef) read.getAssertionIDRefs().get(1)).getValue());
    }

    @Test
    public void queriesWithoutRequiredPartsFail() throws Exception {
        // An AttributeQuery without a Subject fails.
        assertFalse(new AttributeQuery(null, null).unmarshall(parse("<samlp:AttributeQuery " + SAMLP
            + " ID='Q5' Version='2.0' IssueInstant='2024-01-01T00:00:00Z'/>"), log));
        // A missing Resource fails the read.
        assertFalse(new AuthzDecisionQuery().unmarshall(parse("<samlp:AuthzDecisionQuery " + SAMLP + " " + SAML
            + " ID='Q6' Version='2.0' IssueInstant='2024-01-01T00:00:00Z'>" + SUBJECT + "</samlp:AuthzDecisionQuery>"), log));
        // A Resource containing a space is not a valid URI, so the read fails.
        assertFalse(new AuthzDecisionQuery().unmarshall(parse("<samlp:AuthzDecisionQuery " + SAMLP + " " + SAML
            + " ID='Q6' Version='2.0' IssueInstant='2024-01-01T00:00:00Z' Resource='https://sp.example/a doc'>" + SUBJECT
            + "</samlp:AuthzDecisionQuery>"), log));
        // With a null ID the request is not marshalled, even though it holds a ref.
        AssertionIDRequest request = new AssertionIDRequest(null, new Date());
        request.getAssertionIDRefs().add(new AssertionIDRef("A1"));
        assertNull(request.marshall(newDocument(), log));
    }
}
