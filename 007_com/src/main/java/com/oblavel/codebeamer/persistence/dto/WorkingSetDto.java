package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;

import java.util.Date;

/**
 * A working set of a user: a named selection of projects. A static set holds the projects put into
 * it; the member set of a user stands for the projects the user is a member of.
 */
public class WorkingSetDto extends DescribeableDto {

	/**
	 * Compare types with equals(): the values are Integer objects.
	 */
	public static final Integer STATIC_TYPE = Integer.valueOf(0);
	public static final Integer MEMBER_TYPE = Integer.valueOf(1);

	private Integer type;
	private UserDto user;
	/**
	 * Boxed, so it may be null as well as true or false.
	 */
	private Boolean selected;
	private Date createdAt;

	public WorkingSetDto() {
	}

	/**
	 * Type, user, selection and creation date stay null.
	 */
	public WorkingSetDto(Integer id, String name) {
		super(id, name, null, null);
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public UserDto getUser() {
		return user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public Boolean getSelected() {
		return selected;
	}

	public void setSelected(Boolean selected) {
		this.selected = selected;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}
