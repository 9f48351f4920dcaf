/*
 * NavigationHistoryDto records a user's visit to an entity: who, when, in which project and of
 * what exact type, with the entity id and version kept in the inherited id and version.
 * setEntityTypeId keeps the exact subtype while also setting the inherited generic type id,
 * folding issue subtypes into 9 and artifact subtypes into 5. Equality and hashing combine the
 * user with the superclass values.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * DTOtype for entity (task,...) navigations
 */
public class NavigationHistoryDto extends VersionReferenceDto<ReferableDto> {

	public static final int FORUM = 4;
	public static final int FORUM_POST = 11;
	public static final int CONFIG_ITEM = 50;
	public static final int REPORT = 51;
	public static final int WIKIPAGE = 52;
	public static final int CHAT = 53;

	/**
	 * Artifact subtypes (5, REPORT, WIKIPAGE, 55: saved queries) that setEntityTypeId stores under
	 * the generic type 5.
	 */
	public static final List<Integer> ARTIFACTS = Collections.unmodifiableList(Arrays.asList(5, REPORT, WIKIPAGE, 55));
	/**
	 * Issue subtypes (9, CONFIG_ITEM, FORUM_POST) that setEntityTypeId stores under the generic
	 * type 9.
	 */
	public static final List<Integer> ISSUES = Collections.unmodifiableList(Arrays.asList(9, CONFIG_ITEM, FORUM_POST));

	/** user performed the navigation. */
	private UserDto user;

	/** date of navigation */
	private Date date;

	/** project id. */
	private Integer projectId;

	/** entity type id. */
	private Integer entityTypeId;

	public NavigationHistoryDto() {
	}

	/**
	 * Goes through the setters so that the entity type mapping is applied here too.
	 */
	public NavigationHistoryDto(UserDto user, Date date, Integer projectId, Integer entityTypeId, Integer entityId, Integer version) {
		setUser(user);
		setDate(date);
		setProjectId(projectId);
		setEntityTypeId(entityTypeId);
		setEntityId(entityId);
		setVersion(version);
	}

	public UserDto getUser() {
		return this.user;
	}

	public void setUser(UserDto user) {
		this.user = user;
	}

	public Date getDate() {
		return this.date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public Integer getProjectId() {
		return this.projectId;
	}

	public void setProjectId(Integer projectId) {
		this.projectId = projectId;
	}

	public Integer getEntityTypeId() {
		return this.entityTypeId;
	}

	public void setEntityTypeId(Integer entityTypeId) {
		// For example, 51 (REPORT) is in ARTIFACTS, so the generic type becomes 5 while
		// entityTypeId keeps 51. A type in neither list, or null, is passed through unchanged.
		Integer typeId = entityTypeId;
		if (entityTypeId != null) {
			if (ISSUES.contains(entityTypeId)) {
				typeId = 9;
			} else if (ARTIFACTS.contains(entityTypeId)) {
				typeId = 5;
			}
		}
		// set the generic typeId, mapping issue and artifact subtypes to their base type
		setTypeId(typeId);
		this.entityTypeId = entityTypeId;
	}

	public Integer getEntityId() {
		return this.getId();
	}

	public void setEntityId(Integer entityId) {
		this.setId(entityId);
	}

	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof NavigationHistoryDto) {
			NavigationHistoryDto other = (NavigationHistoryDto) obj;
			// Date, project and entity type id are not compared here.
			return equals(this.user, other.getUser()) && super.equals(other);
		}

		return false;
	}

	public int hashCode() {
		// A null user contributes 0, so two navigations without a user hash the same as their
		// superclass part.
		return super.hashCode() ^ (null == this.user ? 0 : this.user.hashCode());
	}
}
