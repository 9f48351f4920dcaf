package com.oblavel.codebeamer.controller.form;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * {@link UserDto} and {@link UserLicenseDto} of a user together.
 */
public class UserForm {

	// the special password string that cannot be entered
	public static final String DEFAULT_PASSWORD = ".,#*[];:";

	/**
	 * This flag shows if the phone filed is mandatory or not. We need to hold the values in this class, because different
	 * admin can change the config value so in one session can change the correctness of field.
	 */
	private boolean phoneMandatory = Config.isPhoneMandatory();

	/**
	 * Same as in {@see #phoneMandatory}
	 */
	private boolean companyMandatory = Config.isCompanyMandatory();

	private boolean industryMandatory = Config.isIndustryMandatory();

	/**
	 * Same as in {@see #phoneMandatory}
	 */
	private boolean countryMandatory = Config.isCountryMandatory();

	/**
	 * Same as in {@see #phoneMandatory}
	 */
	private boolean postalAddressMandatory = Config.isPostalAddressMandatory();

	/**
	 * Copied from Config when the form is created. Like the flags above, it keeps that value for
	 * the form's lifetime even if the configuration changes later.
	 */
	private String passwordPolicyExpression = Config.getPasswordPolicyExpression();
	private String disallowedEmailAddressExpression = Config.getDisallowedEmailAddressExpression();
	private String referrerURL;

	/**
	 * Tells if the logged in user is an account administrator
	 */
	private boolean isAccountAdmin = false;

	/** user data*/
	private UserDto user;

	/** the license type of the user.*/
	private String[] userLicense;

	private Map<String, Integer> userLicenseType;

	private List<Integer> groupId;

	private String captcha;

	private String industry;

	/**
	 * only used for changing password
	 */
	private String password2;

	private String expiryDate;

	/**
	 * whether this user is subscribed to encrypted comms
	 */
	private boolean isEncryptionRequest = false;

	/**
	 * Is this user accepted marketing consent regarding the company use his or her data?
	 */
	private boolean marketingConsentAccepted = false;

	/**
	 * Is this user accepted sales consent regarding the company use his or her data?
	 */
	private boolean salesConsentAccepted = false;

	/**
	 * @return the user
	 */
	public UserDto getUser() {
		// Created lazily, so callers always get a non-null UserDto from this getter.
		if (user == null) {
			user = new UserDto();
		}

		return user;
	}

	/**
	 * @param user
	 *            the user to set
	 */
	public void setUser(final UserDto user) {
		this.user = user;
	}

	/**
	 * @return the type of the user's user license
	 */
	public Map<String, Integer> getUserLicenseType() {
		// Same lazy creation as getUser, so the returned map can be filled in directly.
		if (userLicenseType == null) {
			userLicenseType = new HashMap<String, Integer>();
		}

		return userLicenseType;
	}

	/**
	 * @param userLicenseType
	 * 		the type of the user's user license
	 */
	public void setUserLicenseType(final Map<String, Integer> userLicenseType) {
		this.userLicenseType = userLicenseType;
	}

	/**
	 * Returns the license type for the specified user license.
	 * 
	 * @param license
	 *            the identifier of the user license
	 * @return the license type or <code>null</code> if unset or does not exists
	 */
	public Integer getUserLicenseType(final String license) {
		// Unlike the getter above, this does not create the map, and returns null when it is
		// absent.
		return userLicenseType != null ? userLicenseType.get(license) : null;
	}

	/**
	 * Sets the type for the given user license, or removes it if the type is <code>null</code>.
	 * 
	 * @param license
	 *            the identifier of the user license
	 * @param licenseType
	 *            the type of the user's user license
	 */
	public void setUserLicenseType(final String license, final Integer licenseType) {
		// A null license is ignored. A null type removes the entry instead of storing a null
		// value.
		if (license == null) {
			return; // ignore
		} else if (licenseType != null) {
			if (userLicenseType == null) {
				// The map is created only when a non-null type is first stored. A removal never
				// creates it.
				userLicenseType = new HashMap<String, Integer>(4);
			}

			userLicenseType.put(license, licenseType);
		} else {
			if (userLicenseType != null) {
				userLicenseType.remove(license);
			}
		}
	}

	/**
	 * the value of the user's user license
	 * 
	 * @return
	 */
	public String[] getUserLicense() {
		return userLicense;
	}

	/**
	 * @param userLicense
	 *            the userLicense to set
	 */
	public void setUserLicense(final String[] userLicense) {
		this.userLicense = userLicense;
	}

	/**
	 * @return the phoneMandatory
	 */
	public boolean isPhoneMandatory() {
		return phoneMandatory;
	}

	/**
	 * @param phoneMandatory
	 *            the phoneMandatory to set
	 */
	public void setPhoneMandatory(final boolean phoneMandatory) {
		this.phoneMandatory = phoneMandatory;
	}

	/**
	 * @return the companyMandatory
	 */
	public boolean isCompanyMandatory() {
		return companyMandatory;
	}

	/**
	 * @param companyMandatory
	 *            the companyMandatory to set
	 */
	public void setCompanyMandatory(final boolean companyMandatory) {
		this.companyMandatory = companyMandatory;
	}

	/**
	 * @return the industryMandatory
	 */
	public boolean isIndustryMandatory() {
		return industryMandatory;
	}

	/**
	 * @param industryMandatory
	 *            the industryMandatory to set
	 */
	public void setIndustryMandatory(final boolean industryMandatory) {
		this.industryMandatory = industryMandatory;
	}

	/**
	 * @return the countryMandatory
	 */
	public boolean isCountryMandatory() {
		return countryMandatory;
	}

	/**
	 * @param countryMandatory
	 *            the countryMandatory to set
	 */
	public void setCountryMandatory(final boolean countryMandatory) {
		this.countryMandatory = countryMandatory;
	}

	/**
	 * @return the postalAddressMandatory
	 */
	public boolean isPostalAddressMandatory() {
		return postalAddressMandatory;
	}

	/**
	 * @param postalAddressMandatory
	 *            the postalAddressMandatory to set
	 */
	public void setPostalAddressMandatory(final boolean postalAddressMandatory) {
		this.postalAddressMandatory = postalAddressMandatory;
	}

	/**
	 * Resets both passwords to the special {@link #DEFAULT_PASSWORD} value.
	 */
	public void resetPassword() {
		// Uses the field directly, not getUser(), so the user must already be set.
		user.setPassword(DEFAULT_PASSWORD);
		setPassword2(DEFAULT_PASSWORD);
	}

	public boolean isPasswordChanged() {
		// With no user this counts as changed, since null differs from DEFAULT_PASSWORD.
		return !StringUtils.equals(DEFAULT_PASSWORD, user == null ? null : user.getPassword());
	}

	/**
	 * this field is only used in changing password
	 * 
	 * @return the second password
	 */
	public String getPassword2() {
		return password2;
	}

	/**
	 * only used for changing password
	 * 
	 * @param password2
	 */
	public void setPassword2(final String password2) {
		this.password2 = password2;
	}

	/**
	 * @return the groupId
	 */
	public List<Integer> getGroupId() {
		return groupId;
	}

	/**
	 * @param groupId
	 *            the groupId to set
	 */
	public void setGroupId(final List<Integer> groupId) {
		this.groupId = groupId;
	}

	/**
	 * @param userId
	 *            the user_id to set
	 */
	public void setUser_id(final Integer userId) {
		// Uses the field directly, so the user must already be set by setUser or getUser.
		user.setId(userId);
	}

	/**
	 * @return the referrerURL
	 */
	public String getReferrerURL() {
		return referrerURL;
	}

	/**
	 * @param referrer
	 *            the referrerURL to set
	 */
	public void setReferrerURL(final String referrer) {
		// Every "&GO=GO" occurrence is removed, then the result is trimmed. An empty result is
		// stored as null.
		referrerURL = StringUtils.trimToNull(StringUtils.remove(referrer, "&GO=GO"));
	}

	/**
	 * Is the logged in user an account administrator?
	 * 
	 * @return <code>true</code> if the logged in user is an account administrator
	 */
	public boolean isAccountAdmin() {
		return isAccountAdmin;
	}

	/**
	 * Tells if the logged in user is an account administrator
	 * 
	 * @param isAccountAdmin
	 *            flag telling if the user is an account administrator or not
	 */
	public void setAccountAdmin(final boolean isAccountAdmin) {
		this.isAccountAdmin = isAccountAdmin;
	}

	public String getPasswordPolicyExpression() {
		return passwordPolicyExpression;
	}

	public void setPasswordPolicyExpression(String passwordPolicyExpression) {
		this.passwordPolicyExpression = passwordPolicyExpression;
	}
	
	public String getDisallowedEmailAddressExpression() {
		return disallowedEmailAddressExpression;
	}

	public void setDisallowedEmailAddressExpression(String disallowedEmailAddressExpression) {
		this.disallowedEmailAddressExpression = disallowedEmailAddressExpression;
	}

	public String getCaptcha() {
		return captcha;
	}

	public void setCaptcha(String captcha) {
		this.captcha = captcha;
	}

	public String getExpiryDate() {
		return expiryDate;
	}

	public void setExpiryDate(String expiryDate) {
		this.expiryDate = expiryDate;
	}

	public String getIndustry() {
		return industry;
	}

	public void setIndustry(String industry) {
		this.industry = industry;
	}

	/**
	 * If the encryption request is marked.
	 *
	 * @return <code>true</code> if the encryption request is marked, <code>false</code> per default.
	 */
	public boolean isEncryptionRequest() {
		return isEncryptionRequest;
	}

	public void setEncryptionRequest(boolean isEncryptionRequest) {
		this.isEncryptionRequest = isEncryptionRequest;
	}

	/**
	 * Is this user accepted marketing consent regarding the company use his or her data?
	 *
	 * @return <code>true</code> if this user accepted marketing consent regarding the company use his or her data, otherwise <code>false</code>
	 */
	public boolean isMarketingConsentAccepted() {
		return marketingConsentAccepted;
	}

	public void setMarketingConsentAccepted(boolean marketingConsentAccepted) {
		this.marketingConsentAccepted = marketingConsentAccepted;
	}

	/**
	 * Is this user accepted sales consent regarding the company use his or her data?
	 *
	 * @return <code>true</code> if this user accepted sales consent regarding the company use his or her data, otherwise <code>false</code>
	 */
	public boolean isSalesConsentAccepted() {
		return salesConsentAccepted;
	}

	public void setSalesConsentAccepted(boolean salesConsentAccepted) {
		this.salesConsentAccepted = salesConsentAccepted;
	}
}
