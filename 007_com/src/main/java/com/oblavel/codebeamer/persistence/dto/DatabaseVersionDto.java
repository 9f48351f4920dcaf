package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.BaseDto;

/**
 * The version of the database schema: the major part (e.g. "4.1") and the minor part appended to
 * it (e.g. ".0"), together "4.1.0".
 */
public class DatabaseVersionDto implements BaseDto {

	private String major;
	private String minor;

	public DatabaseVersionDto() {
	}

	public DatabaseVersionDto(String major, String minor) {
		this.major = major;
		this.minor = minor;
	}

	public String getMajor() {
		return major;
	}

	public void setMajor(String major) {
		this.major = major;
	}

	public String getMinor() {
		return minor;
	}

	public void setMinor(String minor) {
		this.minor = minor;
	}

	/**
	 * @return the major part followed by the minor part; a missing part is left out
	 */
	@Override
	public String toString() {
		// 16 is only the starting capacity; longer versions grow the buffer.
		StringBuilder buf = new StringBuilder(16);
		if (major != null) {
			buf.append(major);
		}
		// No separator is added: the minor part brings its own dot, "4.1" + ".0" gives "4.1.0".
		// Both parts null give "".
		if (minor != null) {
			buf.append(minor);
		}
		return buf.toString();
	}
}
