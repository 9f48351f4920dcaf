package com.oblavel.codebeamer.security;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import sun.misc.BASE64Decoder;
import sun.misc.BASE64Encoder;

/**
 * EnDecrypt - Base64 encoding and decoding functions.
 */
public class EnDecrypt {
	private static final String encoding = "UTF-8";

	/**
	 * Encodes the UTF-8 bytes of the string as Base64.
	 *
	 * @param str - string to encode, null is treated as empty
	 * @return - encoded string
	 */
	static public String encrypt( String str ) {
		if ( str == null ) {
			str = "";
		}

		// encodeBuffer ends its output with a line separator, unlike encode in encrypt(byte[]), so
		// the two overloads give different text for the same bytes.
		final BASE64Encoder encoder = new BASE64Encoder();
		try {
			return encoder.encodeBuffer( str.getBytes(encoding) );
		} catch ( UnsupportedEncodingException e ) {
			// UTF-8 is always supported by the platform; this returns the input unencoded.
			return str;
		}
	}

	/**
	 * Encodes binary data as Base64.
	 *
	 * @param data - binary data to encode
	 * @return - encoded data, or null if data is null
	 */
	static public String encrypt(byte[] data) {
		if ( data != null ) {
			final BASE64Encoder encoder = new BASE64Encoder();
			return encoder.encode(data);
		}
		return null;
	}

	/**
	 * Decodes a Base64 string into bytes.
	 *
	 * @param str - string to decode
	 * @return - decoded bytes, or null if str is null
	 */
	public static byte[] decryptIntoBytes( String str ) throws IOException {
		if ( str != null ) {
			final BASE64Decoder decoder = new BASE64Decoder();
			return decoder.decodeBuffer( str );
		}
		return null;
	}

	/**
	 * Decodes a Base64 string into a UTF-8 string.
	 *
	 * @param str - string to decode, null is treated as empty
	 * @return - decoded string, or the input on failure
	 */
	public static String decrypt( String str ) {
		if ( str == null ) {
			str = "";
		}

		// A null input becomes "", which decodes to "".
		try {
			final BASE64Decoder decoder = new BASE64Decoder();
			return new String( decoder.decodeBuffer(str), encoding );
		} catch (java.io.IOException ex) {
			// On a decoding failure the input is returned unchanged, so the result cannot be told
			// apart from a decoded value.
			return str;
		}
	}

	public static void main( final String [] arg ) {
		// Expects exactly one argument and prints it both decoded and encoded.
		System.out.println("<" + decrypt(arg[0]) + "> <" + encrypt(arg[0]) + ">");
	}
}
