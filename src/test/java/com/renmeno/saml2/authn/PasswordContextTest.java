/*
 * Tests marshalling and reading of a password authentication context declaration nested inside an
 * AuthnContext, using the shared TestSupport helpers for documents, parsing and round trips. A
 * fixture builds the nested chain with a chosen minimum length. The tests check that the
 * declaration reads back as the declaration type, that minimums under 3 are refused on both the
 * writing and the reading side, and that unknown children make the read fail without throwing.
 */
package com.renmeno.saml2.authn;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import com.renmeno.saml2.AuthnContext;
import com.renmeno.saml2.authn.pword.AuthenticationContextDeclaration;
import com.renmeno.saml2.authn.pword.Authenticator;
import com.renmeno.saml2.authn.pword.AuthnMethod;
import com.renmeno.saml2.authn.pword.Pword;

import org.junit.Test;
import org.w3c.dom.Element;

public class PasswordContextTest {

    RecordingLog log = new RecordingLog();

    /**
     * Builds the chain from the inside out: length, password, authenticator, method, then
     * declaration, all in the Pword namespace. Only the minimum varies; the maximum is always 12.
     */
    static AuthnContext contextWithMinimum(int min) {
        RestrictedLength length = new RestrictedLength(min, Pword.NS, Pword.PX);
        length.setMax(12);
        RestrictedPassword password = new RestrictedPassword(length, Pword.NS, Pword.PX);
        AuthnMethod method = new AuthnMethod(new Authenticator(password, Pword.NS, Pword.PX), Pword.NS, Pword.PX);
        AuthnContext context = new AuthnContext();
        context.setAuthnContextDecl(new AuthenticationContextDeclaration(method));
        return context;
    }

    @Test
    public void declarationRoundTripFindsItsClassThroughConfig() throws Exception {
        Element element = roundTrip(contextWithMinimum(8), log);
        AuthnContext read = new AuthnContext();
        // The recorded log messages serve as the failure text, so a failed read shows its reasons.
        assertTrue(log.messages.toString(), read.unmarshall(element, log));
        // The cast throws if the declaration element was read back as some other type.
        AuthenticationContextDeclaration declaration = (AuthenticationContextDeclaration) read.getAuthnContextDecl();
        assertNotNull(declaration.getAuthnMethod());
        String again = serialize(read.marshall(newDocument(), log));
        assertTrue(again, again.contains("min=\"8\""));
        assertTrue(again, again.contains("max=\"12\""));
    }

    @Test
    public void restrictedLengthBelowThreeFailsBothWays() throws Exception {
        assertNull(contextWithMinimum(2).marshall(newDocument(), log));
        // A minimum of 2 cannot be marshalled, so valid XML is produced with 3 and then edited to
        // 2 to test the reading side.
        String xml = serialize(contextWithMinimum(3).marshall(newDocument(), log)).replace("min=\"3\"", "min=\"2\"");
        assertFalse(new AuthnContext().unmarshall(parse(xml), log));
    }

    @Test
    public void alphabetNeedsRequiredCharsAndWritesOnlyWhatItRead() throws Exception {
        String password = "<pword:Password xmlns:pword='" + Pword.NS + "'><pword:Alphabet%s/></pword:Password>";
        Password read = new Password(Pword.NS);
        // The same Password object is reused: the read without requiredChars fails, and then a
        // read with it succeeds.
        assertFalse(read.unmarshall(parse(String.format(password, "")), log));
        assertTrue(read.unmarshall(parse(String.format(password, " requiredChars='abc'")), log));
        String again = serialize(read.marshall(newDocument(), log));
        // Only attributes present in the input come back out, because case and excludedChars were
        // never given.
        assertTrue(again, again.contains("requiredChars=\"abc\"") && !again.contains("case") && !again.contains("excludedChars"));
    }

    @Test
    public void unmappedDeclarationChildFailsWithoutException() throws Exception {
        String xml = serialize(contextWithMinimum(3).marshall(newDocument(), log))
            .replace("</pword:AuthnMethod>", "</pword:AuthnMethod><pword:Unknown/>");
        // A failed read must return false; an exception would error the test instead of passing
        // it.
        assertFalse(new AuthnContext().unmarshall(parse(xml), log));
    }
}
