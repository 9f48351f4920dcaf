package com.oblavel.codebeamer.client;

/**
 * Connection settings of one server: its base address and the login sent with every request.
 */
public class RestClientConfig {
	private String host;
	private String userName;
	private String password;

	/**
	 * Values are stored as given; none is checked or trimmed here.
	 */
	public RestClientConfig(String host, String userName, String password) {
		this.host = host;
		this.userName = userName;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

}
