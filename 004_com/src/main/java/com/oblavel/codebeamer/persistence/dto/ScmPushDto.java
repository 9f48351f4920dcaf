/*
 * Describes a push to an SCM repository. The push time and submitter are kept by the comment base
 * class, and the submitter name is stored in the inherited name field. The project is resolved
 * through the repository. A push is referenced as "[PUSH:id]", which also serves as its short
 * description, and its URL is "/push/id".
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Date;

/**
 * A push event to an SCM repository.
 *
 */
public class ScmPushDto extends AbstractCommentDto implements ReferableDto, ProjectAwareDto {
	public static final String INTERWIKI_LINK_TYPE = "PUSH";
	public static final String RESTFUL_URL_PREFIX = "/push/";

	private ScmRepositoryDto repository;

	public ScmPushDto() {
		super();
	}

	public ScmPushDto(final ScmRepositoryDto repository, final Date pushedAt, final UserDto submitter, final String submitterName) {
		// The push time and submitter go to the base class, and the two trailing base arguments
		// are left null.
		super(pushedAt, submitter, submitterName, null, null);
		this.repository = repository;
	}

	/**
	 * Accepts null. The repository reference is shared with the source push, not copied.
	 */
	public ScmPushDto(final ScmPushDto push) {
		super(push);
		if (push != null) {
			this.repository = push.getRepository();
		}
	}

	@Override
	public ProjectDto getProject() {
		return this.repository != null ? this.repository.getProject() : null;
	}

	public ScmRepositoryDto getRepository() {
		return repository;
	}

	public void setRepository(ScmRepositoryDto repository) {
		this.repository = repository;
	}

	/**
	 * @return the name of the user who pushed these changes.
	 */
	public String getSubmitterName() {
		// The submitter name and the inherited name are the same field.
		return getName();
	}

	/**
	 * Set the submitter name of the push.
	 * @param submitterName the name of the user who pushed these changes
	 */
	public void setSubmitterName( String submitterName)
	{
		setName( submitterName);
	}

	public String getShortDescription() {
		return getInterwikiLink();
	}

	public String getUrlLink() {
		return RESTFUL_URL_PREFIX + getId();
	}

	public String getInterwikiLink() {
		return "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]";
	}

	public String getIconUrl() {
		return "/images/push-url.gif";
	}

	@Override
	public int hashCode() {
		// XORs a constant with the id, so a null id hashes to 27143 and id 1 hashes to 27142.
		return 27143 ^ (getId() != null ? getId().intValue() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if(this == obj) {
			return true;
		}

		if(obj instanceof ScmPushDto) {
			// Only other pushes can be equal; the comparison is done by the inherited equals
			// helper.
			return equals(this, (ScmPushDto)obj);
		}

		return false;
	}
}
