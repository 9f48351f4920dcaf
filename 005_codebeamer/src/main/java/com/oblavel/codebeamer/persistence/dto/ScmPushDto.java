/*
 * Represents a push as a comment-style entity bound to a repository, from which it takes its
 * project, with the submitter name kept in the inherited name field. Link, URL and icon are fixed
 * formats built from the id, and hashing uses only the id.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Date;

@Deprecated
public class ScmPushDto extends AbstractCommentDto implements ReferableDto, ProjectAwareDto{
	public static final String INTERWIKI_LINK_TYPE = "PUSH";
	public static final String RESTFUL_URL_PREFIX = "/push/";

	private ScmRepositoryDto repository;

	public ScmPushDto() {
		super();
	}

	public ScmPushDto(ScmRepositoryDto repository, Date submittedAt, UserDto submitter, String submitterName) {
		super(submittedAt, submitter, submitterName, null, null);
		this.repository = repository;
	}

	/** Creates a copy of the given source. */
	public ScmPushDto(ScmPushDto push) {
		super(push);
		if (push != null) {
			repository = push.getRepository();
		}
	}

	@Override
	public ProjectDto getProject() {
		// Without a repository there is no project.
		return repository!=null ? repository.getProject() : null;
	}

	public ScmRepositoryDto getRepository() {
		return repository;
	}

	public void setRepository(ScmRepositoryDto repository) {
		this.repository = repository;
	}

	public String getSubmitterName() {
		return getName(); // getName<-->setName
	}

	public void setSubmitterName(String submitterName) {
		setName(submitterName); // getName<-->setName
	}

	@Override
	public String getShortDescription() {
		return getInterwikiLink();
	}

	@Override
	public String getUrlLink() {
		return RESTFUL_URL_PREFIX + getId();
	}

	@Override
	public String getInterwikiLink() {
		// For id 7 this gives "[PUSH:7]", and getUrlLink gives "/push/7".
		return "[" + INTERWIKI_LINK_TYPE + ":" + (getId()) + "]";
	}

	@Override
	public String getIconUrl() {
		return "/images/push-url.gif";
	}

	@Override
	public int hashCode() {
		// A null id hashes to the bare constant, so every unsaved push lands in the same bucket.
		return 0x6a07 ^ (getId() != null ? getId().intValue() : 0);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		// Objects of any other type are never equal; two pushes are compared by the inherited
		// two-argument equals.
		if (obj instanceof ScmPushDto) {
			return equals(this, (ScmPushDto)obj);
		}
		return false;
	}

}
