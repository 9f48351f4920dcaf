/*
 * URL-encodes and decodes strings, UTF-8 by default, returning the input unchanged when it is null
 * or the charset is unsupported. smartDecode retries with a second charset when decoding yields
 * replacement characters.
 */
package com.oblavel.codebeamer.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.apache.commons.lang.StringUtils;

public class URLCoder {

	private static final String CHARSET = "UTF-8";

	/**
	 * Using UTF-8 character set as our main content encoding is UTF-8.
	 * @param str
	 */
	public static String encode(String str) {
		return encode(str, CHARSET);
	}
	public static String encode(String str, String charset) {
		if(str!=null) {
			try {
				return URLEncoder.encode(str, charset);
			} catch (NoSuchMethodError e) {
				return str;
			} catch (UnsupportedEncodingException e) {
				return str;
			}
		}
		return str;
	}
	
	/**
	 * Using UTF-8 character set as our main content encoding is UTF-8.
	 * @param str
	 */
	public static String decode(String str) {
		return decode(str, CHARSET);
	}

	public static String decode(String str, String charset) {
		if(str!=null) {
			try {
				return URLDecoder.decode(str, charset);
			} catch (NoSuchMethodError e) {
				return str;
			} catch (UnsupportedEncodingException e) {
				return str;
			}
		}
		return str;
	}
	
	public static String smartDecode(String string, String primarCharset) {
		if(string!=null) {
			try {
			    // Turning '+' into %2B keeps literal plus signs, so "a+b" decodes to "a+b" rather
			    // than "a b".
			    String str = StringUtils.replace(string, "+", "%2B");
			    String result = URLDecoder.decode(str, primarCharset);
			    
			    // U+FFFD, the Unicode replacement character, appears where bytes were not valid in
			    // the charset.
			    char URS = (char) Integer.parseInt("FFFD",16);
			    if(result.indexOf(URS) != -1) {
			        // The fallback is ISO8859-1 when the primary charset is UTF-8, otherwise
			        // UTF-8.
			        String charset = CHARSET.equalsIgnoreCase(primarCharset) ? "ISO8859-1" : CHARSET;
			        result = URLDecoder.decode(str, charset);
			        if(result.indexOf(URS) != -1) {
			            // When both charsets fail, the original, still encoded string is returned.
			            result = string; // nothing works
			        }
			    }
			    
	            return result;
				
			} catch (NoSuchMethodError e) {
				return string;
			} catch (UnsupportedEncodingException e) {
				return string;
			}
		}
		return string;
	}
	
	public static String encodeString(String string) {

		if (string == null) {
			// Null gives an empty string here, whereas encode returns null.
			return "";
		} else {
			return encode(string);
		}
	}

}
