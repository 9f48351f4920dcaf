package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * JavaBean for TrackerItem.
 */
public class TrackerItemDto extends DescribeableDto implements VersionedReferableDto, ProjectAwareDto {
    /** Link type of story and bug used by Interwiki links. */
    public static final String INTERWIKI_LINK_TYPE = "ISSUE";

    public static final String CONFIG_ITEM_LINK_TYPE = "ITEM";

    /** Link type for old story and bug links. */
    @Deprecated
    public static final String INTERWIKI_LINK_TYPE_BUG = "BUG";

    @Deprecated
    public static final String INTERWIKI_LINK_TYPE_TASK = "TASK";

    /** URL resource prefix of tracker items excepts configuration items. */
    public static final String ISSUE_RESOURCE_PREFIX = "/issue/";
    /** URL resource prefix of configuration items (Config Item). */
    public static final String ITEM_RESOURCE_PREFIX = "/item/";
    /** URL resource prefix of review items (Reviews). */
    public static final String REVIEW_RESOURCE_PREFIX = "/review/";


    /**
     * Predefined flag bits identified by their ordinal value.
     * (Always append new bits to the end of the list in order to keep preceding bits unchanged.)
     */
    public static enum Flag {
        /** 
         * Flag showing whether this item has been deleted. (moved into the trash bin). 
         * Deleted items are not shown in queries unless filtering explicitly by this bit.
         */
        Deleted,
        /** 
         * Flag set iff this item contains sub-items shown in queries as child items even if parent filtering applies.
         */
        Aggregated,
        /** 
         * Flag showing whether this item is considered <u>Resolved</u>.
         * Depending on settings whether this corresponds to the workflow state <u>Resolved</u>. 
         */
        Resolved,
        /** 
         * Flag showing whether this item is considered <u>Successful</u> (successfully closed).
         * Depending on settings whether this corresponds to the workflow state <u>Successful</u>. 
         */
        Successful,
        /** 
         * Flag showing whether this item is considered <u>Closed</u>. 
         * Depending on settings whether this corresponds to the workflow state <u>Closed</u>. 
         */
        Closed,
        /** 
         * Flag showing whether this item is considered <u>Folder</u>. 
         * Depending on settings whether this corresponds to the workflow state <u>Folder</u>. 
         */
        Folder,
        /**
         * Flag showing whether this item is considered <u>inprogress</u>.
         * Depending on settings whether this corresponds to the workflow state <u>inprogress</u>.
         *
         */
        InProgress,
        /** 
         * Flag showing whether this item is considered <u>Information</u>. 
         * Depending on settings whether this corresponds to the workflow state <u>Information</u>. 
         */
        Information,
        /**
         * Flag show whether this item is a branch item.
         * Depending on settings whether this corresponds to the workflow state <u>Branch Tasks</u>.
         */
        BranchItem,
        /**
         * Flag show whether this item has unresolved dependency.
         */
        HasUnresolvedDependency,
        /**
         * Flag show whether this item has propagated unresolved dependency.
         */
        HasPropagateUnresolvedDependency,
        ;
        
        /**
         * Bits are derived from the enum's ordinal, so reordering or inserting constants changes
         * the stored meaning. With int flags, at most 32 constants fit;
         * HasPropagateUnresolvedDependency, at ordinal 10, is 1<<10 = 1024.
         */
        public final int bit() { return 1<<ordinal(); }
        
        public final int set(int flags) { return flags |  bit(); }
        public final int clear(int flags) { return flags & ~bit(); }
        public final int set(int flags, boolean value) { return value ? set(flags) : clear(flags); }

        public final boolean check(int flags) { return (flags & bit()) != 0; }
    }
    
    private TrackerDto tracker = null;
    private IdentifiableDto parent = null;
    private IdentifiableDto template = null;
    private List<TrackerItemDto> children = null;
    private NamedDto status = null;
    private NamedDto priority = null;
    private List<? extends NamedDto> assignedTo = null;
    private List<? extends NamedDto> supervisors = null;
    @Deprecated
    private List<? extends NamedDto> milestones = null;
    private List<? extends NamedDto> versions = null;
    private List<? extends NamedDto> platforms = null;
    private List<? extends NamedDto> subjects = null;
    private List<? extends NamedDto> categories = null;
    private List<? extends NamedDto> resolutions = null;
    private List<? extends NamedDto> severities = null;
    private List<? extends NamedDto> teams = null;
    private NamedDto releaseMethod = null;
    private TrackerItemReferenceWrapperDto branchOriginalItem = null;
    private TrackerItemReferenceWrapperDto branchMasterItem = null;
    private List<? extends NamedDto> branchMergeChain = null;
    private List<? extends NamedDto> mergeInformation = null;
    private List<? extends IdentifiableDto> referers;
    private UserDto submitter = null;
    private UserDto modifier = null;
    private Date submittedAt = null;
    private Date modifiedAt = null;
    private Date assignedAt = null;
    private Date startDate = null;
    private Date endDate = null;
    private Date closedAt = null;
    private Integer storyPoints = null;
    private Long estimatedMillis = null;
    private Long spentMillis = null;

    private Long accruedMillis = null;

    private Integer version = null;
    private int flags = 0;
    private int ordinal = 0;
    protected TreeMap<Integer, List<? extends NamedDto>> choiceList;
    protected TreeMap<Integer, String> customField;
    protected TreeMap<Integer, List<TrackerItemReferenceWrapperDto>> customFieldReferences;
    protected TreeMap<Integer, String> deletedCustomFieldReferenceInfo;
    private List<? extends ArtifactDto> attachments = null;
    /** @deprecated use method <code>getNoOfAttachments()</code> instead! */
    @Deprecated
    private Integer noOfAttachments = null;

    /** Default constructor. */
    public TrackerItemDto() {
    }

    /**
     * Creates a TrackerItemDto with an ID only
     * @param itemId to set in the new object
     */
    public TrackerItemDto(Integer itemId) {
    	setId(itemId);
    }

    /**
     * Constructor.
     *
     * @param item data-transfer object to initialize TrackerItemDto from
     */
    public TrackerItemDto(TrackerItemDto item) {
        super(item);
        if (item!=null) {
            this.accruedMillis = item.getAccruedMillis();
            this.assignedAt = item.getAssignedAt();
            this.assignedTo = convertReferences(item.getAssignedTo());
            this.attachments = item.getAttachments();
            this.categories = convertReferences(item.getCategories());
            this.children = item.getChildren();
            this.closedAt = item.getClosedAt();
            this.endDate = item.getEndDate();
            this.estimatedMillis = item.getEstimatedMillis();
            this.milestones = convertReferences(item.getMilestones());
            this.modifiedAt = item.getModifiedAt();
            this.modifier = item.getModifier();
            this.noOfAttachments = item.getNoOfAttachments();
            this.subjects = convertReferences(item.getSubjects());
            this.parent = item.getParent();
            this.platforms = convertReferences(item.getPlatforms());
            this.priority = convertReference(item.getNamedPriority());
            this.referers = item.getReferers();
            this.resolutions = convertReferences(item.getResolutions());
            this.severities = convertReferences(item.getSeverities());
            this.storyPoints = item.getStoryPoints();
            this.spentMillis = item.getSpentMillis();
            this.startDate = item.getStartDate();
            this.status = item.getStatus();
            this.submittedAt = item.getSubmittedAt();
            this.submitter = item.getSubmitter();
            this.supervisors = convertReferences(item.getSupervisors());
            this.template = item.getTemplate();
            this.tracker = item.getTracker();
            this.version = item.getVersion();
            this.versions = convertReferences(item.getVersions());
            this.flags = item.getFlags();
            this.ordinal = item.getOrdinal();
            this.teams = convertReferences(item.getTeams());
            this.releaseMethod = item.getReleaseMethod();
            this.branchOriginalItem = (TrackerItemReferenceWrapperDto) convertReference(item.getBranchOriginalItem());
            this.branchMasterItem = (TrackerItemReferenceWrapperDto) convertReference(item.getBranchMasterItem());
            this.branchMergeChain = convertReferences(item.getBranchMergeChain());
            this.mergeInformation = convertReferences(item.getMergeInformation());
            // getChoiceLists and getCustomFields also return an empty map rather than null; the
            // null checks here only guard against a subclass overriding them.
            final Map<Integer, List<? extends NamedDto>> otherChoices = item.getChoiceLists();
            if (otherChoices != null && otherChoices.size() > 0) {
                // choiceList is first seeded with a copy of the source map, and each entry is then
                // overwritten with its converted list. Seeding first ensures the map exists before
                // convertAndSetChoiceList runs.
                this.choiceList = new TreeMap<Integer, List<? extends NamedDto>>(otherChoices);
                for (final Map.Entry<Integer, List<? extends NamedDto>> currentChoice : otherChoices.entrySet()) {
                    convertAndSetChoiceList(currentChoice.getKey(), currentChoice.getValue());
                }
            }
            final Map<Integer, String> otherFields = item.getCustomFields();
            if (otherFields != null && otherFields.size() > 0) {
                // customField is seeded the same way, then each value is run through
                // convertAndSetCustomField. That call drops blank values, keeping the rule that
                // only non-blank strings are stored.
                this.customField = new TreeMap<Integer, String>(otherFields);
                for (final Map.Entry<Integer, String> currentCustomField : otherFields.entrySet()) {
                    convertAndSetCustomField(currentCustomField.getKey(), currentCustomField.getValue());
                }
            }
            // getCustomFieldReferences never returns null, so this branch always runs and always
            // creates the map. Entries whose list is null or empty are not copied over.
            if (item.getCustomFieldReferences() != null) {
                this.customFieldReferences = new TreeMap<Integer, List<TrackerItemReferenceWrapperDto>>();
                for (final Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry : item.getCustomFieldReferences().entrySet()) {
                    convertAndSetCustomFieldReference(entry.getKey(), entry.getValue());
                }
            }
            if (item.getDeletedCustomFieldReferenceInfo() != null) {
                this.deletedCustomFieldReferenceInfo = new TreeMap<Integer, String>(item.getDeletedCustomFieldReferenceInfo());
            }
        }
    }

    /** {@inheritDoc} */
    public TrackerItemDto clone() {
        return clone(new HashMap<VersionReferenceDto, TrackerItemDto>());
    }

    /**
     * clonesInStack maps each item version being cloned to its copy, so references met again
     * further down the clone graph can resolve to a copy already made. Wrappers are not
     * registered; only real items are. The TreeMaps are cloned shallowly, so list values inside
     * choiceList are shared with the source. customFieldReferences is rebuilt list by list.
     */
    TrackerItemDto clone(Map<VersionReferenceDto, TrackerItemDto> clonesInStack) {
        final TrackerItemDto copy = (TrackerItemDto) super.clone();
        if (!(this instanceof TrackerItemReferenceWrapperDto)) {
            clonesInStack.put(new VersionReferenceDto<TrackerItemDto>(this, getVersion()), copy);
        }
        if (choiceList != null) {
            copy.choiceList = (TreeMap<Integer, List<? extends NamedDto>>) choiceList.clone();
        }
        if (customField != null) {
            copy.customField = (TreeMap<Integer, String>) customField.clone();
        }
        if (deletedCustomFieldReferenceInfo != null) {
            copy.deletedCustomFieldReferenceInfo = (TreeMap<Integer, String>) deletedCustomFieldReferenceInfo.clone();
        }
        if (customFieldReferences != null) {
            copy.customFieldReferences = new TreeMap<Integer, List<TrackerItemReferenceWrapperDto>>();
            for (final Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry : customFieldReferences.entrySet()) {
                final List<TrackerItemReferenceWrapperDto> currentReferences = new ArrayList<TrackerItemReferenceWrapperDto>();
                if (entry.getValue() != null) {
                    for (final TrackerItemReferenceWrapperDto wrapperDto : entry.getValue()) {
                        // A reference whose original item is this item, which is a self reference,
                        // is rewrapped around the new copy instead of being cloned, so the copy
                        // points to itself rather than to the source. Only its reference data is
                        // cloned.
                        if (wrapperDto.getOriginalTrackerItem().getId().equals(getId())) {
                            //TODO: itt kéne  majd eldönteni, hogy kell-e clönoznunk a targetet
                            final TrackerItemReferenceWrapperDto clone = new TrackerItemReferenceWrapperDto(copy);
                            clone.setReferenceDataDto(wrapperDto.getReferenceDataDto().clone());
                            currentReferences.add(clone);
                        } else {
                            currentReferences.add(wrapperDto.clone(clonesInStack));
                        }
                    }
                }
                // A null list in the source becomes an empty list in the copy, so the key survives
                // while its value does not stay null.
                copy.customFieldReferences.put(entry.getKey(), currentReferences);
            }
        }
        return copy;
    }

    /** {@inheritDoc} */
    @Override
    public ProjectDto getProject() {
        return tracker == null ? null : tracker.getProject();
    }

    /** {@inheritDoc} */
    @Deprecated
    public void setProject(ProjectDto project) {
        if (!IdentifiableDto.equals(project, getProject())) {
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
     * A parent stored as a bare IdentifiableDto is replaced here by a TrackerItemDto with the same
     * id and this item's tracker. Later calls return that same instance, which is why this getter
     * changes the parent field.
     */
    public TrackerItemDto getParentItem() {       
        TrackerItemDto parentItem = null; 
        if (parent!=null) {
            if (parent instanceof TrackerItemDto) {
                parentItem = (TrackerItemDto) parent;
            }
            else {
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
        return getParent()!=null;
    }

    public List<TrackerItemDto> getChildren() {
        return children;
    }

    public void setChildren(List<TrackerItemDto> children) {
        this.children = children;
    }

    public List<? extends IdentifiableDto> getReferers() {
        return referers;
    }

    public void setReferers(List<? extends IdentifiableDto> referers) {
		this.referers = referers;
	}

	/** @return the <code>Date</code> on which this item was created. */
    public Date getSubmittedAt() {
        return submittedAt;
    }

    /** @param submittedAt <code>Date</code> on which this item was created. */
    public void setSubmittedAt(Date submittedAt) {
        this.submittedAt = submittedAt;
    }

    /** @return the author of this TrackerItem. */
    public UserDto getSubmitter() {
        return submitter;
    }

    /**
     * Sets the author of this TrackerItem.
     *
     * @param submitter the author
     */
    public void setSubmitter(UserDto submitter) {
        this.submitter = submitter;
    }

    /**
     * @return the version a bug
     */
    public Integer getVersion() {
        // A missing version is treated as 1 and stored, so this getter also writes the field.
        if (version==null) {
            version = 1;
        }
        return version;
    }

    /**
     * Sets the version of this bug
     *
     * @param version the version of this bug
     */
    public void setVersion(Integer version) {
        this.version = version;
    }

    /**
     * @return the <code>Date</code> on which this item was last modified.
     */
    public Date getModifiedAt() {
        return modifiedAt;
    }

    /**
     * @param modifiedAt <code>Date</code> on which this item was last modified.
     */
    public void setModifiedAt(Date modifiedAt) {
        this.modifiedAt = modifiedAt;
    }

    /** @return the user who made the last modification to this TrackerItem. */
    public UserDto getModifier() {
        return modifier;
    }

    /**
     * Sets the user who made the last modification to this TrackerItem.
     *
     * @param modifier the user who made the last modification to this TrackerItem
     */
    public void setModifier(UserDto modifier) {
        this.modifier = modifier;
    }

    /**
     * @return the assignedTo
     */
    public List<? extends NamedDto> getAssignedTo() {
        return assignedTo;
    }

    /**
     * @param assignedTo the assignedTo to set
     */
    public void setAssignedTo(List<? extends NamedDto> assignedTo) {
        this.assignedTo = convertReferences(assignedTo);
    }

    /**
     * @return the assignedAt
     */
    public Date getAssignedAt() {
        return assignedAt;
    }

    /**
     * @param assignedAt the assignedAt to set
     */
    public void setAssignedAt(Date assignedAt) {
        this.assignedAt = assignedAt;
    }

    public List<? extends NamedDto> getSupervisors() {
        return supervisors;
    }

    public void setSupervisors(List<? extends NamedDto> supervisors) {
        this.supervisors = convertReferences(supervisors);
    }

    public NamedDto getNamedPriority() {
        return priority;
    }

    public void setNamedPriority(NamedDto priority) {
        this.priority = priority;
    }

    /**
     * id of the priority the system has with this issue
     */
    public Integer getPriority() {
        return priority!=null ? priority.getId() : null;
    }

    /**
     * @param prio the id of the priority to set
     */
    public void setPriority(Integer prio) {
        setNamedPriority(prio!=null ? new NamedDto(prio) : null);
    }

    /**
     * @return the status
     */
    public NamedDto getStatus() {
        return status;
    }

    /**
     * @param status the status to set
     */
    public void setStatus(NamedDto status) {
        this.status = status;
    }

    /**
     * @return the categories
     */
    public List<? extends NamedDto> getCategories() {
        return categories;
    }

    /**
     * @param categories the categories to set
     */
    public void setCategories(List<? extends NamedDto> categories) {
        this.categories = convertReferences(categories);
    }

    /**
     * @return the severities
     */
	public List<? extends NamedDto> getSeverities() {
		return severities;
	}


	/**
     * @param severities the severities to set
     */
	public void setSeverities(List<? extends NamedDto> severities) {
		this.severities = convertReferences(severities);
	}


    /**
     * @return teams
     */
    public List<? extends NamedDto> getTeams() {
        return teams;
    }


    /**
     * @param teams teams to set
     */
    public void setTeams(List<? extends NamedDto> teams) {
        this.teams = convertReferences(teams);
    }


	public NamedDto getReleaseMethod() {
		return releaseMethod;
	}


	public void setReleaseMethod(NamedDto releaseMethod) {
		this.releaseMethod = releaseMethod;
	}


	/**
     * @return the milestones
     */
    @Deprecated
    public List<? extends NamedDto> getMilestones() {
        return milestones;
    }

    /**
     * @param milestones the milestones to set
     */
    @Deprecated
    public void setMilestones(List<? extends NamedDto> milestones) {
        this.milestones = convertReferences(milestones);
    }

    /**
     * @return the platforms
     */
    public List<? extends NamedDto> getPlatforms() {
        return platforms;
    }

    /**
     * @param platforms the platforms to set
     */
    public void setPlatforms(List<? extends NamedDto> platforms) {
        this.platforms = convertReferences(platforms);
    }

    /**
     * @return the subjects
     */
    public List<? extends NamedDto> getSubjects() {
        return subjects;
    }

    /**
     * @param subjects the subjects to set
     */
    public void setSubjects(List<? extends NamedDto> subjects) {
        this.subjects = convertReferences(subjects);
    }

    /** same as {@link TrackerItemDto#getSubjects()} */
    public List<? extends NamedDto> getOses() {
        return getSubjects();
    }

    /** same as {@link TrackerItemDto#setSubjects(List)} */
    public void setOses(List<? extends NamedDto> oses) {
        setSubjects(oses);
    }

    /**
     * @return the resolutions
     */
    public List<? extends NamedDto> getResolutions() {
        return resolutions;
    }

    /**
     * @param resolutions the resolutions to set
     */
    public void setResolutions(List<? extends NamedDto> resolutions) {
        this.resolutions = convertReferences(resolutions);
    }


    /**
     * @return the versions
     */
    public List<? extends NamedDto> getVersions() {
        return versions;
    }

    /**
     * @param versions the versions to set
     */
    public void setVersions(List<? extends NamedDto> versions) {
        this.versions = convertReferences(versions);
    }

    public Map<Integer, List<? extends NamedDto>> getChoiceLists() {
        if (choiceList != null) {
            return choiceList;
        }
        return Collections.emptyMap();
    }

    public List<? extends NamedDto> getChoiceList(int labelId) {
        return labelId >= 0 && choiceList != null ? choiceList.get(labelId) : null;
    }

    public void setChoiceList(int labelId, List<? extends NamedDto> value) {
        convertAndSetChoiceList(labelId, value);
    }

    private void convertAndSetChoiceList(int labelId, List<? extends NamedDto> value) {
        if (labelId >= 0) {
            if (value != null) {
                value = convertReferences(value);
                if (choiceList == null) {
                    choiceList = new TreeMap<Integer, List<? extends NamedDto>>();
                }
                choiceList.put(labelId, value);
            } else if (choiceList != null && !choiceList.isEmpty()) {
                choiceList.remove(labelId);
            }
        }
    }

    /**
     * @return the startDate
     */
    public Date getStartDate() {
        return startDate;
    }

    /**
     * @param startDate the startDate to set
     */
    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * @return the endDate
     */
    public Date getEndDate() {
        return endDate;
    }

    /**
     * @param endDate the endDate to set
     */
    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * @return the closedAt
     */
    public Date getClosedAt() {
        return closedAt;
    }

    /**
     * @param closedAt the closedAt to set
     */
    public void setClosedAt(Date closedAt) {
        this.closedAt = closedAt;
    }


    public Integer getStoryPoints() {
		return storyPoints;
	}


	public void setStoryPoints(Integer storyPoints) {
		this.storyPoints = storyPoints;
	}


	/**
     * @return the estimated time in milliseconds
     */
    public Long getEstimatedMillis() {
        return estimatedMillis;
    }

    /**
     * @param estimatedMillis the estimated milliseconds to set
     */
    public void setEstimatedMillis(Long estimatedMillis) {
        this.estimatedMillis = estimatedMillis;
    }

    /**
     * @return the estimatedHours
     */
    @Deprecated
    public Double getEstimatedHours() {
        // 3600000 ms is one hour; for example, 5400000 ms gives 1.5 hours.
        return estimatedMillis!=null ? new Double(estimatedMillis / 3600000D) : null;
    }

    /**
     * @deprecated Use {@link #setEstimatedMillis(Long)} instead.
     * @param estimatedHours the estimatedHours to set
     */
    @Deprecated
    public void setEstimatedHours(Double estimatedHours) {
        // The value is rounded to whole milliseconds; for example, 1.5 hours gives 5400000.
        setEstimatedMillis(estimatedHours!=null ? new Long(Math.round(estimatedHours * 3600000D)) : null);
    }
    /**
     * @return the accrued time in milliseconds
     */
    public Long getAccruedMillis() {
        return accruedMillis;
    }

    /** @deprecated This field is actually 'Accrued Time' which is not the same 'Actual Time'. Use {@link #setSpentMillis(Long)} instead! */
    @Deprecated
    public void setAccruedMillis(Long accruedMillis) {
        this.accruedMillis = accruedMillis;
    }

    /**
     * @return the spent time.
     */
    public Long getSpentMillis() {
		return spentMillis;
	}

    /**
     * @param spentMillis the spent milliseconds to set
     */
    public void setSpentMillis(Long spentMillis) {
		this.spentMillis = spentMillis;
	}

    /**
     * @return the spent hours
     */
    @Deprecated
    public Double getSpentHours() {
        return spentMillis!=null ? new Double(spentMillis / 3600000D) : null;
    }

    /**
     * @deprecated Use {@link #setSpentMillis(Long)} instead.
     * @param spentHours the spent hours to set
     */
    @Deprecated
    public void setSpentHours(Double spentHours) {
        setSpentMillis(spentHours!=null ? new Long(Math.round(spentHours * 3600000D)) : null);
    }

    public Double getSpentEstimatedHours() {
        Long spent = getSpentMillis();
        Long estimated = getEstimatedMillis();
        // A negative estimate gives null. A zero estimate with a non-zero spent time gives
        // Infinity, not null; only 0/0 gives NaN, which then returns null. For example, 3 h spent
        // against 2 h estimated gives 1.5.
        if (spent==null || estimated==null || estimated.longValue() < 0) {
            return null;
        }
        final double spent_estimated = spent.doubleValue() / estimated.doubleValue();
        if (Double.isNaN(spent_estimated)) {
            return null;
        }
        return new Double(spent_estimated);
    }

    /**
     * @return short description.
     */
    public String getShortDescription() {
        return getName();
    }

    /**
     * @return term summary
     * @deprecated use 'getName()' instead.
     */
    @Deprecated
    public String getSummary() {
        return getName();
    }

    /** @deprecated use 'setName()' instead! */
    @Deprecated
    public void setSummary(String summary) {
        setName(summary);
    }

    /**
     * An Array of the non-null Custom Fields Attributes.
     * Use the {@link #getCustomField(int)} method to get the value of a specific Custom Attribute.
     *
     * @return A read-only Map of the Custom Fields with there IDs as the key
     */
    public Map<Integer, String> getCustomFields() {
        return customField != null ? customField : Collections.<Integer, String>emptyMap();
    }
    
    /**
     * An Array of the non-null deleted Custom Fields References Attributes.
     * @return A read-only Map of the Custom Fields with the appropriate deleted Reference Attribute
     */
    public Map<Integer, String> getDeletedCustomFieldReferenceInfo() {
        return deletedCustomFieldReferenceInfo != null ? deletedCustomFieldReferenceInfo : Collections.<Integer, String>emptyMap();
    }

    /**
     * An Array of the non-null Custom Fields References Attributes.
     * Use the {@link #getCustomFieldReference(int)} method to get the value of a specific Custom Attribute.
     *
     * @return A read-only Map of the Custom Fields with there IDs as the key
     */
    public Map<Integer, List<TrackerItemReferenceWrapperDto>> getCustomFieldReferences() {
        return customFieldReferences != null ? customFieldReferences : Collections.<Integer, List<TrackerItemReferenceWrapperDto>>emptyMap();
    }

    /**
     * Returns the value of a Custom Field for a specific Text.
     *
     * @param customFieldId The ID of the Custom Field.
     *
     * @return The value of the Custom Field. Returns null if customFieldId was invalid or there is no value set for the Story
     */
    public String getCustomField(int customFieldId) {
        // The isEmpty check only skips the lookup; a missing key gives null either way.
        return customFieldId >= 0 && customField != null && !customField.isEmpty() ? customField.get(customFieldId) : null;
    }

    /**
     * Returns the referenced items of a Custom Field.
     *
     * @param customFieldId The ID of the Custom Field.
     *
     * @return The references of the Custom Field. Returns null if customFieldId was invalid or there is no reference set for the Story
     */
    public List<TrackerItemReferenceWrapperDto> getCustomFieldReference(int customFieldId) {
        return customFieldId >= 0 && customFieldReferences != null && !customFieldReferences.isEmpty() ? customFieldReferences.get(customFieldId) : null;
    }

    /**
     * Sets the value of a Custom Field for a specific Text.
     *
     * @param customFieldId The ID of the Custom Field.
     * @param value The new value of the Custom Field
     */
    public void setCustomField(int customFieldId, String value) {
        convertAndSetCustomField(customFieldId, value);
    }

    /**
     * A blank value removes the entry, so customField holds only non-blank strings. Any stored
     * reference list whose id string no longer equals the new value is dropped, keeping
     * customFieldReferences consistent with customField. This method also creates
     * customFieldReferences whenever the id is non-negative, so after any call with a valid id
     * that map is non-null.
     */
    private void convertAndSetCustomField(int customFieldId, String value) {
        if (customFieldId >= 0) {
            if (StringUtils.isNotBlank(value)) {
                if (customField == null) {
                    customField = new TreeMap<Integer, String>();
                }
                customField.put(customFieldId, value);
            } else if (customField != null && !customField.isEmpty()) {
                customField.remove(customFieldId);
            }
            if(customFieldReferences == null) {
            	customFieldReferences = new TreeMap<Integer, List<TrackerItemReferenceWrapperDto>>();
            }
            // Comparing against the id string of the stored references keeps the list when the
            // same ids are written back, for example when convertAndSetCustomFieldReference stores
            // the text form first and the list afterwards.
            if ( customFieldReferences.containsKey(customFieldId) &&
            		!ReferenceHandlerSupport.getReferenceIds(customFieldReferences.get(customFieldId)).equals(value)
            ) {
            	customFieldReferences.remove(customFieldId);
            }
        }
    }

    /**
     * Sets the list of referenced item to a Custom Field
     *
     * @param customFieldId The ID of the Custom Field.
     * @param value The list of referenced item to a Custom Field
     */
    public void setCustomFieldReference(int customFieldId, List<TrackerItemReferenceWrapperDto> value) {
        convertAndSetCustomFieldReference(customFieldId, value);
    }

    /**
     * A non-empty list stores its id string in customField and then the list itself, while null or
     * empty clears both. The order matters: convertAndSetCustomField is called before the put,
     * because it can remove a mismatching older list under the same key. Negative ids are ignored.
     */
    private void convertAndSetCustomFieldReference(int customFieldId, List<TrackerItemReferenceWrapperDto> value) {
        if (customFieldId >= 0) {
            if (customFieldReferences == null) {
                customFieldReferences = new TreeMap<Integer, List<TrackerItemReferenceWrapperDto>>();
            }
            if (value != null && !value.isEmpty()) {
                value = (List<TrackerItemReferenceWrapperDto>) convertReferences(value);
                convertAndSetCustomField(customFieldId, ReferenceHandlerSupport.getReferenceIds(value));
                customFieldReferences.put(customFieldId, value);
            } else {
                // The reference list is removed before the text is cleared, so the reference check
                // inside convertAndSetCustomField sees no stale list.
                customFieldReferences.remove(customFieldId);
                convertAndSetCustomField(customFieldId, null);
            }
        }
    }

    /**
     * custom choice
     *
     * @param customFieldId The ID of the Custom Field
     * @param value The references to be added to that field
     */
    public void addCustomFieldReference(int customFieldId, TrackerItemReferenceWrapperDto value) {
        // Appends to a copy of the current reference list, then stores the combined id string and
        // the new list. A null value or a negative id changes nothing except possibly creating the
        // map.
        if (customFieldId >= 0) {
            if (customFieldReferences == null) {
                customFieldReferences = new TreeMap<Integer, List<TrackerItemReferenceWrapperDto>>();
            }
            if (value != null) {
                final List<TrackerItemReferenceWrapperDto> newValues = new ArrayList<TrackerItemReferenceWrapperDto>();
                if (getCustomFieldReference(customFieldId) != null) {
                    newValues.addAll(getCustomFieldReference(customFieldId));
                }
                newValues.add(value);
                // setCustomField runs before the put because it may remove the old list when the
                // id string changes; putting first would let that call delete the list just
                // stored.
                setCustomField(customFieldId, ReferenceHandlerSupport.getReferenceIds(newValues));
                customFieldReferences.put(customFieldId, newValues);
            }
        }
    }

    /**
     * Records a deleted reference of a custom field.
     *
     * @param customFieldId The ID of the Custom Field
     * @param value The deleted reference to be recorded for that field
     */
    public void addDeletedCustomFieldReference(int customFieldId, TrackerItemReferenceWrapperDto value) {
        // Keeps the deleted references of a field as one comma-joined id string, appending each
        // new id with a comma after any earlier ones. There is no check for duplicates and no
        // check on a negative id.
        if (deletedCustomFieldReferenceInfo == null) {
            deletedCustomFieldReferenceInfo = new TreeMap<Integer, String>();
        }
        String currentReferences = deletedCustomFieldReferenceInfo.get(customFieldId);
        final String newRef = ReferenceHandlerSupport.getReferenceIds(Collections.singletonList(value));
        if (currentReferences == null) {
            currentReferences = newRef;
        } else {
            currentReferences += "," + newRef;
        }
        deletedCustomFieldReferenceInfo.put(customFieldId, currentReferences);
    }

    /**
     * Returns the rows of a Custom Table.
     *
     * @param tableIndex The index of the Custom Table.
     *
     * @return The rows of the Custom Table, each as a map of column index to value. Never null.
     */
    public List<Map<Integer, String>> getTable(int tableIndex) {
        final List<Map<Integer, String>> result = new ArrayList<Map<Integer,String>>();
        final int rows = getTableRowCount(tableIndex);
        for (int i = 0; i < rows; ++i) {
            final Map<Integer, String> row = getTableRow(tableIndex, i);
            result.add(row);
        }
        return result;
    }

    /**
     * Returns the live subMap view for one table, running from the first field index of tableIndex
     * up to, but not including, the first index of tableIndex + 1. Clearing that view therefore
     * removes those entries from the backing map. When the map is null or empty, a detached
     * TreeMap is returned, and clearing it has no effect.
     */
    private <T> SortedMap<Integer, T> getTableSubMap(int tableIndex, TreeMap<Integer, T> map) {
        if (map != null && map.size() > 0) {
            final Integer start = TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableId(tableIndex));
            final Integer end = TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableId(tableIndex + 1));
            return map.subMap(start, end);
        }
        return new TreeMap<Integer, T>();
    }

    /**
     * Replaces the rows of a Custom Table.
     *
     * @param tableIndex The index of the Custom Table.
     */
    public void setTable(int tableIndex, List<Map<Integer, String>> rows) {
        // Both the text cells and the reference cells of the table are cleared before rewriting.
        // Text written here drops any reference stored at the same index, so the two maps stay
        // consistent.
        getTableSubMap(tableIndex, customField).clear();
        getTableSubMap(tableIndex, customFieldReferences).clear();
        if (rows != null && rows.size() > 0) {
            // rowIndex advances for every entry in rows, including null or empty ones, so gaps are
            // kept. For example, rows [A, null, B] write B into row 2.
            int rowIndex = 0;
            if(customField == null){
            	customField = new TreeMap<Integer, String>();
            }
            if(customFieldReferences == null){
            	customFieldReferences = new TreeMap<Integer, List<TrackerItemReferenceWrapperDto>>();
            }
            for (final Map<Integer, String> row : rows) {
                if (row != null && row.size() > 0) {
                    for (final Map.Entry<Integer, String> column : row.entrySet()) {
                        final Integer key = column.getKey();
                        final String value = StringUtils.trimToNull(column.getValue());
                        if (key != null && value != null) {
                            final Integer fieldIdx = TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, key));
                            customField.put(fieldIdx, value);
                            customFieldReferences.remove(fieldIdx);
                        }
                    }
                }
                ++rowIndex;
            }
        }
    }

    /**
     * Get the last row id of the specified story table.
     * @param tableIndex table index
     * @return number of rows
     */
    public int getTableRowCount(int tableIndex) {
        // The row count is derived from the highest stored cell, not from the number of rows, so
        // empty rows below the last filled one still count. For example, cells present only in row
        // 4 give a count of 5.
        int result = 0;
        final SortedMap<Integer, String> tableCells = getTableSubMap(tableIndex, customField);
        if (tableCells.size() > 0) {
            final int lastCellId = TrackerLayoutLabelDto.getCustomFieldId(tableCells.lastKey());
            final int lastRowIdx = TrackerLayoutLabelDto.getTableRowIndex(lastCellId);
            result = lastRowIdx + 1;
        }
        return result;
    }

    /**
     * @param tableIndex table index
     * @param rowIndex table row id
     * @return non-null map
     */
    public Map<Integer, String> getTableRow(int tableIndex, int rowIndex) {
        final Map<Integer, String> result = new TreeMap<Integer, String>();
        final SortedMap<Integer, String> rowCells = getRowCells(tableIndex, rowIndex);
        if (rowCells.size() > 0) {
            for (final Map.Entry<Integer, String> rowCell : rowCells.entrySet()) {
                final Integer key = rowCell.getKey();
                final String value = rowCell.getValue();
                if (key != null && value != null) {
                    final int cellId = TrackerLayoutLabelDto.getCustomFieldId(key);
                    final int colIdx = TrackerLayoutLabelDto.getTableColumnIndex(cellId);
                    if (colIdx >= 0) {
                        result.put(colIdx, value);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Live view from column 0 of rowIndex up to, but not including, the start of rowIndex + 1.
     * Clearing it removes the whole row from customField. References at those indexes are left
     * untouched here.
     */
    private SortedMap<Integer, String> getRowCells(int tableIndex, int rowIndex) {
        if (customField != null && customField.size() > 0) {
            final SortedMap<Integer, String> rowCells = customField.subMap(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, 0)),
                    TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableRowId(tableIndex, rowIndex + 1)));
            return rowCells;
        }
        return new TreeMap<Integer, String>();
    }

    /**
     * @param tableIndex table index of the table
     * @param rowIndex row index from 0
     * @param columns column id to string value
     */
    public void setTableRow(int tableIndex, int rowIndex, Map<Integer, String> columns) {
        // Clearing the row before writing means columns that are missing, or blank after trimming,
        // end up removed rather than kept.
        getRowCells(tableIndex, rowIndex).clear();
        if (customFieldReferences != null) {
            customFieldReferences.subMap(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, 0)),
                    TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableRowId(tableIndex, rowIndex + 1))).clear();
        }
        if (columns != null && columns.size() > 0) {
            if(customField == null){
            	customField = new TreeMap<Integer, String>();
            }
            for (final Map.Entry<Integer, String> column : columns.entrySet()) {
                final Integer key = column.getKey();
                final String value = StringUtils.trimToNull(column.getValue());
                if (key != null && value != null) {
                    customField.put(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, key)), value);
                }
            }
        }
    }

    public List<String> getTableColumn(int tableIndex, int columnIndex) {
        final int rowCount = getTableRowCount(tableIndex);
        final List<String> result = new ArrayList<String>(rowCount);
        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            result.add(getTableCell(tableIndex, rowIndex, columnIndex));
        }
        return result;
    }

    /**
     * Iterates up to the larger of the list size and the current row count, so rows beyond the
     * list are cleared to null. For example, 2 values in a 4-row table clear rows 2 and 3 of that
     * column.
     */
    public void setTableColumn(int tableIndex, int columnIndex, List<String> values) {
        final int valCount = values != null ? values.size() : 0;
        final int rowCount = Math.max(valCount, getTableRowCount(tableIndex));
        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            setTableCell(tableIndex, rowIndex, columnIndex, rowIndex < valCount ? values.get(rowIndex) : null);
        }
    }

    public String getTableCell(int tableIndex, int rowIndex, int columnIndex) {
        return getCustomField(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, columnIndex)));
    }

    public List<TrackerItemReferenceWrapperDto> getTableReferenceCell(int tableIndex, int rowIndex, int columnIndex) {
        return getCustomFieldReference(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, columnIndex)));
    }

    public void setTableCell(int tableIndex, int rowIndex, int columnIndex, String value) {
        setCustomField(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, columnIndex)), value);
    }

    public void setTableReferenceCell(int tableIndex, int rowIndex, int columnIndex, TrackerItemReferenceWrapperDto value) {
        setCustomFieldReference(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, columnIndex)), Collections.singletonList(value));
    }

    public void setTableReferenceCell(int tableIndex, int rowIndex, int columnIndex, List<TrackerItemReferenceWrapperDto> values) {
        setCustomFieldReference(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, columnIndex)), values);
    }

    /**
     * Gets the attachments.
     *
     * @return the attachments
     */
    public List<? extends ArtifactDto> getAttachments() {
        return attachments;
    }

    /**
     * Sets the attachments.
     *
     * @param attachments the attachments to set
     */
    public void setAttachments(List<? extends ArtifactDto> attachments) {
        this.attachments = attachments;
    }

    /**
     * @return the noOfAttachments
     * @deprecated use method <code>getAttachments()</code> instead!
     */
    @Deprecated
    public Integer getNoOfAttachments() {
        // An explicit count takes precedence; otherwise the size of the attachment list is used,
        // or 0 when there is none.
        return noOfAttachments!=null ? noOfAttachments : Integer.valueOf(attachments!=null ? attachments.size() : 0);
    }

    /**
     * @param noOfAttachments the noOfAttachments to set
     * @deprecated use method <code>setAttachments(List<? extends ArtifactDto>)</code> instead!
     */
    @Deprecated
    public void setNoOfAttachments(Integer noOfAttachments) {
        this.noOfAttachments = noOfAttachments;
    }

    /**
     * Returns the Tracker Item's ordinal
     *
     * @return the ordinal of this item
     */
    public int getOrdinal() {
        return ordinal;
    }

    /**
     * Sets the Tracker Item's ordinal
     *
     * @param ordinal the ordinal to set
     */
    public void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    /**
     * Returns the Tracker Item's Flags
     *
     * @return the code_item.flags if available, or otherwise 0
     */
    public int getFlags() {
        return flags;
    }

    /**
     * Set the Story's Flags
     * The flags in the DTO will not update if the DTO's property changes. If you need the modified flags,
     * please use the flag specific setters, they do not have this problem.
     *
     * @param flags The Story's flags to be set.
     */
    @Deprecated
    public void setFlags(int flags) {
        this.flags = flags;
    }

    /** @return <code>true</code> if DELETED flag is ON for this item. */
    public boolean isDeleted() {
        return Flag.Deleted.check(flags);
    }

    /** @param deleted whether the DELETED flag is ON for this item. */
    public void setDeleted(boolean deleted) {
        this.flags = Flag.Deleted.set(flags, deleted);
    }

    /** @return <code>true</code> if AGGREGATED flag is ON for this item. */
    public boolean isAggregated() {
        return Flag.Aggregated.check(flags);
    }

    /** @return <code>true</code> if RESOLVED flag is ON for this item. */
    public boolean isResolved() {
        return Flag.Resolved.check(flags);
    }

    /** @return <code>true</code> if CLOSED flag is ON for this item. */
    public boolean isClosed() {
        return Flag.Closed.check(flags);
    }

    public boolean isResolvedOrClosed() {
        return isResolved() || isClosed();
    }

    public boolean isBranchItem() {
        return Flag.BranchItem.check(flags);
    }

    public boolean isInProgress() {
        return Flag.InProgress.check(flags);
    }


    public void setHasUnresolvedDependency(boolean hasUnresolvedDependency) {
        this.flags = Flag.HasUnresolvedDependency.set(flags, hasUnresolvedDependency);
    }

    public boolean getHasUnresolvedDependency(){
        return Flag.HasUnresolvedDependency.check(flags);
    }

    public void setHasPropagateUnresolvedDependency(boolean hasPropagateUnresolvedDependency) {
        this.flags = Flag.HasPropagateUnresolvedDependency.set(flags, hasPropagateUnresolvedDependency);
    }

    public boolean getHasPropagateUnresolvedDependency(){
        return Flag.HasPropagateUnresolvedDependency.check(flags);
    }


    public void setBranchItem (boolean isBranchItem) {
        this.flags = Flag.BranchItem.set(flags, isBranchItem);
    }

    /**
     * @return "KEY-ID", e.g. BUG-1234
     */
    public String getKeyAndId() {
        // Without a tracker key, the bare id is returned, or null when the id is null as well.
        String keyId = getTracker() == null ? null : getTracker().getKeyName();
        if (keyId != null) {
            keyId = keyId + '-' + getId();
        } else { // e.g. Config item
            keyId = getId() == null ? null : getId().toString();
        }
        return keyId;
    }

    /** @return <code>true</code> if <code>TrackerItemDto</code> a config item. */
    public boolean isConfigItem() {
        return tracker != null && tracker.isCategory();
    }

    /** @return the item name of the tracker, or "Item" if there is no tracker. */
    public String getTypeName() {
        return tracker!=null ? tracker.getItemName() : "Item";
    }

    /**
     * @return <code>true</code> if at least one of the given predefined types
     *      of this <code>TrackerItemDto</code> or its <code>TrackerDto</code>.
     */
    public boolean isA(TrackerTypeDto ... types) {
        return tracker!=null ? tracker.isA(types) : false;
    }

    /**
     * @return <code>true</code> if at least one of the given predefined types
     *      of this <code>TrackerItemDto</code> or its <code>TrackerDto</code>.
     */
    public boolean isA(Collection<TrackerTypeDto> types) {
        return tracker!=null ? tracker.isA(types) : false;
    }

    /** @return the HREF link for details (without the '/cb' prefix). */
    public String getDetailsUrlLink() {
        return (isConfigItem() ? ITEM_RESOURCE_PREFIX : ISSUE_RESOURCE_PREFIX) + getId();
    }

    /** @return the HREF link for the version of this item with given revision. */
    public String getDetailsUrlLinkVersioned(Integer revision) {
        String result = getDetailsUrlLink();
        if (revision != null && revision.intValue() > 0) {
            result += "?revision=" + revision;
        }
        return result;
    }

    /**
     * Returns the HREF link.
     *
     * @return the HREF link (without the '/cb' prefix)
     */
    public String getUrlLink() {
        // Release trackers are checked before review trackers and config items, so a release
        // always links to its stats page.
        if (TrackerTypeDto.RELEASE.isInstance(tracker)) {
            return ITEM_RESOURCE_PREFIX + getId() + "/stats";
        }
        boolean review = TrackerTypeDto.REVIEW.isInstance(tracker);
        if (review) {
            return REVIEW_RESOURCE_PREFIX + getId();
        }
        return (isConfigItem() ? ITEM_RESOURCE_PREFIX : ISSUE_RESOURCE_PREFIX) + getId();
    }

    /** @return the HREF link for the version of this item with given revision. */
    public String getUrlLinkBaselined(Integer revision) {
        String result = getUrlLink();
        if (revision != null && revision.intValue() > 0) {
            result += "?revision=" + revision;
        }
        return result;
    }

    public String getUrlLinkVersioned() {
        return getUrlLinkVersioned(getVersion());
    }

    public String getUrlLinkWithBranch(BranchDto branchDto) {
        String result = getUrlLink();
        if(branchDto != null) {
            result += "?branchId=" + branchDto.getId();
        }
        return result;
    }

    public String getUrlLinkVersioned(Integer itemVersion) {
        String result = getUrlLink();
        if (itemVersion != null) {
            result += "?version=" + itemVersion;
        }
        return result;
    }

    /**
     * Returns the HREF link for editing.
     *
     * @return the HREF link for editing (without the '/cb' prefix)
     */
    public String getUpdateUrlLink() {
        return (isConfigItem() ? "/cmdb/" : ISSUE_RESOURCE_PREFIX) + getId() + "/edit";
    }

    /**
     * @return Interwiki link for this <code>TrackerItemDto</code>.
     */
    public String getInterwikiLink() {
        return "[" + (isConfigItem()?CONFIG_ITEM_LINK_TYPE:INTERWIKI_LINK_TYPE) + ":" + getId() + "]";
    }

    public String getInterwikiLinkVersioned(Integer revision) {
        // Inserts "/revision" after the id inside the link text; for example, [ISSUE:12] becomes
        // [ISSUE:12/3]. Revisions that are null or not positive leave the link unchanged.
        return (revision!=null && revision.intValue()>0) ? StringUtils.replace(getInterwikiLink(), getId().toString(), getId()+"/"+revision) : getInterwikiLink();
    }

    /**
     * @return URL of the icon representing this <code>TrackerItemDto</code>.
     */
    public String getIconUrl() {
        return tracker!=null ? tracker.getType().getItemIconUrl() : null;
    }

    public void setBranchOriginalItem(TrackerItemReferenceWrapperDto branchOriginalItem) {
        this.branchOriginalItem = branchOriginalItem;
    }

    public TrackerItemReferenceWrapperDto getBranchOriginalItem() {
        return branchOriginalItem;
    }

    public TrackerItemReferenceWrapperDto getBranchMasterItem() {
        return branchMasterItem;
    }

    public void setBranchMasterItem(TrackerItemReferenceWrapperDto branchMasterItem) {
        this.branchMasterItem = branchMasterItem;
    }

    public BranchDto getBranch() {
        return (tracker != null && tracker instanceof BranchDto) ? (BranchDto) tracker : null;
    }

    /**
     * @return the mergeInformation
     */
    public List<? extends NamedDto> getMergeInformation() {
        return mergeInformation;
    }


    /**
     * @param mergeInformation the mergeInformation to set
     */
    public void setMergeInformation(List<? extends NamedDto> mergeInformation) {
        this.mergeInformation = mergeInformation;
    }


    public boolean isFolder() {
        return Flag.Folder.check(flags);
    }

    public boolean isInformation() {
        return Flag.Information.check(flags);
    }

    /**
     * Items in RPEREPORT trackers are never grouping items, whatever their Folder or Information
     * flags.
     */
    public boolean isGroupingItem() {
    	boolean result = false;
    	if(getTracker() != null && getTracker().isA(TrackerTypeDto.RPEREPORT)) {
    		result = false;
    	} else {
    		result = isFolder() || isInformation();
    	}
        return result;
    }

    /** @return <code>true</code> if the argument is a <code>TrackerItemDto</code> equal to this one. */
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof TrackerItemDto) { 
            return equals(this, (TrackerItemDto) obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Equality is based on the id alone, so hashCode uses only the id plus the fixed
        // constants.
        return new HashCodeBuilder(15, 69)
            .appendSuper(91)
            .append(getId())
            .toHashCode();
    }

    /** {@inheritDoc} */
    @Override
    public int compareTo(Object obj) {
        // Tracker items are ordered by tracker and then by id. Other ReferableDto values are
        // compared case-insensitively by short description, and anything else falls back to the
        // superclass.
        int result = -1;
        if (obj == this) {
            result = 0;
        } else if (obj instanceof TrackerItemDto) {
            TrackerItemDto other = (TrackerItemDto) obj;
            if ((result = TrackerDto.compareTrackers(getTracker(), other.getTracker())) == 0) {
                result = compareInteger(getId(), other.getId());
            }
        } else if (obj instanceof ReferableDto) {
            ReferableDto other = (ReferableDto) obj;
            result = NamedDto.compareStringIgnoreCase(getShortDescription(), other.getShortDescription());
        } else {
            result = super.compareTo(obj);
        }
        return result;
    }

    /** @return string representation of the instance for debugging. */
    @Override
    public String toString() {
        String name = getName();
        String key = getKeyAndId();
        // The initial capacity allows for the brackets and the " - " separator, which adds 3
        // characters to each part.
        StringBuilder buf = new StringBuilder((key!=null?key.length()+3:0)+(name!=null?name.length()+3:0));
        if (key != null) {
            buf.append("[").append(key).append("]");
        }
        if (name != null && name.length() > 0) {
            buf.append(" - ").append(name);
        }
        return buf.toString();
    }

    /**
     * Compares two <code>TrackerItemDto</code>.
     *
     * @return 0 if both are null; -1 if first is null, 1 if the seconds; otherwise first.compareTo(second).
     */
    public static int compareTrackerItems(TrackerItemDto i1, TrackerItemDto i2) {
        return i1!=null ? (i2!=null ? i1.compareTo(i2) : -1) : (i2!=null ? 1 : 0);
    }

    protected NamedDto convertReference(NamedDto reference) {
        return convertReference(reference, getId());
    }

    protected NamedDto convertReference(NamedDto reference, boolean writable) {
        return convertReference(reference, getId(), writable);
    }

    protected static NamedDto convertReference(NamedDto reference, Integer referrerId) {
        return convertReference(reference, referrerId, false);
    }

    /**
     * Plain tracker items are wrapped in a TrackerItemReferenceWrapperDto, and other NamedDto
     * values pass through unchanged. A wrapper recorded for a different referrer is rewrapped from
     * its original item, so reference data from another item does not carry over. With writable
     * set, the wrapper and its reference data are copied before use, so later edits do not reach
     * the shared instance.
     */
    protected static NamedDto convertReference(NamedDto reference, Integer referrerId, boolean writable) {
        // The wrapper test must come first because a TrackerItemReferenceWrapperDto is itself a
        // TrackerItemDto; with the checks reversed, an existing wrapper would be wrapped a second
        // time.
        if (!(reference instanceof TrackerItemReferenceWrapperDto) && reference instanceof TrackerItemDto) { // wrap plain tracker item references
            return new TrackerItemReferenceWrapperDto((TrackerItemDto) reference);
        } else if(reference instanceof TrackerItemReferenceWrapperDto) {
            TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) reference;
            // A wrapper with no referrer id is kept as is; only one whose referrer id is set and
            // differs from referrerId is rebuilt.
            if (wrapper.getReferenceDataDto().getReferrerItemId() != null && !wrapper.getReferenceDataDto().getReferrerItemId().equals(referrerId)) {
                return new TrackerItemReferenceWrapperDto(wrapper.getOriginalTrackerItem());
            }
            if (writable) {
                wrapper = new TrackerItemReferenceWrapperDto(wrapper);
                wrapper.setReferenceDataDto(new TrackerItemReferenceDataDto(wrapper.getReferenceDataDto()));
                // A ReadOnlyDto association artifact is replaced by a clone, so the writable copy
                // holds an artifact it can change.
                if ((wrapper.getReferenceDataDto().getAssociationArtifact() != null) && wrapper.getReferenceDataDto().getAssociationArtifact() instanceof ReadOnlyDto) {
                    wrapper.getReferenceDataDto().setAssociactionArtifact(wrapper.getReferenceDataDto().getAssociationArtifact().clone());
                }
                reference = wrapper;
            }
            return reference;
        } else {
            return reference;
        }
    }

    protected List<? extends NamedDto> convertReferences(List<? extends NamedDto> references, boolean writable) {
        return convertReferences(references, getId(), writable);
    }

    protected List<? extends NamedDto> convertReferences(List<? extends NamedDto> references) {
        return convertReferences(references, false);
    }

    protected static List<? extends NamedDto> convertReferences(List<? extends NamedDto> references, Integer referrerId) {
        return convertReferences(references, referrerId, false);
    }
    
    /**
     * Builds a new list rather than converting in place, so the caller's list is never modified; a
     * null input yields null, an empty input yields a new empty list, and element order and
     * duplicates are preserved one for one.
     */
    protected static List<? extends NamedDto> convertReferences(List<? extends NamedDto> references, Integer referrerId, boolean writable) {
        List<NamedDto> ret = null;
        if (references != null) {
            ret = new ArrayList<NamedDto>(references.size());
            for (final NamedDto reference : references) {
                ret.add(convertReference(reference, referrerId, writable));
            }
        }
        return ret;
    }

    public TrackerItemDto copyToNewInstance() {
        TrackerItemDto clone = new TrackerItemDto(this);
        clone.toDuplicate();
        return clone;
    }

    /**
     * Modify TrackerItem to create a copy.
     * <br>Unsets the id field of the item and make a copy of all dto instance for
     * non anonymous fields.
     */
    public void toDuplicate() {
        setId(null);
        assignedTo = forceCreateNew(getAssignedTo());
        categories = forceCreateNew(getCategories());
        milestones = forceCreateNew(getMilestones());
        subjects = forceCreateNew(getSubjects());
        platforms = forceCreateNew(getPlatforms());
        priority = forceCreateNew(getNamedPriority());
        resolutions = forceCreateNew(getResolutions());
        severities = forceCreateNew(getSeverities());
        supervisors = forceCreateNew(getSupervisors());
        versions = forceCreateNew(getVersions());
        teams = forceCreateNew(getTeams());
        branchOriginalItem = (TrackerItemReferenceWrapperDto) forceCreateNew(getBranchOriginalItem());
        branchMasterItem = (TrackerItemReferenceWrapperDto) forceCreateNew(getBranchMasterItem());
        branchMergeChain = forceCreateNew(getBranchMergeChain());
        mergeInformation = forceCreateNew(getMergeInformation());
        final Map<Integer, List<? extends NamedDto>> otherChoices = getChoiceLists();
        if (otherChoices != null && otherChoices.size() > 0) {
            for (final Map.Entry<Integer, List<? extends NamedDto>> currentChoice : new TreeMap<Integer, List<? extends NamedDto>>(otherChoices).entrySet()) {
                convertAndSetChoiceList(currentChoice.getKey(), forceCreateNew(currentChoice.getValue()));
            }
        }

        if (getCustomFieldReferences() != null) {
            for (final Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry : new TreeMap<Integer, List<TrackerItemReferenceWrapperDto>>(getCustomFieldReferences()).entrySet()) {
                final List currentValue = entry.getValue();
                convertAndSetCustomFieldReference(entry.getKey(), forceCreateNew(currentValue));
            }
        }
    }

    /**
     * Only TrackerItemReferenceWrapperDto values are cloned and reset; any other value is returned
     * as the same instance.
     */
    private NamedDto forceCreateNew(NamedDto value) {
        NamedDto ret = value;
        if (value != null && value instanceof TrackerItemReferenceWrapperDto) {
            final TrackerItemReferenceWrapperDto wrapper = ((TrackerItemReferenceWrapperDto) value).clone();
            wrapper.getReferenceDataDto().setAssocId(null);
            if (wrapper.getReferenceDataDto().getAssociationArtifact() != null) {
                wrapper.getReferenceDataDto().setAssociactionArtifact(new ArtifactDto(wrapper.getReferenceDataDto().getAssociationArtifact()));
                wrapper.getReferenceDataDto().getAssociationArtifact().setId(null);
            }
            wrapper.getReferenceDataDto().setReferrerItemId(getId());
            ret = wrapper;
        }
        return ret;
    }

    private List<? extends NamedDto> forceCreateNew(List<? extends NamedDto> values) {
        List<NamedDto> ret = null;
        if (values != null) {
            ret = new ArrayList<NamedDto>(values.size());
            for (final NamedDto value : values) {
                ret.add(forceCreateNew(value));
            }
        }
        return ret;
    }

    /**
     * Rebuilds each reference with writable set, so wrappers and their reference data are copies
     * owned by this item. Iteration uses map copies because the setters modify the maps. teams is
     * not included in this list.
     */
    public void makeReferencesModifiable() {
        assignedTo                  = convertReferences(getAssignedTo(), true);
        categories                  = convertReferences(getCategories(), true);
        milestones                  = convertReferences(getMilestones(), true);
        subjects                    = convertReferences(getSubjects(), true);
        platforms                   = convertReferences(getPlatforms(), true);
        priority                    = convertReference(getNamedPriority(), true);
        resolutions                 = convertReferences(getResolutions(), true);
        severities                  = convertReferences(getSeverities(), true);
        supervisors                 = convertReferences(getSupervisors(), true);
        versions                    = convertReferences(getVersions(), true);
        branchOriginalItem          = (TrackerItemReferenceWrapperDto) convertReference(getBranchOriginalItem(), true);
        branchMasterItem            = (TrackerItemReferenceWrapperDto) convertReference(getBranchMasterItem(), true);
        branchMergeChain            = convertReferences(getBranchMergeChain(), true);
        mergeInformation            = convertReferences(getMergeInformation(), true);

        final Map<Integer, List<? extends NamedDto>> otherChoices = getChoiceLists();
        if (otherChoices != null && otherChoices.size() > 0) {
            for (final Map.Entry<Integer, List<? extends NamedDto>> currentChoice : new TreeMap<Integer, List<? extends NamedDto>>(otherChoices).entrySet()) {
                convertAndSetChoiceList(currentChoice.getKey(), convertReferences(currentChoice.getValue(), true));
            }
        }
        if (getCustomFieldReferences() != null) {
            for (final Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry : new TreeMap<Integer, List<TrackerItemReferenceWrapperDto>>(getCustomFieldReferences()).entrySet()) {
                final List currentValue = entry.getValue();
                convertAndSetCustomFieldReference(entry.getKey(), convertReferences(currentValue, true));
            }
        }
    }

    /**
     * Removes every item reference but keeps other values. choiceList values are replaced in place
     * through entry.setValue, and all custom field references are cleared while their text in
     * customField stays.
     */
    public void deleteReferences() {
        assignedTo                  = deleteReferences(getAssignedTo());
        categories                  = deleteReferences(getCategories());
        milestones                  = deleteReferences(getMilestones());
        subjects                    = deleteReferences(getSubjects());
        platforms                   = deleteReferences(getPlatforms());
        priority                    = deleteReference(getNamedPriority());
        resolutions                 = deleteReferences(getResolutions());
        severities                  = deleteReferences(getSeverities());
        supervisors                 = deleteReferences(getSupervisors());
        versions                    = deleteReferences(getVersions());
        branchOriginalItem          = (TrackerItemReferenceWrapperDto) deleteReference(getBranchOriginalItem());
        branchMasterItem          = (TrackerItemReferenceWrapperDto) deleteReference(getBranchMasterItem());
        branchMergeChain            = deleteReferences(getBranchMergeChain());
        mergeInformation            = deleteReferences(getMergeInformation());

        if(choiceList != null) {
            for (Map.Entry<Integer, List<? extends NamedDto>> currentEntry : choiceList.entrySet()) {
                currentEntry.setValue(deleteReferences(currentEntry.getValue()));
            }
        }

        if (customFieldReferences != null) {
            customFieldReferences.clear();
        }
    }

    /**
     * Returns a new list without the TrackerItemDto entries, wrappers included, and keeps all
     * other values. The list passed in is never modified, and null stays null.
     */
    private List<? extends NamedDto> deleteReferences(List<? extends NamedDto> references) {
        if(references != null) {
            references = new ArrayList<NamedDto>(references);
            final ListIterator<? extends NamedDto> it = references.listIterator();
            while(it.hasNext()) {
                final NamedDto currentReference = it.next();
                if (currentReference instanceof TrackerItemDto) {
                    it.remove();
                }
            }
        }
        return references;
    }

    private NamedDto deleteReference(NamedDto reference) {
        if(reference instanceof TrackerItemDto) {
            return null;
        }
        return reference;
    }

    /**
     * When name is empty, we utilize the first 30 characters of the description
     * @return Requirement summary as used by ReqIF export
     */
    public String getReqIfSummary() {
        if(StringUtils.isBlank(getName())) {
            if(!StringUtils.isBlank(getDescription())) {
                // Takes the first 30 characters of the description and appends "..." only when it
                // was longer; a blank name and a blank description give null.
                final String result = StringUtils.substring(getDescription(), 0, 30);
                return result + ((getDescription().length() > 30) ? "..." : "");
            } else {
                return null;
            }
        }
        return getName();
    }

    public List<? extends NamedDto> getBranchMergeChain() {
        return branchMergeChain;
    }

    public void setBranchMergeChain(List<? extends NamedDto> branchMergeChain) {
        this.branchMergeChain = branchMergeChain;
    }
}
