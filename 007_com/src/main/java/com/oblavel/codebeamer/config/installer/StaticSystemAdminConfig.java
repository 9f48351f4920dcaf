package com.oblavel.codebeamer.config.installer;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

public class StaticSystemAdminConfig {

	private String userName;

	/** Stored encrypted in the static configuration file */
	@JsonSerialize(using = PasswordSerializer.class)
	@JsonDeserialize(using = PasswordDeserializer.class)
	private String password;

	private String email;
	private String firstName;
	private String lastName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(final String userName) {
		this.userName = userName;
	}

	/**
	 * Returns the value as PasswordDeserializer produced it when the file was read.
	 */
	public String getPassword() {
		return password;
	}

	/**
	 * Setting does not encrypt. Only writing the object through Jackson passes the value to
	 * PasswordSerializer.
	 */
	public void setPassword(final String password) {
		this.password = password;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(final String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(final String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(final String lastName) {
		this.lastName = lastName;
	}

}
