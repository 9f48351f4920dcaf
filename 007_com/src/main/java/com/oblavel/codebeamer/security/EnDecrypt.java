/*
 * Wraps the Base64 helper as an encrypt/decrypt pair and uses it to build and parse HTTP Basic
 * authorization values. Every method takes an optional character encoding, so credentials should
 * be decoded with the encoding used to encode them.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.utils.Base64;

import java.io.IOException;

import org.apache.log4j.Logger;

public class EnDecrypt {
	protected static final Logger logger = Logger.getLogger(EnDecrypt.class);
	
	public final static String BASIC = "Basic ";
	
	public static String encrypt(String s) {
		return encrypt(s, null);
	}
	
	/**
	 * A null input is encoded as the empty string instead of being passed on.
	 */
	public static String encrypt(String s, String encoding) {
		if (s==null) {
			s="";
		}
		return Base64.encode(s, encoding);
	}

	/**
	 * Unlike the String version, null input here gives null output, as in decryptIntoBytes.
	 */
	public static String encrypt(byte[] data) {
		if (data!=null) {
			return Base64.encode(data);
		} else {
			return null;
		}
	}
	
	public static byte[] decryptIntoBytes(String src) {
		if (src!=null) {
			return Base64.decode(src);
		} else {
			return null;
		}
	}
	
	public static String decrypt(String s) {
		 return decrypt(s, null);
	}
	
	/**
	 * Null or empty input yields the empty string. If decoding throws IOException, s keeps its
	 * input value, so the caller gets back the text it passed in.
	 */
	public static String decrypt(String s, String encoding) {
		if (s==null || s.length()==0) {
			s="";
		} else {
		    try {
				s = Base64.decodeToString(s, encoding);
			} catch (IOException e) {
			}
		}
		
		return s;
	}

	public static String[] decodeCredentials(String credentials) {
		return decodeCredentials(credentials, null);
	}
	public static String[] decodeCredentials(String credentials, String encoding) {
		// Drops the first six characters, the length of BASIC, without checking that they match
		// it, so credentials must be non-null and at least that long.
		String passencode = credentials.substring(BASIC.length());
		String decodeCred = decrypt(passencode, encoding);
		
		String userName = null;
		String userPassword = null;
	
		//user name
		int pos = decodeCred.indexOf((int) ':');
		// With no colon the whole text is the user name and the password is empty. Splitting at
		// the first colon lets a password contain colons.
		if (pos == -1) {
			userName = decodeCred;
			userPassword = "";
		} else {
			userName = decodeCred.substring(0, pos);
			userPassword= decodeCred.substring(pos+1);
		}
		//get rid of the domain part from the user name if there is any
		pos = userName.indexOf((int) '\\');
		// Everything after the first backslash is kept and trimmed, e.g. "CORP\bob " becomes
		// "bob". Names without a backslash are not trimmed.
		if (pos != -1) {
			userName = userName.substring(pos+1).trim();
		}
			
	    //trace the user name
	    if (logger.isTraceEnabled()) {
		    logger.trace("user: <" + userName + ">");
	    }
			
	    return new String[]{userName, userPassword};
	}

	public static String encodeCredentials(String user, String pwd) {
		return encodeCredentials(user, pwd, null);
	}
	
	public static String encodeCredentials(String user, String pwd, String encoding) {
		// For user bob and pwd pw this returns "Basic " followed by the Base64 of "bob:pw", which
		// decodeCredentials splits back.
		return BASIC + encrypt( user + ':' + pwd, encoding);
	}
	/**
	 * Expects at least one argument and prints both its decoding and its encoding.
	 */
	public static void main(String[] arg) {
		System.out.println("<"+EnDecrypt.decrypt(arg[0])+"> <"+EnDecrypt.encrypt(arg[0])+">");
	}
	
	
}
