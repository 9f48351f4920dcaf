/*
 * Holds one tracker item: references to tracker, parent, children and people, dates, effort in
 * milliseconds, a Flag bitmask, and two index-keyed sorted maps for choice lists and custom field
 * text. The custom field map also stores table cells at indexes computed by TrackerLayoutLabelDto.
 * The table methods read or clear whole tables and rows as subMap ranges of that map. Project,
 * key, type name and the URL and link forms are derived from the tracker, switching on whether it
 * is a category. getVersion and getParentItem write state on read, and copies get their own maps
 * but share lists and referenced objects.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.CrudReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.DescribeableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class TrackerItemDto extends DescribeableDto
    implements ReferableDto, CrudReferableDto, ProjectAwareDto, VersionedReferableDto {

    /**
     * Link type put inside interwiki links for items whose tracker is not a category, giving e.g.
     * [ISSUE:42].
     */
    public static final String INTERWIKI_LINK_TYPE = "ISSUE";

    /**
     * Link type used instead when isConfigItem is true, giving e.g. [ITEM:42].
     */
    public static final String CONFIG_ITEM_LINK_TYPE = "ITEM";

    public static final String INTERWIKI_LINK_TYPE_BUG = "BUG";

    public static final String INTERWIKI_LINK_TYPE_TASK = "TASK";

    /**
     * Path prefix for non-category items in the URL builders; an item with id 42 yields /issue/42.
     */
    public static final String ISSUE_RESOURCE_PREFIX = "/issue/";

    /**
     * Path prefix for config items; the same id yields /item/42.
     */
    public static final String ITEM_RESOURCE_PREFIX = "/item/";

    /** Bit flags stored in {@link TrackerItemDto#getFlags()} */
    public enum Flag {
        /**
         * Each constant's bit comes from its position, so Deleted is 1, Aggregated 2, Resolved 4,
         * Successful 8, Closed 16, Folder 32 and InProgress 64; inserting or reordering constants
         * would reinterpret every stored flags value.
         */
        Deleted,
        Aggregated,
        Resolved,
        Successful,
        Closed,
        Folder,
        InProgress;

        /**
         * Single-bit mask for this constant, e.g. Closed gives 1 << 4 = 16.
         */
        public int bit() {
            return 1 << ordinal();
        }

        /**
         * Returns a new mask with this bit on; ints are passed by value, so callers must store the
         * result, e.g. Closed.set(5) returns 21.
         */
        public int set(int bitmask) {
            return bitmask | bit();
        }

        /**
         * Turns this bit off, e.g. Resolved.clear(21) returns 17; clearing a bit that is already
         * off returns the mask unchanged.
         */
        public int clear(int bitmask) {
            return bitmask & ~bit();
        }

        /**
         * Chooses set or clear by the boolean, which lets setDeleted write the flags in one
         * assignment.
         */
        public int set(int bitmask, boolean is_set) {
            return is_set ? set(bitmask) : clear(bitmask);
        }

        /**
         * True when this bit is on whatever the other bits are, e.g. Folder.check(33) is true
         * because 33 contains 32.
         */
        public boolean check(int bitmask) {
            return ((bitmask & bit()) != 0);
        }
    }

    /**
     * Owning tracker; it supplies the project, key name, item name, icon and category test, so
     * most derived values fall back to null or defaults while it is null.
     */
    private TrackerDto tracker;

    /**
     * May hold a bare IdentifiableDto or a full TrackerItemDto; getParentItem upgrades the former
     * in place.
     */
    private IdentifiableDto parent;

    private IdentifiableDto template;

    private List<TrackerItemDto> children;

    private NamedDto status;

    private NamedDto priority;

    /**
     * Multi-valued references; the setters store the given list itself, and the copy constructor
     * shares it with the source.
     */
    private List<? extends NamedDto> assignedTo;
    private List<? extends NamedDto> supervisors;
    private List<? extends NamedDto> milestones;
    private List<? extends NamedDto> versions;
    private List<? extends NamedDto> platforms; 
    /**
     * Shared by the getSubjects/setSubjects and getOses/setOses pairs, so a write through either
     * pair is visible through both.
     */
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

    private Integer storyPoints;

    /**
     * Effort amounts in milliseconds; the hours accessors convert them at 3,600,000 ms per hour.
     */
    private Long estimatedMillis;
    private Long spentMillis;
    private Long accruedMillis;
    
    /**
     * Null until set or first read; getVersion then fixes it at 1.
     */
    private Integer version;

    /**
     * Bitmask of Flag values; see Flag for the bit positions.
     */
    private int flags;
    /**
     * Plain position value carried with the item; the comparisons in this class do not read it.
     */
    private int ordinal;

    /** choice list values by index */
    protected TreeMap<Integer, List<? extends NamedDto>> choiceList;

    /** custom field values */
    protected TreeMap<Integer, String> customField;

    private List<? extends ArtifactDto> attachments;

    private List<TrackerItemDto> dependency;

    /**
     * Explicit attachment count that, when set, overrides the size of attachments in
     * getNoOfAttachments.
     */
    private Integer noOfAttachments;

    private Boolean hasCommits;

    private boolean writable;
    
    
    public TrackerItemDto() {
    }

    /**
     * Builds a reference that holds only the id, as getParentItem does for parent stubs.
     */
    public TrackerItemDto(Integer id) {
        setId(id);
    }

    /**
     * With a null item only super(item) runs. Otherwise fields are copied by reference, so lists,
     * dates and related DTOs are shared with the source, and only the two maps get fresh TreeMaps.
     * Reading through getters means a null version becomes 1 on the source too. noOfAttachments
     * stays null, so the copy's count falls back to the attachments list size.
     */
    public TrackerItemDto(TrackerItemDto item) {
        super(item);
        if (item != null) {
            accruedMillis = item.getAccruedMillis();
            assignedAt = item.getAssignedAt();
            assignedTo = item.getAssignedTo();
            attachments = item.getAttachments();
            categories = item.getCategories();
            children = item.getChildren();
            closedAt = item.getClosedAt();
            dependency = item.getDependency();
            endDate = item.getEndDate();
            estimatedMillis = item.getEstimatedMillis();
            hasCommits = item.getHasCommits();
            milestones = item.getMilestones();
            modifiedAt = item.getModifiedAt();
            modifier = item.getModifier();
            // The subjects getter reads the same oses field.
            oses = item.getSubjects();
            parent = item.getParent();
            platforms = item.getPlatforms();
            // Copies the whole priority object, not just its id, so its name carries over.
            priority = item.getNamedPriority();
            referers = item.getReferers();
            resolutions = item.getResolutions();
            severities = item.getSeverities();
            storyPoints = item.getStoryPoints();
            spentMillis = item.getSpentMillis();
            startDate = item.getStartDate();
            status = item.getStatus();
            submittedAt = item.getSubmittedAt();
            submitter = item.getSubmitter();
            supervisors = item.getSupervisors();
            template = item.getTemplate();
            tracker = item.getTracker();
            version = item.getVersion();
            versions = item.getVersions();
            writable = item.isWritable();
            flags = item.getFlags();
            ordinal = item.getOrdinal();
    
            // An empty source leaves choiceList null instead of creating an empty map; the new
            // TreeMap gives the copy its own keys while the value lists stay shared.
            Map<Integer, List<? extends NamedDto>> otherChoices = item.getChoiceList();
            if (otherChoices != null && otherChoices.size() > 0) {
                choiceList = new TreeMap<Integer, List<? extends NamedDto>>(otherChoices);
            }
            // The same rule applies to custom fields, which also hold the table cells, so tables
            // are duplicated with them.
            Map<Integer, String> otherFields = item.getCustomField();
            if (otherFields != null && otherFields.size() > 0) {
                customField = new TreeMap<Integer, String>(otherFields);
            }
        }
    }

    @Override
    public TrackerItemDto clone() {
        // After super.clone, both maps are cloned again so puts and removes on the copy do not
        // reach the original; TreeMap.clone still shares the value lists and strings.
        TrackerItemDto copy = (TrackerItemDto) super.clone();
        if (choiceList != null) {
            copy.choiceList = (TreeMap<Integer, List<? extends NamedDto>>) choiceList.clone();
        }
        if (customField != null) {
            copy.customField = (TreeMap<Integer, String>) customField.clone();
        }
        return copy;
    }
    
    /**
     * Derived from the tracker; the item keeps no project field of its own.
     */
    public ProjectDto getProject() {
        return tracker == null ? null : tracker.getProject();
    }

    /**
     * Only a project equal, by IdentifiableDto.equals, to the tracker's is accepted, and even then
     * nothing changes. With no tracker the current project is null. To move an item, change its
     * tracker instead.
     */
    public void setProject(ProjectDto project) {
        // only the tracker's own project is accepted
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
     * When only a bare IdentifiableDto is held, a stub with the same id and this item's tracker is
     * built and stored back into parent. Later calls and getParent then return that stub, so this
     * getter changes state.
     */
    public TrackerItemDto getParentItem() {
        TrackerItemDto parentItem = null;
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

    /**
     * True for any parent, whether a stub or a full item.
     */
    public boolean isSubTask() {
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

    /**
     * Lazily defaults to 1 and stores it, so reading a fresh DTO changes the field; after
     * setVersion(null) the next read gives 1 again.
     */
    public Integer getVersion() {
        if (version == null) {
            version = 1;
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

    /**
     * Full priority reference; getPriority and setPriority view it by id only.
     */
    public NamedDto getNamedPriority() {
        return priority;
    }

    public void setNamedPriority(NamedDto priority) {
        this.priority = priority;
    }

    /**
     * Exposes just the id, or null when there is no priority.
     */
    public Integer getPriority() {
        return priority != null ? priority.getId() : null;
    }

    /**
     * Replaces the held priority with a NamedDto built from the id alone; null clears it.
     */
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
     * Backed by the oses field, shared with getOses.
     */
    public List<? extends NamedDto> getSubjects() {
        return oses;
    }

    public void setSubjects(List<? extends NamedDto> subjects) {
        this.oses = subjects;
    }

    /** same as {@link TrackerItemDto#getSubjects()} */
    public List<? extends NamedDto> getOses() {
        return oses;
    }

    /** same as {@link TrackerItemDto#setSubjects(List)} */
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

    /**
     * Choice list values keyed by index; an empty map if there are none.
     * \see {@link #setChoiceList(int, List)}
     */
    public Map<Integer, List<? extends NamedDto>> getChoiceList() {
        // Returns the live map when present, so callers see later changes. Otherwise it returns an
        // immutable empty map, so callers must write through setChoiceList rather than put on the
        // result.
        return (choiceList != null) ? choiceList : Collections.<Integer, List<? extends NamedDto>>emptyMap();
    }

    /** \see {@link TrackerItemDto#getChoiceList()} */
    public List<? extends NamedDto> getChoiceList(int idx) {
        // Negative indexes, a missing map and an index with no entry all give null.
        return (idx >= 0 && choiceList != null) ? choiceList.get(idx) : null;
    }

    /**
     * Negative indexes are ignored. A non-null list is stored, creating the map on first use; null
     * removes the entry but never creates the map. The list itself is stored, not copied, and an
     * empty list is kept as a value, unlike blank custom fields.
     */
    public void setChoiceList(int idx, List<? extends NamedDto> value) {
        if (idx < 0) {
            return;
        }

        if (value != null) {
            if (choiceList == null) {
                choiceList = new TreeMap<Integer, List<? extends NamedDto>>();
            }

            choiceList.put(idx, value);
        } else if (choiceList != null) {
            if (!choiceList.isEmpty()) {
                choiceList.remove(idx);
            }
        }
    }

    /**
     * Fixed-index aliases for indexes 0 to 3 of the choice list map.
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

    public Integer getStoryPoints() {
        return storyPoints;
    }

    public void setStoryPoints(Integer storyPoints) {
        this.storyPoints = storyPoints;
    }

    public Long getEstimatedMillis() {
        return estimatedMillis;
    }

    public void setEstimatedMillis(Long estimatedMillis) {
        this.estimatedMillis = estimatedMillis;
    }

    /**
     * Divides milliseconds by 3,600,000 to get fractional hours, e.g. 5,400,000 ms gives 1.5; null
     * stays null.
     */
    public Double getEstimatedHours() {
        return (estimatedMillis != null) ? new Double(estimatedMillis.doubleValue() / (60.0 * 60.0 * 1000.0)) : null;
    }

    public void setEstimatedHours(Double estimatedHours) {
        // Rounds to whole milliseconds, e.g. 0.25 hours becomes 900,000 ms; null clears the
        // estimate.
        setEstimatedMillis((estimatedHours != null) ? new Long(Math.round(estimatedHours.doubleValue() * (60.0 * 60.0 * 1000.0))) : null);
    }

    public Long getAccruedMillis() {
        return accruedMillis;
    }

    public void setAccruedMillis(Long accruedMillis) {
        this.accruedMillis = accruedMillis;
    }

    public Long getSpentMillis() {
        return spentMillis;
    }

    public void setSpentMillis(Long spentMillis) {
        this.spentMillis = spentMillis;
    }


    /**
     * Same conversion as getEstimatedHours, applied to spent time.
     */
    public Double getSpentHours() {
        return (spentMillis != null) ? new Double(spentMillis.doubleValue() / (60.0 * 60.0 * 1000.0)) : null;
    }

    public void setSpentHours(Double spentHours) {
        // Mirror of setEstimatedHours, e.g. 2.0 hours stores 7,200,000 ms.
        setSpentMillis((spentHours != null) ? new Long(Math.round(spentHours.doubleValue() * (60.0 * 60.0 * 1000.0))) : null);
    }
    
    /**
     * Returns the ratio of spent to estimated time, not an hour amount: 7,200,000 spent over
     * 3,600,000 estimated gives 2.0. Both values must be present and the estimate non-negative.
     * Zero over zero is NaN and becomes null, while positive spent time over a zero estimate
     * yields positive infinity.
     */
    public Double getSpentEstimatedHours() {
        final Long spent = getSpentMillis();
        final Long estimated = getEstimatedMillis();
        if ((spent != null) && (estimated != null) && (estimated >= 0l)) {
            double spent_estimated = spent.doubleValue() / estimated.doubleValue();
            return Double.isNaN(spent_estimated) ? null : new Double(spent_estimated); 
        }
        return null;
    }
      
    /**
     * Alias for the inherited name, also used by compareTo against other ReferableDto objects.
     */
    public String getShortDescription() {
        return getName();
    }

    public String getSummary() {
        return getName();
    }

    public void setSummary(String summary) {
        setName(summary);
    }

    /** \see {@link TrackerItemDto#getChoiceList()} */
    public Map<Integer, String> getCustomField() {
        // Live map of all custom fields, including table cells, or an immutable empty map when
        // none were set.
        return (customField != null) ? customField : Collections.<Integer, String>emptyMap();
    }

    /** \see {@link TrackerItemDto#getChoiceList(int)} */
    public String getCustomField(int idx) {
        // Null for negative indexes, absent entries or no map.
        return (idx >= 0 && customField != null && !customField.isEmpty()) ? customField.get(idx) : null;
    }

    /** \see {@link TrackerItemDto#setChoiceList(int, List)} */
    public void setCustomField(int idx, String value) {
        // Negative indexes are ignored. Values that StringUtils.isNotBlank rejects (null, empty or
        // whitespace only) remove the entry instead, so a blank value is never read back. Other
        // values are stored untrimmed.
        if (idx < 0) {
            return;
        }

        if (StringUtils.isNotBlank(value)) {
            if (customField == null) {
                customField = new TreeMap<Integer, String>();
            }

            customField.put(idx, value);
        } else if (customField != null) {
            if (!customField.isEmpty()) {
                customField.remove(idx);
            }
        }
    }

    ///@{ table (backed by custom fields)

    public List<Map<Integer, String>> getTable(int tableIndex) {
        // Rebuilds a table as a list of rows, each a TreeMap from column index to text. Cells come
        // from the customField range starting at the index of cell (tableIndex, 0, 0) and ending,
        // exclusive, at the index of table tableIndex + 1, so the read relies on
        // TrackerLayoutLabelDto mapping a table's cells into that ordered span.
        final List<Map<Integer, String>> result = new ArrayList<Map<Integer, String>>();

        if (customField != null && customField.size() > 0) {
            final SortedMap<Integer, String> tableCells = customField.subMap(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, 0, 0)), TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableId(tableIndex + 1)));
            if (tableCells.size() > 0) {
                for (final Map.Entry<Integer, String> tableCell : tableCells.entrySet()) {
                    final Integer key = tableCell.getKey();
                    final String value = tableCell.getValue();
                    if (key != null) {
                        final int cellId = TrackerLayoutLabelDto.getCustomFieldId(key);
                        final int rowIdx = TrackerLayoutLabelDto.getTableRowIndex(cellId);
                        if (rowIdx >= 0) {
                            // Pads with empty rows up to rowIdx, so a table whose only cell is in
                            // row 2 yields three rows, the first two empty.
                            while (result.size() <= rowIdx) {
                                result.add(new TreeMap<Integer, String>());
                            }

                            // A null value still creates its row but adds no column entry.
                            if (value != null) {
                                final int colIdx = TrackerLayoutLabelDto.getTableColumnIndex(cellId);
                                if (colIdx >= 0) {
                                    result.get(rowIdx).put(colIdx, value);
                                }
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Replaces a whole table. First the range from the table's own index up to the next table's
     * index is cleared. Then rows are written with rowIndex counting every list element, null or
     * empty rows included, so gaps keep their positions. Cell text is trimmed, blank cells are
     * skipped, and a null or empty list just erases the table.
     */
    public void setTable(int tableIndex, List<Map<Integer, String>> rows) {
        // clean up
        if (customField != null && customField.size() > 0) {
            // subMap returns a view, so clear() removes the entries from customField itself.
            customField.subMap(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableId(tableIndex)), TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableId(tableIndex + 1))).clear();
        }

        // add new values
        if (rows != null && rows.size() > 0) {
            int rowIndex = 0;
            if (customField == null) {
                customField = new TreeMap<Integer, String>();
            }

            for (final Map<Integer, String> row : rows) {
                if (row != null && row.size() > 0) {
                    for (final Map.Entry<Integer, String> column : row.entrySet()) {
                        final Integer key = column.getKey();
                        final String value = StringUtils.trimToNull(column.getValue());
                        if (key != null && value != null) {
                            customField.put(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, key)), value);
                        }
                    }
                }

                // Incremented even for skipped rows so list positions keep mapping to row indexes.
                ++rowIndex;
            }
        }
    }

    /**
     * Takes the row index of the last key in the table's range and adds one. Blank trailing rows
     * are never stored and so are not counted, while empty rows before the last stored one are.
     * This presumes the last key belongs to the highest row.
     */
    public int getTableRowCount(int tableIndex) {
        int result = 0;

        if (customField != null && customField.size() > 0) {
            final SortedMap<Integer, String> tableCells = customField.subMap(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, 0, 0)), TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableId(tableIndex + 1)));
            if (tableCells.size() > 0) {
                final int lastCellId = TrackerLayoutLabelDto.getCustomFieldId(tableCells.lastKey());
                final int lastRowIdx = TrackerLayoutLabelDto.getTableRowIndex(lastCellId);
                result = lastRowIdx + 1;
            }
        }

        return result;
    }

    /**
     * Reads the span between cell (table, row, 0) and the start of row rowIndex + 1; an absent row
     * gives an empty map rather than null.
     */
    public Map<Integer, String> getTableRow(int tableIndex, int rowIndex) {
        final Map<Integer, String> result = new TreeMap<Integer, String>();

        if (customField != null && customField.size() > 0) {
            final SortedMap<Integer, String> rowCells = customField.subMap(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, 0)), TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableRowId(tableIndex, rowIndex + 1)));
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
        }

        return result;
    }

    /**
     * Replaces one row: its cells are cleared through the subMap view, then non-blank trimmed
     * values are written. A null or empty map just empties the row. Other rows are untouched, so
     * setting row 5 of a two-row table leaves rows 2 to 4 empty, and getTableRowCount then reports
     * 6.
     */
    public void setTableRow(int tableIndex, int rowIndex, Map<Integer, String> columns) {
        // clean up
        if (customField != null && customField.size() > 0) {
            customField.subMap(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, 0)), TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableRowId(tableIndex, rowIndex + 1))).clear();
        }

        // add new values
        if (columns != null && columns.size() > 0) {
            if (customField == null) {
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

    /**
     * Collects one column across getTableRowCount rows; missing cells appear as null, so the list
     * length always equals the row count.
     */
    public List<String> getTableColumn(int tableIndex, int columnIndex) {
        final int rowCount = getTableRowCount(tableIndex);
        final List<String> result = new ArrayList<String>(rowCount);
        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            result.add(getTableCell(tableIndex, rowIndex, columnIndex));
        }
        return result;
    }

    /**
     * Writes values down a column and passes null for rows past the end of values, which
     * setCustomField turns into a removal. With three stored rows and two values, rows 0 and 1 are
     * set and row 2's cell in that column is removed. A null list clears the column.
     */
    public void setTableColumn(int tableIndex, int columnIndex, List<String> values) {
        final int valCount = (values != null) ? values.size() : 0;
        final int rowCount = Math.max(valCount, getTableRowCount(tableIndex));
        for (int rowIndex = 0; rowIndex < rowCount; ++rowIndex) {
            setTableCell(tableIndex, rowIndex, columnIndex, (rowIndex < valCount) ? values.get(rowIndex) : null);
        }
    }

    /**
     * Reads one cell through the custom field index computed for (table, row, column).
     */
    public String getTableCell(int tableIndex, int rowIndex, int columnIndex) {
        return getCustomField(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, columnIndex)));
    }

    /**
     * Writes one cell; blank text removes the cell, and a negative computed index is ignored, both
     * by setCustomField.
     */
    public void setTableCell(int tableIndex, int rowIndex, int columnIndex, String value) {
        setCustomField(TrackerLayoutLabelDto.getCustomFieldIndex(TrackerLayoutLabelDto.getTableCellId(tableIndex, rowIndex, columnIndex)), value);
    }

    ///@}

    public String getUndefined0() {
        // Fixed-index aliases for custom fields 0 to 25, with the same blank-removes rule as
        // setCustomField.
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

    public List<? extends ArtifactDto> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<? extends ArtifactDto> attachments) {
        this.attachments = attachments;
    }

    public Integer getNoOfAttachments() {
        // An explicit count wins; otherwise the attachments list size, and 0 when neither is set,
        // so this never returns null.
        return (noOfAttachments != null) ? noOfAttachments : ((attachments != null) ? attachments.size() : 0);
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

    /**
     * Flag accessors read bits of flags; Deleted is the only flag with its own setter here, and
     * the others change through setFlags.
     */
    public boolean isDeleted() {
        return Flag.Deleted.check(flags);
    }

    public void setDeleted(boolean deleted) {
        flags = Flag.Deleted.set(flags, deleted);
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
     * True when the Resolved (4) or Closed (16) bit is on, e.g. flags 20 gives true.
     */
    public boolean isResolvedOrClosed() {
        return isResolved() || isClosed();
    }

    /**
     * Joins tracker key and id, e.g. key PRJ and id 42 gives PRJ-42. Without a tracker key it
     * falls back to the id alone, and with no id as well it returns null.
     */
    public String getKeyAndId() {
        String keyId = (getTracker() == null) ? null : getTracker().getKeyName();
        if (keyId != null) {
            keyId = keyId + '-' + getId();
        } else {
            keyId = (getId() == null) ? null : getId().toString();
        }
        return keyId;
    }

    /**
     * Config items are those whose tracker reports isCategory; this test switches the URL and link
     * builders below.
     */
    public boolean isConfigItem() {
        return tracker != null && tracker.isCategory();
    }
    
    /**
     * Falls back to the literal Item when there is no tracker.
     */
    public String getTypeName() {
        return tracker != null ? tracker.getItemName() : "Item";
    }
    
    /**
     * Delegates to the type, passing the tracker, which may be null.
     */
    public boolean isA(TrackerTypeDto what) {
        return what.isInstance(tracker);
    }
    
    /**
     * e.g. id 42 gives /item/42 for a config item and /issue/42 otherwise.
     */
    public String getDetailsUrlLink() {
        return (isConfigItem() ? ITEM_RESOURCE_PREFIX : ISSUE_RESOURCE_PREFIX) + getId();
    }

    /**
     * Appends ?revision=N only for positive revisions; null or 0 returns the plain link.
     */
    public String getDetailsUrlLinkVersioned(Integer revision) {
        String result = getDetailsUrlLink();
        if (revision != null && revision.intValue() > 0) {
            result += "?revision=" + revision;
        }
        return result;
    }

    /**
     * Forum posts and releases get their own paths, checked before the config-item test; id 42 in
     * a release tracker gives /item/42/stats.
     */
    public String getUrlLink() {
        if (TrackerTypeDto.FORUM_POST.isInstance(tracker)) {
            return "/proj/forum/viewMessage.do?thread_id=" + getId();
        } else if (TrackerTypeDto.RELEASE.isInstance(tracker)) {
            return "/item/" + getId() + "/stats";
        }

        return (isConfigItem() ? ITEM_RESOURCE_PREFIX : ISSUE_RESOURCE_PREFIX) + getId();
    }

    public String getUrlLinkVersioned(Integer revision) {
        String result = getUrlLink();
        if (revision != null && revision.intValue() > 0) {
            result += "?revision=" + revision;
        }
        return result;
    }

    /**
     * Config items are edited under /cmdb/, e.g. /cmdb/42/edit, and others under /issue/42/edit.
     */
    public String getUpdateUrlLink() {
        return (isConfigItem() ? "/cmdb/" : ISSUE_RESOURCE_PREFIX) + getId() + "/edit";
    }

    /**
     * e.g. [ISSUE:42], or [ITEM:42] for a config item.
     */
    public String getInterwikiLink() {
        return "[" + (isConfigItem() ? CONFIG_ITEM_LINK_TYPE : INTERWIKI_LINK_TYPE) + ":" + getId() + "]";
    }

    /**
     * For a positive revision the id text inside the link becomes id/revision, e.g. [ISSUE:42]
     * with revision 3 becomes [ISSUE:42/3]. StringUtils.replace swaps every occurrence, and the
     * link type text holds no digits.
     */
    public String getInterwikiLinkVersioned(Integer revision) {
        return (revision != null && revision.intValue() > 0) ?
                StringUtils.replace(getInterwikiLink(), getId().toString(), getId() + "/" + revision) :
                getInterwikiLink();
    }

    public String getIconUrl() {
        return tracker != null ? tracker.getType().getItemIconUrl() : null;
    }

    public boolean isFolder() {
        return Flag.Folder.check(flags);
    }

    @Override
    public boolean equals(Object obj) {
        // Same instance is equal at once; for other TrackerItemDto objects the static equals
        // decides, and anything else is unequal.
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
        // The hash uses only fixed seeds and the id, so items differing only in other fields hash
        // alike.
        return new HashCodeBuilder(15, 69)
        .appendSuper(91).append(getId()).toHashCode();
    }

    @Override
    public int compareTo(Object obj) {
        // Items compare by tracker through TrackerDto.compareTrackers and then by id. Other
        // ReferableDto objects compare by short description, ignoring case, and everything else
        // goes to the base comparison.
        int result = -1;
        if (obj == this) {
            result = 0;
        } else {
            if (obj instanceof TrackerItemDto) {
                final TrackerItemDto other = (TrackerItemDto) obj;
                if ((result = TrackerDto.compareTrackers(getTracker(), other.getTracker())) == 0) {
                    result = compareInteger(getId(), other.getId());
                }
            } else if (obj instanceof ReferableDto) {
                final ReferableDto other = (ReferableDto) obj;
                result = NamedDto.compareStringIgnoreCase(getShortDescription(), other.getShortDescription());
            } else {
                result = super.compareTo(obj);
            }
        }
        return result;
    }

    @Override
    public String toString() {
        // Produces e.g. [PRJ-42] - Fix login. Without a key it gives " - Fix login" with a leading
        // space, and with an empty name only [PRJ-42].
        final String name = getName();
        final String key = getKeyAndId();
        // Pre-sizes the buffer from both lengths plus a little room for brackets and the
        // separator.
        final java.lang.StringBuilder buf = new StringBuilder(((key != null) ? key.length() + 3 : 0) + ((name != null) ? name.length() + 3 : 0));
        if (key != null) {
            buf.append("[").append(key).append("]");
        }
        if (name != null && name.length() > 0) { 
            buf.append(" - ").append(name);
        }
        return buf.toString();
    }

    // Utilities

    public static int compareTrackerItems(TrackerItemDto i1, TrackerItemDto i2) {
        // Null-safe ordering: null items sort after non-null ones, and two nulls are equal.
        return (i1 != null) ? (i2 != null) ? i1.compareTo(i2) : -1 : (i2 != null) ? 1 : 0;
    }
}
