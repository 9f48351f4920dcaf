/*
 * Encrypts a user name and password into one token and decrypts such a token back into its parts.
 * getToken and the constructor build the key the same way from the salt, so both must get an equal
 * salt. The key starts from a per-host value derived from the local address, cached in a static
 * field.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.manager.support.Crypter;

import java.net.InetAddress;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class SavedUserCredentials {

	private static final Crypter crypter = Crypter.getInstance();

	// should be a string never occur in a user name or password
	protected final static String USER_PASSWORD_SEPARATOR = ":";

	private String userName = null;

	private String password = null;

	public SavedUserCredentials(String token, String salt) {
		String code = getCryptingKey(salt);
		// If decrypting or splitting throws, the error is swallowed and both fields stay null.
		try {
			String userPassword = crypter.decrypt(token, code);

			// The name is the trimmed text before the first separator and the password is
			// everything after it, so "alice:pa:ss" yields "alice" and "pa:ss".
			this.userName = StringUtils.trimToNull(StringUtils.substringBefore(userPassword, USER_PASSWORD_SEPARATOR));
			// the password is taken only if the user name is filled
			if (this.userName != null) {
				this.password = StringUtils.substringAfter(userPassword, USER_PASSWORD_SEPARATOR);
			}
		} catch (Throwable t) {
		}
	}

	public static String getToken(String username, String password, String salt) {
		username = StringUtils.trimToNull(username);
		// A null or blank name becomes empty, so the token starts with the separator and decodes
		// to a null name and a null password.
		String t = StringUtils.defaultString(username) + USER_PASSWORD_SEPARATOR + StringUtils.defaultString(password);
		salt = StringUtils.trimToEmpty(salt);
		String token = crypter.encrypt(t, getCryptingKey(salt));
		return token;
	}

	/**
	 * Get server specific crypting key appended with string that is based on
	 * salt string.
	 */
	private static String getCryptingKey(String salt) {
		if (StringUtils.isEmpty(salt)) {
			return getCryptingKey();
		}
		salt = StringUtils.trimToEmpty(salt);
		StringBuffer key = new StringBuffer(getCryptingKey());
		String hex = Long.toHexString(salt.hashCode());
		// Hex digits are appended from the last to the second, each led by a dash, and the first
		// is skipped. A hash shown as "1a2f" appends "-f-2-a", and a blank salt trims to "",
		// hashes to "0" and appends nothing.
		for (int i = hex.length() - 1; i > 0; --i) {
			char c = hex.charAt(i);
			if (c != '-') {
				key.append("-").append(c);
			}
		}

		return key.toString();
	}

	private static String cryptingKey = null;

	/**
	 * Returns a server specific crypting key.
	 */
	private static String getCryptingKey() {
		if (cryptingKey == null) {
			// install specific data
			String ip = "192.168.178.21";
			try {
				ip = InetAddress.getLocalHost().getHostAddress();
			} catch (Throwable t) {
			}
			StringBuffer buf = new StringBuffer();
			StringTokenizer st = new StringTokenizer(ip, ".", false);
			while (st.hasMoreTokens()) {
				int i = Integer.parseInt(st.nextToken());
				if (buf.length() != 0) {
					buf.append('-');
				}
				buf.append(Integer.toHexString(i));
			}
			cryptingKey = buf.toString();
		}
		return cryptingKey;
	}

	public String getPassword() {
		return password;
	}

	public String getUserName() {
		return userName;
	}
}
