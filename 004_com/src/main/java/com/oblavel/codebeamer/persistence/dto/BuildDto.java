package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Date;

/**
 * Transfer object storing information about the ScmBuild.
 *
 */
public class BuildDto extends DescribeableDto implements ProjectAwareDto, ReferableDto {
	
	public static final String INTERWIKI_LINK_TYPE = "BUILD";
	
	/**
	 * Values stored in serverRun to choose between a nightly run and a timer-driven run.
	 */
	public static final String RUN_BUILD_NIGHTLY = "Y";
	public static final String RUN_BUILD_WITH_TIMER = "N";
	
	/** repository (mapped). */
	private ScmRepositoryDto repository;
	
	/** displays, that repository is synchronized. */
	private Boolean synchronization;
	
	/** defines, how the build is run (daily/periodically) */
	private String serverRun;
	
	/** build status (active/inactive). */
	private Boolean status;
	
	/** name of the build script file. */
	private String buildFileName;
	
	/** level. */
	private Integer level;
	
	/** build targets. */
	private String targets;
	
	/** build properties. */
	private String properties;
	
	/** class path. */
	private String classPath;
	
	/** indicates, that charts should be generated out of results. */
	private Boolean runStats;
	
	/** build interval */
	private Long buildInterval;
	
	/** indicates, if the build should be triggered automatically */
	private Boolean buildAfterCommit;
	
	/** indicates, after how much time the build should be started automatically	 */
	private Integer delayAfterCommit;
	
	private Integer successNotificationForumId;
	private Integer failureNotificationForumId;
	
	/** user performing creation (read-only). */
	private UserDto createdBy;
	
	/** create date (read-only). */
	private Date createdAt;
	
	/** last build log entry */
	private BuildLogDto lastLog;
	
	/** next fire time of timer */
	private Date nextFireTime;
	
	/**
	 * Creates new instance. Leaves struct elements empty
	 */
	public BuildDto() {
		super();
	}
	
	/**
	 * Get the project of the mapped repository.
	 * 
	 * @return project reference. May be null.
	 */
	@Override
	public ProjectDto getProject() {
		// A build has no project of its own; it is derived from the repository and is null without
		// one.
		return (this.repository != null) ? this.repository.getProject() : null;
	}
	
	/**
	 * Get a reference to mapped repository.
	 * 
	 * @return repo reference.
	 */
	public ScmRepositoryDto getRepository() {
		return this.repository;
	}
	
	/**
	 * Assign a new repository reference.
	 * 
	 * @param repository repository reference to map.
	 */
	public void setRepository(ScmRepositoryDto repository) {
		this.repository = repository;
	}
	
	/**
	 * Get the synchronization flag.
	 * 
	 * @return synchronization flag
	 */
	public Boolean getSynchronization() {
		return synchronization;	
	}
	
	/**
	 * Changes synchronization flag.
	 * 
	 * @param synchronization new synchronization flag
	 */
	public void setSynchronization(Boolean synchronization) {
		this.synchronization = synchronization;
	}
	
	/**
	 * Get the type of build run (daily/periodically)
	 * 
	 * @return the run type flag.
	 */
	public String getServerRun() {
		return serverRun;
	}
	
	/**
	 * Changes the type of build run (daily/periodically)
	 * 
	 * @param runType the new run type flag
	 */
	public void setServerRun(String runType) {
		this.serverRun = runType;
	}
	
	/**
	 * Get the active flag.
	 * 
	 * @return <code>true</code> if this is an active build.
	 */
	public Boolean getStatus() {
		return status;
	}
	
	/**
	 * Changes the active flag on this build.
	 * 
	 * @param status the new active flag
	 */
	public void setStatus(Boolean status) {
		this.status = status;
	}
	
	/**
	 * Get the name of the file used for running the associated build.
	 * 
	 * @return the build file name.
	 */
	public String getBuildFileName() {
		return buildFileName;
	}
	
	/**
	 * Changes build file name.
	 * 
	 * @param buildFileName new build file name.
	 */
	public void setBuildFileName(String buildFileName) {
		this.buildFileName = buildFileName;
	}

	/**
	 * Get build level.
	 * 
	 * @return level
	 */
	public Integer getLevel() {
		return level;
	}

	/**
	 * Changes build level.
	 * 
	 * @param level the new level.
	 */
	public void setLevel(Integer level) {
		this.level = level;
	}

	/**
	 * Get build targets.
	 * 
	 * @return the build targets.
	 */
	public String getTargets() {
		return targets;
	}

	/**
	 * Changes build targets.
	 * 
	 * @param targets the new build targets
	 */
	public void setTargets(String targets) {
		this.targets = targets;
	}

	/**
	 * Get build properties.
	 * 
	 * @return build properties.
	 */
	public String getProperties() {
		return properties;
	}

	/**
	 * Changes build properties.
	 * 
	 * @param properties new build properties.
	 */
	public void setProperties(String properties) {
		this.properties = properties;
	}

	/**
	 * Get build classpath.
	 * 
	 * @return classpath.
	 */
	public String getClassPath() {
		return classPath;
	}

	/**
	 * Changes build classpath.
	 * 
	 * @param classPath new classpath.
	 */
	public void setClassPath(String classPath) {
		this.classPath = classPath;
	}

	/**
	 * Get the gather statistics flag.
	 * 
	 * @return flag.
	 */
	public Boolean getRunStats() {
		return runStats;
	}

	/**
	 * Changes the gather statistics flag.
	 * 
	 * @param runStats new statistics flag.
	 */
	public void setRunStats(Boolean runStats) {
		this.runStats = runStats;
	}
	
	/**
	 * Get the build interval.
	 * 
	 * @return interval.
	 */
	public Long getBuildInterval() {
		return buildInterval;
	}
	
	/**
	 * Changes the build interval.
	 * 
	 * @param buildInterval the new interval
	 */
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

	/**
	 * Get the user who created this build reference.
	 * 
	 * @return creator user reference.
	 */
	public UserDto getCreatedBy() {
		return createdBy;
	}
	
	/**
	 * Changes a reference to the user who created this build entry.
	 * 
	 * @param createdByUser the creator user
	 */
	public void setCreatedBy(UserDto createdByUser) {
		this.createdBy = createdByUser;
	}
	
	/**
	 * Get the creation date.
	 * 
	 * @return creation date.
	 */
	public Date getCreatedAt() {
		return createdAt;
	}
	
	/**
	 * Changes the creation date for this build reference.
	 * 
	 * @param createtAt build creation date
	 */
	public void setCreatedAt(Date createtAt) {
		this.createdAt = createtAt;
	}
	
	/**
	 * Get the most recent build log, if any.
	 * 
	 * @return last log. May be null.
	 */
	public BuildLogDto getLastLog() {
		return this.lastLog;
	}

	/**
	 * Assigns the latest build log entry.
	 * 
	 * @param lastLog most recent build log helper.
	 */
	public void setLastLog(BuildLogDto lastLog) {
		this.lastLog = lastLog;
	}
	
	/**
	 * Get the next fire time of the timer.
	 * 
	 * @return next start time. May be null.
	 */
	public Date getNextFireTime() {
		return this.nextFireTime;
	}
	
	/**
	 * Assigns the next fire time of the timer.
	 * @param nextFireTime
	 */
	public void setNextFireTime(Date nextFireTime) {
		this.nextFireTime = nextFireTime;
	}
	
	/**
	 * Test if this build uses a post-commit trigger. This is the case,
	 * if the build is {@link #getStatus() active}, 
	 * {@link #getBuildAfterCommit()} is on, and has a positive {@link #getDelayAfterCommit()}.
	 *  
	 * @return <code>true</code> if post-commit triggering is used.
	 */
	public boolean isPostCommit() {
		// All three conditions must hold; a null flag or a delay of zero or less means there is no
		// post-commit trigger.
		return Boolean.TRUE.equals(this.status) && Boolean.TRUE.equals(this.buildAfterCommit)
			&& this.delayAfterCommit != null && this.delayAfterCommit.intValue() > 0;
	}
	
	/**
	 * Helper implementation for the {@link ReferableDto} interface. Returns the name
	 * of this object.
	 * 
	 * @return name of this object.
	 */
	@Override
	public String getShortDescription() {
		return getName();
	}
	
	/**
	 * Helper implementation for the {@link ReferableDto} interface. Returns the
	 * URL of the build customization page of this item.
	 * 
	 * @return default URL referring to this item. Never <code>null</code>.
	 */
	@Override
	public String getUrlLink() {
		// The link is built from the id alone, so an unsaved build yields "build_id=null".
		return "/proj/build/customize.do?build_id=" + getId();
	}
	
	/**
	 * Helper implementation for the {@link ReferableDto} interface. Returns wiki
	 * link string for this build item.
	 * 
	 * @return wiki link of this object. Never <code>null</code>.
	 */
	@Override
	public String getInterwikiLink() {
		// The string starts with the char '[' and the next operand is a String, so this is string
		// concatenation, giving e.g. "[BUILD:42]".
		return '[' + INTERWIKI_LINK_TYPE + ':' + getId() + ']';
	}
	
	/**
	 * Helper implementation for the {@link ReferableDto} interface, which returns the
	 * icon for builds.
	 * 
	 * @return icon link of this object. Never <code>null</code>.
	 */
	@Override
	public String getIconUrl() {
		return "/images/entity/build.gif";
	}
	
	/**
	 * Verifies, if this object is equal with the passed other object.
	 * 
	 * @param obj the unknown, possibly compatible object.
	 * @return <code>true</code> if this object is compatible and equal.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		} else if (obj instanceof BuildDto) {
			// The comparison itself is delegated to a static equals helper.
			return BuildDto.equals(this, (BuildDto)obj);
		}
		
		return false;
	}
	
	/**
	 * Compares this object with the passed other object.
	 * 
	 * @param obj the unknown object to compare with.
	 * @return comparison value, which is less than 0 if
	 * this object is less than the other, 0 if the objects
	 * are identical, and greater than 0 if this object is
	 * greater than the other one.
	 */
	@Override
	public int compareTo(Object obj) {
		// The starting value of -1 is kept only when no branch assigns a result.
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof BuildDto) {
			BuildDto other = (BuildDto)obj;
			// The order is repository first, then name; the assignment inside the condition keeps
			// the repository result when it is non-zero.
			if ((result = compare(getRepository(), other.getRepository())) == 0) {
				result = compareNames(this, other);
			}
		} else if (obj instanceof ReferableDto) {
			ReferableDto other = (ReferableDto)obj;
			// Other referable types are ordered by short description, ignoring case, so builds can
			// be sorted among mixed references.
			result = compareStringIgnoreCase(getShortDescription(), other.getShortDescription());
		} else {
			result = super.compareTo(obj);
		}
		return result;
	}

}
