package com.oblavel.codebeamer.ldap;

import com.oblavel.codebeamer.persistence.dto.UserDto;

import javax.naming.Name;

import org.apache.commons.lang.StringUtils;

/**
 * Maps {@link UserDto} to LDAP values. The {@link UserMapper#setMailSuffix(String)}
 * can be set.
 */
public class UserMapping extends UserDto {

	/** See {@link #setMailSuffix(String)}. */
	private String emailSuffix;

	/** See {@link #getMapper()}. */
	private UserMapper mapper;

	public UserMapping() {
		super();
	}

	/**
	 * The mapper stays null here and is built on the first getMapper call.
	 */
	public UserMapping(UserDto template) {
		super(template);
	}

	@Override
	public void setName(String name) {

		// Each overridden setter drops the cached mapper, because these values are the attribute
		// names. The next getMapper rebuilds the mapping from the current values.
		this.mapper = null; // invalidate
		super.setName(name);
	}

	@Override
	public void setAddress(String address) {

		this.mapper = null; // invalidate
		super.setAddress(address);
	}

	@Override
	public void setBrowser(String browser) {

		this.mapper = null; // invalidate
		super.setBrowser(browser);
	}

	@Override
	public void setCity(String city) {

		this.mapper = null; // invalidate
		super.setCity(city);
	}

	@Override
	public void setCompany(String company) {

		this.mapper = null; // invalidate
		super.setCompany(company);
	}

	@Override
	public void setCountry(String country) {

		this.mapper = null; // invalidate
		super.setCountry(country);
	}

	@Override
	public void setDateFormatPattern(String dateFmt) {

		this.mapper = null; // invalidate
		super.setDateFormatPattern(dateFmt);
	}

	@Override
	public void setDateTimeFormatPattern(String datetimeFmt) {

		this.mapper = null; // invalidate
		super.setDateTimeFormatPattern(datetimeFmt);
	}

	@Override
	public void setEmail(String email) {

		this.mapper = null; // invalidate
		super.setEmail(email);
	}

	@Override
	public void setEmailClient(String emailClient) {

		this.mapper = null; // invalidate
		super.setEmailClient(emailClient);
	}

    /**
     * Sets the mail suffix used from/to appending to/from {@link #setEmail(String) UserDto.email}
     * Avoid setting trivial suffix, like <code>@</code>
     */
	public void setMailSuffix(String suffix) {
		// The suffix is pushed into an existing mapper because changing it does not invalidate the
		// mapper. Without a mapper, getMapper applies the suffix when it creates one.
		this.emailSuffix = StringUtils.trimToNull(suffix);
		if (mapper != null) {
			mapper.setMailSuffix(this.emailSuffix);
		}
	}

    /** @return Optional String suffix which is trimmed from email. Default is <code>null</code>. */
	public String getMailSuffix() {
		return emailSuffix;
	}

	@Override
	public void setFirstName(String firstName) {

		this.mapper = null; // invalidate
		super.setFirstName(firstName);
	}

	@Override
	public void setLastName(String lastName) {

		this.mapper = null; // invalidate
		super.setLastName(lastName);
	}

	@Override
	public void setLdapName(Name ldapName) {

		this.mapper = null; // invalidate
		super.setLdapName(ldapName);
	}

	@Override
	public void setMobile(String mobile) {

		this.mapper = null; // invalidate
		super.setMobile(mobile);
	}

	@Override
	public void setPassword(String password) {

		this.mapper = null; // invalidate
		super.setPassword(password);
	}

	@Override
	public void setPhone(String phone) {

		this.mapper = null; // invalidate
		super.setPhone(phone);
	}

	@Override
	public void setScc(String scc) {

		this.mapper = null; // invalidate
		super.setScc(scc);
	}

	@Override
	public void setSkills(String skills) {

		this.mapper = null; // invalidate
		super.setSkills(skills);
	}

	@Override
	public void setSourceOfInterest(String sourceOfInterest) {

		this.mapper = null; // invalidate
		super.setSourceOfInterest(sourceOfInterest);
	}

	@Override
	public void setState(String state) {

		this.mapper = null; // invalidate
		super.setState(state);
	}

	@Override
	public void setStatus(String status) {

		this.mapper = null; // invalidate
		super.setStatus(status);
	}

	@Override
	public void setTeamSize(String teamSize) {

		this.mapper = null; // invalidate
		super.setTeamSize(teamSize);
	}

	@Override
	public void setTimeZonePattern(String tzp) {

		this.mapper = null; // invalidate
		super.setTimeZonePattern(tzp);
	}

	@Override
	public void setTitle(String title) {

		this.mapper = null; // invalidate
		super.setTitle(title);
	}

	@Override
	public void setZip(String zip) {

		this.mapper = null; // invalidate
		super.setZip(zip);
	}

	/**
	 * Lazy initialized - {@link #setName(String)} and the other overridden set methods invalidate it
	 * @return mapper built from this object's properties as LDAP attribute names
	 */
	public UserMapper getMapper() {
		if (mapper == null) {
			mapper = new UserMapper(this);
			// A fresh mapper starts without a suffix, so the stored one is applied again here.
			mapper.setMailSuffix(this.emailSuffix);
		}
		return mapper;
	}

	public boolean updateProperties(UserDto person, UserDto updatedPerson){
		// Delegates so that updates always follow the current template values.
		return getMapper().updateProperties(person, updatedPerson);
	}
}
