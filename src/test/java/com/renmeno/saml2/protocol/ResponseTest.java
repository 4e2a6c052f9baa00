/*
 * Tests reading and writing SAML 2.0 Response elements. A full Response is built, carrying a
 * nested status, an issuer and an assertion with authn, attribute and authz decision statements.
 * TestSupport's roundTrip turns it into a DOM element, which is read back into a fresh Response
 * and compared with what was set. Parts with no getter are checked by marshalling the read
 * assertion again and searching its serialized text. The other tests give single hand-written
 * elements to unmarshall and expect false where a required part is empty, missing or of the wrong
 * version. All tests share one RecordingLog, and a process-wide system property chooses the
 * attribute value class.
 */
package com.renmeno.saml2.protocol;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import com.renmeno.saml2.Assertion;
import com.renmeno.saml2.Attribute;
import com.renmeno.saml2.AttributeStatement;
import com.renmeno.saml2.AttributeValue;
import com.renmeno.saml2.AuthnContext;
import com.renmeno.saml2.AuthnContextClassRef;
import com.renmeno.saml2.AuthnStatement;
import com.renmeno.saml2.AuthzDecisionStatement;
import com.renmeno.saml2.Conditions;
import com.renmeno.saml2.Identifiers;
import com.renmeno.saml2.Issuer;
import com.renmeno.saml2.NameID;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.Subject;
import com.renmeno.saml2.SubjectConfirmation;
import com.renmeno.saml2.SubjectConfirmationData;
import com.renmeno.saml2.SubjectLocality;
import com.renmeno.saml2.TestSupport;
import com.renmeno.saml2.util.MeanTime;

import java.net.URI;
import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ResponseTest {

    /**
     * Collects what marshall and unmarshall report; its messages are shown as the failure text
     * when the round-tripped Response will not unmarshall.
     */
    RecordingLog log = new RecordingLog();

    /**
     * Has ID, Version and IssueInstant but no Status child, which unmarshall must reject.
     */
    static final String RESPONSE_WITHOUT_STATUS = "<samlp:Response " + SAMLP + " ID='R1' Version='2.0'"
        + " IssueInstant='2024-01-01T00:00:00Z'/>";

    @Test
    public void roundTripOfResponseWithAssertion() throws Exception {
        // AttributeValue reads this system property to pick the class it creates for each value,
        // so the read mail attribute comes back as a TextValue; the property is process-wide and
        // attributeWithoutNameOrValueClassFails clears it.
        System.setProperty(AttributeValue.ATTRIBUTEVALUE, TestSupport.TextValue.class.getName());
        // 1700000000000 ms is 2023-11-14T22:13:20Z, a whole second, so it survives date text that
        // stops at seconds.
        Date instant = new Date(1700000000000L);

        // The top-level Responder code wraps RequestDenied as its second-level code, which is read
        // back through getStatusCode().getStatusCode().
        StatusCode code = new StatusCode(StatusCode.RESPONDER);
        code.setStatusCode(new StatusCode(StatusCode.REQUESTDENIED));
        Status status = new Status(code);
        status.setStatusMessage(new StatusMessage("denied"));
        Response response = new Response(status, "R1", instant);
        response.setIssuer(new Issuer("https://idp.example"));
        response.setInResponseTo("REQ1");
        response.setDestination(URI.create("https://sp.example/acs"));

        Assertion assertion = new Assertion(new Issuer("https://idp.example"), "A1", instant);
        Subject subject = new Subject();
        subject.setNameID(new NameID("alice"));
        SubjectConfirmation confirmation = new SubjectConfirmation(SubjectConfirmation.BEARER);
        SubjectConfirmationData data = new SubjectConfirmationData();
        data.setRecipient(URI.create("https://sp.example/acs"));
        // 300000 ms after the issue instant, so five minutes later.
        data.setNotOnOrAfter(new Date(1700000300000L));
        data.setInResponseTo("REQ1");
        confirmation.setSubjectConfirmationData(data);
        subject.addSubjectConfirmation(confirmation);
        assertion.setSubject(subject);
        Conditions conditions = new Conditions();
        // Conditions and, further down, the authz statement are built by unmarshalling text, which
        // is how their audience, resource and action are set here; the dates carry a Z suffix.
        assertTrue(conditions.unmarshall(parse("<saml:Conditions " + SAML + " NotBefore='2024-01-01T00:00:00Z'"
            + " NotOnOrAfter='2024-01-01T00:05:00Z'><saml:AudienceRestriction><saml:Audience>https://sp.example"
            + "</saml:Audience></saml:AudienceRestriction></saml:Conditions>"), log));
        assertion.setConditions(conditions);
        AuthnContext context = new AuthnContext();
        context.setAuthnContextClassRef(new AuthnContextClassRef(URI.create("urn:oasis:names:tc:SAML:2.0:ac:classes:Password")));
        AuthnStatement authn = new AuthnStatement(context, instant);
        authn.setSessionIndex("S1");
        SubjectLocality locality = new SubjectLocality();
        locality.setAddress("127.0.0.1");
        authn.setSubjectLocality(locality);
        assertion.addStatement(authn);
        AttributeStatement attributes = new AttributeStatement();
        Attribute mail = new Attribute("mail");
        mail.setNameFormat(Identifiers.ATTR_BASIC);
        TextValue value = new TextValue();
        value.text = "alice@example.org";
        mail.getAttributeValues().add(value);
        attributes.getAttributes().add(mail);
        assertion.addStatement(attributes);
        AuthzDecisionStatement authz = new AuthzDecisionStatement();
        assertTrue(authz.unmarshall(parse("<saml:AuthzDecisionStatement " + SAML + " Resource='https://sp.example/doc'"
            + " Decision='Permit'><saml:Action Namespace='" + Identifiers.RWEDC + "'>Read</saml:Action>"
            + "</saml:AuthzDecisionStatement>"), log));
        assertion.addStatement(authz);
        response.addAssertion(assertion);

        // TestSupport turns the response into a DOM element, which is then checked for the
        // protocol namespace and read into a fresh Response.
        Element element = roundTrip(response, log);
        assertEquals("Response", element.getLocalName());
        assertEquals("urn:oasis:names:tc:SAML:2.0:protocol", element.getNamespaceURI());
        Response read = new Response();
        // On failure the recorded log messages become the assertion message, showing why
        // unmarshall refused.
        assertTrue(log.messages.toString(), read.unmarshall(element, log));

        assertEquals("R1", read.getID());
        assertEquals("REQ1", read.getInResponseTo());
        assertEquals(URI.create("https://sp.example/acs"), read.getDestination());
        assertEquals("https://idp.example", read.getIssuer().getValue());
        assertEquals(StatusCode.RESPONDER, read.getStatus().getStatusCode().getValue());
        assertEquals(StatusCode.REQUESTDENIED, read.getStatus().getStatusCode().getStatusCode().getValue());
        assertEquals("denied", read.getStatus().getStatusMessage().getValue());

        Assertion readAssertion = (Assertion) read.getAssertions().get(0);
        assertEquals("A1", readAssertion.getID());
        assertEquals(instant, readAssertion.getIssueInstant());
        assertEquals("https://idp.example", readAssertion.getIssuer().getValue());
        Subject readSubject = readAssertion.getSubject();
        // the NameID comes before the SubjectConfirmation
        assertEquals("NameID", element.getElementsByTagNameNS(SAMLEncodable.NS_SAML, "Subject").item(0).getFirstChild().getLocalName());
        assertEquals("alice", readSubject.getNameID().getValue());
        // The lists come back untyped, hence the casts.
        SubjectConfirmation readConfirmation = (SubjectConfirmation) readSubject.getSubjectConfirmation().get(0);
        assertEquals(SubjectConfirmation.BEARER, readConfirmation.getMethod());
        assertEquals(URI.create("https://sp.example/acs"), readConfirmation.getSubjectConfirmationData().getRecipient());
        assertEquals(new Date(1700000300000L), readConfirmation.getSubjectConfirmationData().getNotOnOrAfter());
        // parseDate reads text without a zone as GMT, so these match the Z-suffixed Conditions
        // dates set above.
        assertEquals(MeanTime.parseDate("2024-01-01T00:00:00"), readAssertion.getConditions().getNotBefore());
        assertEquals(MeanTime.parseDate("2024-01-01T00:05:00"), readAssertion.getConditions().getNotOnOrAfter());

        // Statements come back in the order they were added: authn at index 0, attributes at 1,
        // the authz decision at 2.
        AuthnStatement readAuthn = (AuthnStatement) readAssertion.getStatements().get(0);
        assertEquals(instant, readAuthn.getAuthnInstant());
        assertEquals("S1", readAuthn.getSessionIndex());
        assertEquals("127.0.0.1", readAuthn.getSubjectLocality().getAddress());
        assertEquals(URI.create("urn:oasis:names:tc:SAML:2.0:ac:classes:Password"),
            readAuthn.getAuthnContext().getAuthnContextClassRef().getValue());
        Attribute readMail = (Attribute) ((AttributeStatement) readAssertion.getStatements().get(1)).getAttributes().get(0);
        assertEquals("mail", readMail.getName());
        assertEquals(Identifiers.ATTR_BASIC, readMail.getNameFormat());
        assertEquals("alice@example.org", ((TextValue) readMail.getAttributeValues().get(0)).text);

        // the parts without getters are checked in what they marshall again
        Document doc = newDocument();
        // The read assertion is marshalled into a new Document and serialized so that its text can
        // be searched.
        String again = serialize(readAssertion.marshall(doc, log));
        // The Audience element is expected to carry the SAML namespace declaration on itself.
        assertTrue(again, again.contains("<saml:Audience " + SAML + ">https://sp.example</saml:Audience>"));
        assertTrue(again, again.contains("Resource=\"https://sp.example/doc\""));
        assertTrue(again, again.contains(">Read</saml:Action>"));
    }

    @Test
    public void conditionsWithoutDatesOrProxyCountParse() throws Exception {
        Conditions conditions = new Conditions();
        // The ProxyRestriction has no Count, and the Conditions have no NotBefore or NotOnOrAfter;
        // unmarshall still succeeds and both dates stay null.
        assertTrue(conditions.unmarshall(parse("<saml:Conditions " + SAML + "><saml:ProxyRestriction/></saml:Conditions>"), log));
        assertNull(conditions.getNotBefore());
        assertNull(conditions.getNotOnOrAfter());
        String again = serialize(conditions.marshall(newDocument(), log));
        // Marshalling again must not write a Count when none was read.
        assertTrue(again, again.contains("<saml:ProxyRestriction") && !again.contains("Count"));
    }

    @Test
    public void emptyAuthnContextReferencesFail() throws Exception {
        // An AuthnContextClassRef or AuthnContextDeclRef with no text is rejected rather than read
        // as an empty reference.
        assertFalse(new AuthnContext().unmarshall(parse("<saml:AuthnContext " + SAML
            + "><saml:AuthnContextClassRef/></saml:AuthnContext>"), log));
        assertFalse(new AuthnContext().unmarshall(parse("<saml:AuthnContext " + SAML
            + "><saml:AuthnContextDeclRef/></saml:AuthnContext>"), log));
    }

    @Test
    public void responseWithoutStatusOrWithOtherVersionFails() throws Exception {
        assertFalse(new Response().unmarshall(parse(RESPONSE_WITHOUT_STATUS), log));
        // Identical except for Version and holding an empty StatusMessage: 1.1 fails and 2.0
        // succeeds, so the version alone decides the outcome.
        String otherVersion = "<samlp:Response " + SAMLP + " ID='R1' Version='1.1' IssueInstant='2024-01-01T00:00:00Z'>"
            + "<samlp:Status><samlp:StatusCode Value='" + StatusCode.SUCCESS + "'/><samlp:StatusMessage/></samlp:Status></samlp:Response>";
        assertFalse(new Response().unmarshall(parse(otherVersion), log));
        assertTrue(new Response().unmarshall(parse(otherVersion.replace("1.1", "2.0")), log));
    }

    @Test
    public void assertionRequiresIssuerBothWays() throws Exception {
        // An Assertion with a null issuer yields null from marshall instead of an element.
        assertNull(new Assertion(null, "A1", new Date()).marshall(newDocument(), log));
        // The element is otherwise complete, so the missing Issuer is what makes unmarshall fail.
        assertFalse(new Assertion().unmarshall(parse("<saml:Assertion " + SAML + " ID='A1' Version='2.0'"
            + " IssueInstant='2024-01-01T00:00:00Z'/>"), log));
    }

    @Test
    public void attributeWithoutNameOrValueClassFails() throws Exception {
        // An Attribute without a Name is rejected.
        assertFalse(new Attribute().unmarshall(parse("<saml:Attribute " + SAML + "/>"), log));
        // With the value class property cleared, no AttributeValue can be created, so an Attribute
        // that has its Name still fails.
        System.clearProperty(AttributeValue.ATTRIBUTEVALUE);
        assertFalse(new Attribute().unmarshall(parse("<saml:Attribute " + SAML + " Name='mail'>"
            + "<saml:AttributeValue>x</saml:AttributeValue></saml:Attribute>"), log));
    }
}
