/*
 * Base for SAML statements whose concrete class is chosen at run time by the system property named
 * in STATEMENT. getInstance creates that class by reflection and returns it. It logs a fatal
 * message and returns null when the property is unset or empty, the class is missing, creation
 * fails, or the object is not a Statement.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;

import org.apache.commons.logging.Log;

public abstract class Statement implements StatementAbstractType, SAMLEncodable {
    public static String LNAME = "Statement";

    public final static String STATEMENT = "com.renmeno.saml2.statement";

    // Instantiates the implementation class named by the system property STATEMENT
    public static final Statement getInstance(Log logger) {
        String className = System.getProperty(STATEMENT);
        // An unset property and an empty one are handled alike: both log 5010001.
        if (className != null && className.length() > 0) {
            try {
                // Each call creates a new object through the no-argument constructor; nothing is
                // cached.
                Object object = Class.forName(className).newInstance();
                if (object instanceof Statement)
                    return (Statement) object;
                logger.fatal(Formatter.format(5010018, new Object []{object.getClass().getName(), Statement.class.getName()}));
                return null;
            } catch (ClassNotFoundException ex) {
                logger.fatal(Formatter.format(5010017, new Object []{className}));
            } catch (Exception ex) {
                // Any other reflection failure, such as an abstract class or a constructor that is
                // not accessible, lands here and is logged as text.
                logger.fatal(Formatter.format(5010000, new Object []{Formatter.toString(ex)}));
            }
        } else {
            logger.fatal(Formatter.format(5010001, new Object []{STATEMENT}));
        }
        return null;
    }

    public String getLocalName() {
        return LNAME;
    }

}
