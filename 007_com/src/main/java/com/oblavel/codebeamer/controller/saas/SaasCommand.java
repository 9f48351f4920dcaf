package com.oblavel.codebeamer.controller.saas;

/**
 * A user to register or invite: email, password, name and contact data.
 */
public class SaasCommand {

	private String email;
	private String pass;
	/**
	 * The underscore yields the property name "first_name" (likewise "last_name"). Renaming the
	 * field or its accessors changes the name callers bind to.
	 */
	private String first_name;
	private String last_name;
	private String company;
	private String country;
	private String phone;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getPass() {
		return pass;
	}

	public void setPass(String pass) {
		this.pass = pass;
	}

	public String getFirst_name() {
		return first_name;
	}

	public void setFirst_name(String first_name) {
		this.first_name = first_name;
	}

	public String getLast_name() {
		return last_name;
	}

	public void setLast_name(String last_name) {
		this.last_name = last_name;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}
}
