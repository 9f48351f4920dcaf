package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IndexableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Date;

/**
 * The build DTO class, it collects the configuration data of a build.
 *
 */
public class BuildDto extends DescribeableDto implements ProjectAwareDto, ReferableDto, IndexableDto {

	public  static final String RUN_BUILD_WITH_TIMER = "N";
	public  static final String RUN_BUILD_NIGHTLY = "Y";

	/**
	 * The interwiki link type of builds.
	 */
	public static final String INTERWIKI_LINK_TYPE = "BUILD";

	private ProjectDto project;
	private Boolean synchronization;
	private String serverRun;

	/** Enables/disables the build.*/
	private Boolean status;

	private String buildFileName;
	private Integer level;
	private String targets;

	private String properties;
	private String classPath;

	private Boolean runStats;
	private Long buildInterval;

	private Boolean buildAfterCommit; // enables/disables build to be triggered after commit
	private Integer delayAfterCommit; // used to defer build after commit

	private Integer successNotificationForumId;
	private Integer failureNotificationForumId;

	private UserDto createdBy;
	private Date createdAt;

	private boolean indexed;

	/** Last log of this build. */
	private BuildLogDto lastLog;

	/** The next fire time for this build. May be null. */
	private Date nextFireTime;

	public ProjectDto getProject() {
		return project;
	}
	public void setProject(ProjectDto project) {
		this.project = project;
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
		return status;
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
		return runStats;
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
		return buildAfterCommit;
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
	public boolean isIndexed() {
		return indexed;
	}
	public void setIndexed(boolean indexed) {
		this.indexed = indexed;
	}
	/**
	 * Returns the last log of this build or null.
	 */
	public BuildLogDto getLastLog() {
		return lastLog;
	}
	/**
	 * Sets the last log of this build.
	 */
	public void setLastLog(BuildLogDto lastLog) {
		this.lastLog = lastLog;
	}

	/**
	 * Returns the next fire time for this build.
	 * May be null.
	 */
	public Date getNextFireTime() {
		return nextFireTime;
	}
	/**
	 * Sets the next fire time for this build.
	 */
	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}

	/**
	 * True only for an enabled build with post-commit triggering and a positive delay; null in any
	 * of these counts as false.
	 */
	public boolean isPostCommit() {
		return Boolean.TRUE.equals(status) && Boolean.TRUE.equals(buildAfterCommit) 
					&& (delayAfterCommit != null && delayAfterCommit.intValue() > 0);
	}

	/**
	 * Returns the short description of this object.
	 */
	@Override
	public String getShortDescription() {
		return getName();
	}

	/**
	 * Returns the relative URL to page which displays this object.
	 */
	@Override
	public String getUrlLink() {
		return "/proj/build/customize.do?build_id=" + getId();
	}

	/**
	 * Returns the interwiki link for this object.
	 */
	@Override
	public String getInterwikiLink() {
		// For example, id 42 gives "[BUILD:42]".
		return '[' + INTERWIKI_LINK_TYPE + ':' + getId() + ']';
	}

	/**
	 * Returns the URL and filename of the icon of this DTO.
	 */
	@Override
	public String getIconUrl() {
		return "/images/entity/build.gif";
	}

	/**
	 * Tests build equality.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof BuildDto) {
			// Delegates to the base equality helper, so two builds match by identity rules there,
			// not by all fields.
			return equals(this, (BuildDto) obj);
		}
		else {
			return false;
		}
	}

	/**
	 * Compares against any object.
	 */
	@Override
	public int compareTo(Object obj) {
		// Builds sort first by project, then by name within the same project.
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof BuildDto) {
			BuildDto other = (BuildDto) obj;
			result = compare(getProject(), other.getProject());

			//
			// Within the same project, compared by names.
			//
			if (result == 0) {
				result = compareNames(this, other);
			}
		} else if (obj instanceof ReferableDto) {
			ReferableDto other = (ReferableDto) obj;
			result = compareStringIgnoreCase(getShortDescription(), other.getShortDescription());
		} else {
			// Objects of any other kind fall back to the superclass ordering.
			result = super.compareTo(obj);
		}
		return result;
	}
}
