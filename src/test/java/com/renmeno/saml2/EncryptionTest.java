/*
 * Round-trips SAML elements whose content is stored encrypted. Each encryptor is set up with
 * initEncrypt, and the containing element is marshalled first. encrypt then takes a separately
 * marshalled plaintext element together with the matching encrypted child found in that output.
 * For reading, the text is serialized and parsed, the reading container gets a key-decryption key
 * before unmarshall, and decrypt on the read child returns a plaintext element that is
 * unmarshalled again. Keys are either an RSA pair with OAEP key transport or one shared AES key
 * with key wrap.
 */
package com.renmeno.saml2;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import com.renmeno.saml2.protocol.NameIDMappingResponse;
import com.renmeno.saml2.protocol.Response;
import com.renmeno.saml2.protocol.Status;
import com.renmeno.saml2.protocol.StatusCode;
import com.renmeno.saml2.util.XMLUtil;

import java.security.Key;
import java.security.KeyPair;
import java.util.Date;

import javax.crypto.KeyGenerator;

import org.apache.xml.security.encryption.XMLCipher;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class EncryptionTest {

    RecordingLog log = new RecordingLog();

    /**
     * Looks only at direct children in the SAML assertion namespace and returns the first match or
     * null; nested targets are reached by chaining calls.
     */
    static Element child(Element parent, String localName) {
        return XMLUtil.getFirstChildElement(parent, SAMLEncodable.NS_SAML, localName);
    }

    @Test
    public void encryptedAssertionInResponse() throws Exception {
        KeyPair keys = keyPair("RSA", 2048);
        EncryptedAssertion encrypted = new EncryptedAssertion();
        // RSA-OAEP is the key-transport algorithm used with the public key, and AES-128 is the
        // data algorithm.
        encrypted.initEncrypt(keys.getPublic(), XMLCipher.RSA_OAEP, XMLCipher.AES_128);
        Response response = new Response(new Status(new StatusCode(StatusCode.SUCCESS)), "R1", new Date());
        response.addEncryptedAssertions(encrypted);
        Document doc = newDocument();
        Element element = response.marshall(doc, log);
        // The Response is made the document root first, and the Assertion is marshalled with the
        // same doc, so the plaintext and its target share one owner document.
        doc.appendChild(element);
        Element assertion = new Assertion(new Issuer("https://idp.example"), "A1", new Date()).marshall(doc, log);
        encrypted.encrypt(assertion, child(element, EncryptedAssertion.LNAME), log);
        String xml = serialize(doc);
        // The issuer URL occurs only inside the assertion, so its absence shows that no plaintext
        // copy was left in the output.
        assertFalse(xml, xml.contains("https://idp.example"));

        Element parsed = parse(xml);
        Response read = new Response();
        // The read EncryptedAssertion never gets initDecrypt below, so the test relies on the
        // Response passing this key on to it during unmarshall.
        read.setKeyDecryptionKey(keys.getPrivate());
        assertTrue(read.unmarshall(parsed, log));
        Element wrapper = child(parsed, EncryptedAssertion.LNAME);
        // decrypt is given the encrypted element from the parsed tree, not from the read object,
        // and returns the plaintext Assertion element.
        Element decrypted = ((EncryptedAssertion) read.getEncryptedAssertions().get(0)).decrypt(wrapper, log);
        Assertion readAssertion = new Assertion();
        assertTrue(readAssertion.unmarshall(decrypted, log));
        assertEquals("A1", readAssertion.getID());
        assertEquals("https://idp.example", readAssertion.getIssuer().getValue());

        // With no key, and with the private key of an unrelated pair, decrypt is expected to
        // return null rather than throw.
        assertNull(new EncryptedAssertion().decrypt(wrapper, log));
        EncryptedAssertion wrongKey = new EncryptedAssertion();
        wrongKey.initDecrypt(keyPair("RSA", 2048).getPrivate());
        assertNull(wrongKey.decrypt(wrapper, log));
    }

    @Test
    public void encryptedIdsAndAttributeWithWrappedAesKey() throws Exception {
        // One 128-bit AES key protects the content keys of all three elements by AES key wrap, so
        // the same key serves for both encrypting and decrypting.
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(128);
        Key kek = generator.generateKey();

        Assertion assertion = new Assertion(new Issuer("https://idp.example"), "A1", new Date());
        Subject subject = new Subject();
        EncryptedID subjectID = new EncryptedID();
        subject.setEncryptedID(subjectID);
        SubjectConfirmation confirmation = new SubjectConfirmation(SubjectConfirmation.BEARER);
        EncryptedID confirmationID = new EncryptedID();
        confirmation.setEncryptedID(confirmationID);
        subject.addSubjectConfirmation(confirmation);
        assertion.setSubject(subject);
        AttributeStatement statement = new AttributeStatement();
        EncryptedAttribute attribute = new EncryptedAttribute();
        statement.getEncryptedAttributes().add(attribute);
        assertion.addStatement(statement);
        EncryptedElementType[] all = { subjectID, confirmationID, attribute };
        for (int i = 0; i < all.length; i++)
            all[i].initEncrypt(kek, XMLCipher.AES_128_KeyWrap, XMLCipher.AES_128);

        Document doc = newDocument();
        Element element = assertion.marshall(doc, log);
        doc.appendChild(element);
        Element subjectElement = child(element, Subject.LNAME);
        Element confirmationElement = child(subjectElement, SubjectConfirmation.LNAME);
        // Each plaintext is marshalled into the same document and encrypted into the EncryptedID
        // or EncryptedAttribute that the Assertion wrote at the matching depth: under Subject,
        // under Subject/SubjectConfirmation, and under AttributeStatement.
        subjectID.encrypt(new NameID("alice").marshall(doc, log), child(subjectElement, EncryptedID.LNAME), log);
        confirmationID.encrypt(new NameID("bob").marshall(doc, log), child(confirmationElement, EncryptedID.LNAME), log);
        Element statementElement = child(element, AttributeStatement.LNAME);
        attribute.encrypt(new Attribute("mail").marshall(doc, log), child(statementElement, EncryptedAttribute.LNAME), log);

        Element parsed = parse(serialize(doc));
        Assertion read = new Assertion();
        // The key is set once on the Assertion and is expected to reach encrypted elements two and
        // three levels down, since none of them gets initDecrypt.
        read.setKeyDecryptionKey(kek);
        assertTrue(read.unmarshall(parsed, log));
        Element readSubject = child(parsed, Subject.LNAME);
        NameID name = new NameID();
        // The same NameID object is reused; the second unmarshall below overwrites its value with
        // bob.
        name.unmarshall(read.getSubject().getEncryptedID().decrypt(child(readSubject, EncryptedID.LNAME), log), log);
        assertEquals("alice", name.getValue());
        SubjectConfirmation readConfirmation = (SubjectConfirmation) read.getSubject().getSubjectConfirmation().get(0);
        name.unmarshall(readConfirmation.getEncryptedID().decrypt(
            child(child(readSubject, SubjectConfirmation.LNAME), EncryptedID.LNAME), log), log);
        assertEquals("bob", name.getValue());
        EncryptedAttribute readAttribute = (EncryptedAttribute)
            ((AttributeStatement) read.getStatements().get(0)).getEncryptedAttributes().get(0);
        Attribute mail = new Attribute();
        assertTrue(mail.unmarshall(readAttribute.decrypt(
            child(child(parsed, AttributeStatement.LNAME), EncryptedAttribute.LNAME), log), log));
        assertEquals("mail", mail.getName());
    }

    @Test
    public void encryptedIdInNameIDMappingResponse() throws Exception {
        KeyPair keys = keyPair("RSA", 2048);
        EncryptedID encrypted = new EncryptedID();
        // The same RSA-OAEP key transport as the first test, with AES-256 for the data.
        encrypted.initEncrypt(keys.getPublic(), XMLCipher.RSA_OAEP, XMLCipher.AES_256);
        // Here the EncryptedID is passed to the constructor, and the status, issue instant and ID
        // are set afterwards through setters.
        NameIDMappingResponse response = new NameIDMappingResponse(encrypted);
        response.setStatus(new Status(new StatusCode(StatusCode.SUCCESS)));
        response.setIssueInstant(new Date());
        response.setID("M1");
        Document doc = newDocument();
        Element element = response.marshall(doc, log);
        doc.appendChild(element);
        encrypted.encrypt(new NameID("alice").marshall(doc, log), child(element, EncryptedID.LNAME), log);

        Element parsed = parse(serialize(doc));
        NameIDMappingResponse read = new NameIDMappingResponse();
        read.setKeyDecryptionKey(keys.getPrivate());
        assertTrue(read.unmarshall(parsed, log));
        NameID name = new NameID();
        assertTrue(name.unmarshall(read.getEncryptedID().decrypt(child(parsed, EncryptedID.LNAME), log), log));
        assertEquals("alice", name.getValue());
    }
}
