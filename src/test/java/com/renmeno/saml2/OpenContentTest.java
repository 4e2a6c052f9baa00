/*
 * Checks elements whose content may be any elements. Mapped SAML objects and raw DOM elements are
 * both written out, but reading is expected to fail when a child element has no mapping. It also
 * checks that attributes from other namespaces survive a round trip, and that a KeyInfo parsed in
 * one document can be written into another.
 */
package com.renmeno.saml2;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import com.renmeno.saml2.protocol.StatusDetail;

import org.junit.Test;
import org.w3c.dom.Element;

/**
 * The test classpath maps saml:NameID in both configs (src/test/resources).
 */
public class OpenContentTest {

    RecordingLog log = new RecordingLog();

    /**
     * A raw element outside the SAML namespace with no mapping; it shows a path that works only
     * for writing.
     */
    static final String RAW = "<x:Info xmlns:x='urn:other'>text</x:Info>";

    @Test
    public void statusDetailWritesBothKindsAndReadsMappedChildren() throws Exception {
        StatusDetail detail = new StatusDetail();
        detail.addAnyChild(new NameID("alice"));
        detail.addAnyChild(parse(RAW));
        String xml = serialize(roundTrip(detail, log));
        // The mapped child is marshalled with its own saml declaration and the raw element is
        // copied with its namespace, in the order they were added.
        assertTrue(xml, xml.contains("<saml:NameID " + SAML + ">alice</saml:NameID><x:Info xmlns:x=\"urn:other\">text</x:Info>"));

        StatusDetail read = new StatusDetail();
        // The unmapped x:Info makes reading fail; once it is stripped, the same text reads back.
        assertFalse(read.unmarshall(parse(xml), log));
        assertTrue(read.unmarshall(parse(xml.replaceAll("<x:Info.*</x:Info>", "")), log));
        assertEquals("alice", ((NameID) read.getStatusDetails().get(0)).getValue());
    }

    @Test
    public void subjectConfirmationDataWritesBothKindsAndKeepsQualifiedAttributes() throws Exception {
        SubjectConfirmationData data = new SubjectConfirmationData();
        data.children.add(new NameID("alice"));
        data.children.add(parse(RAW));
        String xml = serialize(roundTrip(data, log));
        assertTrue(xml, xml.contains(">alice</saml:NameID><x:Info xmlns:x=\"urn:other\">text</x:Info>"));
        assertFalse(new SubjectConfirmationData().unmarshall(parse(xml), log));

        SubjectConfirmationData read = new SubjectConfirmationData();
        // x:extra is namespace-qualified and Address is not; both must come through marshalling
        // again.
        assertTrue(read.unmarshall(parse("<saml:SubjectConfirmationData " + SAML + " xmlns:x='urn:other' x:extra='1'"
            + " Address='127.0.0.1'><saml:NameID>bob</saml:NameID></saml:SubjectConfirmationData>"), log));
        Element again = roundTrip(read, log);
        assertEquals("1", again.getAttributeNS("urn:other", "extra"));
        assertEquals("127.0.0.1", again.getAttribute("Address"));
    }

    @Test
    public void keyInfoConfirmationDataWritesParsedKeyInfoIntoAnotherDocument() throws Exception {
        KeyInfoConfirmationData read = new KeyInfoConfirmationData();
        assertTrue(read.unmarshall(parse("<saml:SubjectConfirmationData " + SAML + "><ds:KeyInfo"
            + " xmlns:ds='http://www.w3.org/2000/09/xmldsig#'><ds:KeyName>idp</ds:KeyName></ds:KeyInfo>"
            + "</saml:SubjectConfirmationData>"), log));
        // marshall targets a new document, not the one the KeyInfo was parsed from, so the content
        // has to be carried across documents.
        String xml = serialize(read.marshall(newDocument(), log));
        assertTrue(xml, xml.contains(">idp</ds:KeyName>"));
    }
}
