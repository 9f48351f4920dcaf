/*
 * Presents a copied UserDto as a read-only object. The constructor hands the source to the UserDto
 * copy constructor. Each setter overridden here throws UnsupportedOperationException. This covers
 * identity, name, contact, address, formatting, licence kind, status and password fields. clone()
 * returns a plain UserDto, which is the way to get an editable copy.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.UserLicenseType;

import java.util.Date;

public class ReadOnlyUserDto extends UserDto implements ReadOnlyDto {

	/**
	 * Takes all state at construction through the UserDto copy constructor. Afterwards, the
	 * overridden setters reject every change.
	 */
	public ReadOnlyUserDto(UserDto user) {
		super(user);
	}

	@Override
	public Object clone() {
		// Returns a UserDto rather than a ReadOnlyUserDto, so the copy accepts setter calls again.
		return new UserDto(this);
	}

	@Override
	public void setId(Integer id) {
		// Each setter in this class has the same body: it throws and leaves all fields unchanged.
		throw new UnsupportedOperationException("ReadOnlyUserDto.setId()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setName()");
	}

	@Override
	public void setActivated(boolean act) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setActivated()");
	}

	@Override
	public void setAddress(String address) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setAddress()");
	}

	@Override
	public void setCity(String city) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setCity()");
	}

	@Override
	public void setCompany(String company) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setCompany()");
	}

	@Override
	public void setCountry(String country) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setCountry()");
	}

	@Override
	public void setDateFormatPattern(String date_fmt) {
		// The date and date-time format patterns are locked as well, so a shared read-only user
		// cannot have its display settings altered by one caller.
		throw new UnsupportedOperationException("ReadOnlyUserDto.setDateFormatPattern()");
	}

	@Override
	public void setDateTimeFormatPattern(String datetime_fmt) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setDateTimeFormatPattern()");
	}

	@Override
	public void setDivisionSize(String divisionSize) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setDivisionSize()");
	}

	@Override
	public void setDownloadLimit(int downloadLimit) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setDownloadLimit()");
	}

	@Override
	public void setEauthid(String v) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setEauthid()");
	}

	@Override
	public void setEmail(String email) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setEmail()");
	}

	@Override
	public void setEmailClient(String emailClient) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setEmailClient()");
	}

	@Override
	public void setFirstName(String firstName) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setFirstName()");
	}

	@Override
	public void setLastName(String lastName) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setLastName()");
	}

	@Override
	public void setKind(UserLicenseType kind) {
		// The license kind cannot be changed through this object. Changing it requires working on
		// a clone.
		throw new UnsupportedOperationException("ReadOnlyUserDto.setKind()");
	}

	@Override
	public void setType(String type) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setType()");
	}

	@Override
	public void setMobile(String mobile) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setMobile()");
	}

	@Override
	public void setPassword(String password) {
		// The password setter throws like all the others. A credential change has to go through an
		// editable UserDto.
		throw new UnsupportedOperationException("ReadOnlyUserDto.setPassword()");
	}

	@Override
	public void setPhone(String phone) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setPhone()");
	}

	@Override
	public void setRegistryDate(Date registryDate) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setRegistryDate()");
	}

	@Override
	public void setScc(String scc) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setScc()");
	}

	@Override
	public void setSkills(String skills) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setSkills()");
	}

	@Override
	public void setSourceOfInterest(String sourceOfInterest) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setSourceOfInterest()");
	}

	@Override
	public void setState(String state) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setState()");
	}

	@Override
	public void setStatus(String status) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setStatus()");
	}

	@Override
	public void setTeamSize(String teamSize) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setTeamSize()");
	}

	@Override
	public void setTimeZonePattern(String tzp) {
		// The time-zone pattern is fixed together with the date patterns above.
		throw new UnsupportedOperationException("ReadOnlyUserDto.setTimeZonePattern()");
	}

	@Override
	public void setTitle(String title) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setTitle()");
	}

	@Override
	public void setZip(String zip) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setZip()");
	}

	@Override
	public void setLanguage(String language) {
		throw new UnsupportedOperationException("ReadOnlyUserDto.setLanguage()");
	}

}
