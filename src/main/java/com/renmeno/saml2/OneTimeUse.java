/*
 * Base for the SAML OneTimeUse condition. The concrete class is chosen at run time through a
 * system property and created by reflection in getInstance. On every failure getInstance logs a
 * fatal message and returns null instead of throwing.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;

import org.apache.commons.logging.Log;

public abstract class OneTimeUse implements ConditionAbstractType, SAMLEncodable {

    public static final String LNAME = "OneTimeUse";

    public static final String ONETIMEUSE = "com.renmeno.saml2.onetimeuse";

    // Instantiates the implementation class named by the system property ONETIMEUSE
    public static final OneTimeUse getInstance(Log logger) {
        String className = System.getProperty(ONETIMEUSE);
        // An unset property and an empty one are handled alike: both log 5010001 and give null.
        if (className != null && className.length() > 0) {
            try {
                // Each call builds a fresh object through the no-argument constructor; nothing is
                // cached.
                Object object = Class.forName(className).newInstance();
                if (object instanceof OneTimeUse)
                    return (OneTimeUse) object;
                // The class loaded, but it is not a OneTimeUse. Both class names are logged and
                // null is returned.
                logger.fatal(Formatter.format(5010018, new Object []{object.getClass().getName(), OneTimeUse.class.getName()}));
                return null;
            } catch (ClassNotFoundException ex) {
                logger.fatal(Formatter.format(5010017, new Object []{className}));
            } catch (Exception ex) {
                logger.fatal(Formatter.format(5010000, new Object []{Formatter.toString(ex)}));
            }
        } else {
            logger.fatal(Formatter.format(5010001, new Object []{ONETIMEUSE}));
        }
        return null;
    }

    public String getLocalName() {
        return LNAME;
    }

}
