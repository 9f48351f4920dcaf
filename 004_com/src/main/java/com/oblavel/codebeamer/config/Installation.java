/*
 * Reads the cbhome and remoteURL attributes of the installation element when constructed. It
 * passes each non-null value to CBPaths.getInstance() or to the CB_REMOTE_API_URL system property.
 */
package com.oblavel.codebeamer.config;

import com.oblavel.codebeamer.servlet.CBPaths;

import org.apache.commons.configuration.Configuration;

public class Installation {
	
	private String codebeamerHome;
	private String remoteURL;

	public Installation(final Configuration config) {
		this.codebeamerHome = config.getString("installation[@cbhome]");
		this.remoteURL = config.getString("installation[@remoteURL]");
		
		if (codebeamerHome != null) {
			CBPaths.getInstance().setCbInstallDir(codebeamerHome);
		}
		
		if (remoteURL != null) {
			System.setProperty("CB_REMOTE_API_URL", remoteURL);
		}
	}

}
