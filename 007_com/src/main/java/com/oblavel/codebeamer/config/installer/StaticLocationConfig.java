package com.oblavel.codebeamer.config.installer;

import com.oblavel.codebeamer.config.LocationURL;

public class StaticLocationConfig {

	private String scheme;
	/**
	 * An int, so a port that was never set reads as 0.
	 */
	private int port;
	private String hostName;

	/** Public constructor for serialization */
	public StaticLocationConfig() { }

	/**
	 * Copies the three parts once. Later changes to the LocationURL are not seen here. A null
	 * argument throws a NullPointerException.
	 */
	public StaticLocationConfig(final LocationURL locationURL) {
		this.scheme = locationURL.getScheme();
		this.port = locationURL.getPort();
		this.hostName = locationURL.getHostName();
	}

	public String getScheme() {
		return scheme;
	}

	public void setScheme(final String scheme) {
		this.scheme = scheme;
	}

	public int getPort() {
		return port;
	}

	public void setPort(final int port) {
		this.port = port;
	}

	public String getHostName() {
		return hostName;
	}

	public void setHostName(final String hostName) {
		this.hostName = hostName;
	}

}
