/*
 * Holds a user's named key (algorithm, format and encoded bytes) as a java.security.Key, so it can
 * be passed wherever a Key is expected. The id of the key is taken from its owner: the two
 * constructors that take a user and setUser all copy the user's id into the inherited id. Equality
 * and hashing combine the inherited fields with algorithm, format and the byte contents. Ordering
 * goes by owner name, key name, algorithm and format, then by a hash of the bytes.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.security.Key;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * DTO class to hold the data fields of user's keys (eq.: SSH)
 */
public class UserKeyDto extends NamedDto implements Key {

	private UserDto user;
	private String algorithm;
	private String format;
	private byte[] encoded;

	public UserKeyDto() {
	}

	/**
	 * @param user the owner of the key, its id becomes the id of this key
	 * @param keyAlgorithm {@inheritDoc}
	 * @param keyFormat {@inheritDoc}
	 * @param encodedKey {@inheritDoc}
	 */
	public UserKeyDto(UserDto user, String keyName, String keyAlgorithm, String keyFormat, byte[] encodedKey) {
		// A null user leaves the id null; the key name goes to the named base.
		super((user != null) ? user.getId() : null, keyName);
		this.user = user;
		this.algorithm = keyAlgorithm;
		this.format = keyFormat;
		this.encoded = encodedKey;
	}

	/**
	 * Algorithm, format and encoded form are read from the given Key; with a null key all three
	 * stay null.
	 */
	public UserKeyDto(UserDto user, String keyName, Key key) {
		super((user != null) ? user.getId() : null, keyName);
		this.user = user;

		if (key != null) {
			this.algorithm = key.getAlgorithm();
			this.format = key.getFormat();
			this.encoded = key.getEncoded();
		}
	}

	/**
	 * Only references are copied, so the copy shares the owner object and the encoded array with
	 * the source.
	 */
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
		// Keeps the id in step with the owner; a null user also clears the id.
		setId(user != null ? user.getId() : null);
		this.user = user;
	}
	
	@Override
	public String getAlgorithm() {
		return this.algorithm;
	}

	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
	}

	@Override
	public String getFormat() {
		return this.format;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	@Override
	public byte[] getEncoded() {
		return this.encoded;
	}

	public void setEncoded(byte[] encoded) {
		this.encoded = encoded;
	}

	@Override
	public boolean equals(Object object) {
		if (object == this) {
			return true;
		} else if (object instanceof UserKeyDto) {
			UserKeyDto other = (UserKeyDto) object;
			// Arrays.equals compares byte contents, so keys whose bytes are equal but held in
			// different arrays are equal, in line with hashCode, which hashes the array contents.
			return super.equals(other) &&
					StringUtils.equals(algorithm, other.getAlgorithm()) &&
					StringUtils.equals(format, other.getFormat()) &&
					Arrays.equals(encoded, other.getEncoded());
		}
		return false;
	}

	@Override
	public int hashCode() {
		HashCodeBuilder hb = new HashCodeBuilder();
		hb.append(super.hashCode());
		hb.append(algorithm);
		hb.append(format);
		hb.append(encoded);
		return hb.toHashCode();
	}

	@Override
	public int compareTo(Object object) {
		int result = -1;
		if (object == this) {
			result = 0;
		} else if (object instanceof UserKeyDto) {
			UserKeyDto other = (UserKeyDto)object;
			// Each comparison is stored in result and the chain stops at the first non-zero one,
			// so a later field is compared only when all earlier ones tie.
			if ((result = compareNames(this.user, other.getUser())) == 0 && (result = compareNames(this, other)) == 0 ) {
				if ((result = compareStringIgnoreCase(algorithm, other.getAlgorithm())) == 0 && (result = compareStringIgnoreCase(format, other.getFormat())) == 0 ) {
					// The last tie-break is the difference of the content hashes, which is 0 for
					// equal byte contents.
					result = Arrays.hashCode(encoded) - Arrays.hashCode(other.getEncoded());
				}
			}
		} else {
			// Any object that is not a UserKeyDto is ordered by the inherited comparison.
			result = super.compareTo(object);
		}
		return result;
	}

	@Override
	public String toString() {
		StringBuilder buf = new StringBuilder(128);
		// The encoded bytes are left out of the text.
		buf.append(user).append(": ").append(getName()).append("=").append(algorithm).append("/").append(format);
		return buf.toString();
	}
}
