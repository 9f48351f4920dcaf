/*
 * Wraps a ProjectDto so that project data can be handed out for reading while any attempt to
 * change it fails fast. The constructor passes the source project to the ProjectDto copy
 * constructor. Each setter overridden below throws UnsupportedOperationException and leaves the
 * object unchanged, whatever the argument. Because the class is still a ProjectDto, it fits any
 * code that accepts a project, and only a blocked write shows that it is read-only. A caller who
 * needs to edit should call clone(), which yields an ordinary ProjectDto built from this instance.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Date;

/**
 * A read-only ProjectDto data object. All data modification request will throw
 * UnsupportedOperationException.
 * 
 */
public class ReadOnlyProjectDto extends ProjectDto implements ReadOnlyDto {

	/**
	 * State is taken wholly from the parent copy constructor. Read-only behaviour comes only from
	 * the overrides that follow.
	 */
	public ReadOnlyProjectDto(ProjectDto project) {
		super(project);
	}
	
	/**
	 * Returns a new ProjectDto rather than a ReadOnlyProjectDto, so the copy is writable. Callers
	 * that need to modify a project received in read-only form go through this.
	 */
	@Override
	public Object clone() {
		return new ProjectDto(this);
	}
	
	/**
	 * These messages carry only the class and method name, with no "not allowed" text as in the
	 * layout label wrapper. Code that matches on the message must expect this format.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setId()");
	}

	@Override
	public void setName(String name) {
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

	/**
	 * Blocks replacing the creator reference held by this project. It has no effect on the UserDto
	 * object that reference points to.
	 */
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

	@Override
	public void setGroupId(Integer groupId) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setGroupId()");
	}

	@Override
	public void setHomePage(String homepage) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setHomePage()");
	}

	/**
	 * setIndexed takes a primitive boolean, while setDisabled above takes a Boolean. Both are
	 * rejected the same way.
	 */
	@Override
	public void setIndexed(boolean indexed) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setIndexed()");
	}

	@Override
	public void setKeyName(String keyName) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setKeyName()");
	}

	@Override
	public void setMountPoint(String mountPont) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setMountPoint()");
	}

	@Override
	public void setNatureLanguage(String natureLanguage) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setNatureLanguage()");
	}

	/**
	 * The password, like every other overridden field, cannot be changed through this wrapper. A
	 * writable clone is needed first.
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

	@Override
	public void setStatus(String status) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setStatus()");
	}

	@Override
	public void setStatus1(String status1) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setStatus1()");
	}

	@Override
	public void setSyncOptions(String syncOptions) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setSyncOptions()");
	}

	@Override
	public void setTopDirectory(String topDirectory) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setTopDirectory()");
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
	public void setVirtualHost(String virtualHost) {
		throw new UnsupportedOperationException("ReadOnlyProjectDto.setVirtualHost()");
	}

}
