package com.oblavel.codebeamer.controller.admin.signin;

/**
 * Login form: user name, password and whether to remember the login.
 */
public class SigninCommand {

	private String user;
	/**
	 * The password is kept in plain text in a String field.
	 */
	private String password;
	private boolean remember;

	public SigninCommand() {
	}

	/**
	 * remember stays false with this constructor; only the setter can turn it on.
	 */
	public SigninCommand(String user, String password) {
		this.user = user;
		this.password = password;
	}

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

	public boolean isRemember() {
		return remember;
	}

	public void setRemember(boolean remember) {
		this.remember = remember;
	}
}
