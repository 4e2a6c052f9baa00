/*
 * Creates the AttributeValue subclass named by a system property, using reflection, so the
 * concrete type is chosen at run time. An unset or empty property, an unknown class, a class of
 * another type, or a construction error is each logged as fatal and yields null.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;

import org.apache.commons.logging.Log;

public abstract class AttributeValue implements SAMLEncodable {

	public static final String LNAME = "AttributeValue";
	
	public static final String ATTRIBUTEVALUE = "com.renmeno.saml2.attributevalue";

	public static final AttributeValue getInstance(Log logger) {
		String name = System.getProperty(ATTRIBUTEVALUE);
		if (name == null || name.length() <= 0) {
			logger.fatal(
				Formatter.format(
					5010001, 
					new Object[] {ATTRIBUTEVALUE}
				));
			return null;
		}
		try {
			// The named class needs a public no-argument constructor; a missing one, or a
			// constructor that throws, lands in the generic catch below.
			Object obj = Class.forName(name).newInstance();
			if (obj instanceof AttributeValue) {
				return (AttributeValue) obj;
			} else {
				logger.fatal(
					Formatter.format(
						5010018,
						new Object[] {obj.getClass().getName(), AttributeValue.class.getName()}));
			}
		} catch (ClassNotFoundException ex) {
			logger.fatal(
				Formatter.format(
					5010017,
					new Object[] {name}
				));
		} catch (Exception ex) {
			logger.fatal(
				Formatter.format(
					5010000,
					new Object[] {Formatter.toString(ex)}
				));
		}
		return (null);
	}
	
	/* (non-Javadoc)
	 * @see com.renmeno.saml2.SAMLEncodable#getLocalName()
	 */
	public String getLocalName() {
		return (AttributeValue.LNAME);
	}
}
