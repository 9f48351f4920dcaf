package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A project: its settings, its state flags (deleted, template, closed) and its free attributes.
 */
public class ProjectDto extends AttributedDto implements ReferableDto, VersionedReferableDto {

	public static final String INTERWIKI_LINK_TYPE = "PROJ";
	/**
	 * getUrlLink joins this prefix with the id, as in "/project/12".
	 */
	public static final String PROJECT_RESOURCE_PREFIX = "/project/";

	/**
	 * The state flags of a project; each constant's bit is 1 << ordinal and the mask is stored, so
	 * only append new ones.
	 */
	public enum Flag {
		/**
		 * The order fixes the bits: Deleted 1, Template 2, Closed 4. Reordering or inserting
		 * constants changes the meaning of stored masks.
		 */
		Deleted, Template, Closed;

		public int bit() {
			// Java uses only the low 5 bits of an int shift count, so at most 32 flags fit. A 33rd
			// constant would reuse bit 1.
			return 1 << ordinal();
		}

		public int set(int bitmask) {
			return bitmask | bit();
		}

		public int clear(int bitmask) {
			// For example, Template.clear(7) gives 7 & ~2 = 5.
			return bitmask & ~bit();
		}

		/**
		 * Other bits are kept. For example, Closed.set(1, true) gives 5, and Closed.set(5, false)
		 * gives 1.
		 */
		public int set(int bitmask, boolean isSet) {
			return isSet ? set(bitmask) : clear(bitmask);
		}

		public boolean check(int bitmask) {
			return (bitmask & bit()) != 0;
		}
	}

	private String allowedHost;
	private String category;
	private String copyright;
	private Date createdAt;
	private UserDto createdBy;
	private String createdFromHost;
	private Integer defaultMemberRoleId;
	private String developmentLanguage;
	private Boolean disabled;
	private Date endDate;
	private String environment;
	private Integer groupId;
	private String keyName;
	private Date lastModifiedAt;
	private UserDto lastModifiedBy;
	private String mountPoint;
	private String natureLanguage;
	private Integer objectId;
	private String password;
	private String propagation;
	private Date startDate;
	private String status;
	private Boolean status1;
	private String unusedBlb1;
	private String unusedVchr1;
	private String userName;
	private Integer version;
	private String virtualHost;
	private Integer trackerHomepageId;
	private Integer wikiHomepageId;
	private ProjectLicense license;
	private Date lastSyncAt;
	private String syncOptions;
	private List<Integer> membersipGroupConstraints;
	private Boolean wikiNavigationBarVisible;
	private Boolean systemProject;
	/**
	 * A primitive mask; 0 means none of Deleted, Template or Closed. It is read and written
	 * through Flag.
	 */
	private int flags;

	public ProjectDto() {
	}

	public ProjectDto(Integer id, String name) {
		super(id, name, null, null);
	}

	public ProjectDto(ProjectDto other) {
		this(other, null);
	}

	/**
	 * Copies all settings of other; a null attributes map takes a copy of the other's attributes.
	 */
	public ProjectDto(ProjectDto other, Map<String, Object> attributes) {
		super(other, attributes);
		// A null other leaves every field of this class at its default after the superclass copy.
		if (other != null) {
			this.allowedHost = other.allowedHost;
			this.category = other.category;
			this.copyright = other.copyright;
			this.createdAt = other.createdAt;
			this.createdBy = other.createdBy;
			this.createdFromHost = other.createdFromHost;
			this.defaultMemberRoleId = other.defaultMemberRoleId;
			this.developmentLanguage = other.developmentLanguage;
			this.disabled = other.disabled;
			this.endDate = other.endDate;
			this.environment = other.environment;
			this.groupId = other.groupId;
			this.keyName = other.keyName;
			this.lastModifiedAt = other.lastModifiedAt;
			this.lastModifiedBy = other.lastModifiedBy;
			this.mountPoint = other.mountPoint;
			this.natureLanguage = other.natureLanguage;
			this.objectId = other.objectId;
			this.password = other.password;
			this.propagation = other.propagation;
			this.startDate = other.startDate;
			this.status = other.status;
			this.status1 = other.status1;
			this.unusedBlb1 = other.unusedBlb1;
			this.unusedVchr1 = other.unusedVchr1;
			this.userName = other.userName;
			this.version = other.version;
			this.virtualHost = other.virtualHost;
			this.trackerHomepageId = other.trackerHomepageId;
			this.wikiHomepageId = other.wikiHomepageId;
			this.license = other.license;
			this.lastSyncAt = other.lastSyncAt;
			this.syncOptions = other.syncOptions;
			// Lists and Dates are shared with other, not copied, so changing the list of one
			// changes it for both.
			this.membersipGroupConstraints = other.membersipGroupConstraints;
			this.wikiNavigationBarVisible = other.wikiNavigationBarVisible;
			this.systemProject = other.systemProject;
			// The mask is copied whole, so all three state flags follow other.
			this.flags = other.flags;
		}
	}

	@Override
	public ProjectDto clone() {
		return (ProjectDto) super.clone();
	}

	public String getAllowedHost() {
		return allowedHost;
	}

	public void setAllowedHost(String allowedHost) {
		this.allowedHost = allowedHost;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public Date getCreatedAt() {
		return createdAt;
	}

	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}

	public UserDto getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(UserDto createdBy) {
		this.createdBy = createdBy;
	}

	public String getCreatedFromHost() {
		return createdFromHost;
	}

	public void setCreatedFromHost(String createdFromHost) {
		this.createdFromHost = createdFromHost;
	}

	public Integer getDefaultMemberRoleId() {
		return defaultMemberRoleId;
	}

	public void setDefaultMemberRoleId(Integer defaultMemberRoleId) {
		this.defaultMemberRoleId = defaultMemberRoleId;
	}

	public String getDevelopmentLanguage() {
		return developmentLanguage;
	}

	public void setDevelopmentLanguage(String developmentLanguage) {
		this.developmentLanguage = developmentLanguage;
	}

	/**
	 * Boxed, so this can return null. Unboxing it in a condition then throws NullPointerException.
	 */
	public Boolean isDisabled() {
		return disabled;
	}

	public void setDisabled(Boolean disabled) {
		this.disabled = disabled;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getEnvironment() {
		return environment;
	}

	public void setEnvironment(String environment) {
		this.environment = environment;
	}

	public Integer getGroupId() {
		return groupId;
	}

	@Deprecated
	public void setGroupId(Integer groupId) {
		this.groupId = groupId;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public Date getLastModifiedAt() {
		return lastModifiedAt;
	}

	public void setLastModifiedAt(Date lastModifiedAt) {
		this.lastModifiedAt = lastModifiedAt;
	}

	public UserDto getLastModifiedBy() {
		return lastModifiedBy;
	}

	public void setLastModifiedBy(UserDto lastModifiedBy) {
		this.lastModifiedBy = lastModifiedBy;
	}

	public String getMountPoint() {
		return mountPoint;
	}

	public void setMountPoint(String mountPoint) {
		this.mountPoint = mountPoint;
	}

	public String getNatureLanguage() {
		return natureLanguage;
	}

	public void setNatureLanguage(String natureLanguage) {
		this.natureLanguage = natureLanguage;
	}

	public Integer getObjectId() {
		return objectId;
	}

	public void setObjectId(Integer objectId) {
		this.objectId = objectId;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getPropagation() {
		return propagation;
	}

	public void setPropagation(String propagation) {
		this.propagation = propagation;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Boolean isStatus1() {
		return status1;
	}

	public void setStatus1(Boolean status1) {
		this.status1 = status1;
	}

	public String getUnusedBlb1() {
		return unusedBlb1;
	}

	public void setUnusedBlb1(String unusedBlb1) {
		this.unusedBlb1 = unusedBlb1;
	}

	public String getUnusedVchr1() {
		return unusedVchr1;
	}

	public void setUnusedVchr1(String unusedVchr1) {
		this.unusedVchr1 = unusedVchr1;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public Integer getVersion() {
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public String getVirtualHost() {
		return virtualHost;
	}

	public void setVirtualHost(String virtualHost) {
		this.virtualHost = virtualHost;
	}

	public Integer getTrackerHomepageId() {
		return trackerHomepageId;
	}

	public void setTrackerHomepageId(Integer trackerHomepageId) {
		this.trackerHomepageId = trackerHomepageId;
	}

	public Integer getWikiHomepageId() {
		return wikiHomepageId;
	}

	public void setWikiHomepageId(Integer wikiHomepageId) {
		this.wikiHomepageId = wikiHomepageId;
	}

	public ProjectLicense getLicense() {
		return license;
	}

	public void setLicense(ProjectLicense license) {
		this.license = license;
	}

	public Date getLastSyncAt() {
		return lastSyncAt;
	}

	public void setLastSyncAt(Date lastSyncAt) {
		this.lastSyncAt = lastSyncAt;
	}

	public String getSyncOptions() {
		return syncOptions;
	}

	public void setSyncOptions(String syncOptions) {
		this.syncOptions = syncOptions;
	}

	public List<Integer> getMembersipGroupConstraints() {
		return membersipGroupConstraints;
	}

	public void setMembersipGroupConstraints(List<Integer> membersipGroupConstraints) {
		this.membersipGroupConstraints = membersipGroupConstraints;
	}

	/**
	 * Read back through isWikiNavigationBarVisible, which turns null into true.
	 */
	public void setWikiNavigationBarVisible(Boolean wikiNavigationBarVisible) {
		this.wikiNavigationBarVisible = wikiNavigationBarVisible;
	}

	/**
	 * Read back through isSystemProject, which turns null into false.
	 */
	public void setSystemProject(Boolean systemProject) {
		this.systemProject = systemProject;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean isDeleted() {
		return Flag.Deleted.check(flags);
	}

	public void setDeleted(boolean deleted) {
		this.flags = Flag.Deleted.set(flags, deleted);
	}

	public boolean isTemplate() {
		return Flag.Template.check(flags);
	}

	public void setTemplate(boolean template) {
		this.flags = Flag.Template.set(flags, template);
	}

	public boolean isClosed() {
		return Flag.Closed.check(flags);
	}

	public void setClosed(boolean closed) {
		this.flags = Flag.Closed.set(flags, closed);
	}

	/**
	 * Membership policy "*": anybody may join without approval.
	 */
	public boolean isPublic() {
		// An exact match: null or any other text is neither public nor join-with-approval.
		return "*".equals(propagation);
	}

	/**
	 * Membership policy "A": anybody may ask to join, an administrator approves.
	 */
	public boolean isJoinWithApproval() {
		return "A".equals(propagation);
	}

	/**
	 * The wiki navigation bar is shown unless it was switched off.
	 */
	public boolean isWikiNavigationBarVisible() {
		// Null counts as visible; only an explicit FALSE hides the bar.
		return !Boolean.FALSE.equals(wikiNavigationBarVisible);
	}

	public boolean isSystemProject() {
		// Null counts as not a system project.
		return Boolean.TRUE.equals(systemProject);
	}

	/**
	 * CSS class of links to this project: deleted and closed projects are shown differently.
	 */
	public String getStyleClass() {
		// Deleted is checked first, so a project that is both deleted and closed gets
		// "deletedProject".
		return isDeleted() ? "deletedProject" : (isClosed() ? "closedProject" : "project");
	}

	@Override
	public String getShortDescription() {
		return getName();
	}

	@Override
	public String getUrlLink() {
		return PROJECT_RESOURCE_PREFIX + getId();
	}

	/** @return the HREF link for the version of this project with given revision. */
	@Override
	public String getUrlLinkBaselined(Integer revision) {
		String result = getUrlLink();
		// A null, zero or negative revision gives the plain link. For example, id 12 gives
		// "/project/12", and revision 3 gives "/project/12?revision=3".
		if (revision != null && revision.intValue() > 0) {
			result += "?revision=" + revision;
		}
		return result;
	}

	@Override
	public String getUrlLinkVersioned() {
		// A null or non-positive version gives the link without a revision.
		return getUrlLinkBaselined(getVersion());
	}

	@Override
	public String getInterwikiLinkVersioned(Integer revision) {
		// For example, id 12 and revision 3 give "[PROJ:12/3]". Without a positive revision this
		// falls back to "[PROJ:12]".
		return (revision != null && revision.intValue() > 0) ? "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "/" + revision + "]" : getInterwikiLink();
	}

	@Override
	public String getInterwikiLink() {
		return "[" + INTERWIKI_LINK_TYPE + ":" + getId() + "]";
	}

	@Override
	public String getIconUrl() {
		return "/images/issuetypes/project.gif";
	}
}
