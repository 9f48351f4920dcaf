package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.utils.Base64;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Base64 encoding helper, used for encoding the authentication info into the HTTP header.
 */
public class EnDecrypt
{
	protected static final Logger logger = Logger.getLogger(EnDecrypt.class);
	public static final String BASIC = "Basic ";

	/**
	 * encrypt the text string.
	 */
	public static String encrypt(String str)
	{
		// A null input is encoded as the empty string.
		if (str == null)
		{
			str = "";
		}

		// Plain Base64 with no key; the result can be turned back into the input by decoding it.
		return Base64.encode(str);
	}

	/**
	 * encrypt the byte array.
	 */
	public static String encrypt(byte[] data)
	{
		if (data != null)
		{
			return Base64.encode(data);
		}

		return null;
	}

	/**
	 * decrypt the string to bytes array.
	 */
	public static byte[] decryptIntoBytes(String str)
	{
		if (str != null)
		{
			return Base64.decode(str);
		}

		return null;
	}

	/**
	 * decrypt the text string.
	 */
	public static String decrypt(String str)
	{
		if (str == null)
		{
			str = "";
		}

		try
		{
			return Base64.decodeToString(str);
		}
		catch (IOException ex)
		{
			// Input that cannot be decoded is returned unchanged.
			return str;
		}
	}

	/**
	 * Returns User/Pwd from a Basic authentication header value.
	 * 
	 * @param encodedCredentials the header value starting with "Basic "
	 * @return array with user and password pair, index 0 has user name, index 1 has the password.
	 */
	public static String[] decodeCredentials(final String encodedCredentials)
	{
		// The caller must pass a value starting with "Basic "; the first six characters are cut
		// without checking them.
		final String passencode = encodedCredentials.substring(BASIC.length());
		String decodeCred = decrypt(passencode);
		String userName = null;
		String userPassword = null;

		// Splits at the first colon, so "user:a:b" gives the password "a:b"; no colon gives an
		// empty password.
		int pos = decodeCred.indexOf(':');
		if (pos == -1)
		{
			userName = decodeCred;
			userPassword = "";
		}
		else
		{
			userName = decodeCred.substring(0,pos);
			userPassword = decodeCred.substring(pos+1);
		}

		// strip a leading domain part
		pos = userName.indexOf('\\');
		if (pos != -1)
		{
			userName = userName.substring(pos+1).trim();
		}

		if (logger.isTraceEnabled())
		{
			logger.trace("user: <" + userName + ">");
		}

		return new String[] { userName, userPassword };
	}

	/**
	 * encode the user name and password pair.
	 */
	public static String encodeCredentials(final String userName, final String pwd)
	{
		// Inverse of decodeCredentials: "user" and "pwd" become "Basic " plus the encoded
		// "user:pwd".
		return BASIC + encrypt(userName + ':' + pwd);
	}

	 /**
	 * for testing purpose.
	 */
	 public static void main(String[] arg)
	 {
		 System.out.println("<" + decrypt(arg[0]) + "> <" + encrypt(arg[0]) + ">");
	 }

}
