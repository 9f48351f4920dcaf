package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Date;

/**
 * Represents the properties of a build configuration.
 */
public class BuildDto extends DescribeableDto implements ProjectAwareDto, ReferableDto {

	/**
	 * Link type of the builds of a project.
	 */
	public static final String INTERWIKI_LINK_TYPE = "BUILD";

	/** Run the build nightly. */
	public static final String RUN_BUILD_NIGHTLY = "Y";

	/** Run the build with timer. */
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

	/**
	 * @return the {@link ProjectDto} containing of the build
	 */
	public ProjectDto getProject() {
		// The project comes only through the repository; without one the build has no project.
		return repository != null ? repository.getProject() : null;
	}

	/**
	 * @return the related {@link ScmRepositoryDto}.
	 */
	public ScmRepositoryDto getRepository() {
		return repository;
	}

	/**
	 * Sets the corresponding SCM repository.
	 * @param scmRepository the new SCM repository to set
	 */
	public void setRepository(ScmRepositoryDto scmRepository) {
		this.repository = scmRepository;
	}

	/**
	 * Returns the synchronization flag.
	 * @return the synchronization flag
	 */
	public Boolean getSynchronization() {
		return synchronization;
	}

	/**
	 * Set synchronization flag.
	 * @param synchronization the synchronization to set
	 */
	public void setSynchronization(Boolean synchronization) {
		this.synchronization = synchronization;
	}

	/**
	 * Returns the serverRun.
	 * @return the serverRun
	 */
	public String getServerRun() {
		return serverRun;
	}

	/**
	 * Sets the serverRun to set.
	 * @param serverRun the serverRun to set
	 */
	public void setServerRun(String serverRun) {
		this.serverRun = serverRun;
	}

	/**
	 * Returns active if true.
	 * @return the active status
	 */
	public Boolean getStatus() {
		// A null status reads as inactive.
		return (status != null) ? status : Boolean.FALSE;
	}

	/**
	 * Sets the active status.
	 * @param status the active status to set
	 */
	public void setStatus(Boolean status) {
		this.status = status;
	}

	/**
	 * Return the buildFileName.
	 * @return the buildFileName
	 */
	public String getBuildFileName() {
		return buildFileName;
	}

	/**
	 * Sets the buildFileName.
	 * @param buildFileName the buildFileName to set
	 */
	public void setBuildFileName(String buildFileName) {
		this.buildFileName = buildFileName;
	}

	/**
	 * Return the level of log depth.
	 * @return the level of log depth
	 */
	public Integer getLevel() {
		return level;
	}

	/**
	 * Sets the level of log depth.
	 * @param level the level of log depth to set
	 */
	public void setLevel(Integer level) {
		this.level = level;
	}

	/**
	 * Returns the name of targets to build.
	 * @return the targets
	 */
	public String getTargets() {
		return targets;
	}

	/**
	 * Sets the name of targets to build.
	 * @param targets the targets to set
	 */
	public void setTargets(String targets) {
		this.targets = targets;
	}

	/**
	 * Returns the command separated properties.
	 * @return the command separated properties
	 */
	public String getProperties() {
		return properties;
	}

	/**
	 * Sets the command separated properties.
	 * @param properties the command separated properties to set
	 */
	public void setProperties(String properties) {
		this.properties = properties;
	}

	/**
	 * Return the CLASSPATH to the scripts.
	 * @return the CLASSPATH to the scripts
	 */
	public String getClassPath() {
		return classPath;
	}

	/**
	 * Sets the CLASSPATH to the scripts.
	 * @param classPath the CLASSPATH to the scripts to set
	 */
	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	/**
	 * @return the runStats flag
	 */
	public Boolean getRunStats() {
		return (runStats != null) ? runStats : Boolean.FALSE;
	}

	/**
	 * @param status the runStats flag to set
	 */
	public void setRunStats(Boolean status) {
		this.runStats = status;
	}

	/**
	 * Returns the build interval.
	 * @return the build interval
	 */
	public Long getBuildInterval() {
		return buildInterval;
	}

	/**
	 * Sets the build interval.
	 * @param buildInterval the build interval to set
	 */
	public void setBuildInterval(Long buildInterval) {
		this.buildInterval = buildInterval;
	}

	/**
	 * Returns {@code true} if the build is running after each commit to the repository.
	 * @return the buildAfterCommit
	 */
	public Boolean getBuildAfterCommit() {
		return (buildAfterCommit != null) ? buildAfterCommit : Boolean.FALSE;
	}

	/**
	 * Sets the {@code true} to run the build after each commit.
	 * @param buildAfterCommit the buildAfterCommit to set
	 */
	public void setBuildAfterCommit(Boolean buildAfterCommit) {
		this.buildAfterCommit = buildAfterCommit;
	}

	/**
	 * Returns the delay after commit.
	 * @return the delay after commit
	 */
	public Integer getDelayAfterCommit() {
		return delayAfterCommit;
	}

	/**
	 * Sets the delay after commit.
	 * @param delayAfterCommit the delay to set
	 */
	public void setDelayAfterCommit(Integer delayAfterCommit) {
		this.delayAfterCommit = delayAfterCommit;
	}

	/**
	 * @return the successNotificationForumId
	 */
	public Integer getSuccessNotificationForumId() {
		return successNotificationForumId;
	}

	/**
	 * @param successNotificationForumId the successNotificationForumId to set
	 */
	public void setSuccessNotificationForumId(Integer successNotificationForumId) {
		this.successNotificationForumId = successNotificationForumId;
	}

	/**
	 * @return the failureNotificationForumId
	 */
	public Integer getFailureNotificationForumId() {
		return failureNotificationForumId;
	}

	/**
	 * @param failureNotificationForumId the failureNotificationForumId to set
	 */
	public void setFailureNotificationForumId(Integer failureNotificationForumId) {
		this.failureNotificationForumId = failureNotificationForumId;
	}

	/**
	 * @return the createdBy
	 */
	public UserDto getCreatedBy() {
		return createdBy;
	}

	/**
	 * @param createdByUser the {@link UserDto} to set
	 */
	public void setCreatedBy(UserDto createdByUser) {
		this.createdBy = createdByUser;
	}

	/**
	 * @return the createdAt
	 */
	public Date getCreatedAt() {
		return createdAt;
	}

	/**
	 * @param createtAt the createdAt to set
	 */
	public void setCreatedAt(Date createtAt) {
		this.createdAt = createtAt;
	}

	/**
	 * Returns the last {@link BuildLogDto}.
	 * @return the last {@link BuildLogDto}.
	 */
	public BuildLogDto getLastLog() {
		return lastLog;
	}

	/**
	 * Sets the last {@link BuildLogDto}.
	 * @param lastLog the last {@link BuildLogDto}.
	 */
	public void setLastLog(BuildLogDto lastLog) {
		this.lastLog = lastLog;
	}

	/**
	 * @return the nextFireTime
	 */
	public Date getNextFireTime() {
		return nextFireTime;
	}

	/**
	 * @param nextFireTime the nextFireTime to set
	 */
	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	/**
	 * Returns {@code true} if the build is active and runs after each commit with a positive delay.
	 * @return {@code true} if the build is running after each commit to the repository
	 */
	public boolean isPostCommit() {
		// Uses the raw fields, so null values count as false and a zero or null delay disables
		// post-commit runs.
		return Boolean.TRUE.equals(status)
				&& Boolean.TRUE.equals(buildAfterCommit)
				&& delayAfterCommit != null && delayAfterCommit.intValue() > 0;
	}

	public String getShortDescription() {
		return getName();
	}

	public String getUrlLink() {
		return "/proj/build/customize.do?build_id=" + getId();
	}

	public String getInterwikiLink() {
		return "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]";
	}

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
		// Unrelated non-referable objects fall to the base comparison; -1 is only the initial
		// value.
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof BuildDto) {
			final BuildDto other = (BuildDto) obj;
			//Note: first compare SCM repositories!
			if ((result = compare(getRepository(), other.getRepository())) == 0) {
				result = compareNames(this, other);
			}
		} else if (obj instanceof ReferableDto) {
			final ReferableDto other = (ReferableDto) obj;
			// Against other referable kinds, ordering is by short description ignoring case.
			result = compareStringIgnoreCase(getShortDescription(), other.getShortDescription());
		} else {
			result = super.compareTo(obj);
		}
		return result;
	}
}
