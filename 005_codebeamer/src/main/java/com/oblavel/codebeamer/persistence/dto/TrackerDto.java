/*
 * Holds one tracker or category as an artifact and decides its behaviour from a tracker type. The
 * type is stored as a nullable issue type id, and the default ITEM type is kept as null. getType
 * turns that id back into a TrackerTypeDto, and the kind checks, link builders and icon lookup all
 * read from it. The default layout, branch color and icon live in the inherited attribute map
 * under fixed keys, not in fields. Whether a tracker is a category, found from its Kind, picks
 * between the tracker and category prefixes in every link.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.CrudContainedReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * DTO object for a tracker itself.
 * Tracker is shown with a Tracker icon with an Interwiki link [TRACKER:ID]
 */
public class TrackerDto extends ArtifactDto implements CrudContainedReferableDto {
	public static final Integer ARTIFACT_TYPE_ID = 16;

	public static final String INTERWIKI_LINK_TYPE = "TRACKER";
	public static final String CATEGORY_LINK_TYPE = "CMDB";

	public static final String TRACKER_RESOURCE_PREFIX = "/tracker/";
	public static final String CATEGORY_RESOURCE_PREFIX = "/category/";

	private static final String DEFAULT_TRACKER_LAYOUT_ATTRIBUTE_NAME = "defaultTrackerViewLayout";

	private static final String COLOR_ATTR = "branchColor";
	private static final String ICON_ATTR = "icon";

	@Deprecated //use TrackerTypeDto
	public static final int GENERAL = TrackerTypeDto.ISSUE.getId();
	@Deprecated //use TrackerTypeDto
	public static final int BUG = TrackerTypeDto.BUG.getId();
	@Deprecated //use TrackerTypeDto
	public static final int CHANGE = TrackerTypeDto.CHANGE.getId();
	@Deprecated //use TrackerTypeDto
	public static final int QA = TrackerTypeDto.TEST.getId();
	@Deprecated //use TrackerTypeDto
	public static final int REQUIREMENTS = TrackerTypeDto.REQUIREMENT.getId();
	@Deprecated //use TrackerTypeDto
	public static final int TASK = TrackerTypeDto.TASK.getId();

	public static final int KEYNAME_MAX_LENGTH = 20;

	/** Issue type corresponding to the item type, null means the default item type {@link TrackerTypeDto#ITEM}. */
	private Integer issueTypeId;

	/** Internal short key name for the tracker/category */
	private String keyName;

	private boolean workflow;

	/** ID of Workflow process definition */
	@Deprecated
	private Integer processDefinitionId;

	@Deprecated
	private Integer oldAfterDays;

	/**
	 * If tracker is created from template, this is the id of template tracker.
	 */
	private Integer templateId;

	private Boolean visible;

	private boolean template = false;

	public TrackerDto() {
		super(ARTIFACT_TYPE_ID);
	}

	protected TrackerDto(Integer artifactTypeId) {
		super(artifactTypeId);
	}

	/**
	 * @param artifactTypeId
	 */
	protected TrackerDto(Integer artifactTypeId, Integer id, String name) {
		super(artifactTypeId, id, name);
	}

	public TrackerDto(Integer id, String name) {
		super(ARTIFACT_TYPE_ID, id, name);
	}

	/**
	 * Copy constructor.
	 * @param tracker
	 */
	public TrackerDto(final TrackerDto tracker) {
		this(tracker, null, null);
	}

	/**
	 * Copies the tracker-specific fields on top of the artifact copy made by the super
	 * constructor, which also gets the extra info and attributes.
	 */
	public TrackerDto(final TrackerDto tracker, ArtifactAdditionalInfoDto additional, Map<String, Object> attributes) {
		super(tracker, additional, attributes);
		// A null source leaves every field here at its default: template is false and the others
		// are null or false.
		if (null!=tracker) {
			this.issueTypeId = tracker.getIssueTypeId();
			this.keyName = tracker.getKeyName();
			this.workflow = tracker.isUsingWorkflow();
			this.oldAfterDays = tracker.getOldAfterDays();
			this.templateId = tracker.getTemplateId();
			this.visible = tracker.getVisible();
			this.template = tracker.template;
		}
	}

    /**
     * Gets the issue type ID of the tracker.
     *
     * @return "Tracker Type" as issue type ID, or null if unknown "Tracker Type".
     */
	public Integer getIssueTypeId() {
		return this.issueTypeId;
	}

    /**
     * Sets tracker type ID (issue type ID)
     *
     * @param trackerTypeId  "Tracker Type" as issue type ID, or null if using the default ({@link TrackerTypeDto#ITEM}).
     */
	public void setIssueTypeId(Integer trackerTypeId) {
		// Unknown ids are rejected, but a null id is allowed and means the default type.
		TrackerTypeDto type = TrackerTypeDto.getInstance(trackerTypeId);
		if (null == type && null != trackerTypeId) {
			throw new IllegalArgumentException("Illegal issue type id: " + trackerTypeId);
		}
		// ITEM is stored as null, like a null id, so the default type has only one form. For
		// example, setType(TrackerTypeDto.ITEM) leaves issueTypeId null, and getType still returns
		// ITEM.
		this.issueTypeId = (null != type) && (type != TrackerTypeDto.ITEM) ? type.getId() : null;
	}

	public TrackerTypeDto getType() {
		TrackerTypeDto type = TrackerTypeDto.getInstance(this.issueTypeId);
		// A null or unknown stored id falls back to ITEM, so callers never get null from here.
		return (null != type) ? type : TrackerTypeDto.ITEM;
	}

	public void setType(TrackerTypeDto trackerType) {
		this.setIssueTypeId((null != trackerType) ? trackerType.getId() : null);
	}

	public TrackerTypeDto.Kind getKind() {
		return this.getType().getKind();
	}

	public boolean isA(TrackerTypeDto.Kind... trackerKind) {
		return this.getType().isA(trackerKind);
	}

	public boolean isCategory() {
		return this.isA(TrackerTypeDto.Kind.Category);
	}

	public boolean isA(TrackerTypeDto... trackerTypes) {
	    boolean ret = false;
		// With a null issueTypeId, meaning ITEM, this returns false for every argument,
		// TrackerTypeDto.ITEM included. Null entries in the array are skipped.
		if (null != this.issueTypeId && (null != trackerTypes && trackerTypes.length > 0)) {
			for (TrackerTypeDto trackerType: trackerTypes) {
				if (null != trackerType && this.issueTypeId.equals(trackerType.getId())) {
					ret = true;
					break;
				}
			}
		}
		return ret;
	}

	public boolean isA(Collection<?> trackerTypes) {
		boolean ret = false;
		// The collection may mix TrackerTypeDto and Kind entries, and other entry types are
		// ignored. Nothing is checked when issueTypeId is null.
		if (null != this.issueTypeId && (null != trackerTypes && trackerTypes.size() > 0)) {
			for (Object aType: trackerTypes) {
				if (aType instanceof TrackerTypeDto) {
					if (this.issueTypeId.equals(((TrackerTypeDto) aType).getId())) {
						ret = true;
						break;
					}
				} else if (aType instanceof TrackerTypeDto.Kind) {
					// A Kind entry is tested against the resolved type, so any tracker of a
					// matching kind counts, not just one exact id.
					TrackerTypeDto thisType = this.getType();
					if (null != thisType) {
						ret = ((TrackerTypeDto.Kind) aType).apply(thisType);
						if (ret) { break; }
					}
				}
			}
		}
		return ret;
	}

	public static List<TrackerDto> select(List<TrackerDto> trackers, Collection<?> trackerTypes) {
		// Null or empty input, or a null type collection, gives back the same list object
		// unfiltered.
		if (null == trackers || trackers.size() <= 0 || null == trackerTypes) return trackers;

		// An empty type collection, or no match at all, returns the shared immutable empty list.
		// For example, three trackers where none match give Collections.emptyList(), and one match
		// gives a new ArrayList sized 3 that holds that one tracker.
		List<TrackerDto> ret = Collections.emptyList();
		if (trackerTypes.size() > 0) {
			for (TrackerDto aTracker: trackers) {
				if (null != aTracker && aTracker.isA(trackerTypes)) {
					if (ret.isEmpty()) { // Ensure a mutable list is returned!
						ret = new ArrayList<TrackerDto>(trackers.size());
					}
					ret.add(aTracker);
				}
			}
		}
		return ret;
	}

	public NamedDto getDefaultLayout() {
		// Types in DOCUMENT_VIEW_TYPES default to the document layout, and all others default to
		// the table layout.
		boolean isDocumentViewDefault =  TrackerTypeDto.DOCUMENT_VIEW_TYPES.contains(getType());

		NamedDto defaultLayoutForTracker = isDocumentViewDefault ? TrackerViewDto.DOCUMENT_LAYOUT : TrackerViewDto.TABLE_LAYOUT;
		String layoutSetting = (String) this.getAttribute(DEFAULT_TRACKER_LAYOUT_ATTRIBUTE_NAME);
		// A stored layout name takes the place of the type default. If that name maps to no
		// layout, the null check below falls back to the table layout.
		NamedDto layout = StringUtils.isNotEmpty(layoutSetting) ? TrackerViewDto.getLayoutByName(layoutSetting) : defaultLayoutForTracker;
		if (null == layout) {
			layout = TrackerViewDto.TABLE_LAYOUT;
		}
		return layout;
	}

	public void setDefaultLayout(NamedDto layout) {
		// An invalid layout stores null under the attribute key, so the next getDefaultLayout uses
		// the type default.
		this.setAttribute(DEFAULT_TRACKER_LAYOUT_ATTRIBUTE_NAME, TrackerViewDto.isValidLayout(layout) ? layout.getName() : null);
	}

	public boolean isVersionCategory() {return this.isA(TrackerTypeDto.RELEASE);}
	public boolean isPullRequest() { return this.isA(TrackerTypeDto.PULL); }
	public boolean isTestCase() { return this.isA(TrackerTypeDto.TESTCASE); }
	public boolean isTestSet() { return this.isA(TrackerTypeDto.TESTSET); }
	public boolean isTestConfiguration() { return this.isA(TrackerTypeDto.TESTCONF); }
	public boolean isTeam() { return this.isA(TrackerTypeDto.TEAM); }
	public boolean isTestRun() { return this.isA(TrackerTypeDto.TESTRUN); }
	public boolean isRequirement() { return this.isA(TrackerTypeDto.REQUIREMENT); }
	public boolean isEpic() { return this.isA(TrackerTypeDto.EPIC); }
	public boolean isRequirementLike() { return this.isA(TrackerTypeDto.REQUIREMENT, TrackerTypeDto.EPIC); }
	public boolean isRisk() { return this.isA(TrackerTypeDto.RISK); }
	public boolean isUserStory() { return this.isA(TrackerTypeDto.USERSTORY); }
	public boolean isReview() { return this.isA(TrackerTypeDto.REVIEW); }
	public boolean isRpe() { return this.isA(TrackerTypeDto.RPEREPORT); }

	/**
	 * Gives the name of the Kind, not of the specific type, so different types of one kind share a
	 * name.
	 */
	public String getTrackerTypeName() {
		return this.getType().getKind().name();
	}
	/**
	 * Get the key name of the tracker used for IWIKI references
	 */
	public String getKeyName() {
		return this.keyName;
	}

	/**
	 * Set the key name of the tracker
	 */
	public void setKeyName(String shortName) {
		this.keyName = shortName;
	}

	/**
	 * The item name comes from the resolved type, so it is ITEM's name when no type is set.
	 */
	public String getItemName() {
		return this.getType().getName();
	}

	/**
	 * The creator is not a field of its own; it is the inherited owner.
	 */
	public UserDto getCreatedBy() {
		return this.getOwner();
	}

	public void setCreatedBy(UserDto createdByUser) {
		this.setOwner(createdByUser);
	}

	public Integer getTemplateId() {
		return templateId;
	}

	public void setTemplateId(Integer templateId) {
		this.templateId = templateId;
	}

	public Boolean getVisible() {
		return visible;
	}

	public void setVisible(Boolean visible) {
		this.visible = visible;
	}

	public boolean isUsingWorkflow() {
		return this.workflow;
	}

	public void setUsingWorkflow(boolean usingWorkflow) {
		this.workflow = usingWorkflow;
	}

	@Deprecated
	public Integer getProcessDefinitionId() {
		return this.processDefinitionId;
	}

	@Deprecated
	public void setProcessDefinitionId(Integer processDefinitionId) {
		this.processDefinitionId = processDefinitionId;
	}

	@Deprecated
	public Integer getOldAfterDays() {
		return this.oldAfterDays;
	}

	@Deprecated
	public void setOldAfterDays(Integer oldAfterDays) {
		this.oldAfterDays = oldAfterDays;
	}

	@Override
	public String getUrlLinkLowLevel() {
		// For example, tracker id 5 gives "/tracker/5", and a category with id 5 gives
		// "/category/5".
		return ((this.isCategory()) ? CATEGORY_RESOURCE_PREFIX : TRACKER_RESOURCE_PREFIX) + this.getId();
	}

	@Override
	public String getCreateContainedUrlLink() {
		if (this.getId() == null) return null;

		// Categories use "/cmdb/" here instead of the category prefix. For example, category 5
		// gives "/cmdb/5/create".
		return ((this.isCategory()) ? "/cmdb/" : TRACKER_RESOURCE_PREFIX) + this.getId() + "/create";
	}

	@Override
	public String getInterwikiLink() {
		// For example, "[TRACKER:5]" for a tracker and "[CMDB:5]" for a category with id 5.
		return "[" + (this.isCategory() ? CATEGORY_LINK_TYPE : INTERWIKI_LINK_TYPE) + ":" + this.getId() + "]";
	}

	@Override
	public String getIconUrl() {
		return this.getType().getTrackerIconUrl();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj instanceof TrackerDto) {
			return equals(this, (TrackerDto)obj);
		}
		return false;
	}

	@Override
	public String toString() {
		final ProjectDto project = this.getProject();
		// The starting capacity is only a size hint, larger when a project name is added.
		final StringBuilder buf = new StringBuilder(null != project ? 80 : 40);
		buf.append(this.getTrackerTypeName()).append(" ");
		if (null != project) {
			buf.append(project.getName()).append(" - ");
		}
		buf.append(this.getPath());
		buf.append(" [").append(this.getKeyName()).append(":").append(this.getId()).append("]");
		return buf.toString();
	}

	/*
	* Helper method for comparing the passed in trackers
	*/
	public static int compareTrackers(TrackerDto t1, TrackerDto t2) {
		// Nulls sort after non-null trackers: (t, null) gives -1, (null, t) gives 1, and two nulls
		// give 0.
		return ((null != t1) ? ((null != t2) ? t1.compareTo(t2) : -1) : ((null != t2) ? 1 : 0));
	}

	public boolean isTemplate() {
		return template;
	}

	public void setTemplate(boolean template) {
		this.template = template;
	}

	public boolean isBranch() {
		return this.isA(new int[]{36});
	}

	public void setColor(String color) {
		// A null color is ignored, so this setter cannot clear a color that is already stored.
		if (color != null) {
			this.setAttribute(COLOR_ATTR, color);
		}
	}

	public String getColor() {
		return (String) this.getAttribute(COLOR_ATTR);
	}

	/**
	 * Unlike setColor, a null icon id is stored as given.
	 */
	public void setIcon(Integer iconId) {
		this.setAttribute(ICON_ATTR, iconId);
	}

	public Integer getIcon() {
		return (Integer) this.getAttribute(ICON_ATTR);
	}

}
