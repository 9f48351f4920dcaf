/*
 * Holds one tracker item as a mutable data object, with plain fields and getters and setters, plus
 * derived views such as the key-and-id label, resource and interwiki links, the icon path and a
 * spent/estimated ratio. Status bits share one int driven by the Flag enum. Numbered choice and
 * text fields live in two index-keyed TreeMaps that are created lazily and reached through
 * fixed-index accessors. The project, key, link type and icon all come from the tracker, so they
 * resolve only once a tracker is set. The copy constructor shares list and object references with
 * the source but gives the copy its own index maps.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.CrudReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * This class represents data object that may describe any instance of a Tracker Item.
 */
public class TrackerItemDto extends DescribeableDto
implements ReferableDto, CrudReferableDto, ProjectAwareDto, VersionedReferableDto {
	/**
	 * Bracket prefixes used by getInterwikiLink, giving for example [ISSUE:42] for an ordinary
	 * item or [ITEM:42] for a configuration item.
	 */
	public static final String INTERWIKI_LINK_TYPE = "ISSUE";
	public static final String CONFIG_ITEM_LINK_TYPE = "ITEM";
	public static final String INTERWIKI_LINK_TYPE_BUG = "BUG";
	public static final String INTERWIKI_LINK_TYPE_TASK = "TASK";
	public static final String INTERWIKI_LINK_TYPE_REQ = "REQ";
	/**
	 * Path prefixes for getUrlLink. Edit links use /cmdb/ rather than /item/ for configuration
	 * items, so view and edit paths differ for those.
	 */
	public static final String ISSUE_RESOURCE_PREFIX = "/issue/";
	public static final String ITEM_RESOURCE_PREFIX = "/item/";

	/**
	 * Each constant owns the bit 1 << ordinal: Deleted 1, Aggregated 2, Resolved 4, Successful 8,
	 * Closed 16. Stored masks depend on this order, so inserting or reordering constants changes
	 * the meaning of existing values.
	 */
	public enum Flag {
		Deleted, Aggregated, Resolved, Successful, Closed;

		public int bit() {
			return 1 << ordinal();
		}

		/**
		 * Returns a new mask with this bit on and leaves the argument unchanged, so callers must
		 * store the result, as setDeleted does.
		 */
		public int set(int bitmask) {
			return bitmask | bit();
		}

		/**
		 * Clears only this bit; for example, Resolved.clear(5) gives 1.
		 */
		public int clear(int bitmask) {
			return bitmask & ~bit();
		}

		/**
		 * Example: Closed.set(1, true) gives 17, and Closed.set(17, false) gives 1 again.
		 */
		public int set(int bitmask, boolean is_set) {
			return is_set ? set(bitmask) : clear(bitmask);
		}

		/**
		 * True when this bit is on, whatever the other bits hold; Deleted.check(17) is true and
		 * Resolved.check(17) is false.
		 */
		public boolean check(int bitmask) {
			return (bitmask & bit()) != 0;
		}

	}

	private TrackerDto tracker;
	/**
	 * Either a full TrackerItemDto or a bare identifiable reference; getParentItem replaces a bare
	 * one with a TrackerItemDto on first access.
	 */
	private IdentifiableDto parent;
	private IdentifiableDto template;

	private List<TrackerItemDto> children;
	private List<TrackerItemDto> dependency;

	private NamedDto status;
	private NamedDto priority;

	private List<? extends NamedDto> assignedTo;
	private List<? extends NamedDto> supervisors;

	private List<? extends NamedDto> milestones;
	private List<? extends NamedDto> versions;

	private List<? extends NamedDto> platforms;
	private List<? extends NamedDto> oses;
	private List<? extends NamedDto> categories;

	private List<? extends NamedDto> resolutions;

	private List<? extends NamedDto> severities;

	private List<? extends IdentifiableDto> referers;

	private UserDto submitter;
	private UserDto modifier;

	private Date submittedAt;
	private Date modifiedAt;
	private Date assignedAt;

	private Date startDate;
	private Date endDate;
	private Date closedAt;

	private Double estimatedHours;
	private Double spentHours;

	/**
	 * Null is read as 1, and getVersion stores that 1 on the first read.
	 */
	private Integer version;
	/**
	 * Bitmask of Flag bits, read and written only through Flag.check and Flag.set or replaced
	 * whole by setFlags.
	 */
	private int flags;
	private int ordinal;
	private boolean writable;

	/**
	 * Choice field values keyed by field index. The map stays null until the first non-null value
	 * is stored, and removing entries can leave an empty map behind.
	 */
	protected TreeMap<Integer, List<? extends NamedDto>> 	choiceList;

	/**
	 * Text field values keyed by index. Indexes 0 to 25 back the Undefined accessors, and 26 and
	 * 27 hold the file revisions at submit and at close. Only non-blank strings are stored.
	 */
	protected TreeMap<Integer, String> 						customField;

	private List<? extends ArtifactDto> attachments;
	/**
	 * When non-null, this overrides the count derived from the attachments list.
	 */
	private Integer noOfAttachments;

	private Boolean hasCommits;

	public TrackerItemDto() {
		super();
	}

	public TrackerItemDto(Integer id) {
		super();
		setId(id);
	}

	/**
	 * Copy constructor
	 */
	public TrackerItemDto(TrackerItemDto item) {
		super(item);
		// Lists, dates, users and the tracker are copied by reference, so changing a list through
		// either item shows in both. A null source skips every field copy here.
		if (item != null) {
			this.assignedAt = item.getAssignedAt();
			this.assignedTo = item.getAssignedTo();
			this.attachments = item.getAttachments();
			this.categories = item.getCategories();
			this.children = item.getChildren();
			this.closedAt = item.getClosedAt();
			this.dependency = item.getDependency();
			this.endDate = item.getEndDate();
			this.estimatedHours = item.getEstimatedHours();
			this.hasCommits = item.getHasCommits();
			this.milestones = item.getMilestones();
			this.modifiedAt = item.getModifiedAt();
			this.modifier = item.getModifier();
			this.oses = item.getSubjects();
			this.parent = item.getParent();
			this.platforms = item.getPlatforms();
			this.priority = item.getNamedPriority();
			this.referers = item.getReferers();
			this.resolutions = item.getResolutions();
			this.severities = item.getSeverities();
			this.spentHours = item.getSpentHours();
			this.startDate = item.getStartDate();
			this.status = item.getStatus();
			this.submittedAt = item.getSubmittedAt();
			this.submitter = item.getSubmitter();
			this.supervisors = item.getSupervisors();
			this.template = item.getTemplate();
			this.tracker = item.getTracker();
			// getVersion turns a null source version into 1, so the copy always ends up with a
			// non-null version.
			this.version = item.getVersion();
			this.versions = item.getVersions();
			this.writable = item.isWritable();
			this.flags = item.getFlags();
			this.ordinal = item.getOrdinal();

			// getChoiceList never returns null; it gives an empty map when the source has none.
			// Only a non-empty map is copied into a new TreeMap, so otherwise this field stays
			// null, as the lazy setters expect. The value lists inside are still shared.
			Map<Integer, List<? extends NamedDto>> otherChoices = item.getChoiceList();
			if (otherChoices != null && otherChoices.size() > 0) {
				this.choiceList = new TreeMap<>(otherChoices);
			}
			Map<Integer, String> otherFields = item.getCustomField();
			if (otherFields != null && otherFields.size() > 0) {
				this.customField = new TreeMap<>(otherFields);
			}

		}
	}

	@Override
	public TrackerItemDto clone() {
		// The cast relies on super.clone returning an instance of this class. Both TreeMaps are
		// cloned so that put and remove on the copy leave the original alone. TreeMap.clone is
		// shallow, so the value lists and strings stay shared.
		TrackerItemDto copy = (TrackerItemDto)super.clone();
		if (this.choiceList != null) {
			copy.choiceList = (TreeMap)this.choiceList.clone();
		}
		if (this.customField != null) {
			copy.customField = (TreeMap)this.customField.clone();
		}
		return copy;
	}

	public ProjectDto getProject() {
		return tracker == null ? null : tracker.getProject();
	}

	public void setProject(ProjectDto project) {
		// Accepts only a project that IdentifiableDto.equals matches with the tracker's project,
		// which makes it a no-op; any other project throws. To change the project, use setTracker.
		if (!IdentifiableDto.equals(project, getProject())) {
			// project is determined only with tracker.
			throw new UnsupportedOperationException("TrackerItemDto.setProject()");
		}
	}

	public TrackerDto getTracker() {
		return tracker;
	}

	public void setTracker(TrackerDto tracker) {
		this.tracker = tracker;
	}

	public IdentifiableDto getTemplate() {
		return template;
	}

	public void setTemplate(IdentifiableDto template) {
		this.template = template;
	}

	/**
	 * Returns parent item if its type is {@link TrackerItemDto},
	 * than creates implicitly new {@link TrackerItemDto} derived
	 * with id from the given reference.
	 */
	public TrackerItemDto getParentItem() {
		TrackerItemDto parentItem = null;
		// A null parent yields null. A bare reference is upgraded to a TrackerItemDto that carries
		// only its id and this item's tracker, and is written back to parent. Later calls, and
		// getParent, then return that same instance.
		if (parent != null) {
			if (parent instanceof TrackerItemDto) {
				parentItem = (TrackerItemDto) parent;
			} else {
				parentItem = new TrackerItemDto(parent.getId());
				parentItem.setTracker(tracker);
				parent = parentItem;
			}
		}
		return parentItem;
	}

	public IdentifiableDto getParent() {
		return parent;
	}

	public void setParent(IdentifiableDto parent) {
		this.parent = parent;
	}

	public boolean isSubTask() {
		// True for any parent reference, including a bare one that getParentItem has not yet
		// upgraded.
		return getParent() != null;
	}

	public List<TrackerItemDto> getChildren() {
		return children;
	}

	public void setChildren(List<TrackerItemDto> children) {
		this.children = children;
	}

	public List<TrackerItemDto> getDependency() {
		return dependency;
	}

	public void setDependency(List<TrackerItemDto> dependency) {
		this.dependency = dependency;
	}

	public List<? extends IdentifiableDto> getReferers() {
		return referers;
	}

	public void setReferers(List<? extends IdentifiableDto> referers) {
		this.referers = referers;
	}

	public Date getSubmittedAt() {
		return submittedAt;
	}

	public void setSubmittedAt(Date submittedAt) {
		this.submittedAt = submittedAt;
	}

	public UserDto getSubmitter() {
		return submitter;
	}

	public void setSubmitter(UserDto submitter) {
		this.submitter = submitter;
	}

	public String getSubmitterEmail() {
		return submitter != null ? submitter.getEmail() : null;
	}

	public void setSubmitterEmail(String submitterEmail) {
		// Intentionally have no effect
	}

	public Integer getVersion() {
		// This getter has a side effect: a null version becomes 1 and is kept, so the version is
		// never null once it has been read.
		if (version == null) {
			version = Integer.valueOf(1);
		}
		return version;
	}

	public void setVersion(Integer version) {
		this.version = version;
	}

	public Date getModifiedAt() {
		return modifiedAt;
	}

	public void setModifiedAt(Date modifiedAt) {
		this.modifiedAt = modifiedAt;
	}

	public UserDto getModifier() {
		return modifier;
	}

	public void setModifier(UserDto modifier) {
		this.modifier = modifier;
	}

	public List<? extends NamedDto> getAssignedTo() {
		return assignedTo;
	}

	public void setAssignedTo(List<? extends NamedDto> assignedTo) {
		this.assignedTo = assignedTo;
	}

	public Date getAssignedAt() {
		return assignedAt;
	}

	public void setAssignedAt(Date assignedAt) {
		this.assignedAt = assignedAt;
	}

	public List<? extends NamedDto> getSupervisors() {
		return supervisors;
	}

	public void setSupervisors(List<? extends NamedDto> supervisors) {
		this.supervisors = supervisors;
	}

	public NamedDto getNamedPriority() {
		return priority;
	}

	public void setNamedPriority(NamedDto priority) {
		this.priority = priority;
	}

	public Integer getPriority() {
		// Integer view of the named priority that reads only the id. setPriority wraps an id in a
		// fresh NamedDto, so any name carried by the previous priority is lost.
		return priority != null ? priority.getId() : null;
	}

	public void setPriority(Integer prio) {
		setNamedPriority(prio != null ? new NamedDto(prio) : null);
	}

	public NamedDto getStatus() {
		return status;
	}

	public void setStatus(NamedDto status) {
		this.status = status;
	}

	public List<? extends NamedDto> getCategories() {
		return categories;
	}

	public void setCategories(List<? extends NamedDto> categories) {
		this.categories = categories;
	}

	public List<? extends NamedDto> getSeverities() {
		return severities;
	}

	public void setSeverities(List<? extends NamedDto> severities) {
		this.severities = severities;
	}

	public List<? extends NamedDto> getMilestones() {
		return milestones;
	}

	public void setMilestones(List<? extends NamedDto> milestones) {
		this.milestones = milestones;
	}

	public List<? extends NamedDto> getPlatforms() {
		return platforms;
	}

	public void setPlatforms(List<? extends NamedDto> platforms) {
		this.platforms = platforms;
	}

	/**
	 * Subjects and OSes are two names for the same oses field, so setting one also changes the
	 * other.
	 */
	public List<? extends NamedDto> getSubjects() {
		return oses;
	}

	public void setSubjects(List<? extends NamedDto> subjects) {
		this.oses = subjects;
	}

	public List<? extends NamedDto> getOses() {
		return oses;
	}

	public void setOses(List<? extends NamedDto> oses) {
		this.oses = oses;
	}

	public List<? extends NamedDto> getResolutions() {
		return resolutions;
	}

	public void setResolutions(List<? extends NamedDto> resolutions) {
		this.resolutions = resolutions;
	}

	public List<? extends NamedDto> getVersions() {
		return versions;
	}

	public void setVersions(List<? extends NamedDto> versions) {
		this.versions = versions;
	}

	public Map<Integer, List<? extends NamedDto>> getChoiceList() {
		// Returns the live map, so caller changes go straight into this item. When no map exists,
		// an immutable empty map comes back, and writing to it throws
		// UnsupportedOperationException; add entries through setChoiceList instead.
		if (choiceList != null) {
			return choiceList;
		} else {
			return Collections.emptyMap();
		}
	}

	public List<? extends NamedDto> getChoiceList(int idx) {
		// A negative index, an absent map or an index with no entry all give null.
		return (idx >= 0 && choiceList != null) ? choiceList.get(Integer.valueOf(idx)) : null;
	}

	public void setChoiceList(int idx, List<? extends NamedDto> value) {
		// Negative indexes are ignored. A non-null value, even an empty list, is stored under the
		// index, and the map is created on first use. Null removes the index; for example,
		// setChoiceList(2, null) after setChoiceList(2, list) leaves getChoiceList(2) null.
		if (idx >= 0) {
			if (value != null) {
				if (choiceList == null) {
					choiceList = new TreeMap<>();
				}
				choiceList.put(idx, value);
			} else if (choiceList != null && !choiceList.isEmpty()) {
				choiceList.remove(Integer.valueOf(idx));
			}
		}
	}

	/**
	 * The numbered choice accessors are fixed aliases for indexes 0 to 3 of choiceList.
	 */
	public List<? extends NamedDto> getChoiceField0s() {
		return getChoiceList(0);
	}

	public void setChoiceField0s(List<? extends NamedDto> value) {
		setChoiceList(0, value);
	}

	public List<? extends NamedDto> getChoiceField1s() {
		return getChoiceList(1);
	}

	public void setChoiceField1s(List<? extends NamedDto> value) {
		setChoiceList(1, value);
	}

	public List<? extends NamedDto> getChoiceField2s() {
		return getChoiceList(2);
	}

	public void setChoiceField2s(List<? extends NamedDto> value) {
		setChoiceList(2, value);
	}

	public List<? extends NamedDto> getChoiceField3s() {
		return getChoiceList(3);
	}

	public void setChoiceField3s(List<? extends NamedDto> value) {
		setChoiceList(3, value);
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

	public Date getClosedAt() {
		return closedAt;
	}

	public void setClosedAt(Date closedAt) {
		this.closedAt = closedAt;
	}

	public Double getEstimatedHours() {
		return estimatedHours;
	}

	public void setEstimatedHours(Double estimatedHours) {
		this.estimatedHours = estimatedHours;
	}

	public Double getSpentHours() {
		return spentHours;
	}

	public void setSpentHours(Double spentHours) {
		this.spentHours = spentHours;
	}

	public Double getSpentEstimatedHours() {
		double spent_estimated;
		Double spent = getSpentHours(), estimated = getEstimatedHours();
		// A ratio comes back only when both values exist and the estimate is at least 0.01, so
		// zero, negative or tiny estimates give null rather than a huge or infinite ratio.
		// Example: spent 3 and estimated 4 give 0.75, while an estimate of 0 or 0.005 gives null.
		if (spent != null && estimated != null && ((estimated < 0.01) == false)) {
			spent_estimated = spent / estimated.doubleValue();
			// A NaN estimate passes the check above because NaN < 0.01 is false; the NaN ratio
			// that results is turned into null here, as is one from a NaN spent value.
			if (Double.isNaN(spent_estimated)) {
				return null;
			}
			return new Double(spent_estimated);
		} else {
			return null;
		}
	}

	/**
	 * Returns short description of the issue.
	 */
	public String getShortDescription() {
		return getName();
	}

	/**
	 * Returns summary of the issue, the same as {@link #getName()}.
	 */
	public String getSummary() {
		return getName();
	}

	/**
	 * Renaming issue is implemented in terms of changing its summary.
	 */
	public void setSummary(String summary) {
		setName(summary);
	}

	public Map<Integer, String> getCustomField() {
		// Like getChoiceList, this returns the live map, or an immutable empty map when none
		// exists.
		return customField != null ? customField : Collections.<Integer, String>emptyMap();
	}

	public String getCustomField(int idx) {
		// A negative index, no map or an empty map all give null.
		return (idx >= 0 && customField != null && !customField.isEmpty()) ? customField.get(Integer.valueOf(idx)) : null;
	}

	public void setCustomField(int idx, String value) {
		if (idx >= 0) {
			// Only non-blank text is stored. Null, empty or whitespace-only values remove the
			// index instead, so setCustomField(3, " ") clears field 3. Unlike choice fields, blank
			// values are never kept.
			if (StringUtils.isNotBlank(value)) {
				if (customField == null) {
					customField = new TreeMap<>();
				}
				customField.put(idx, value);
			} else if (customField != null && !customField.isEmpty()) {
				customField.remove(Integer.valueOf(idx));
			}
		}
	}

	/**
	 * Undefined0 to Undefined25 are fixed aliases for customField indexes 0 to 25. Indexes 26 and
	 * 27 are taken by the file revision accessors below, so new numbered fields must not reuse
	 * them.
	 */
	public String getUndefined0() {
		return getCustomField(0);
	}

	public void setUndefined0(String value) {
		setCustomField(0, value);
	}

	public String getUndefined1() {
		return getCustomField(1);
	}

	public void setUndefined1(String value) {
		setCustomField(1, value);
	}

	public String getUndefined2() {
		return getCustomField(2);
	}

	public void setUndefined2(String value) {
		setCustomField(2, value);
	}

	public String getUndefined3() {
		return getCustomField(3);
	}

	public void setUndefined3(String value) {
		setCustomField(3, value);
	}

	public String getUndefined4() {
		return getCustomField(4);
	}

	public void setUndefined4(String value) {
		setCustomField(4, value);
	}

	public String getUndefined5() {
		return getCustomField(5);
	}

	public void setUndefined5(String value) {
		setCustomField(5, value);
	}

	public String getUndefined6() {
		return getCustomField(6);
	}

	public void setUndefined6(String value) {
		setCustomField(6, value);
	}

	public String getUndefined7() {
		return getCustomField(7);
	}

	public void setUndefined7(String value) {
		setCustomField(7, value);
	}

	public String getUndefined8() {
		return getCustomField(8);
	}

	public void setUndefined8(String value) {
		setCustomField(8, value);
	}

	public String getUndefined9() {
		return getCustomField(9);
	}

	public void setUndefined9(String value) {
		setCustomField(9, value);
	}

	public String getUndefined10() {
		return getCustomField(10);
	}

	public void setUndefined10(String value) {
		setCustomField(10, value);
	}

	public String getUndefined11() {
		return getCustomField(11);
	}

	public void setUndefined11(String value) {
		setCustomField(11, value);
	}

	public String getUndefined12() {
		return getCustomField(12);
	}

	public void setUndefined12(String value) {
		setCustomField(12, value);
	}

	public String getUndefined13() {
		return getCustomField(13);
	}

	public void setUndefined13(String value) {
		setCustomField(13, value);
	}

	public String getUndefined14() {
		return getCustomField(14);
	}

	public void setUndefined14(String value) {
		setCustomField(14, value);
	}

	public String getUndefined15() {
		return getCustomField(15);
	}

	public void setUndefined15(String value) {
		setCustomField(15, value);
	}

	public String getUndefined16() {
		return getCustomField(16);
	}

	public void setUndefined16(String value) {
		setCustomField(16, value);
	}

	public String getUndefined17() {
		return getCustomField(17);
	}

	public void setUndefined17(String value) {
		setCustomField(17, value);
	}

	public String getUndefined18() {
		return getCustomField(18);
	}

	public void setUndefined18(String value) {
		setCustomField(18, value);
	}

	public String getUndefined19() {
		return getCustomField(19);
	}

	public void setUndefined19(String value) {
		setCustomField(19, value);
	}

	public String getUndefined20() {
		return getCustomField(20);
	}

	public void setUndefined20(String value) {
		setCustomField(20, value);
	}

	public String getUndefined21() {
		return getCustomField(21);
	}

	public void setUndefined21(String value) {
		setCustomField(21, value);
	}

	public String getUndefined22() {
		return getCustomField(22);
	}

	public void setUndefined22(String value) {
		setCustomField(22, value);
	}

	public String getUndefined23() {
		return getCustomField(23);
	}

	public void setUndefined23(String value) {
		setCustomField(23, value);
	}

	public String getUndefined24() {
		return getCustomField(24);
	}

	public void setUndefined24(String value) {
		setCustomField(24, value);
	}

	public String getUndefined25() {
		return getCustomField(25);
	}

	public void setUndefined25(String value) {
		setCustomField(25, value);
	}

	/**
	 * Stored in the same customField map at index 26, so it is copied and cloned with the other
	 * text fields and cleared by a blank value.
	 */
	public String getFileRevisionAtSubmit() {
		return getCustomField(26);
	}

	public void setFileRevisionAtSubmit(String fileRevisionAtSubmit) {
		setCustomField(26, fileRevisionAtSubmit);
	}

	public String getFileRevisionAtClose() {
		return getCustomField(27);
	}

	public void setFileRevisionAtClose(String fileRevisionAtClose) {
		setCustomField(27, fileRevisionAtClose);
	}

	public List<? extends ArtifactDto> getAttachments() {
		return attachments;
	}

	public void setAttachments(List<? extends ArtifactDto> attachments) {
		this.attachments = attachments;
	}

	public Integer getNoOfAttachments() {
		// An explicit count wins; otherwise the result is the size of the attachments list, or 0
		// when there is no list. Example: 3 attachments and no count give 3, but after
		// setNoOfAttachments(10) the result is 10 whatever the list holds.
		return noOfAttachments != null ? noOfAttachments : Integer.valueOf(attachments != null ? attachments.size() : 0);
	}

	public void setNoOfAttachments(Integer noOfAttachments) {
		this.noOfAttachments = noOfAttachments;
	}

	public Boolean getHasCommits() {
		return hasCommits;
	}

	public void setHasCommits(Boolean hasCommits) {
		this.hasCommits = hasCommits;
	}

	public List<?> getScmCommits() {
		// Always null, and the setter below discards its argument, so this object never holds
		// commits.
		return null;
	}

	public void setScmCommits(List<?> scmCommits) {
		// Intentionally ignored
	}

	public boolean isWritable() {
		return writable;
	}

	public void setWritable(boolean editable) {
		this.writable = editable;
	}

	public int getOrdinal() {
		return ordinal;
	}

	public void setOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public int getFlags() {
		return flags;
	}

	public void setFlags(int flags) {
		this.flags = flags;
	}

	public boolean isDeleted() {
		// Each flag accessor tests one bit of flags. Only Deleted has its own setter, so the other
		// bits change only through setFlags, the copy constructor or clone.
		return Flag.Deleted.check(flags);
	}

	public void setDeleted(boolean deleted) {
		this.flags = Flag.Deleted.set(flags, deleted);
	}

	public boolean isAggregated() {
		return Flag.Aggregated.check(flags);
	}

	public boolean isResolved() {
		return Flag.Resolved.check(flags);
	}

	public boolean isClosed() {
		return Flag.Closed.check(flags);
	}

	/**
	 * Issue is in passive state (closed or resolved)
	 *
	 * @see #isClosed()
	 * @see #isResolved()
	 */
	public boolean isResolvedOrClosed() {
		return isResolved() || isClosed();
	}

	/**
	 * <p>Combined key is used as human-readable issue identifier.
	 *
	 * <p>The scheme is keyPart-sequencePart.
	 */
	public String getKeyAndId() {
		// With a tracker key, for example key PRJ and id 42, the result is PRJ-42. Without a
		// tracker or key it is just 42, and it is null when the id is null too.
		String keyId = getTracker() == null ? null : getTracker().getKeyName();
		if (keyId != null) {
			keyId = keyId + '-' + getId();
		} else {
			keyId = getId() == null ? null : getId().toString();
		}
		return keyId;
	}

	public boolean isConfigItem () {
		// An item counts as a configuration item when its tracker reports isCategory. This choice
		// picks the link prefixes and the icon below.
		return tracker != null && tracker.isCategory();
	}

	public String getTypeName() {
		// Falls back to the literal Item when no tracker is set.
		return tracker != null ? tracker.getItemName() : "Item";
	}

	public String getUrlLink() {
		// Gives /item/42 for a configuration item and /issue/42 otherwise.
		return (isConfigItem() ? ITEM_RESOURCE_PREFIX : ISSUE_RESOURCE_PREFIX) + getId();
	}

	/**
	 * Returns URL link refined with revision part if it exists.
	 *
	 * @param revision Revision of the issue. Can be null.
	 * @return Link to the issue of provided revision.
	 */
	public String getUrlLinkVersioned(Integer revision) {
		String result = getUrlLink();
		// Only positive revisions are appended: revision 3 gives /issue/42?revision=3, while null,
		// 0 or a negative value leave the plain link.
		if (revision != null && revision.intValue() > 0) {
			result += "?revision=" + revision;
		}
		return result;
	}

	public String getUpdateUrlLink() {
		// Gives /cmdb/42/edit for a configuration item and /issue/42/edit otherwise.
		return ((isConfigItem() ? "/cmdb/" : ISSUE_RESOURCE_PREFIX)+ getId() + "/edit");
	}

	/**
	 * Returns interwiki link.
	 */
	public String getInterwikiLink() {
		return '[' + (isConfigItem() ? CONFIG_ITEM_LINK_TYPE : INTERWIKI_LINK_TYPE) + ':' + getId() + ']';
	}

	/**
	 * Returns interwiki link refined with revision part if it exists.
	 *
	 * @param revision Revision of the issue. Can be null.
	 * @return Link to the issue of provided revision.
	 */
	public String getInterwikiLinkVersioned(Integer revision) {
		// The id text inside the plain link is replaced with id/revision, turning [ISSUE:42] into
		// [ISSUE:42/3] for revision 3. The link type prefixes contain no digits, so the id is the
		// only match. A null or non-positive revision returns the plain link.
		return revision != null && revision.intValue() > 0 ? StringUtils.replace(getInterwikiLink(), getId().toString(), getId() + "/" + revision) : getInterwikiLink();
	}

	public String getIconUrl() {
		// Configuration items always use the CONFIG_ITEM icon. Other items start from the generic
		// item image and take a default type's icon only when the tracker's type id matches one of
		// the DefaultTypes.
		if (isConfigItem()) {
			return TrackerTypeDto.DefaultTypes.CONFIG_ITEM.getIconUrl();
		}
		String iconUrl = "/images/entity/trackeritem.gif";
		if (getTracker() != null && getTracker().getType() != null && getTracker().getType().getId() != null) {
			int trackerTypeId = getTracker().getType().getId().intValue();
			TrackerTypeDto.DefaultTypes defaultType = TrackerTypeDto.DefaultTypes.findById(trackerTypeId);
			if (defaultType != null) {
				iconUrl = defaultType.getIconUrl();
			}
		}
		return iconUrl;
	}

	@Override
	public boolean equals(Object obj) {
		// Only TrackerItemDto instances can compare equal; the actual comparison is delegated to
		// the two-argument equals.
		if (obj == this) {
			return true;
		} else if (obj instanceof TrackerItemDto) {
			return equals(this, (TrackerItemDto)obj);
		} else {
			return false;
		}
	}

	@Override
	public int hashCode() {
		// The hash depends only on the id plus a fixed 91 in place of a superclass hash, so items
		// with the same id hash alike whatever their other fields hold.
		return new HashCodeBuilder(15, 69).appendSuper(91).append(getId()).toHashCode();
	}

	@Override
	public int compareTo(Object obj) {
		// Tracker items sort by tracker first, then by id. Other referable objects sort by
		// case-insensitive short description, which is the name. Everything else defers to the
		// superclass.
		int result = -1;
		if (obj == this) {
			result = 0;
		} else if (obj instanceof TrackerItemDto) {
			TrackerItemDto other = (TrackerItemDto)obj;
			if ((result = TrackerDto.compareTrackers(getTracker(), other.getTracker())) == 0) {
				result = compareInteger(getId(), other.getId());
			}
		} else if (obj instanceof ReferableDto) {
			ReferableDto other = (ReferableDto)obj;
			result = NamedDto.compareStringIgnoreCase(getShortDescription(), other.getShortDescription());
		} else {
			result = super.compareTo(obj);
		}
		return result;
	}

	@Override
	public String toString() {
		final String name = getName();
		final String key = getKeyAndId();

		// The capacity is only a size hint. Example: key PRJ-42 and name Login fails give [PRJ-42]
		// - Login fails. An empty name is left out, and with no key the text starts with the dash.
		final StringBuilder buf = new StringBuilder((key != null ? key.length() + 3 : 0) + (name != null ? name.length() + 3 : 0));
		if (key != null) {
			buf.append("[").append(key).append("]");
		}
		if (name != null && name.length() > 0) {
			buf.append(" - ").append(name);
		}
		return buf.toString();
	}

	public static int compareTrackerItems(TrackerItemDto i1, TrackerItemDto i2) {
		// Null-safe ordering: a non-null item sorts before null, and two nulls compare as 0.
		return i1 != null ? (i2 != null? i1.compareTo(i2) : -1) : (i2 != null ? 1: 0);
	}

}
