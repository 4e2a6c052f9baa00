/*
 * Runs both sides of a signed SAML exchange in one process. It loads a signing key and certificate
 * from a PKCS12 store, builds an Assertion with a bearer-confirmed Subject and an AuthnStatement,
 * and wraps it in a successful Response. The Response is marshalled into a namespace-aware DOM,
 * the Assertion element inside it is signed in place, and the document is printed as XML. That
 * text is then parsed again and unmarshalled into a new Response, and the signature is checked
 * against a key store holding only the same certificate.
 */
import com.renmeno.saml2.Assertion;
import com.renmeno.saml2.AuthnContext;
import com.renmeno.saml2.AuthnContextClassRef;
import com.renmeno.saml2.AuthnStatement;
import com.renmeno.saml2.Issuer;
import com.renmeno.saml2.NameID;
import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.Signature;
import com.renmeno.saml2.Subject;
import com.renmeno.saml2.SubjectConfirmation;
import com.renmeno.saml2.SubjectConfirmationData;
import com.renmeno.saml2.protocol.Response;
import com.renmeno.saml2.protocol.Status;
import com.renmeno.saml2.protocol.StatusCode;
import com.renmeno.saml2.util.IdGenerator;
import com.renmeno.saml2.util.XMLUtil;

import java.io.FileInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.impl.SimpleLog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/** An identity provider signs an assertion in a Response; a service provider reads and verifies it. */
public class Example {
    public static void main(String[] args) throws Exception {
        // args: key store (PKCS12), its password, the key's alias
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new FileInputStream(args[0]), args[1].toCharArray());
        // The store password is reused to unlock the private key under the alias given as the
        // third argument.
        PrivateKey key = (PrivateKey) store.getKey(args[2], args[1].toCharArray());
        X509Certificate cert = (X509Certificate) store.getCertificate(args[2]);
        Log log = new SimpleLog("example");

        // identity provider
        Assertion assertion = new Assertion(new Issuer("https://idp.example"), IdGenerator.generateId(), new Date());
        Subject subject = new Subject();
        subject.setNameID(new NameID("alice@example.org"));
        SubjectConfirmation bearer = new SubjectConfirmation(SubjectConfirmation.BEARER);
        SubjectConfirmationData data = new SubjectConfirmationData();
        data.setRecipient(URI.create("https://sp.example/acs"));
        bearer.setSubjectConfirmationData(data);
        subject.addSubjectConfirmation(bearer);
        assertion.setSubject(subject);
        AuthnContext context = new AuthnContext();
        context.setAuthnContextClassRef(new AuthnContextClassRef(URI.create("urn:oasis:names:tc:SAML:2.0:ac:classes:Password")));
        assertion.addStatement(new AuthnStatement(context, new Date()));
        // Only the signer is attached here; nothing is signed until assertion.sign runs on the
        // marshalled element.
        assertion.setSignature(new Signature.Signer(key, cert, "http://www.w3.org/2000/09/xmldsig#rsa-sha1"));
        Response response = new Response(new Status(new StatusCode(StatusCode.SUCCESS)), IdGenerator.generateId(), new Date());
        response.setIssuer(new Issuer("https://idp.example"));
        response.setInResponseTo("REQ-1");
        response.addAssertion(assertion);

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Namespace awareness is needed because the unmarshall methods match children by
        // getNamespaceURI and getLocalName, which a non-namespace-aware DOM leaves null; the same
        // factory parses the XML again below.
        factory.setNamespaceAware(true);
        Document doc = factory.newDocumentBuilder().newDocument();
        Element element = response.marshall(doc, log);
        // The Response element must be in the document before signing, since Assertion.sign works
        // through getOwnerDocument() and inserts the ds:Signature into this tree.
        doc.appendChild(element);
        // Signing must come before the transform below, or the printed XML would carry no
        // signature.
        assertion.sign(XMLUtil.getFirstChildElement(element, SAMLEncodable.NS_SAML, Assertion.LNAME), log);
        StringWriter xml = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xml));
        System.out.println(xml);

        // service provider, trusting the identity provider's certificate
        Element received = factory.newDocumentBuilder().parse(new InputSource(new StringReader(xml.toString()))).getDocumentElement();
        Response read = new Response();
        if (!read.unmarshall(received, log))
            throw new IllegalStateException("not a Response");
        // get(0) throws IndexOutOfBoundsException if the Response carries no assertion.
        Assertion readAssertion = (Assertion) read.getAssertions().get(0);
        System.out.println("NameID: " + readAssertion.getSubject().getNameID().getValue());
        KeyStore trusted = KeyStore.getInstance("JKS");
        // Loading with a null stream gives an empty JKS store, which then holds just the identity
        // provider's certificate.
        trusted.load(null, null);
        trusted.setCertificateEntry("idp", cert);
        // item(0) is the first ds:Signature anywhere under the Response, here the one inserted
        // inside the Assertion; it is null if there is none.
        Element signature = (Element) received.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature").item(0);
        System.out.println("verified: " + new Signature.Verifier(trusted).verifySignature(signature, log));
    }
}
