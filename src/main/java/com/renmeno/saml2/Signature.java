/*
 * Signs and verifies XML Signatures over SAML DOM content with Apache XML Security. A Signer fixes
 * the private key, the algorithm and one way of naming the key (certificate, key name or subject
 * key identifier bytes) before sign is called. A Verifier holds a KeyStore whose keys a signature
 * must match in verifySignature. The XMLSignature built by the last sign or verify call is kept in
 * a field, along with the certificate or public key that verification matched, so callers can read
 * them afterwards.
 */
package com.renmeno.saml2;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import com.renmeno.saml2.util.Formatter;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.keys.KeyInfo;
import org.apache.xml.security.keys.content.KeyName;
import org.apache.xml.security.keys.content.X509Data;
import org.apache.xml.security.keys.content.x509.XMLX509SKI;
import org.apache.xml.security.keys.storage.StorageResolver;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.transforms.Transforms;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Enumeration;

import org.apache.commons.logging.Log;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Signature {

    protected PrivateKey priKey;
    /**
     * Set by the certificate Signer, or by verifySignature to the certificate that validated. Each
     * verification clears it first.
     */
    protected X509Certificate x509;
    /**
     * Set only when verification succeeds through the resolved public key instead of a
     * certificate.
     */
    protected PublicKey pubKey;
    protected XMLSignature signature;
    protected String signatureAlgorithm;
    protected String keyName;
    /**
     * Used both as the storage KeyInfo searches and as the set of keys a signature must match.
     */
    protected KeyStore certs;
    protected byte[] skiBytes;

    static {
        // Runs once when the class loads, before any XMLSignature or KeyInfo is built.
        org.apache.xml.security.Init.init();
    }

    /**
     * Protected, so instances come from Signer, Verifier or another subclass.
     */
    protected Signature() {}

    public static class Signer extends Signature {

        public Signer(PrivateKey priKey, X509Certificate x509, String signatureAlgorithm) {
            initSign(priKey, x509, signatureAlgorithm);
        }

        public Signer(PrivateKey priKey, String keyName, String signatureAlgorithm) {
            initSign(priKey, keyName, signatureAlgorithm);
        }

        public Signer(PrivateKey key, byte[] skiBytes, String signatureAlgorithm) {
            initSign(key, skiBytes, signatureAlgorithm);
        }
    }


    public static class Verifier extends Signature {

        public Verifier(KeyStore certs) {
            initVerify(certs);
        }

    }

    public void initVerify(KeyStore certs) {
        this.certs = certs;
    }

    /**
     * Each initSign variant sets only its own key-naming field and leaves any earlier one in
     * place. sign then prefers x509, then skiBytes, then keyName.
     */
    public void initSign(PrivateKey priKey, X509Certificate x509, String signatureAlgorithm) {
        this.priKey = priKey;
        this.x509 = x509;
        this.signatureAlgorithm = signatureAlgorithm;        
    }

    public void initSign(PrivateKey priKey, String keyName, String signatureAlgorithm) {
        this.priKey = priKey;
        this.keyName = keyName;
        this.signatureAlgorithm = signatureAlgorithm;
    }
        
    public void initSign(PrivateKey key, byte[] skiBytes, String signatureAlgorithm) {
        this.priKey = key;
        this.skiBytes = skiBytes;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    // Falls back to deriving the key identifier from the public key when the certificate has no SKI extension
    public static byte[] getSKIBytesFromCert(X509Certificate cert) {
        try {
            return XMLX509SKI.getSKIBytesFromCert(cert);
        } catch (XMLSecurityException ex) {
            ASN1InputStream aIn = new ASN1InputStream(new ByteArrayInputStream(cert.getPublicKey().getEncoded()));
            try {
                SubjectKeyIdentifier ski = new SubjectKeyIdentifier(
                    SubjectPublicKeyInfo.getInstance(aIn.readObject()));
                return ski.getKeyIdentifier();
            } catch (Exception ex1) {
                ex1.printStackTrace();
                // Null means neither the extension nor the derivation gave a key identifier.
                return null;
            }
        }
    }

    public void sign(Document doc, String ID, Log logger) throws Exception {
        if (priKey == null) 
            logger.fatal(Formatter.format(5010014, null));

        // Exclusive canonicalization is used for SignedInfo, and no base URI is given.
        signature = new XMLSignature(doc, null, signatureAlgorithm, 
            "http://www.w3.org/2001/10/xml-exc-c14n#");

        Transforms transforms = new Transforms(doc);
        // The enveloped-signature transform removes the Signature element itself from the digest,
        // so the signature can sit inside the content it signs; exclusive canonicalization then
        // runs on what is left.
        transforms.addTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature");
        transforms.addTransform("http://www.w3.org/2001/10/xml-exc-c14n#");

        // With an ID, the Reference points at that element; for example, ID "_a1" gives "#_a1". A
        // null ID gives "", which refers to the whole document. In both cases the digest is SHA-1.
        if (ID != null)
            signature.addDocument("#" +  ID, transforms,
                "http://www.w3.org/2000/09/xmldsig#sha1");
        else 
            signature.addDocument("", transforms,
                "http://www.w3.org/2000/09/xmldsig#sha1");
        
        // Only one key hint goes into KeyInfo, chosen in the order certificate, then SKI, then key
        // name.
        if (x509 != null) {
            signature.addKeyInfo(x509);
        } else if (skiBytes != null) {
            X509Data x509Data = new X509Data(doc);
            x509Data.add(new XMLX509SKI(doc, skiBytes));
            signature.getKeyInfo().add(x509Data);
        } else if (keyName != null)
            signature.getKeyInfo().add(new KeyName(doc, keyName));

        // The digest and signature value are computed here, after the Reference and KeyInfo are in
        // place. This method doesn't append the signature element to doc; getXMLSignature exposes
        // it.
        signature.sign(priKey);
    }

    public XMLSignature getXMLSignature() {
        return signature;
    }

    /**
     * Expects a ds:Signature element. It tries, in order, a certificate carried in KeyInfo, then
     * the public key that KeyInfo resolves, then each KeyName used as an alias in certs. It
     * returns true as soon as one key both passes its check and verifies the signature.
     */
    public boolean verifySignature(Element element, Log logger) throws Exception {
        // Cleared first so that, after a failure, no key from an earlier call remains readable.
        pubKey = null; x509 = null;
        signature = new XMLSignature(element, null);

        KeyInfo ki = signature.getKeyInfo();

        if (ki != null) {
            // Lets KeyInfo look up certificates in certs, so a hint such as an SKI can be resolved
            // to a stored certificate.
            ki.addStorageResolver(new StorageResolver(certs));

            if (ki.containsX509Data()) {
                X509Certificate _cert = ki.getX509Certificate();
                // An embedded certificate counts only if its public key matches one held in certs;
                // a valid signature under any other certificate is rejected.
                if (_cert != null && isKeyInStore(_cert.getPublicKey())
                    && signature.checkSignatureValue(_cert)) {
                    x509 = _cert;
                    return true;
                }
            } 

            // Also reached when the certificate path failed, so a second key source is tried.
            PublicKey key = ki.getPublicKey();
            if (key != null)  {
                if (isKeyInStore(key) && signature.checkSignatureValue(key)) {
                    pubKey = key;
                    return true;
                }
            } else if (ki.containsKeyName() && certs != null) {
                for (int i = 0;i < ki.lengthKeyName();i++) {
                    X509Certificate cert = (X509Certificate) certs.getCertificate(
                        ki.itemKeyName(i).getKeyName());
                    if (cert != null && signature.checkSignatureValue(cert.getPublicKey())) {
                        x509 = cert;
                        return true;
                    }
                }
                // Only this path logs before failing; the other failure paths return false without
                // a log.
                logger.fatal(Formatter.format(5010015, null));

                return false;
            }

        }

        // A signature with no KeyInfo gives no key to try, so it always fails here.
        return false;
    }

    /**
     * Compares encoded public keys byte for byte against the certificate under every alias. A null
     * store or key gives false, and an unloaded KeyStore throws KeyStoreException.
     */
    private boolean isKeyInStore(PublicKey key) throws KeyStoreException {
        if (certs == null || key == null)
            return false;
        byte[] encoded = key.getEncoded();
        for (Enumeration aliases = certs.aliases(); aliases.hasMoreElements();) {
            Certificate cert = certs.getCertificate((String) aliases.nextElement());
            if (cert != null && Arrays.equals(encoded, cert.getPublicKey().getEncoded()))
                return true;
        }
        return false;
    }

    public KeyStore getCerts() {
        return certs;
    }

    public String getKeyName() {
        return keyName;
    }

    public X509Certificate getX509() {
        return x509;
    }

    public String getSignatureAlgorithm() {
        return signatureAlgorithm;
    }

    public XMLSignature getSignature() {
        return signature;
    }

    public PublicKey getPubKey() {
        return pubKey;
    }

    public PrivateKey getPriKey() {
        return priKey;
    }

    /**
     * Replaces the store used by later verifySignature calls, for both resolving keys and matching
     * them.
     */
    public void setCerts(KeyStore certs) {
        this.certs = certs;
    }
}
