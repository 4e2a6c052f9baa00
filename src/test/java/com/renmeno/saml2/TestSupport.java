/*
 * Gives the tests DOM round trips, RSA keys, self-signed certificates, one-entry key stores, a log
 * that keeps its message text, and small subclasses that the tests name in system properties. A
 * text round trip marshalls, makes the element the root of a new document, serializes with the
 * default transformer and parses namespace-aware. parse returns the document element, and tests
 * reach the whole tree through its owner document. The caller classes share marshallValue, which
 * writes one saml-prefixed element with an optional value attribute.
 */
package com.renmeno.saml2;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.x509.X509V1CertificateGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Shared by the tests: XML text round trips, keys and certificates, a log that keeps its
 * messages, and the caller-supplied classes that the library creates from system properties.
 */
public class TestSupport {

    /**
     * Namespace declaration text to splice into start tags of XML that tests build as strings.
     */
    public static final String SAML = "xmlns:saml=\"" + SAMLEncodable.NS_SAML + "\"";
    public static final String SAMLP = "xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\"";

    /** A log that keeps every message it is given. */
    public static class RecordingLog extends SimpleLog {
        /**
         * A raw list of Strings; tests read messages by index, in the order they were logged.
         */
        public final List messages = new ArrayList();

        public RecordingLog() {
            super("test");
        }

        /**
         * Replaces SimpleLog's output: only the message text is kept, a null message is stored as
         * the text null, and the level and throwable are dropped.
         */
        protected void log(int type, Object message, Throwable t) {
            messages.add(String.valueOf(message));
        }
    }

    public static Document newDocument() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed so that elements report namespace URIs and local names,
        // which lookups such as getFirstChildElement compare.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    public static String serialize(Node node) throws Exception {
        StringWriter writer = new StringWriter();
        // An identity transform with default output settings; no indentation is requested, so the
        // serializer adds no whitespace between elements.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(node), new StreamResult(writer));
        return writer.toString();
    }

    public static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml))).getDocumentElement();
    }

    /** Marshalls into a new document, serializes to text and parses that text again. */
    public static Element roundTrip(SAMLEncodable encodable, Log log) throws Exception {
        Document doc = newDocument();
        Element element = encodable.marshall(doc, log);
        // marshall only creates the element; without appendChild the serialized document would
        // have no root.
        doc.appendChild(element);
        return parse(serialize(doc));
    }

    public static KeyPair keyPair(String algorithm, int size) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm);
        generator.initialize(size);
        return generator.generateKeyPair();
    }

    /** A self-signed version 3 certificate with a subject key identifier, or version 1 without. */
    public static X509Certificate certificate(KeyPair keyPair, String signatureAlgorithm, boolean withSki)
            throws Exception {
        X500Principal name = new X500Principal("CN=test");
        BigInteger serial = BigInteger.valueOf(System.nanoTime());
        // Valid from one minute back (60000 ms) to one hour ahead (3600000 ms), so the certificate
        // is current when used at once.
        Date notBefore = new Date(System.currentTimeMillis() - 60000L);
        Date notAfter = new Date(System.currentTimeMillis() + 3600000L);
        X509Certificate cert;
        if (withSki) {
            X509V3CertificateGenerator generator = new X509V3CertificateGenerator();
            generator.setSerialNumber(serial);
            generator.setIssuerDN(name);
            generator.setSubjectDN(name);
            generator.setNotBefore(notBefore);
            generator.setNotAfter(notAfter);
            generator.setPublicKey(keyPair.getPublic());
            generator.setSignatureAlgorithm(signatureAlgorithm);
            // A non-critical subject key identifier extension; SubjectKeyIdentifier hashes the
            // public key bits of the key info, and the identifier test recomputes that hash.
            generator.addExtension("2.5.29.14", false, new SubjectKeyIdentifier(
                SubjectPublicKeyInfo.getInstance(keyPair.getPublic().getEncoded())));
            cert = generator.generate(keyPair.getPrivate());
        } else {
            X509V1CertificateGenerator generator = new X509V1CertificateGenerator();
            generator.setSerialNumber(serial);
            generator.setIssuerDN(name);
            generator.setSubjectDN(name);
            generator.setNotBefore(notBefore);
            generator.setNotAfter(notAfter);
            generator.setPublicKey(keyPair.getPublic());
            generator.setSignatureAlgorithm(signatureAlgorithm);
            cert = generator.generate(keyPair.getPrivate());
        }
        // Decoding the generated bytes through the standard X.509 CertificateFactory returns the
        // default provider's certificate class instead of the generator's own object.
        return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(cert.getEncoded()));
    }

    public static KeyStore keyStore(String alias, X509Certificate cert) throws Exception {
        KeyStore store = KeyStore.getInstance("JKS");
        // Loading with nulls creates an empty store; a KeyStore must be loaded before any entry
        // can be set.
        store.load(null, null);
        // Only a certificate entry is stored under the alias, with no private key.
        store.setCertificateEntry(alias, cert);
        return store;
    }

    /** AttributeValue of the caller: its text. */
    public static class TextValue extends AttributeValue {
        public String text;

        public Element marshall(Document doc, Log log) {
            // NS_SAML and LNAME are referenced unqualified here, so they come from the inherited
            // classes.
            Element element = doc.createElementNS(NS_SAML, "saml:" + LNAME);
            element.appendChild(doc.createTextNode(text));
            return element;
        }

        public boolean unmarshall(Element element, Log log) {
            // getTextContent joins all descendant text, so any markup inside the value is
            // flattened.
            text = element.getTextContent();
            return true;
        }
    }

    /** Condition, OneTimeUse, Statement and Terminate of the caller: each keeps one attribute. */
    public static class TestCondition extends Condition {
        public String value;

        public Element marshall(Document doc, Log log) {
            return marshallValue(doc, getLocalName(), value);
        }

        public boolean unmarshall(Element element, Log log) {
            // getAttribute returns an empty string for a missing attribute, so a Condition without
            // value reads as a failure.
            value = element.getAttribute("value");
            return value.length() > 0;
        }
    }

    public static class TestOneTimeUse extends OneTimeUse {
        public Element marshall(Document doc, Log log) {
            return marshallValue(doc, getLocalName(), null);
        }

        public boolean unmarshall(Element element, Log log) {
            return true;
        }
    }

    public static class TestStatement extends Statement {
        public String value;

        public Element marshall(Document doc, Log log) {
            return marshallValue(doc, getLocalName(), value);
        }

        public boolean unmarshall(Element element, Log log) {
            value = element.getAttribute("value");
            return true;
        }
    }

    public static class TestTerminate extends com.renmeno.saml2.protocol.Terminate {
        public Element marshall(Document doc, Log log) {
            return marshallValue(doc, getLocalName(), null);
        }

        public boolean unmarshall(Element element, Log log) {
            return true;
        }

        /**
         * Supplies the local name from Terminate's LNAME constant, and marshall passes it to
         * marshallValue.
         */
        public String getLocalName() {
            return LNAME;
        }
    }

    /**
     * Every element is created in the SAML assertion namespace with the saml prefix, whichever
     * class calls this. value is written unqualified and left off when null, as it is for
     * OneTimeUse and Terminate.
     */
    static Element marshallValue(Document doc, String localName, String value) {
        Element element = doc.createElementNS(SAMLEncodable.NS_SAML, "saml:" + localName);
        if (value != null)
            element.setAttribute("value", value);
        return element;
    }
}
