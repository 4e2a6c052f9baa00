/*
 * Exercises the HTTP-Redirect binding end to end against an embedded Jetty server on a loopback
 * port. The test thread sets shared static fields (key pair, certificate, signature algorithm,
 * message) and then requests /send, so each redirect is built from whatever was set last. The
 * returned Location is then requested directly to reach /receive. The receiver prints either
 * "param|data|relayState", "no data", or the exception class and message, so tests compare plain
 * strings.
 */
package com.renmeno.saml2.binding;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import com.renmeno.saml2.exception.Samlv2Exception;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.cert.X509Certificate;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A sender servlet redirects through HttpRedirect.binding; a receiver servlet in the same
 * embedded container parses what the container decoded and prints the result.
 */
public class HttpRedirectTest {

    /**
     * This is the default message. The large-message case swaps the shared field and restores it
     * afterwards.
     */
    static final String MESSAGE = "<samlp:AuthnRequest xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\""
        + " ID=\"ID1\" Version=\"2.0\" IssueInstant=\"2024-01-01T00:00:00Z\"/>";

    static Server server;
    static String base;
    /**
     * These fields are written by redirectFor on the test thread and read by the /send servlet
     * during the request that call triggers, so they must be set before the connection opens.
     */
    static KeyPair keys;
    static X509Certificate cert;
    static String sigAlg;
    static String message = MESSAGE;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets the system choose a free port; base is read from the connector only after
        // start.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(new ServletHolder(new HttpServlet() {
            // Only GET is handled, which is the method redirectFor uses.
            protected void doGet(HttpServletRequest request, HttpServletResponse response) {
                HttpRedirect redirect = new HttpRedirect();
                redirect.setSigningInfo(keys.getPrivate(), sigAlg);
                redirect.setData(Samlv2Binding.SAMLREQUEST, message.getBytes());
                // The "state " prefix is what tests match and alter; the generated part differs on
                // each call.
                redirect.setRelayState("state " + Samlv2Binding.generateRelayState());
                redirect.binding(response, base + "/receive");
            }
        }), "/send");
        context.addServlet(new ServletHolder(new HttpServlet() {
            // service handles every HTTP method, so a POST to the same location also reaches
            // parse.
            protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
                HttpRedirect redirect = new HttpRedirect();
                redirect.setVerifingInfo(cert);
                String result;
                try {
                    redirect.parse(request, null);
                    // A null payload is reported as "no data" instead of as an error.
                    result = redirect.getData() == null ? "no data"
                        : redirect.getParamName() + "|" + new String(redirect.getData()) + "|" + redirect.getRelayState();
                } catch (Samlv2Exception ex) {
                    result = ex.getClass().getSimpleName() + ": " + ex.getMessage();
                }
                response.getWriter().print(result);
            }
        }), "/receive");
        server.setHandler(context);
        server.start();
        base = "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    static String redirectFor(String keyAlgorithm, String certAlgorithm, String signatureAlgorithm) throws Exception {
        // DSA keys get 1024 bits and all others 2048.
        keys = keyPair(keyAlgorithm, keyAlgorithm.equals("DSA") ? 1024 : 2048);
        cert = certificate(keys, certAlgorithm, false);
        sigAlg = signatureAlgorithm;
        HttpURLConnection connection = (HttpURLConnection) new URL(base + "/send").openConnection();
        // Redirects are not followed, so the 302 status and its Location header stay visible to
        // the test.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        assertEquals("no-cache, no-store", connection.getHeaderField("Cache-Control"));
        return connection.getHeaderField("Location");
    }

    /**
     * Returns the response body as text. An HTTP error status would make getInputStream throw.
     */
    static String receive(String location, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
        connection.setRequestMethod(method);
        InputStream in = connection.getInputStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time until read returns -1.
        for (int b; (b = in.read()) >= 0;)
            out.write(b);
        return out.toString();
    }

    @Test
    public void signedRedirectArrivesIntact() throws Exception {
        String location = redirectFor("RSA", "SHA1withRSA", Samlv2Binding.SHA1WITHRSA);
        assertTrue(location, location.startsWith(base + "/receive?SAMLRequest="));
        String result = receive(location, "GET");
        assertTrue(result, result.startsWith("SAMLRequest|" + MESSAGE + "|state "));

        location = redirectFor("DSA", "SHA1withDSA", Samlv2Binding.SHA1WITHDSA);
        result = receive(location, "GET");
        assertTrue(result, result.startsWith("SAMLRequest|" + MESSAGE + "|state "));

        // a message that inflates to more than 2048 bytes arrives whole
        StringBuilder name = new StringBuilder();
        // The numbers 0 to 599, each followed by a space, add 20 + 270 + 2000 = 2290 characters.
        for (int i = 0; i < 600; i++)
            name.append(i).append(' ');
        String large = MESSAGE.replace("/>", " ProviderName=\"" + name + "\"/>");
        assertTrue(large.length() > 2048);
        message = large;
        // The finally block restores the shared message, so later redirects use the default again
        // even if this one fails.
        try {
            result = receive(redirectFor("RSA", "SHA1withRSA", Samlv2Binding.SHA1WITHRSA), "GET");
        } finally {
            message = MESSAGE;
        }
        assertTrue(result, result.startsWith("SAMLRequest|" + large + "|state "));
    }

    @Test
    public void alteredOrIncompleteRedirectsAreRejected() throws Exception {
        String location = redirectFor("RSA", "SHA1withRSA", Samlv2Binding.SHA1WITHRSA);
        // The relay state is altered after signing. The "+" is the encoded space, and the receiver
        // is expected to report an invalid signature.
        String changed = receive(location.replace("RelayState=state+", "RelayState=other+"), "GET");
        assertTrue(changed, changed.startsWith("RequesterException: ") && changed.contains("invalid signature"));

        // Cutting at "&Signature=" drops the signature and everything after it.
        String unsigned = receive(location.substring(0, location.indexOf("&Signature=")), "GET");
        assertEquals("ResourceNotFoundException: Signature", unsigned);

        // Changing the algorithm name in the query makes the receiver refuse it as unsupported.
        String otherAlgorithm = receive(location.replace("rsa-sha1", "rsa-sha256"), "GET");
        assertTrue(otherAlgorithm, otherAlgorithm.startsWith("RequesterException: ")
            && otherAlgorithm.contains("UnsupportedAlgorithmException"));

        // The same signed query sent by POST is expected to yield no data.
        assertEquals("no data", receive(location, "POST"));
    }
}
