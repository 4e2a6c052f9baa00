/*
 * Looks up numeric message codes in the tmax-saml-message bundle, filling placeholders from the
 * arguments, and renders a throwable's stack trace as text.
 */
package com.renmeno.saml2.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class Formatter {
	
	/**
	 * Loaded once when the class initializes, using the default locale.
	 */
	static ResourceBundle properties = ResourceBundle.getBundle("tmax-saml-message",Locale.getDefault());
     
	public static String format(int code,Object[] args){
        String _code=String.valueOf(code);
        
        // unknown codes fall back to the code itself
        String pattern = (properties!=null && properties.containsKey(_code)) ? properties.getString(_code) : null;
        String msg=null;
        
        // For example, code 1001 with pattern "Bad {0}" and args {"x"} gives "Bad x"; a 1001
        // absent from the bundle gives "1001".
        if(properties!=null && pattern!=null){
            msg=MessageFormat.format(pattern,args); 
        }
        else
            msg=_code;
        
       return msg;
    }
	    
    public static String toString(Throwable t){
    	StringWriter sw = new StringWriter();
    	t.printStackTrace(new PrintWriter(sw));
    	return sw.toString();
    }
}
