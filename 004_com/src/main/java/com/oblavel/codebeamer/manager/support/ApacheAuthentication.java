/*
 * Builds SHA-1 user/password lines in the user:{SHA}digest format used by Apache
 * basic-authentication files.
 */
package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang.StringUtils;

/**
 * Apache/basic authentication user/password logic
 */
public class ApacheAuthentication {
	private static final String SHA1_USERNAME_SEPARATOR = ":{SHA}";

	private MessageDigest sha1MessageDigest;

	/**
	 * Default constructor
	 */
	public ApacheAuthentication() {
		try {
			// A missing SHA-1 algorithm makes construction fail with an unchecked exception.
			sha1MessageDigest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * @param user user name
	 * @param password plain text password
	 * @return the user/password pairs in SHA format (user:{SHA}password)
	 */
	public String getSHA1Password(String user, String password) {
		// A null user becomes empty and surrounding spaces are trimmed. A null password becomes
		// empty but is not trimmed.
		final String usr = StringUtils.trimToEmpty(user);
		final String pwd = StringUtils.defaultString(password);

		byte[] pb = null;
		try {
			// ISO-8859-1 is a standard charset on every Java platform, so the fallback only
			// satisfies the checked exception.
			pb = pwd.getBytes("ISO-8859-1");
		}
		catch (UnsupportedEncodingException e) {
			pb = pwd.getBytes();
		}
		// digest(byte[]) completes the hash and resets the shared digest instance, so each call
		// starts fresh.
		return usr + SHA1_USERNAME_SEPARATOR + Base64.encode(sha1MessageDigest.digest(pb));
	}

	public String getSHA1UserNameSeparator() {
		return SHA1_USERNAME_SEPARATOR;
	}
}
