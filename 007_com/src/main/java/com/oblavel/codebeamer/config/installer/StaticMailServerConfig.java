package com.oblavel.codebeamer.config.installer;

public class StaticMailServerConfig {

	private String host;
	/**
	 * Wrapper types, so a value absent from the static configuration stays null. This lets it be
	 * told apart from an explicit 0 or false.
	 */
	private Integer port;
	private String user;
	private String from;
	private Boolean ssl;
	private Boolean startTls;

	public String getHost() {
		return host;
	}

	public void setHost(final String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(final Integer port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(final String user) {
		this.user = user;
	}

	public String getFrom() {
		return from;
	}

	public void setFrom(final String from) {
		this.from = from;
	}

	public Boolean getSsl() {
		return ssl;
	}

	public void setSsl(final Boolean ssl) {
		this.ssl = ssl;
	}

	public Boolean getStartTls() {
		return startTls;
	}

	public void setStartTls(final Boolean startTls) {
		this.startTls = startTls;
	}

}
