/*
 * Returns a new Terminate from the class named by the com.renmeno.saml2.terminate system property,
 * and nothing is cached between calls. It logs a fatal message and returns null when the property
 * is unset or empty, the class is missing, the instance is not a Terminate, or loading or
 * construction throws.
 */
package com.renmeno.saml2.protocol;

import com.renmeno.saml2.SAMLEncodable;
import com.renmeno.saml2.util.Formatter;

import org.apache.commons.logging.Log;

//구현 클래스는 시스템 속성에 지정된 클래스 이름으로 생성된다.
public abstract class Terminate implements SAMLEncodable {

public static String LNAME = "Terminate";
	
	public static final String TERMINATE = "com.renmeno.saml2.terminate";

	public static final Terminate getInstance(Log log) {
		String className = System.getProperty(TERMINATE);
		if (className == null || className.length() <= 0) {
			log.fatal(Formatter.format(5010001, new Object[]{TERMINATE}));
			return null;
		}
		try {
			// newInstance needs an accessible no-argument constructor; otherwise the general catch
			// logs the exception.
			Object instance = Class.forName(className).newInstance();
			if (instance instanceof Terminate)
				return (Terminate)instance;
			log.fatal(Formatter.format(5010018, new Object[]{instance.getClass().getName(), Terminate.class.getName()}));
		} catch (ClassNotFoundException e) {
			log.fatal(Formatter.format(5010017,
					new Object[] { className }));
		} catch (Exception e) {
			log.fatal(Formatter.format(5010000,
					new Object[] { Formatter.toString(e) }));
		}
		return null;
	}
}
