package com.oblavel.codebeamer.installer.forms;

import java.util.Date;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class LicenseUserForm extends UserForm {

	/**
	 * Each type carries a user count. free, perProject and user25 all allow 25 users, and user50
	 * allows 50.
	 */
	public enum LicenseType {
		free(25), perProject(25), user25(25), user50(50);

		private int users;

		private LicenseType(int users) {
			this.users = users;
		}

		public int getUsers() {
			return users;
		}
	}
	
	private String company;
	private String hostId;
	private String license;
	
	private String address;
	private String zip;
	private String city;
	private String country;
	private String phone;
	/**
	 * Each consent flag is a primitive defaulting to false. Its underscore-prefixed String partner
	 * is a separate property that the boolean accessors never read.
	 */
	private boolean marketingConsentAccepted = false;
	private String _marketingConsentAccepted;
	private boolean salesConsentAccepted = false;
	private String _salesConsentAccepted;
	
	/**
	 * False until set. It covers this license or any other already provided.
	 */
	private boolean existing;
	private String releaseId;
	/**
	 * projects is 0 and expirationDate is null until they are set.
	 */
	private int projects;
	private Date expirationDate;
	/**
	 * Defaults to free, which allows 25 users.
	 */
	private LicenseType licenseType = LicenseType.free;
	private String secret;
	private String ip;
	
	public final String getHostId() {
		return this.hostId;
	}

	public final String getLicense() {
		return this.license;
	}
	
	public final void setHostId(String hostID) {
		this.hostId = hostID;
	}

	public final void setLicense(String license) {
		this.license = license;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getZip() {
		return zip;
	}

	public void setZip(String zip) {
		this.zip = zip;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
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
	
	/**
	 * @return an logical indicator if this or another license is already provided
	 */
	public final boolean isExisting() {
		return this.existing;
	}

	/**
	 * Marks if this or another license is already provided
	 * @param existing logical indicator if this or another license is already provided
	 */
	public final void setExisting(final boolean existing) {
		this.existing = existing;
	}

	/**
	 * @return the name of the company
	 */
	public final String getCompany() {
		return this.company;
	}

	/**
	 * Sets the name of the company 
	 * @param company the name of the company
	 */
	public final void setCompany(final String company) {
		this.company = company;
	}

	/**
	 * @return stored license release id
	 */
	public final String getReleaseId() {
		return releaseId;
	}

	/**
	 * Sets the license release id
	 * @param producerId the release id
	 */
	public final void setReleaseId(final String producerId) {
		this.releaseId = producerId;
	}
	
	/**
	 * @return stored license projects
	 */
	public final int getProjects() {
		return projects;
	}

	/**
	 * @return stored license expirationDate
	 */
	final public Date getExpirationDate() {
		return expirationDate;
	}

	/**
	 * @return stored license licenseType
	 */
	final public LicenseType getLicenseType() {
		return licenseType;
	}

	/**
	 * Sets the license projects
	 * @param projects the projects to set
	 */
	final public void setProjects(int projects) {
		this.projects = projects;
	}

	/**
	 * Sets the license expirationDate
	 * @param expirationDate the expirationDate to set
	 */
	final public void setExpirationDate(Date expirationDate) {
		this.expirationDate = expirationDate;
	}

	/**
	 * Sets the license licenseType
	 * @param licenseType the licenseType to set
	 */
	final public void setLicenseType(LicenseType licenseType) {
		this.licenseType = licenseType;
	}

	public final String getSecret() {
		return secret;
	}

	public final void setSecret(String secret) {
		this.secret = secret;
	}

	public final String getIp() {
		return ip;
	}

	public final void setIp(String ip) {
		this.ip = ip;
	}

	public boolean isMarketingConsentAccepted() {
		return marketingConsentAccepted;
	}

	public void setMarketingConsentAccepted(boolean marketingConsentAccepted) {
		this.marketingConsentAccepted = marketingConsentAccepted;
	}

	public boolean isSalesConsentAccepted() {
		return salesConsentAccepted;
	}

	public void setSalesConsentAccepted(boolean salesConsentAccepted) {
		this.salesConsentAccepted = salesConsentAccepted;
	}

	public String get_marketingConsentAccepted() {
		return _marketingConsentAccepted;
	}

	public void set_marketingConsentAccepted(String _marketingConsentAccepted) {
		this._marketingConsentAccepted = _marketingConsentAccepted;
	}

	public String get_salesConsentAccepted() {
		return _salesConsentAccepted;
	}

	public void set_salesConsentAccepted(String _salesConsentAccepted) {
		this._salesConsentAccepted = _salesConsentAccepted;
	}

	/* Short class name prefix, without package and identity hash code */
	@Override
	public String toString() {
		// Reflection puts every field, including secret and license, into the output.
		return ReflectionToStringBuilder.toString(this, ToStringStyle.SHORT_PREFIX_STYLE); 
	}
}
