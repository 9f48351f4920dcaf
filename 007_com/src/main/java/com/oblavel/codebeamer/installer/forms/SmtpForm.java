/*
 * Extends the stored mail server settings with fields used only by the mail test endpoint: the
 * test recipient, and the application server's scheme, host and port used to build a LocationURL.
 */
package com.oblavel.codebeamer.installer.forms;

import com.oblavel.codebeamer.config.installer.StaticMailServerConfig;

import java.io.Serializable;

/**
 * The basic SMTP config.
 * 
 */
public class SmtpForm extends StaticMailServerConfig implements Serializable {
	//cb smtp information
	private String testEmail;
	private String serverScheme;
	private String serverHost;
	/**
	 * This is a primitive int, so it reads 0 when the client omits it.
	 */
	private int serverPort;

	public final String getTestEmail() {
		return this.testEmail;
	}

	public final String getServerScheme() {
		return serverScheme;
	}

	public final String getServerHost() {
		return serverHost;
	}

	public final int getServerPort() {
		return serverPort;
	}

	public final void setTestEmail(final String testEmail) {
		this.testEmail = testEmail;
	}

	/**
	 * The parameter named serverName sets serverScheme.
	 */
	public final void setServerScheme(final String serverName) {
		this.serverScheme = serverName;
	}

	public final void setServerHost(String serverHost) {
		this.serverHost = serverHost;
	}

	public final void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}
}
