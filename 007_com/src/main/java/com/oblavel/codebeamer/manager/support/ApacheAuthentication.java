package com.oblavel.codebeamer.manager.support;

import com.oblavel.codebeamer.utils.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.digest.Md5Crypt;
import org.apache.commons.lang.StringUtils;

/**
 * Helper class for apache authentication
 *
 */
public class ApacheAuthentication {
	/**
	 * Text placed right after the user name in an htpasswd line; the writer's lookups search for
	 * user name plus one of these.
	 */
	private static final String MD5_USERNAME_SEPARATOR = ":$apr1$";
	private static final String SHA1_USERNAME_SEPARATOR = ":{SHA}";

	/**
	 * A MessageDigest is not thread safe, so one instance must not hash on several threads at
	 * once.
	 */
	private MessageDigest sha1MessageDigest;

	public ApacheAuthentication() {
		try {
			sha1MessageDigest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException ex) {
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Generate a apache compatibility SHA-1 password
	 *
	 * @param user
	 * @param pass
	 *
	 * @return the user name and the hashed password as an htpasswd line
	 */
	public String getSHA1Password(String user, String pass) {
		// The user name is trimmed and a null password hashes as an empty string.
		String usr = StringUtils.trimToEmpty(user);
		String pwd = StringUtils.defaultString(pass);

		byte[] pb = null;

		try {
			// Characters outside ISO-8859-1 are encoded as '?' before hashing.
			pb = pwd.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			pb = pwd.getBytes();
		}

		return usr + SHA1_USERNAME_SEPARATOR + Base64.encode(sha1MessageDigest.digest(pb));
	}

	public String getSHA1UserNameSeparator() {
		return SHA1_USERNAME_SEPARATOR;
	}

	public String getMD5UserNameSeparator() {
		return MD5_USERNAME_SEPARATOR;
	}

	/**
	 * Generate a Apache compatibility MD5-like password (apr1 algorithm)
	 *
	 * @param user
	 * @param pass
	 * @return the user name and the hashed password as an htpasswd line
	 */
	public String getMD5Password(String user, String pass) {
		// apr1Crypt picks a random salt, so each call gives a different hash; unlike the SHA-1
		// variant, the user name is not trimmed.
		String s = Md5Crypt.apr1Crypt(pass);
		return user + ':' + s;
	}
}
