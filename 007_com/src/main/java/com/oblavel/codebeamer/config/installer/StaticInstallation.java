/*
 * Plain holder for the installation section's home directory and remote URL. The migrator passes
 * it to the Installation constructor.
 */
package com.oblavel.codebeamer.config.installer;

public class StaticInstallation {

	private String codebeamerHome;
	private String remoteURL;

	public String getCodebeamerHome() {
		return codebeamerHome;
	}

	public void setCodebeamerHome(final String codebeamerHome) {
		this.codebeamerHome = codebeamerHome;
	}

	public String getRemoteURL() {
		return remoteURL;
	}

	public void setRemoteURL(final String remoteURL) {
		this.remoteURL = remoteURL;
	}

}
