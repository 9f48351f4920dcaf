package com.oblavel.codebeamer.installer.forms;

/**
 * The system administrator account entered in the installer: the person, the user name and the
 * password.
 */
public class SystemAdminUserForm extends UserForm {

	private String userName;
	private String password;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	/**
	 * validateEmailAndPassword checks it only for emptiness, so a password of spaces passes.
	 */
	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
