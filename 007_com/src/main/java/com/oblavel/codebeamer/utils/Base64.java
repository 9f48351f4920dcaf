package com.oblavel.codebeamer.utils;

import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * Encode and decode Base64 data.
 * 
 *  
 */
public class Base64 {

	public static final String DEFAULT_ENCODING = "UTF-8";

	public static String byteArrayToBase64(byte[] bytes) {
		return BaseEncoding.base64().encode(bytes);
	}

	private static byte[] base64ToByteArray(String encoded) {
		return BaseEncoding.base64().decode(encoded);
	}

	/**
	 * Decodes and returns the string.
	 * The UTF-8 charset is used.
	 * 
	 * @param input
	 * @return the decoded string
	 * 
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static final String decodeToString(final String input) throws UnsupportedEncodingException, IOException {
		return decodeToString(input, null);
	}

	/**
	 * Decodes and returns the string.
	 * 
	 * @param input
	 * @param encoding
	 * @return the decoded string
	 * 
	 * @throws UnsupportedEncodingException
	 * @throws IOException
	 */
	public static final String decodeToString(final String input, final String encoding) throws UnsupportedEncodingException, IOException {
		// A null or blank encoding falls back to UTF-8.
		String enc = (encoding == null || encoding.trim().length() == 0 ? DEFAULT_ENCODING : encoding);
		return new String(decode(input), enc);
	}

	/**
	 * Decodes and returns the data.
	 * 
	 * @param input
	 * @return the decoded data
	 */
	public static byte[] decode(String input) {
		// Whitespace is removed first so that the line-split output of encode(bytes, true) can be
		// decoded. Null input throws.
		input = input.replaceAll("\\s", "");
		return base64ToByteArray(input);
	}

	/**
	 * Encodes and returns the data.
	 * 
	 * @param bytes
	 * @return the encoded data
	 */
	public static final String encode(final byte[] bytes) {
		return encode(bytes, true);
	}

	/**
	 * Encodes and returns the data.
	 * 
	 * @param bytes
	 * @param split
	 *        Splits the encoded string into 76 character long lines.
	 * @return the encoded data
	 */
	public static final String encode(final byte[] bytes, final boolean split) {
		String result = byteArrayToBase64(bytes);
		if (split == false) return result;

		StringBuilder buf = new StringBuilder(result);

		final int LINE_LEN = 76;
		final String SEP = System.getProperty("line.separator");
		// The step adds the separator length because each insert lengthens the buffer. With "\n",
		// breaks go in at 76, 153, 230 and so on. No trailing separator is added when the length
		// is a multiple of 76.
		for (int i = LINE_LEN; i < buf.length(); i += LINE_LEN + SEP.length()) {
			buf.insert(i, SEP);
		}

		return buf.toString();
	}

	/**
	 * Encodes and returns the string.
	 * The UTF-8 charset is used.
	 * 
	 * @param string
	 * @return the encoded string
	 */
	public static final String encode(final String string) {
		return encode(string, null);
	}

	/**
	 * Encodes and returns the string.
	 * 
	 * @param string
	 * @param encoding non specified enc will be the UTF-8
	 * @return the encoded string
	 */
	public static final String encode(final String string, final String encoding) {
		String enc = (encoding == null || encoding.trim().length() == 0 ? DEFAULT_ENCODING : encoding);
		try {
			// Always splits into lines.
			return encode(string.getBytes(enc));
		} catch (UnsupportedEncodingException e) {
			// An unsupported charset name becomes an unchecked exception.
			throw new RuntimeException("No " + enc + " charset?", e);
		}
	}
}
