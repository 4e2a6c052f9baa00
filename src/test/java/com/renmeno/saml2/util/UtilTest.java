/*
 * Checks the utility helpers: random XML IDs, relay states made of two numbers joined by a hyphen,
 * GMT date text in MeanTime, message text by numeric code, and the SAML status code each exception
 * type carries. Relay state generation and date formatting are also run from two threads at once
 * through onTwoThreads, which requires unique relay states and exact date round trips under
 * concurrent calls.
 */
package com.renmeno.saml2.util;

import static org.junit.Assert.*;

import com.renmeno.saml2.binding.Samlv2Binding;
import com.renmeno.saml2.exception.InvalidSignatureException;
import com.renmeno.saml2.exception.RequesterException;
import com.renmeno.saml2.exception.ResourceNotFoundException;
import com.renmeno.saml2.exception.ResponderException;
import com.renmeno.saml2.exception.UnsupportedAlgorithmException;
import com.renmeno.saml2.protocol.StatusCode;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Test;

public class UtilTest {

    @Test
    public void idsAreFreshXmlIds() {
        String id = IdGenerator.generateId();
        // ID followed by 40 lowercase hex digits; the letter prefix keeps it a legal XML ID, which
        // may not start with a digit.
        assertTrue(id, id.matches("ID[0-9a-f]{40}"));
        assertNotEquals(id, IdGenerator.generateId());
    }

    @Test
    public void relayStatesAreTimeAndSequence() {
        String first = Samlv2Binding.generateRelayState();
        String second = Samlv2Binding.generateRelayState();
        // Two calls in a row on one thread raise the number after the hyphen by exactly one, and
        // that number must fit an int.
        assertTrue(first, first.matches("\\d+-\\d+"));
        assertEquals(Integer.parseInt(first.split("-")[1]) + 1, Integer.parseInt(second.split("-")[1]));
    }

    /** Runs the task on two threads at once, 20000 times each; a failure on either is rethrown. */
    static void onTwoThreads(final Callable task) throws Exception {
        ExecutorService pool = Executors.newFixedThreadPool(2);
        Callable loop = new Callable() {
            public Object call() throws Exception {
                for (int i = 0; i < 20000; i++)
                    task.call();
                return null;
            }
        };
        // Both loops run at once; get waits for each and rethrows a task failure wrapped in an
        // ExecutionException.
        Future first = pool.submit(loop), second = pool.submit(loop);
        first.get();
        second.get();
        // shutdown lets the two pool threads end once both loops are done.
        pool.shutdown();
    }

    @Test
    public void relayStatesAndDatesStayRightOnTwoThreads() throws Exception {
        // Synchronized because both threads add to it.
        final Set states = Collections.synchronizedSet(new HashSet());
        onTwoThreads(new Callable() {
            public Object call() {
                return Boolean.valueOf(states.add(Samlv2Binding.generateRelayState()));
            }
        });
        // Two threads times 20000 calls each; any duplicate relay state would leave fewer than
        // 40000 entries.
        assertEquals(40000, states.size());

        final Random random = new Random();
        onTwoThreads(new Callable() {
            public Object call() throws Exception {
                // The remainder keeps seconds within about 126 years either side of 1970, and
                // multiplying by 1000 gives whole-second dates that survive the text exactly.
                Date date = new Date((random.nextLong() % 4000000000L) * 1000L);
                assertEquals(date, MeanTime.parseDate(MeanTime.formatDate(date)));
                return null;
            }
        });
    }

    @Test
    public void meanTimeKeepsItsOffsetAndWritesGmt() throws Exception {
        // Built from a time one hour (3600000 ms) ahead; the check allows up to 10 seconds to pass
        // between the two clock readings.
        MeanTime time = new MeanTime(System.currentTimeMillis() + 3600000L);
        long skew = time.getTime() - System.currentTimeMillis();
        assertTrue(String.valueOf(skew), skew > 3590000L && skew <= 3600000L);
        // The output is GMT with no zone suffix: 1000 ms after the epoch is 00:00:01.
        assertEquals("1970-01-01T00:00:01", MeanTime.formatDate(new Date(1000L)));
        // Parsing also accepts a trailing Z.
        assertEquals(new Date(1700000000000L), MeanTime.parseDate("2023-11-14T22:13:20Z"));
        assertEquals(MeanTime.formatDate(time.getDate()), time.getFormattedDate());
    }

    @Test
    public void formatterFillsTheCodeMessage() {
        // The arguments fill the code's message template in their own places, so Response, given
        // first, appears after Issuer in the text.
        assertEquals("Cannot marshall Issuer of Response.", Formatter.format(5010011, new Object[] { "Response", "Issuer" }));
        // A null argument array is allowed for a message with no placeholders.
        assertEquals("No private key is set for signing.", Formatter.format(5010014, null));
        // An unknown code yields the code itself as text.
        assertEquals("4999999", Formatter.format(4999999, new Object[] { "x" }));
    }

    @Test
    public void exceptionsCarryTheirStatusCodes() {
        // Each exception type reports a fixed status code through getStatusCode.
        assertEquals(StatusCode.REQUSTER, new RequesterException("m").getStatusCode());
        assertEquals(StatusCode.RESPONDER, new ResponderException("m").getStatusCode());
        assertEquals(StatusCode.REQUESTUNSUPPORTED, new ResourceNotFoundException("m").getStatusCode());
        assertEquals(StatusCode.RESOURCENOTRECOGNIZED, new UnsupportedAlgorithmException("m").getStatusCode());
        // InvalidSignatureException has nested Responder and Requester variants, and the message
        // passed to the constructor is kept.
        assertEquals(StatusCode.RESPONDER, new InvalidSignatureException.Responder("m").getStatusCode());
        assertEquals("m", new InvalidSignatureException.Requester("m").getMessage());
    }
}
