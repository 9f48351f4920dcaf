/*
 * Holds the connection settings for a Synergy repository: user, password and host go through the
 * inherited setters, while database, project name, ccm address and initial role are kept here. The
 * four-argument constructor passes a null project name to the five-argument one, and ccm address
 * and init role stay null until their setters are called.
 */
package com.oblavel.codebeamer.scm.provider.synergy;

import com.oblavel.codebeamer.scm.provider.ScmProviderRepositoryWithHost;

/**
 * Repository of the Synergy SCM provider.
 * 
 */
public class SynergyScmProviderRepository extends ScmProviderRepositoryWithHost {

	private String database;
	private String ccmAddress;
	private String initRole;
	private String projectName;
	
	public SynergyScmProviderRepository(String user, String password, String host, String database) {
		this(user, password, host, database, null);
	}

	public SynergyScmProviderRepository(String user, String password, String host, String database, String projectName) {
		setUser(user);
		setPassword(password);
		setHost(host);
		this.database = database;
		this.projectName = projectName;
	}

	public String getDatabase() {
		return database;
	}

	public void setDatabase(String database) {
		this.database = database;
	}

	public String getCcmAddress() {
		return ccmAddress;
	}

	public void setCcmAddress(String ccmAddress) {
		this.ccmAddress = ccmAddress;
	}

	public String getInitRole() {
		return initRole;
	}

	public void setInitRole(String initRole) {
		this.initRole = initRole;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	@Override
	public String toString() {
		// Renders as user@host:database, for example "u@h:d"; project name, ccm address and role
		// are left out, and a null part prints as "null".
		return getUser() + '@' + getHost() + ':' + getDatabase();
	}
}
