package com.oblavel.codebeamer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Creates a message digest checksum for an inputstream.
 */
public class StreamDigester {
	private static final int BUFFER_SIZE = 8 * 1024;

	private String algorithm = "MD5";

	public StreamDigester() {
	}

	public StreamDigester(String algorithm) {
		setAlgorithm(algorithm);
	}

	/**
	 * Creates a hex checksum for given file.
	 * @param file
	 * @return hex string
	 * @throws IOException
	 */
	public String createCheckSum(File file) throws IOException {
		return createCheckSum(new FileInputStream(file));
	}

	/**
	 * Digests the whole input stream and returns digest as String.
	 *
	 * @param fis
	 * @return hex string
	 * @throws IOException
	 */
	public String createCheckSum(InputStream fis) throws IOException {
		try {
			// The algorithm name is checked only here, so an unknown name set through setAlgorithm
			// surfaces as a RuntimeException on first use.
			MessageDigest complete = MessageDigest.getInstance(algorithm);
			DigestInputStream din = new DigestInputStream(fis, complete);

			try {
				// read the stream without any processing
				// so that the message digest is computed
				byte[] buffer = new byte[BUFFER_SIZE];
				// The loop body stays empty because DigestInputStream updates the digest as a side
				// effect of each read.
				while (din.read(buffer) != -1) {

				}
				final byte[] digest = complete.digest();

				return digest2String(digest);
			} finally {
				// The stream passed in is closed here even though the caller opened it.
				din.close();
			}
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Creates a digest for given string. String will be converted into byte[] using UTF-8
	 *
	 * @param string to calculate hash-code for
	 * @return digested hex-string representation of the string
	 */
	public String createCheckSum(String string) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		return createCheckSum(string, "UTF-8");
	}

	/**
	 * Creates a digest for given string using a certain encoding
	 * @param string string to create a checksum for
	 * @param encoding encoding to use
	 * @return digested string
	 */
	public String createCheckSum(String string, String encoding) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		// A null string is passed on as a null byte array rather than being encoded.
		return createCheckSum(string != null ? string.getBytes(encoding) : null);
	}

	/**
	 * @param bytes  to checksum
	 * @return hex string
	 * @throws NoSuchAlgorithmException
	 */
	public String createCheckSum(byte[] bytes) throws NoSuchAlgorithmException {
		final byte[] digest = MessageDigest.getInstance(algorithm).digest(bytes);
		return digest2String(digest);
	}

	public static String digest2String(byte[] digest) {
		StringBuffer result = new StringBuffer();

		// Convert to hex string and chop off the highest digit
		int len = digest.length;

		for (int i = 0; i < len; i++) {
			// Adding 0x100 forces three hex digits, and dropping the first keeps two with a
			// leading zero; byte 0x0A gives "10a", then "0a".
			result.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
		}

		return result.toString();
	}

	public String getAlgorithm() {
		return algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	/**
	 * Returns SHA-1 checksum of any text.
	 *
	 * @param string
	 * @return hex checksum, or the string itself if it could not be computed
	 */
	public static String getSHA1Checksum(String string) {
		try {
			return new StreamDigester("SHA-1").createCheckSum(string);
		} catch (NoSuchAlgorithmException e) {
			// On failure the input is returned unhashed, so callers cannot tell a checksum from
			// the original text.
			return string;
		} catch (UnsupportedEncodingException e) {
			return string;
		}
	}
}
