/*
 * Covers ArtifactResolve and ArtifactResponse: a resolve round trip, resolves that lack an ID or
 * an artifact, and a response that carries another protocol message as an arbitrary child element.
 */
package com.renmeno.saml2.protocol;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import java.util.Date;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ArtifactTest {

    RecordingLog log = new RecordingLog();

    @Test
    public void artifactResolveRoundTrip() throws Exception {
        ArtifactResolve read = new ArtifactResolve();
        // Builds, round trips and reads in one step. The artifact text is compared exactly as
        // given.
        assertTrue(read.unmarshall(roundTrip(new ArtifactResolve(new Artifact("AAQAAMh48"), "AR1", new Date()), log), log));
        assertEquals("AR1", read.getID());
        assertEquals("AAQAAMh48", read.getArtifact().getValue());
    }

    @Test
    public void artifactResolveWithoutArtifactOrIdFails() throws Exception {
        // Without an ID the resolve is not marshalled at all.
        assertNull(new ArtifactResolve(new Artifact("AAQAAMh48"), null, new Date()).marshall(newDocument(), log));
        assertFalse(new ArtifactResolve().unmarshall(parse("<samlp:ArtifactResolve " + SAMLP
            + " ID='AR1' Version='2.0' IssueInstant='2024-01-01T00:00:00Z'/>"), log));
        // An empty Artifact element fails just as a missing one does.
        assertFalse(new ArtifactResolve().unmarshall(parse("<samlp:ArtifactResolve " + SAMLP
            + " ID='AR1' Version='2.0' IssueInstant='2024-01-01T00:00:00Z'><samlp:Artifact/></samlp:ArtifactResolve>"), log));
    }

    @Test
    public void artifactResponseKeepsTheCarriedMessage() throws Exception {
        ArtifactResponse response = new ArtifactResponse();
        response.setID("AS1");
        response.setIssueInstant(new Date());
        response.setInResponseTo("AR1");
        response.setStatus(new Status(new StatusCode(StatusCode.SUCCESS)));
        Document doc = newDocument();
        Element element = response.marshall(doc, log);
        // The element must be attached to the document so that serializing the document includes
        // it.
        doc.appendChild(element);
        // The carried Response is appended after marshalling, so it follows the Status child.
        element.appendChild(new Response(new Status(new StatusCode(StatusCode.SUCCESS)), "R1", new Date()).marshall(doc, log));

        ArtifactResponse read = new ArtifactResponse();
        assertTrue(read.unmarshall(parse(serialize(doc)), log));
        assertEquals("ArtifactResponse", element.getLocalName());
        assertEquals("AR1", read.getInResponseTo());
        assertEquals(StatusCode.SUCCESS, read.getStatus().getStatusCode().getValue());
        Response carried = new Response();
        // The carried element is handed back unparsed and read here separately.
        assertTrue(carried.unmarshall(read.getAny(), log));
        assertEquals("R1", carried.getID());
    }
}
