package com.oblavel.codebeamer.installer.forms;

import java.io.Serializable;

/**
 * The person entered in an installer step: e-mail address, first and last name.
 */
public class UserForm implements Serializable {

	private String email;
	private String firstName;
	private String lastName;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
}
