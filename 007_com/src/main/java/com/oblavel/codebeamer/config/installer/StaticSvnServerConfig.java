/*
 * Holds the SVN section's two nullable Boolean flags, which are public fields as well as having
 * accessors. The migrator treats null as false.
 */
package com.oblavel.codebeamer.config.installer;

public class StaticSvnServerConfig {
	public Boolean startSvnServe;
	public Boolean exportSvnPasswords;

	public Boolean getStartSvnServe() {
		return startSvnServe;
	}

	public void setStartSvnServe(final Boolean startSvnServe) {
		this.startSvnServe = startSvnServe;
	}

	public Boolean getExportSvnPasswords() {
		return exportSvnPasswords;
	}

	public void setExportSvnPasswords(final Boolean exportSvnPasswords) {
		this.exportSvnPasswords = exportSvnPasswords;
	}
}
