/*
 * Packs a user name and password into one encrypted string and unpacks it again. getToken joins
 * them with a colon and encrypts the result, while the constructor decrypts with a key built the
 * same way and splits at the first colon. The key is the local host address written as
 * dash-separated hex, computed once and cached in a static field, followed by hex digits of the
 * salt's hash code. Both directions must therefore use the same salt and host key.
 */
package com.oblavel.codebeamer.security;

import com.oblavel.codebeamer.manager.support.Crypter;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;

public class SavedUserCredentials {
	private final static Crypter crypter = Crypter.getInstance();
	
	protected static final String USER_PASSWORD_SEPARATOR = ":";

	/**
	 * user name extracted from the input string
	 */
	private String userName = null;
	
	/**
	 * password extracted from the input string
	 */
	private String password = null;
	
	/**
	 * constructor
	 * 
	 * @param encoded
	 * @param salt
	 */
	public SavedUserCredentials(String encoded, String salt) {
		String key = getCryptingKey(salt);

		// Any failure in decryption or splitting is swallowed, so both getters then return null.
		try {

			String value = crypter.decrypt(encoded, key);

			// Splits at the first separator, so a password may itself contain colons; a blank name
			// leaves both fields null.
			this.userName = StringUtils.trimToNull(StringUtils.substringBefore(value, USER_PASSWORD_SEPARATOR));

			if (this.userName != null) {
				this.password = StringUtils.substringAfter(value, USER_PASSWORD_SEPARATOR);
			}
			
		} catch (Throwable t) {
			// cookie name and password is not saved
			// no exception thrown
		}
	}
	
	/**
	 * Method creates token and encodes userName, password strings
	 * 
	 * @param userName - user name
	 * @param password - user password
	 * @param salt - salt for cookie encryption
	 * @return the encrypted token
	 */
	public static String getToken(String userName, String password, String salt) {
		userName = StringUtils.trimToNull(userName);
				
		// A null or blank name becomes empty, e.g. name null with password "p" gives ":p", which
		// the constructor reads as no user.
		String value = StringUtils.defaultString(userName) + USER_PASSWORD_SEPARATOR + StringUtils.defaultString(password);
						
		salt = StringUtils.trimToEmpty(salt);
		
		return crypter.encrypt(value, getCryptingKey(salt));
	}
	
	/**
	 * Appends the hex digits of the salt's hash code to the host based key
	 *
	 * @param salt
	 * @return the crypting key
	 */
	private static String getCryptingKey(String salt) {
		if (StringUtils.isEmpty(salt)) {
			return getCryptingKey();
		}

		// The isEmpty check above lets a whitespace-only salt through; trimming turns it into the
		// empty string before hashing.
		salt = StringUtils.trimToEmpty(salt);
		
		
		StringBuffer key = new StringBuffer(getCryptingKey());
		
		String hex = Long.toHexString(salt.hashCode());
	
		// Walks the hex digits from the last down to the second, each after a dash; e.g. hex
		// "1a2b" appends "-b-2-a" to the host key.
		for (int i = (hex.length() - 1); i > 0; i--) {
			char c = hex.charAt(i);

			if (c != '-') {
				key.append("-").append(c);
			}
		}
		
		return key.toString();
	}

	/**
	 * host information defining the encryption key
	 */
	private static String cryptingKey = null;
	
	/**
	 * Method get host address and creates key, which is used to encrypt cookie user name and password
	 * 
	 * @return String
	 */
	private static String getCryptingKey() {
		// After the first call the cached key is returned unchanged.
		if (cryptingKey != null) {
			return cryptingKey;
		}
		
		try {
			InetAddress address = java.net.InetAddress.getLocalHost();

			if (address != null) {
				if (address instanceof Inet6Address) {
					cryptingKey = convertIPv6Address((Inet6Address) address);

				} else if (address instanceof Inet4Address) {					
					cryptingKey = convertIPv4Address((Inet4Address) address);
				}
			}
		} catch (Throwable t) {
			// host address not found
			// no exception thrown
		} finally {
			// Runs even after an exception, so the returned key is never blank.
			if ( StringUtils.isBlank(cryptingKey) ) {
				// fallback address when the host address is unknown
				cryptingKey = convertIPv4Address( "192.168.178.21" );						
			}
		}

		return cryptingKey;
	}

	private static String convertIPv4Address(Inet4Address address) {
		return convertIPv4Address( address.getHostAddress() );				
	}
	
	private static String convertIPv4Address(String address) {
		StringBuffer buf = new StringBuffer();
	
		for (StringTokenizer st = new StringTokenizer(address, ".",
				false); st.hasMoreTokens();) {
	
			int i = Integer.parseInt(st.nextToken());
	
			if (buf.length() != 0) {
				buf.append('-');
			}
	
			buf.append(Integer.toHexString(i));
		}
	
		return buf.toString();
	}
	
	private static String convertIPv6Address(Inet6Address address) {
		StringBuffer buffer = new StringBuffer();
	
		byte[] addressAsByte = address.getAddress();
		
		for (int i=0;i<addressAsByte.length;i++) {
			if (buffer.length() != 0) {
				buffer.append('-');
			}		
	
			// Each of the 16 signed bytes is written as the hex of its absolute value, e.g. -1
			// becomes "1".
			buffer.append(Integer.toHexString(Math.abs(addressAsByte[i])));
		}

		return buffer.toString();
	}
	
	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * @return the user name
	 */
	public String getUserName() {
		return userName;
	}
}
