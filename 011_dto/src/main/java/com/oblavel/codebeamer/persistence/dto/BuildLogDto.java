/*
 * Records one run of a build: who started it, when it started and ended, its status text and its
 * standard error and output. Project and repository are not stored but reached through the owning
 * build, and the name is composed from the build name and this log's ID. The hash code is the ID,
 * and logs sort by build first.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Date;

public class BuildLogDto extends NamedDto implements ReferableDto, ProjectAwareDto {
	public static final String INTERWIKI_LINK_TYPE = "BUILDLOG";

	private BuildDto build;
	private UserDto startedByUser;
	private Date startDate;
	private Date endDate;
	private String status;
	private String stdErr;
	private String stdOut;

	public BuildDto getBuild() {
		return build;
	}

	public void setBuild(BuildDto build) {
		this.build = build;
	}

	/** {@inheritDoc} */
	@Override
	public ProjectDto getProject() {
		// Both project and repository come through the build and are null while no build is set.
		return build != null ? build.getProject() : null;
	}

	public ScmRepositoryDto getRepository() {
		return build != null ? build.getRepository() : null;
	}

	public UserDto getStartedByUser() {
		return startedByUser;
	}

	public void setStartedByUser(UserDto user) {
		this.startedByUser = user;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getStdErr() {
		return stdErr;
	}

	public void setStdErr(String stdErr) {
		this.stdErr = stdErr;
	}

	public String getStdOut() {
		return stdOut;
	}

	public void setStdOut(String stdOut) {
		this.stdOut = stdOut;
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		// Overrides the inherited name entirely: build nightly with ID 7 gives nightly#7, no build
		// gives #7, and a missing ID gives nightly#null.
		return ( build != null ? build.getName() : "" ) + "#" + getId();
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		return getName();
	}

	/** {@inheritDoc} */
	@Override
	public String getUrlLink() {
		return "/proj/build/showMessages.do?log_id=" + getId();
	}

	/** {@inheritDoc} */
	@Override
	public String getInterwikiLink() {
		return "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]";
	}

	/** {@inheritDoc} */
	@Override
	public String getIconUrl() {
		return "/images/entity/buildlog.gif";
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Uses the ID alone, so every log without an ID hashes to 0.
		return getId() != null ? getId().intValue() : 0;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof BuildLogDto) {
			return equals(this, (BuildLogDto) obj);
		} else {
			return false;
		}
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(Object obj) {
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof BuildLogDto) {
			final BuildLogDto other = (BuildLogDto) obj;
			// Logs of different builds are ordered by their builds; only logs of the same build
			// fall through to the inherited comparison of the two logs.
			if ((result = compare(getBuild(), other.getBuild())) == 0) {
				result = compare(this, other);
			}
		} else if (obj instanceof ReferableDto) {
			// compare to any object which is referable
			final ReferableDto other = (ReferableDto) obj;
			result = compareStringIgnoreCase(getShortDescription(), other.getShortDescription());
		} else {
			result = super.compareTo(obj);
		}
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// For example nightly#7 at <start date>: <status>; an unset start date or status prints as
		// null.
		return getName() + " at " + startDate + ": " + status;
	}
}
