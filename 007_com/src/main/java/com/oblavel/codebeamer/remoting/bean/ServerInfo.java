package com.oblavel.codebeamer.remoting.bean;

import java.io.Serializable;

/**
 * Version and platform of the server, as returned by the remote API.
 */
public class ServerInfo implements Serializable {

	/**
	 * Fixed serialization id; changing it breaks reading instances serialized with the current
	 * field layout.
	 */
	private static final long serialVersionUID = 1L;

	private String majorVersion;
	private String minorVersion;
	private String buildDate;
	private String os;
	private String javaVersion;

	/**
	 * Leaves every field null. The class has no setters, so values come through the other
	 * constructor or deserialization.
	 */
	public ServerInfo() {
	}

	public ServerInfo(String majorVersion, String minorVersion, String buildDate, String os, String javaVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
		this.buildDate = buildDate;
		this.os = os;
		this.javaVersion = javaVersion;
	}

	public String getMajorVersion() {
		return majorVersion;
	}

	public String getMinorVersion() {
		return minorVersion;
	}

	public String getBuildDate() {
		return buildDate;
	}

	public String getOs() {
		return os;
	}

	public String getJavaVersion() {
		return javaVersion;
	}

	@Override
	public String toString() {
		return "ServerInfo [majorVersion=" + majorVersion + ", minorVersion=" + minorVersion + ", buildDate=" + buildDate
				+ ", os=" + os + ", javaVersion=" + javaVersion + "]";
	}
}
