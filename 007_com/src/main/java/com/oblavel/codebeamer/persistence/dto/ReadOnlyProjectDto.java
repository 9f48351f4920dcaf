/*
 * Wraps a ProjectDto so it can be shared without being changed. The constructor passes the source
 * project and its attributes, or an empty attribute map for a null source, to the ProjectDto
 * constructor. Every plain setter, attribute mutator and typed attribute setter here then throws
 * UnsupportedOperationException. To change a project, callers clone it, which returns a plain
 * ProjectDto built from this one rather than another read-only wrapper.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.text.ParseException;
import java.util.Collections;
import java.util.Date;

/**
 * An immutable wrapper for {@link ProjectDto}.
 * 
 */
public class ReadOnlyProjectDto extends ProjectDto implements ReadOnlyDto {

	public ReadOnlyProjectDto(ProjectDto copy) {
		// The null check keeps getAttributes from being called on a null source, which gets
		// EMPTY_MAP instead.
		super(copy, copy != null ? copy.getAttributes() : Collections.EMPTY_MAP);
	}

	/**
	 * Returns the ProjectDto type rather than this class, so the throwing overrides below don't
	 * apply to the clone.
	 */
	@Override
	public ProjectDto clone() {
		return new ProjectDto(this);
	}

	/**
	 * Every override from here to the end of the class throws before changing any state, and none
	 * returns normally. Callers that need to write must do so on a clone, and any new setter added
	 * to ProjectDto needs a matching override here to stay blocked.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setId()");
	}

	@Override
	public void setName(final String name) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setName()");
	}

	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setDescriptionFormat()");
	}

	@Override
	public void setAllowedHost(String allowedHost) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setAllowedHost()");
	}

	@Override
	public void setCategory(String topic) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setCategory()");
	}

	@Override
	public void setCopyright(String copyright) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setCopyright()");
	}

	@Override
	public void setCreatedAt(Date createdAt) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setCreatedAt()");
	}

	@Override
	public void setCreatedBy(UserDto createdBy) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setCreatedBy()");
	}

	@Override
	public void setCreatedFromHost(String createdFromHost) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setCreatedFromHost()");
	}

	@Override
	public void setDefaultMemberRoleId(Integer defaultMemberRole) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setDefaultMemberRoleId()");
	}

	@Override
	public void setDevelopmentLanguage(String developmentLanguage) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setDevelopmentLanguage()");
	}

	/**
	 * The disabled flag and the start, end, creation and modification dates are all fixed like the
	 * other project fields.
	 */
	@Override
	public void setDisabled(Boolean disabled) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setDisabled()");
	}

	@Override
	public void setEndDate(Date endDate) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setEndDate()");
	}

	@Override
	public void setEnvironment(String environment) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setEnvironment()");
	}

	/**
	 * The deprecated group setter is still overridden, so the deprecated path can't be used to
	 * write either.
	 */
	@Deprecated
	@Override
	public void setGroupId(Integer groupId) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setGroupId()");
	}

	@Override
	public void setKeyName(String keyName) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setKeyName()");
	}

	@Override
	public void setLastModifiedAt(Date lastModifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setLastModifiedAt()");
	}

	@Override
	public void setLastModifiedBy(UserDto lastModifiedBy) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setLastModifiedBy()");
	}

	@Override
	public void setMountPoint(String mountPont) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setMountPoint()");
	}

	@Override
	public void setNatureLanguage(String natureLanguage) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setNatureLanguage()");
	}

	@Override
	public void setObjectId(Integer objectId) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setObjectId()");
	}

	/**
	 * setPassword throws like the rest, so no password can be set through this wrapper.
	 */
	@Override
	public void setPassword(String password) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setPassword()");
	}

	@Override
	public void setPropagation(String propagation) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setPropagation()");
	}

	@Override
	public void setStartDate(Date startDate) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setStartDate()");
	}

	/**
	 * Both the String status setter and the Boolean status1 setter are blocked; neither leaves a
	 * writable status.
	 */
	@Override
	public void setStatus(String status) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setStatus()");
	}

	@Override
	public void setStatus1(Boolean status1) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setStatus1()");
	}

	@Override
	public void setUnusedBlb1(String unusedBlb1) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setUnusedBlb1()");
	}

	@Override
	public void setUnusedVchr1(String unusedVchr1) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setUnusedVchr1()");
	}

	@Override
	public void setUserName(String userName) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setUserName()");
	}

	@Override
	public void setVersion(Integer version) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setVersion()");
	}

	@Override
	public void setVirtualHost(String virtualHost) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setVirtualHost()");
	}

	@Override
	public void setTrackerHomepageId(Integer trackerHomepageId) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setTrackerHomepageId()");
	}

	@Override
	public void setWikiHomepageId(Integer wikiPageId) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setWikiHomepageId()");
	}

	/**
	 * setAttribute and clearAttribute return Object yet never return, so the attribute map passed
	 * in at construction can't be changed through them.
	 */
	@Override
	public Object setAttribute(String name, Object value) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setAttribute()");
	}

	@Override
	public Object clearAttribute(String name) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.clearAttribute()");
	}

	/**
	 * The typed setters for String, Boolean, Integer, Double and Date values are each overridden,
	 * so no typed path to the attributes stays open.
	 */
	@Override
	public String setString(final String name, final String value) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setString()");
	}

	@Override
	public Boolean setBoolean(final String name, final Boolean value) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setBoolean()");
	}

	@Override
	public Integer setInteger(final String name, final Integer value) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setInteger()");
	}

	@Override
	public Double setDouble(final String name, final Double value) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setDouble()");
	}

	/**
	 * The declared ParseException is never thrown here, since the body throws
	 * UnsupportedOperationException first. Code calling through this declared type still has to
	 * handle it.
	 */
	@Override
	public Date setDate(final String name, final Date value) throws ParseException {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setDate()");
	}

	/**
	 * The license and the last sync time are fixed like every other project field.
	 */
	@Override
	public void setLicense(ProjectLicense license) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setLicense()");
	}

	@Override
	public void setLastSyncAt(Date lastSyncAt) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setLastSyncAt()");
	}
}
