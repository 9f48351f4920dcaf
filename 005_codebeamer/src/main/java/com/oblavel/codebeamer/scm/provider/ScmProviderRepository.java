package com.oblavel.codebeamer.scm.provider;

import java.io.File;

/**
 * The provider specific part of an SCM repository: the credentials used to access it.
 */
public abstract class ScmProviderRepository {
	private String user;
	/**
	 * Set by the repository controller after it resolves the "#" placeholder to the owner's
	 * decrypted password.
	 */
	private String password;

	/**
	 * The local working area of the repository, if the provider uses one.
	 */
	private File workingArea;

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public File getWorkingArea() {
		return workingArea;
	}

	public void setWorkingArea(File workingArea) {
		this.workingArea = workingArea;
	}

	/**
	 * @return the name of the provider (the SCM type) of this repository, e.g. "git"
	 */
	public abstract String getProvider();
}
