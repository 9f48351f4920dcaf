/*
 * Wraps a user's named key as a java.security.Key, storing algorithm, format and encoded bytes,
 * and keeps the inherited id equal to the owning user's id. Equality and hashing look only at the
 * key material, while ordering also takes the user and the key name into account.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.security.Key;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * An encoded key (or whatever else) of the user.
 */
public class UserKeyDto extends NamedDto implements Key {

	private UserDto user;
	private String algorithm;
	private String format;
	private byte[] encoded;

	public UserKeyDto() {
	}

	public UserKeyDto(UserDto user, String name, String algorithm, String format, byte[] encoded) {
		super(user != null ? user.getId() : null, name);
		this.user = user;
		this.algorithm = algorithm;
		this.format = format;
		this.encoded = encoded;
	}

	/**
	 * A null key leaves algorithm, format and encoded as null.
	 */
	public UserKeyDto(UserDto user, String name, Key key) {
		super(user != null ? user.getId() : null, name);
		this.user = user;
		if (key != null) {
			this.algorithm = key.getAlgorithm();
			this.format = key.getFormat();
			this.encoded = key.getEncoded();
		}
	}

	public UserKeyDto(UserKeyDto userKey) {
		super(userKey);
		if (userKey != null) {
			this.user = userKey.getUser();
			this.algorithm = userKey.getAlgorithm();
			this.format = userKey.getFormat();
			this.encoded = userKey.getEncoded();
		}
	}

	public UserDto getUser() {
		return user;
	}
	public void setUser(UserDto user) {
		// Keeps the id in step with the user, as the constructors do; a null user clears the id.
		setId(user != null ? user.getId() : null);
		this.user = user;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public byte[] getEncoded() {
		return encoded;
	}
	public void setEncoded(byte[] encoded) {
		this.encoded = encoded;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof UserKeyDto) {
			UserKeyDto other = (UserKeyDto) obj;
			// User and name are ignored here, so two users holding the same key material are
			// equal. encoded is compared byte by byte.
			return StringUtils.equals(algorithm, other.getAlgorithm())
					&& StringUtils.equals(format, other.getFormat())
					&& Arrays.equals(encoded, other.getEncoded());
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// HashCodeBuilder hashes the array contents, which is consistent with Arrays.equals in
		// equals.
		HashCodeBuilder hb = new HashCodeBuilder();
		hb.append(algorithm);
		hb.append(format);
		hb.append(encoded);
		return hb.toHashCode();
	}

	@Override
	public int compareTo(Object obj) {
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof UserKeyDto) {
			UserKeyDto other = (UserKeyDto) obj;
			// Compares user names, then key names, then algorithm and format ignoring case. The
			// first non-zero result wins, and only on a full tie do the hash codes of the byte
			// arrays decide.
			if ((result = compareNames(user, other.getUser())) == 0
					&& (result = compareNames(this, other)) == 0
					&& (result = compareStringIgnoreCase(algorithm, other.getAlgorithm())) == 0
					&& (result = compareStringIgnoreCase(format, other.getFormat())) == 0) {
				result = Arrays.hashCode(encoded) - Arrays.hashCode(other.getEncoded());
			}
		} else {
			// Objects of other types fall back to the inherited comparison.
			result = super.compareTo(obj);
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(128);
		buf.append(user)
			.append(": ")
			.append(getName())
			.append("=")
			.append(algorithm)
			.append("/")
			.append(format);
		return buf.toString();
	}
}
