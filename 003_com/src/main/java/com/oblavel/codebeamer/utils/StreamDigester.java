package com.oblavel.codebeamer.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes a secure hash from a file.
 */
public class StreamDigester {

	/**
	 * Maximum length of the buffer for loading files for later hashing.
	 */
	private static final int BUFFER_SIZE = 8192;
	
	/** The algorithm to use for hashing; default to "MD5". */
	private String algorithm = "MD5";
	
	/**
	 * Constructor.
	 */
	public StreamDigester() {
	}
	
	/**
	 * Constructor.
	 * @param algorithm
	 */
	public StreamDigester(final String algorithm) {
		setAlgorithm(algorithm);
	}

	/**
	 * Create a secure hash from a file.
	 * 
	 * @param filename
	 *            the name of the file .
	 * @return the checksum as a hex string.
	 * @exception IOException
	 *                if there is problem reading the file.
	 */
	public String createCheckSum(final String filename) throws IOException {
		// The opened stream is closed by createCheckSum(InputStream).
		return createCheckSum(new FileInputStream(filename));
	}

	/**
	 * Create a secure hash from a file.
	 * 
	 * @param file the file .
	 * @return the checksum as a hex string.
	 * @exception IOException if there is problem reading the file.
	 */
	public String createCheckSum(final File file) throws IOException {
	    return createCheckSum(new FileInputStream(file));
	}

	/**
	 * Create a secure hash from a File Stream. The stream is closed afterwards.
	 * 
	 * @param fis the file input stream to hash.
	 * @return the checksum as a hex string.
	 */
	public String createCheckSum(final InputStream fis) throws IOException {
		try {
			MessageDigest complete = MessageDigest.getInstance(algorithm);
			DigestInputStream din = new DigestInputStream(fis, complete);
			try {
			    byte[] buffer = new byte[BUFFER_SIZE];
			
			    while (din.read(buffer) != -1);
	
			    byte[] digest = complete.digest();
			    
			    String result = digest2String(digest);
			    return result;
			}
			finally {
				// Closing din also closes the caller's stream, as the javadoc promises.
				din.close();
			}
		}
		catch(NoSuchAlgorithmException ex) {
			// An unknown algorithm name is only detected here at hashing time, not in
			// setAlgorithm.
			throw new RuntimeException(ex);
		}
	}
	
	/**
	 * Creates a secure hash from byte array.
	 * @param bytes
	 * @return the checksum as a hex string.
	 * @throws NoSuchAlgorithmException
	 */
	public String createCheckSum(final byte[] bytes) throws NoSuchAlgorithmException {
		MessageDigest complete = MessageDigest.getInstance(algorithm);
		byte[] digest = complete.digest(bytes);
		String result = digest2String(digest);
		return result;
	}

	/**
	 * Transform a digest to a HEX string.
	 * @param digest digest.
	 * @return string representing the digest as hex chars.
	 */
	public static String digest2String(final byte digest[]) {
		StringBuffer result = new StringBuffer();
		int len = digest.length;
		for (int i = 0; i < len; i++) {
		    // Adding 0x100 forces three hex digits, and dropping the first keeps two with a
		    // leading zero: 0x0a gives "10a", then "0a".
		    result.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
		}
		return result.toString();
	}

	/**
	 * @return the algorithm
	 */
	public String getAlgorithm() {
		return algorithm;
	}

	/**
	 * @param algorithm the algorithm to set
	 */
	public void setAlgorithm(final String algorithm) {
		this.algorithm = algorithm;
	}
}
