/*
 * Abstract base for SAML conditions whose concrete class is chosen at run time: getInstance reads
 * a class name from a system property and creates it reflectively with its no-argument
 * constructor.
 */
package com.renmeno.saml2;

import com.renmeno.saml2.util.Formatter;

import org.apache.commons.logging.Log;

public abstract class Condition implements ConditionAbstractType, SAMLEncodable {
	static public final String LNAME = "Condition";
	static public final String CONDITION = "com.renmeno.saml2.condition";
	static public final Condition getInstance(Log logger){
		String classname = System.getProperty(CONDITION);
		// Every failure returns null after a fatal log instead of throwing: an unset or empty
		// property, an unknown class, a class that is not a Condition, or a failing constructor.
		if(null != classname && classname.length() > 0){
			Object instance;
			try {
				instance = Class.forName(classname).newInstance();
				if(instance instanceof Condition)
					return (Condition) instance;
				logger.fatal(Formatter.format(5010018, new Object []{
						instance.getClass().getName(), Condition.class.getName()
				}));
				return null;
			} catch (ClassNotFoundException e1) {
				logger.fatal(Formatter.format(5010017, new Object [] {
						classname
				}));
				return null;
			} catch (Exception e1) {
				logger.fatal(Formatter.format(5010000, new Object []{
						Formatter.toString(e1)
				}));
				return null;
			}
		}else {
			logger.fatal(Formatter.format(5010001, new Object [] {
					CONDITION
			}));
			return null;
		}
	}
	public String getLocalName(){
		return LNAME;
	}
}
