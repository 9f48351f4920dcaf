/*
 * Holds the settings of one build that belongs to an SCM repository, along with who created it,
 * its last log and its next fire time. The project is not stored but read through the repository,
 * and several Boolean getters report an unset value as false rather than null. isPostCommit
 * combines the status, build-after-commit and delay fields into one test. Builds sort first by
 * repository and then by name, and against other referable types by short description.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Date;

public class BuildDto extends DescribeableDto implements ProjectAwareDto, ReferableDto {
	public static final String INTERWIKI_LINK_TYPE = "BUILD";
	public static final String RUN_BUILD_NIGHTLY = "Y";
	public static final String RUN_BUILD_WITH_TIMER = "N";

	private ScmRepositoryDto repository;
	private Boolean synchronization;
	private String serverRun;
	private Boolean status;
	private String buildFileName;
	private Integer level;
	private String targets;
	private String properties;
	private String classPath;
	private Boolean runStats;
	private Long buildInterval;
	private Boolean buildAfterCommit;
	private Integer delayAfterCommit;
	private Integer successNotificationForumId;
	private Integer failureNotificationForumId;

	private UserDto createdBy;
	private Date createdAt;
	private BuildLogDto lastLog;

	private Date nextFireTime;

	/** {@inheritDoc} */
	@Override
	public ProjectDto getProject() {
		// Derived, not stored: null until a repository is set, and read from the repository on
		// every call, so it follows any change to the repository's project.
		return repository != null ? repository.getProject() : null;
	}

	public ScmRepositoryDto getRepository() {
		return repository;
	}

	public void setRepository(ScmRepositoryDto repository) {
		this.repository = repository;
	}

	public Boolean getSynchronization() {
		return synchronization;
	}

	public void setSynchronization(Boolean synchronization) {
		this.synchronization = synchronization;
	}

	public String getServerRun() {
		return serverRun;
	}

	public void setServerRun(String serverRun) {
		this.serverRun = serverRun;
	}

	public Boolean getStatus() {
		// An unset status reads as FALSE, so callers never see null here even though the field
		// itself may still hold null.
		return this.status != null ? status : Boolean.FALSE;
	}

	public void setStatus(Boolean status) {
		this.status = status;
	}

	public String getBuildFileName() {
		return buildFileName;
	}

	public void setBuildFileName(String buildFileName) {
		this.buildFileName = buildFileName;
	}

	public Integer getLevel() {
		return level;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public String getTargets() {
		return targets;
	}

	public void setTargets(String targets) {
		this.targets = targets;
	}

	public String getProperties() {
		return properties;
	}

	public void setProperties(String properties) {
		this.properties = properties;
	}

	public String getClassPath() {
		return classPath;
	}

	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	public Boolean getRunStats() {
		// Same null-to-FALSE default as getStatus.
		return runStats != null ? runStats : Boolean.FALSE;
	}

	public void setRunStats(Boolean runStats) {
		this.runStats = runStats;
	}

	public Long getBuildInterval() {
		return buildInterval;
	}

	public void setBuildInterval(Long buildInterval) {
		this.buildInterval = buildInterval;
	}

	public Boolean getBuildAfterCommit() {
		// Null reads as FALSE here as well.
		return buildAfterCommit != null ? buildAfterCommit : Boolean.FALSE;
	}

	public void setBuildAfterCommit(Boolean buildAfterCommit) {
		this.buildAfterCommit = buildAfterCommit;
	}

	public Integer getDelayAfterCommit() {
		return delayAfterCommit;
	}

	public void setDelayAfterCommit(Integer delayAfterCommit) {
		this.delayAfterCommit = delayAfterCommit;
	}

	public Integer getSuccessNotificationForumId() {
		return successNotificationForumId;
	}

	public void setSuccessNotificationForumId(Integer successNotificationForumId) {
		this.successNotificationForumId = successNotificationForumId;
	}

	public Integer getFailureNotificationForumId() {
		return failureNotificationForumId;
	}

	public void setFailureNotificationForumId(Integer failureNotificationForumId) {
		this.failureNotificationForumId = failureNotificationForumId;
	}

	public UserDto getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UserDto createdByUser) {
		this.createdBy = createdByUser;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createtAt) {
		this.createdAt = createtAt;
	}

	public BuildLogDto getLastLog() {
		return lastLog;
	}

	public void setLastLog(BuildLogDto lastLog) {
		this.lastLog = lastLog;
	}

	public Date getNextFireTime() {
		return nextFireTime;
	}

	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	public boolean isPostCommit() {
		// True only when status and buildAfterCommit are both TRUE and the delay is a positive
		// number; for example TRUE, TRUE, 0 gives false, and TRUE, TRUE, null also gives false
		// because the null check runs before intValue. It reads the fields directly, and the same
		// null-means-false rule holds as in the getters.
		return (Boolean.TRUE.equals(status) && (Boolean.TRUE.equals(buildAfterCommit)
						&& delayAfterCommit != null && delayAfterCommit.intValue() > 0));
	}

	/** {@inheritDoc} */
	@Override
	public String getShortDescription() {
		// The build name doubles as the short description, which the cross-type branch of
		// compareTo relies on.
		return getName();
	}

	/** {@inheritDoc} */
	@Override
	public String getUrlLink() {
		// Built from the ID by string concatenation, so a build without an ID yields
		// build_id=null.
		return "/proj/build/customize.do?build_id=" + getId();
	}

	/** {@inheritDoc} */
	@Override
	public String getInterwikiLink() {
		// For ID 42 this gives [BUILD:42].
		return "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]";
	}

	/** {@inheritDoc} */
	@Override
	public String getIconUrl() {
		return "/images/entity/build.gif";
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof BuildDto) {
			return equals(this, (BuildDto) obj);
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
		} else if (obj instanceof BuildDto) {
			final BuildDto other = (BuildDto) obj;
			// Repository decides first, so builds group by repository and names only break ties
			// within one.
			if ((result = compare(getRepository(), other.getRepository())) == 0) {
				result = compareNames(this, other);
			}
		} else if (obj instanceof ReferableDto) {
			// compare to any object which is referable
			final ReferableDto other = (ReferableDto) obj;
			// Other referable types are ordered by case-insensitive short description, which for a
			// build is its name.
			result = compareStringIgnoreCase(getShortDescription(), other.getShortDescription());
		} else {
			// Anything else, including null, goes to the superclass ordering.
			result = super.compareTo(obj);
		}
		return result;
	}
}
