/*
 * Checks the system-property hook through which the library creates caller-supplied subclasses of
 * Condition, OneTimeUse, Statement, AttributeValue and Terminate. Each getInstance reads its
 * property and is expected to return an instance of the named class. When the property is unset,
 * or names a class of the wrong type or one that cannot be loaded, it should return null and add
 * one log message. The last test drives Conditions and Assertion parsing through those classes,
 * and the @After method clears all five properties after each test.
 */
package com.renmeno.saml2;

import static com.renmeno.saml2.TestSupport.*;
import static org.junit.Assert.*;

import com.renmeno.saml2.protocol.Terminate;

import org.junit.After;
import org.junit.Test;

public class CallerClassesTest {

    /**
     * System properties are shared by the whole JVM, so every property that any test here sets
     * must be listed, or it would leak into later tests.
     */
    static final String[] PROPERTIES = { Condition.CONDITION, OneTimeUse.ONETIMEUSE, Statement.STATEMENT,
        AttributeValue.ATTRIBUTEVALUE, Terminate.TERMINATE };

    RecordingLog log = new RecordingLog();

    @After
    public void clearProperties() {
        for (int i = 0; i < PROPERTIES.length; i++)
            System.clearProperty(PROPERTIES[i]);
    }

    @Test
    public void eachPropertyNamesTheClassCreated() {
        System.setProperty(Condition.CONDITION, TestCondition.class.getName());
        System.setProperty(OneTimeUse.ONETIMEUSE, TestOneTimeUse.class.getName());
        System.setProperty(Statement.STATEMENT, TestStatement.class.getName());
        System.setProperty(AttributeValue.ATTRIBUTEVALUE, TextValue.class.getName());
        System.setProperty(Terminate.TERMINATE, TestTerminate.class.getName());
        assertTrue(Condition.getInstance(log) instanceof TestCondition);
        assertTrue(OneTimeUse.getInstance(log) instanceof TestOneTimeUse);
        assertTrue(Statement.getInstance(log) instanceof TestStatement);
        assertTrue(AttributeValue.getInstance(log) instanceof TextValue);
        assertTrue(Terminate.getInstance(log) instanceof TestTerminate);
        // A lookup that succeeds adds nothing to the log.
        assertEquals(0, log.messages.size());
    }

    @Test
    public void unsetPropertyOrWrongTypeGivesNullAndAMessage() {
        // No property is set yet: each failing call returns null and adds exactly one message, so
        // after two calls the log holds two.
        assertNull(Terminate.getInstance(log));
        assertEquals("The system property com.renmeno.saml2.terminate is not set.", log.messages.get(0));
        assertNull(Condition.getInstance(log));
        assertEquals(2, log.messages.size());

        // TestCondition loads, but it is not a Statement subclass, so this lookup is refused by
        // type and not by name.
        System.setProperty(Statement.STATEMENT, TestCondition.class.getName());
        assertNull(Statement.getInstance(log));
        assertEquals("Class " + TestCondition.class.getName() + " is not a " + Statement.class.getName() + ".",
            log.messages.get(2));
        // A name that matches no class on the classpath gives the not-found message instead.
        System.setProperty(OneTimeUse.ONETIMEUSE, "com.example.Missing");
        assertNull(OneTimeUse.getInstance(log));
        assertEquals("Class com.example.Missing is not found.", log.messages.get(3));
    }

    @Test
    public void conditionsAndAssertionsParseTheirChildrenThroughThem() throws Exception {
        System.setProperty(Condition.CONDITION, TestCondition.class.getName());
        System.setProperty(OneTimeUse.ONETIMEUSE, TestOneTimeUse.class.getName());
        System.setProperty(Statement.STATEMENT, TestStatement.class.getName());
        Conditions conditions = new Conditions();
        // AudienceRestriction and ProxyRestriction have no property of their own in this test;
        // only the Condition and OneTimeUse children go through the configured classes.
        String children = "<saml:Condition value='c1'/><saml:AudienceRestriction><saml:Audience>https://sp.example"
            + "</saml:Audience></saml:AudienceRestriction><saml:OneTimeUse/><saml:ProxyRestriction Count='1'/>";
        assertTrue(conditions.unmarshall(parse("<saml:Conditions " + SAML + ">" + children + "</saml:Conditions>"), log));
        String xml = serialize(conditions.marshall(newDocument(), log));
        // every child is written again, in the order Condition, AudienceRestriction, OneTimeUse, ProxyRestriction
        assertTrue(xml, xml.matches(".*<saml:Condition value=\"c1\"/><saml:AudienceRestriction.*</saml:AudienceRestriction>"
            + "<saml:OneTimeUse/><saml:ProxyRestriction.* Count=\"1\".*"));

        Assertion assertion = new Assertion();
        assertTrue(assertion.unmarshall(parse("<saml:Assertion " + SAML + " ID='A1' Version='2.0'"
            + " IssueInstant='2024-01-01T00:00:00Z'><saml:Issuer>https://idp.example</saml:Issuer>"
            + "<saml:Statement value='s1'/></saml:Assertion>"), log));
        assertEquals("s1", ((TestStatement) assertion.getStatements().get(0)).value);

        // With the Statement property cleared, reading back the written Assertion should fail as a
        // whole, because its Statement child can no longer be created; the same holds below for
        // Condition and OneTimeUse children of Conditions.
        System.clearProperty(Statement.STATEMENT);
        assertFalse(assertion.unmarshall(parse(serialize(assertion.marshall(newDocument(), log))), log));
        System.clearProperty(Condition.CONDITION);
        assertFalse(conditions.unmarshall(parse("<saml:Conditions " + SAML + "><saml:Condition value='c1'/></saml:Conditions>"), log));
        System.clearProperty(OneTimeUse.ONETIMEUSE);
        assertFalse(conditions.unmarshall(parse("<saml:Conditions " + SAML + "><saml:OneTimeUse/></saml:Conditions>"), log));
    }
}
