/*
 * Holds a user's values in a UserDto subtype whose setters declared here all throw
 * UnsupportedOperationException, while reads go through the inherited UserDto getters. Code that
 * must change a user calls clone to get a plain UserDto and edits that instead, and the
 * ReadOnlyDto interface marks these instances by type.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.util.Date;

/**
 * Data transfer object for users. This DTO cannot be modified
 * after construction.
 */
public class ReadOnlyUserDto extends UserDto implements ReadOnlyDto {

	/**
	 * The values come only from the given UserDto through the superclass constructor, and once it
	 * is built none of the setters in this class can change them.
	 */
	public ReadOnlyUserDto(UserDto user) {
		super(user);
	}

	/**
	 * Returns a new UserDto made from this instance rather than a ReadOnlyUserDto, so the throwing
	 * setters below do not apply to the result and callers can edit it.
	 */
	@Override
	public Object clone() {
		return new UserDto(this);
	}

	/**
	 * Each setter fails at run time instead of being missing from the type, so code holding a
	 * UserDto reference still compiles. The exception message names the class and the method
	 * called, which points to the blocked write in a stack trace.
	 */
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setId()");
	}

	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setName()");
	}

	public void setActivated(boolean act) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setActivated()");
	}

	public void setAddress(String address) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setAddress()");
	}

	public void setCity(String city) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setCity()");
	}

	public void setCompany(String company) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setCompany()");
	}

	public void setCountry(String country) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setCountry()");
	}

	public void setDateFormatPattern(String date_fmt) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setDateFormatPattern()");
	}

	public void setDateTimeFormatPattern(String datetime_fmt) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setDateTimeFormatPattern()");
	}

	public void setDivisionSize(String divisionSize) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setDivisionSize()");
	}

	public void setDownloadLimit(int downloadLimit) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setDownloadLimit()");
	}

	public void setEauthid(String v) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setEauthid()");
	}

	public void setEmail(String email) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setEmail()");
	}

	public void setEmailClient(String emailClient) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setEmailClient()");
	}

	public void setFirstName(String firstName) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setFirstName()");
	}

	public void setLastName(String lastName) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setLastName()");
	}

	/**
	 * Deprecated setters are blocked the same way as the rest, so even older callers cannot set
	 * the UserLicenseType through this object.
	 */
	@Deprecated
	public void setKind(UserLicenseType kind) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setKind()");
	}

	@Deprecated
	public void setType(String type) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setType()");
	}

	public void setMobile(String mobile) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setMobile()");
	}

	/**
	 * The password is fixed as well, so changing it means working on the result of clone.
	 */
	public void setPassword(String password) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setPassword()");
	}

	public void setPhone(String phone) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setPhone()");
	}

	public void setRegistryDate(Date registryDate) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setRegistryDate()");
	}

	public void setScc(String scc) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setScc()");
	}

	public void setSkills(String skills) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setSkills()");
	}

	public void setSourceOfInterest(String sourceOfInterest) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setSourceOfInterest()");
	}

	public void setState(String state) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setState()");
	}

	public void setStatus(String status) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setStatus()");
	}

	public void setTeamSize(String teamSize) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setTeamSize()");
	}

	public void setTimeZonePattern(String tzp) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setTimeZonePattern()");
	}

	public void setTitle(String title) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setTitle()");
	}

	public void setZip(String zip) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setZip()");
	}

	/**
	 * If UserDto gains a new setter, it needs a matching throwing method here, or that field
	 * becomes writable through this class.
	 */
	public void setLanguage(String language) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setLanguage()");
	}
}
