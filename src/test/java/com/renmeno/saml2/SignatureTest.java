/*
 * Signs SAML messages and assertions with an RSA key and checks them against key stores. Each test
 * marshalls the element, makes it its document's root, calls sign on it and serializes. It then
 * parses the text again and hands the first ds:Signature found to a Verifier built over a key
 * store holding one certificate. The signer names its key by certificate, by key name or by
 * subject key identifier. Each case expects success on the untouched text and failure once signed
 * content or the key changes; the last test fixes how subject key identifiers are derived.
 */
package com.renmeno.saml2;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import com.renmeno.saml2.protocol.ArtifactResolve;
import com.renmeno.saml2.protocol.Artifact;
import com.renmeno.saml2.protocol.Response;
import com.renmeno.saml2.protocol.Status;
import com.renmeno.saml2.protocol.StatusCode;
import com.renmeno.saml2.util.IdGenerator;

import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SignatureTest {

    /**
     * Signature-method URI for RSA with SHA-1, passed to every Signer.
     */
    static final String RSA_SHA1 = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";

    RecordingLog log = new RecordingLog();

    /**
     * Parsing the text again means verification sees only what was serialized;
     * getElementsByTagNameNS searches the whole document, so the Signature is found wherever sign
     * placed it.
     */
    static boolean verify(String xml, Signature verifier) throws Exception {
        Element signature = (Element) parse(xml).getOwnerDocument()
            .getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
        return verifier.verifySignature(signature, new RecordingLog());
    }

    @Test
    public void responseSignedWithCertificateVerifiesUntilChanged() throws Exception {
        KeyPair keys = keyPair("RSA", 2048);
        X509Certificate cert = certificate(keys, "SHA1withRSA", true);
        Response response = new Response(new Status(new StatusCode(StatusCode.SUCCESS)), IdGenerator.generateId(), new Date());
        response.setIssuer(new Issuer("https://idp.example"));
        response.setInResponseTo("REQ1");
        response.setSignature(new Signature.Signer(keys.getPrivate(), cert, RSA_SHA1));
        Document doc = newDocument();
        Element element = response.marshall(doc, log);
        // sign is called on an element that is already in its document.
        doc.appendChild(element);
        response.sign(element, log);
        String xml = serialize(doc);

        Signature.Verifier verifier = new Signature.Verifier(keyStore("idp", cert));
        assertTrue(verify(xml, verifier));
        // After a successful check the verifier exposes the certificate it used, here the one
        // stored under alias idp.
        assertEquals(cert, verifier.getX509());
        // Changing one attribute value, or the issuer text, must break the signature.
        assertFalse(verify(xml.replace("InResponseTo=\"REQ1\"", "InResponseTo=\"REQ2\""), verifier));
        assertFalse(verify(xml.replace(">https://idp.example<", ">https://evil.example<"), verifier));
    }

    @Test
    public void assertionSignedWithKeyNameVerifiesOnlyForKnownSigner() throws Exception {
        KeyPair keys = keyPair("RSA", 2048);
        Assertion assertion = new Assertion(new Issuer("https://idp.example"), IdGenerator.generateId(), new Date());
        assertion.setSubject(new Subject());
        // The Signer names its key idp-key; both verifiers below store a certificate under that
        // same alias, one for the signing pair and one for an unrelated pair, so only the first
        // can succeed.
        assertion.setSignature(new Signature.Signer(keys.getPrivate(), "idp-key", RSA_SHA1));
        Document doc = newDocument();
        Element element = assertion.marshall(doc, log);
        doc.appendChild(element);
        assertion.sign(element, log);
        String xml = serialize(doc);
        // the signature follows the Issuer
        assertEquals("Signature", parse(xml).getFirstChild().getNextSibling().getLocalName());

        assertTrue(verify(xml, new Signature.Verifier(keyStore("idp-key", certificate(keys, "SHA1withRSA", true)))));
        KeyPair other = keyPair("RSA", 2048);
        assertFalse(verify(xml, new Signature.Verifier(keyStore("idp-key", certificate(other, "SHA1withRSA", true)))));
    }

    @Test
    public void requestSignedWithSubjectKeyIdentifierVerifies() throws Exception {
        KeyPair keys = keyPair("RSA", 2048);
        X509Certificate cert = certificate(keys, "SHA1withRSA", true);
        ArtifactResolve request = new ArtifactResolve(new Artifact("AAQAAM"), IdGenerator.generateId(), new Date());
        request.setIssuer(new Issuer("https://sp.example"));
        // The Signer carries the certificate's subject key identifier bytes, not the certificate
        // or a key name.
        request.setSignature(new Signature.Signer(keys.getPrivate(), Signature.getSKIBytesFromCert(cert), RSA_SHA1));
        Document doc = newDocument();
        Element element = request.marshall(doc, log);
        doc.appendChild(element);
        request.sign(element, log);
        String xml = serialize(doc);
        // the signature follows the Issuer
        assertEquals("Signature", parse(xml).getFirstChild().getNextSibling().getLocalName());

        assertTrue(verify(xml, new Signature.Verifier(keyStore("sp", cert))));
        // Changing the artifact text invalidates the signature.
        assertFalse(verify(xml.replace(">AAQAAM<", ">AAQAAN<"), new Signature.Verifier(keyStore("sp", cert))));
    }

    @Test
    public void subjectKeyIdentifierFromExtensionOrPublicKey() throws Exception {
        KeyPair keys = keyPair("RSA", 2048);
        // SHA-1 over only the public key bits of the encoded SubjectPublicKeyInfo, without the
        // algorithm identifier around them.
        byte[] derived = MessageDigest.getInstance("SHA-1").digest(
            SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()).getPublicKeyData().getBytes());
        // the test certificate's extension holds the same derived identifier
        assertTrue(Arrays.equals(derived, Signature.getSKIBytesFromCert(certificate(keys, "SHA1withRSA", true))));
        // The version 1 certificate has no extension, so the identifier is expected to be computed
        // from the public key and still match.
        assertTrue(Arrays.equals(derived, Signature.getSKIBytesFromCert(certificate(keys, "SHA1withRSA", false))));
    }
}
