/*
 * Represents one SCM changeset on top of AbstractCommentDto. The revision is kept in the inherited
 * name, and the message is kept in the inherited description, so getRevision, getMessage and
 * getShortDescription read base fields instead of their own state. It also holds the owning
 * project, the submitter, the repository, and two sets: linked tracker items and changed files.
 * The web link, interwiki link and icon are built from the id, the project and the revision. clone
 * gives the copy its own set instances. compareTo orders changesets by project, then by submission
 * date and id in reverse.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Set;
import java.util.TreeSet;

/**
 * SCM ChangeSet.
 */
public class ScmChangeSetDto extends AbstractCommentDto implements ProjectAwareDto, ReferableDto {

	/**
	 * Base path that getUrlLink extends with the project id and the revision as query parameters.
	 */
	public static final String SCM_REVISION_BASE_URL = "/proj/sources/sccBrowseCommits.do";

	public static final String INTERWIKI_LINK_TYPE = "COMMIT";

	private String submitterName;

	private String repository;

	private String tag;

	private String state;

	private String scmTask;

	private ProjectDto project;

	private Set<TrackerItemDto> trackerItems;

	private Set<ScmChangeFileDto> changeFiles;

	/**
	 * Clone this DTO. The collections are copied too.
	 *
	 * @see Object#clone()
	 */
	@Override
	public Object clone() {
		// super.clone copies fields shallowly, so without the two steps below the copy and the
		// original would share the same set objects. The new TreeSets use natural ordering, and
		// the elements themselves stay shared.
		ScmChangeSetDto copy = (ScmChangeSetDto) super.clone();
		if (trackerItems != null) {
			copy.trackerItems = new TreeSet<>(trackerItems);
		}
		if (this.changeFiles != null) {
			copy.changeFiles = new TreeSet<>(this.changeFiles);
		}
		return copy;
	}

	@Override
	public ProjectDto getProject() {
		return project;
	}

	@Override
	public void setProject(ProjectDto project) {
		this.project = project;
	}

	public String getSubmitterName() {
		return submitterName;
	}

	public void setSubmitterName(String userName) {
		this.submitterName = userName;
	}

	/**
	 * The changeset message is the description.
	 */
	public String getMessage() {
		return getDescription();
	}

	public String getRepository() {
		return repository;
	}

	public void setRepository(String repository) {
		this.repository = repository;
	}

	/**
	 * The revision is stored as the name.
	 */
	public String getRevision() {
		return getName();
	}

	/**
	 * The revision is stored as the name.
	 */
	public void setRevision(String revision) {
		this.setName(revision);
	}

	/**
	 * @see ScmChangeSetDto#tag
	 */
	public String getTag() {
		return tag;
	}

	/**
	 * @see ScmChangeSetDto#tag
	 */
	public void setTag(String tag) {
		this.tag = tag;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public String getScmTask() {
		return scmTask;
	}

	public void setScmTask(String sccTask) {
		this.scmTask = sccTask;
	}

	/**
	 * Lazily creates an empty sorted set, so this getter never returns null. getTrackerItems, by
	 * contrast, returns its field as stored and can return null.
	 */
	public Set<ScmChangeFileDto> getChangeFiles() {
		if (changeFiles == null) {
			changeFiles = new TreeSet<ScmChangeFileDto>();
		}

		return changeFiles;
	}

	public void setChangeFiles(Set<ScmChangeFileDto> changeFiles) {
		this.changeFiles = changeFiles;
	}

	/**
	 * 
	 * @return all linked tracker items
	 */
	public Set<TrackerItemDto> getTrackerItems() {
		return trackerItems;
	}

	/**
	 * Sets all linked tracker items
	 * 
	 * @param trackerItems
	 */
	public void setTrackerItems(Set<TrackerItemDto> trackerItems) {
		this.trackerItems = trackerItems;
	}

	@Override
	public String getIconUrl() {
		return "/images/entity/sourcefile.gif";
	}

	@Override
	public String getInterwikiLink() {
		// For id 42 this gives "[COMMIT:42]".
		return "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]";
	}

	@Override
	public String getShortDescription() {
		return getDescription();
	}

	@Override
	public String getUrlLink() {
		// For project id 5 and revision "abc" this gives
		// "/proj/sources/sccBrowseCommits.do?proj_id=5&revision=abc". A null project throws
		// NullPointerException.
		return SCM_REVISION_BASE_URL + "?proj_id=" + getProject().getId() + "&revision=" + getRevision();
	}

	public String toString() {
		return "[" + getId() + "] " + getDescription();
	}

	@Override
	public int compareTo(Object obj) {
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof ScmChangeSetDto) {
			ScmChangeSetDto other = (ScmChangeSetDto) obj;
			// Project is compared first. Dates and ids are then compared with the other object as
			// the first argument, so within one project the order runs opposite to that of
			// compareDates and compareInteger.
			if ((result = IdentifiableDto.compare(this.getProject(), other.getProject())) == 0) {
				if ((result = compareDates(other.getSubmittedAt(), this.getSubmittedAt())) == 0) {
					result = compareInteger(other.getId(), this.getId());
				}
			}

		} else {
			result = super.compareTo(obj);
		}

		return result;
	}

}
