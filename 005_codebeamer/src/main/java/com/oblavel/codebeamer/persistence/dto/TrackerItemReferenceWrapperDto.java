/*
 * Wraps another TrackerItemDto and forwards nearly every property getter and setter to it, while
 * keeping its own per-reference data: suspect propagation flags, direction and an optional pinned
 * revision. Reads and writes through the wrapper go to the wrapped item, so wrappers around the
 * same item see each other's changes, but each wrapper has its own reference data. Equality,
 * hashing and ordering combine the wrapped item with that reference data. The static unwrap
 * helpers turn wrappers back into plain items. Reference data is created lazily and seeded with
 * the wrapped item's id; setupAsFieldMandates, keepRevision and clearRevision then adjust it and
 * return this for chaining.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.ComparableList;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Extends TrackerItemDto so a wrapper can stand wherever an item is expected; the overridden
 * accessors read and write originalTrackerItem instead of this object's inherited fields, except
 * getId, which falls back to super.getId() when nothing is wrapped.
 */
public class TrackerItemReferenceWrapperDto extends TrackerItemDto {
	@Override
	public TrackerItemReferenceWrapperDto clone() {
		// Starts an empty identity map, so a top-level clone shares no clones with any earlier
		// cloning run.
		return this.clone(new HashMap<VersionReferenceDto, TrackerItemDto>());
	}

	@Override
	@SuppressWarnings({"CN_IDIOM_NO_SUPER_CALL", "unchecked"})
	TrackerItemReferenceWrapperDto clone(Map<VersionReferenceDto, TrackerItemDto> clonesInStack) {
        // The cast relies on the superclass clone producing an object of this class.
        TrackerItemReferenceWrapperDto copy = (TrackerItemReferenceWrapperDto) super.clone(clonesInStack);
        // Reads the field directly rather than through getReferenceDataDto(), which would create
        // reference data on the source; a null field stays null on the copy, and otherwise the
        // copy takes referenceDataDto.clone() instead of the source's field.
        copy.referenceDataDto = referenceDataDto == null ? null : referenceDataDto.clone();
        // The lookup key is built from the wrapped item and its current version; a null wrapped
        // item skips the lookup entirely.
        TrackerItemDto cloneInStack = originalTrackerItem == null ? null : clonesInStack.get(new VersionReferenceDto<TrackerItemDto>(originalTrackerItem, originalTrackerItem.getVersion()));
        if (cloneInStack != null) {
            copy.originalTrackerItem = cloneInStack;
        } else {
            // With no clone found in the map, the wrapped item is cloned with the same map, so
            // nested references in the same run can find and reuse clones.
            copy.originalTrackerItem = originalTrackerItem == null ? null : originalTrackerItem.clone(clonesInStack);
        }
		return copy;
	}


	/**
	 * Returns the wrapped item for a wrapper and any other value unchanged, including null, since
	 * instanceof fails on null. The cast to T is unchecked, so T must be a type the wrapped
	 * TrackerItemDto fits, such as TrackerItemDto or Object, for the caller's assignment to
	 * succeed.
	 */
	public static <T> T unwrap(T dto) {
		return dto instanceof TrackerItemReferenceWrapperDto ? (T)((TrackerItemReferenceWrapperDto)dto).getOriginalTrackerItem() : dto;
	}

	@SuppressWarnings("unchecked") // this should never thrown a ClassCastException because at least if the input collection is not empty then the inserted element should also have the same generic type as well
	public static <T> ComparableList<T> unwrapCollection(Collection<T> dtos) {
		// A null collection yields an empty list rather than null.
		if (dtos == null) {
			return new ComparableList<T>(0);
		} else {
			// Capacity is preset to the input size, because exactly one entry is added per input
			// element.
			ComparableList<T> unwrapped = new ComparableList<T>(dtos.size());
			// Elements are taken in the collection's iteration order and unwrapped one by one; for
			// example [wrapper(A), B, null] becomes [A, B, null], and a wrapper holding no item
			// becomes a null entry.
			for (Object x: dtos) {
				T u = (T) unwrap(x);
				unwrapped.add(u);
			}
			return unwrapped;
		}
	}
	
	/**
	 * Leaves both fields null; the delegating accessors dereference originalTrackerItem directly,
	 * so setOriginalTrackerItem must be called before they are used.
	 */
	public TrackerItemReferenceWrapperDto() {
	}
	
	/**
	 * Wraps the item as is, with no reference data yet; a wrapper passed here under the static
	 * type TrackerItemDto is nested rather than flattened, because the wrapper overload below is
	 * chosen only by static type.
	 */
	public TrackerItemReferenceWrapperDto(TrackerItemDto item){
		this.originalTrackerItem = item;
	}
	
	/**
	 * Takes the other wrapper's wrapped item, so wrappers are not nested, and shares its reference
	 * data object rather than copying it; getReferenceDataDto() on the source creates that data
	 * first if it was missing.
	 */
	public TrackerItemReferenceWrapperDto(TrackerItemReferenceWrapperDto item) {
		this.originalTrackerItem = item.getOriginalTrackerItem();
		this.referenceDataDto = item.getReferenceDataDto();
	}
	
	@Override
	public ProjectDto getProject() {
		// Like the other plain delegates, this throws NullPointerException when no item is
		// wrapped.
		return originalTrackerItem.getProject();
	}
	
	@Override
	@Deprecated
	public void setProject(ProjectDto project) {
		this.originalTrackerItem.setProject(project);
	}

	@Override
	public TrackerDto getTracker() {
		return originalTrackerItem.getTracker();
	}

	@Override
	public void setTracker(TrackerDto tracker) {
		originalTrackerItem.setTracker(tracker);
	}
	
	@Override
	public IdentifiableDto getTemplate() {
		return originalTrackerItem.getTemplate();
	}

	@Override
	public void setTemplate(IdentifiableDto template) {
		originalTrackerItem.setTemplate(template);
	}

	@Override
	public TrackerItemDto getParentItem() {
		return originalTrackerItem.getParentItem();
	}
	
	@Override
	public IdentifiableDto getParent() {
		return originalTrackerItem.getParent();
	}

	@Override
	public void setParent(IdentifiableDto parent) {
		originalTrackerItem.setParent(parent);
	}

	@Override
	public boolean isSubTask() {
		// Goes through this.getParent(), which delegates, so the answer reflects the wrapped
		// item's parent.
		return getParent() != null;
	}

	@Override
	public List<TrackerItemDto> getChildren() {
		return originalTrackerItem.getChildren();
	}

	@Override
	public void setChildren(List<TrackerItemDto> children) {
		originalTrackerItem.setChildren(children);
	}

	@Override
	public List<?extends IdentifiableDto> getReferers() {
		return originalTrackerItem.getReferers();
	}

	@Override
	public void setReferers(List<? extends IdentifiableDto> referers) {
		originalTrackerItem.setReferers(referers);
	}

	@Override
	public Date getSubmittedAt() {
		return originalTrackerItem.getSubmittedAt();
	}

	@Override
	public void setSubmittedAt(Date submittedAt) {
		originalTrackerItem.setSubmittedAt(submittedAt);
	}

	@Override
	public UserDto getSubmitter() {
		return originalTrackerItem.getSubmitter();
	}

	@Override
	public void setSubmitter(UserDto submitter) {
		originalTrackerItem.setSubmitter(submitter);
	}

	@Override
	public Integer getVersion() {
		// The wrapped item's version is what clone uses as part of its map key and what
		// keepRevision pins.
		return originalTrackerItem.getVersion();
	}

	@Override
	public void setVersion(Integer version) {
		// Changes the wrapped item itself, so every wrapper around it sees the new version;
		// revisions already pinned in reference data are not updated.
		originalTrackerItem.setVersion(version);
	}

	@Override
	public Date getModifiedAt() {
		return originalTrackerItem.getModifiedAt();
	}

	@Override
	public void setModifiedAt(Date modifiedAt) {
		originalTrackerItem.setModifiedAt(modifiedAt);

	}

	@Override
	public UserDto getModifier() {
		return originalTrackerItem.getModifier();
	}

	@Override
	public void setModifier(UserDto modifier) {
		originalTrackerItem.setModifier(modifier);
	}

	@Override
	public List<?extends NamedDto> getAssignedTo() {
		return originalTrackerItem.getAssignedTo();
	}

	@Override
	public void setAssignedTo(List<? extends NamedDto> assignedTo) {
		originalTrackerItem.setAssignedTo(assignedTo);
	}

	@Override
	public Date getAssignedAt() {
		return originalTrackerItem.getAssignedAt();
	}

	@Override
	public void setAssignedAt(Date assignedAt) {
		originalTrackerItem.setAssignedAt(assignedAt);
	}

	@Override
	public List<?extends NamedDto> getSupervisors() {
		return originalTrackerItem.getSupervisors();
	}

	@Override
	public void setSupervisors(List<? extends NamedDto> supervisors) {
		originalTrackerItem.setSupervisors(supervisors);
	}

	@Override
	public NamedDto getNamedPriority() {
		return originalTrackerItem.getNamedPriority();
	}

	@Override
	public void setNamedPriority(NamedDto priority) {
		originalTrackerItem.setNamedPriority(priority);
	}
	
	@Override
	public Integer getPriority() {
		return originalTrackerItem.getPriority();
	}

	@Override
	public void setPriority(Integer prio) {
		originalTrackerItem.setPriority(prio);
	}

	@Override
	public NamedDto getStatus() {
		return originalTrackerItem.getStatus();
	}

	@Override
	public void setStatus(NamedDto status) {
		originalTrackerItem.setStatus(status);
	}

	@Override
	public List<?extends NamedDto> getCategories() {
		return originalTrackerItem.getCategories();
	}

	@Override
	public void setCategories(List<? extends NamedDto> categories) {
		originalTrackerItem.setCategories(categories);
	}

	@Override
	public List<?extends NamedDto> getSeverities() {
		return originalTrackerItem.getSeverities();
	}

	@Override
	public void setSeverities(List<? extends NamedDto> severities) {
		originalTrackerItem.setSeverities(severities);
	}

	@Override
	public List<?extends NamedDto> getTeams() {
		return originalTrackerItem.getTeams();
	}

	@Override
	public void setTeams(List<? extends NamedDto> teams) {
		originalTrackerItem.setTeams(teams);
	}
	
	@Override
	public NamedDto getReleaseMethod() {
		return originalTrackerItem.getReleaseMethod();
	}

	@Override
	public void setReleaseMethod(NamedDto releaseMethod) {
		originalTrackerItem.setReleaseMethod(releaseMethod);
	}

	@Override
	public void setBranchOriginalItem(TrackerItemReferenceWrapperDto branchOriginalItem) {
		originalTrackerItem.setBranchOriginalItem(branchOriginalItem);
	}

	@Override
	public TrackerItemReferenceWrapperDto getBranchOriginalItem() {
		// Branch links are themselves wrappers, so each carries its own reference data alongside
		// the item it points to.
		return originalTrackerItem.getBranchOriginalItem();
	}

	@Override
	public TrackerItemReferenceWrapperDto getBranchMasterItem() {
		return originalTrackerItem.getBranchMasterItem();
	}

	@Override
	public void setBranchMasterItem(TrackerItemReferenceWrapperDto branchMasterItem) {
		originalTrackerItem.setBranchMasterItem(branchMasterItem);
	}

	@Override
	public List<?extends NamedDto> getBranchMergeChain() {
		return originalTrackerItem.getBranchMergeChain();
	}

	@Override
	public void setBranchMergeChain(List<? extends NamedDto> branchMergeChain) {
		originalTrackerItem.setBranchMergeChain(branchMergeChain);
	}
	
	@Override
	public List<?extends NamedDto> getMergeInformation() {
		return originalTrackerItem.getMergeInformation();
	}

	@Override
	public void setMergeInformation(List<? extends NamedDto> mergeInformation) {
		originalTrackerItem.setMergeInformation(mergeInformation);
	}
	
	@Override
	@Deprecated
	public List<?extends NamedDto> getMilestones() {
		return originalTrackerItem.getMilestones();
	}

	@Override
	@Deprecated
	public void setMilestones(List<? extends NamedDto> milestones) {
		originalTrackerItem.setMilestones(milestones);
	}

	@Override
	public List<?extends NamedDto> getPlatforms() {
		return originalTrackerItem.getPlatforms();
	}

	@Override
	public void setPlatforms(List<? extends NamedDto> platforms) {
		originalTrackerItem.setPlatforms(platforms);
	}

	@Override
	public List<?extends NamedDto> getSubjects() {
		return originalTrackerItem.getSubjects();
	}

	@Override
	public void setSubjects(List<? extends NamedDto> subjects) {
		originalTrackerItem.setSubjects(subjects);
	}

	@Override
	public List<?extends NamedDto> getResolutions() {
		return originalTrackerItem.getResolutions();
	}

	@Override
	public void setResolutions(List<? extends NamedDto> resolutions) {
		originalTrackerItem.setResolutions(resolutions);
	}

	@Override
	public List<?extends NamedDto> getVersions() {
		return originalTrackerItem.getVersions();
	}

	@Override
	public void setVersions(List<? extends NamedDto> versions) {
		originalTrackerItem.setVersions(versions);
	}

	@Override
	public Map<Integer, List<?extends NamedDto>> getChoiceLists() {
		return originalTrackerItem.getChoiceLists();
	}

	@Override
	public List<?extends NamedDto> getChoiceList(int idx) {
		return originalTrackerItem.getChoiceList(idx);
	}

	@Override
	public void setChoiceList(int idx, List<? extends NamedDto> value) {
		originalTrackerItem.setChoiceList(idx, value);
	}

	@Override
	public Date getStartDate() {
		return originalTrackerItem.getStartDate();
	}

	@Override
	public void setStartDate(Date startDate) {
		originalTrackerItem.setStartDate(startDate);
	}

	@Override
	public Date getEndDate() {
		return originalTrackerItem.getEndDate();
	}

	@Override
	public void setEndDate(Date endDate) {
		originalTrackerItem.setEndDate(endDate);
	}

	@Override
	public Date getClosedAt() {
		return originalTrackerItem.getClosedAt();
	}

	@Override
	public void setClosedAt(Date closedAt) {
		originalTrackerItem.setClosedAt(closedAt);
	}

	@Override
	public Integer getStoryPoints() {
		return originalTrackerItem.getStoryPoints();
	}

	@Override
	public void setStoryPoints(Integer storyPoints) {
		originalTrackerItem.setStoryPoints(storyPoints);
	}

	@Override
	public Long getEstimatedMillis() {
		return originalTrackerItem.getEstimatedMillis();
	}

	@Override
	public void setEstimatedMillis(Long estimatedMillis) {
		originalTrackerItem.setEstimatedMillis(estimatedMillis);
	}

	@Override
	@Deprecated
	public Double getEstimatedHours() {
		return originalTrackerItem.getEstimatedHours();
	}

	@Override
	@Deprecated
	public void setEstimatedHours(Double estimatedHours) {
		originalTrackerItem.setEstimatedHours(estimatedHours);
	}

	@Override
	public Long getAccruedMillis() {
		return originalTrackerItem.getAccruedMillis();
	}

	@Override
	@Deprecated
	public void setAccruedMillis(Long accruedMillis) {
		originalTrackerItem.setAccruedMillis(accruedMillis);
	}

	@Override
	public Long getSpentMillis() {
		return originalTrackerItem.getSpentMillis();
	}

	@Override
	public void setSpentMillis(Long spentMillis) {
		originalTrackerItem.setSpentMillis(spentMillis);
	}

	@Override
	@Deprecated
	public Double getSpentHours() {
		return originalTrackerItem.getSpentHours();
	}

	@Override
	@Deprecated
	public void setSpentHours(Double spentHours) {
		originalTrackerItem.setSpentHours(spentHours);
	}
	
	@Override
	public Double getSpentEstimatedHours() {
		return originalTrackerItem.getSpentEstimatedHours();
	}

	@Override
	public String getShortDescription() {
		return originalTrackerItem.getShortDescription();
	}

	@Override
	@Deprecated
	public String getSummary() {
		return originalTrackerItem.getSummary();
	}

	@Override
	@Deprecated
	public void setSummary(String summary) {
		originalTrackerItem.setSummary(summary);
	}

	@Override
	public Map<Integer, String> getCustomFields() {
		return originalTrackerItem.getCustomFields();
	}

	@Override
	public Map<Integer, List<TrackerItemReferenceWrapperDto>> getCustomFieldReferences() {
		// Reference-type custom fields hold lists of wrappers, so each entry in such a field
		// carries its own reference data.
		return originalTrackerItem.getCustomFieldReferences();
	}

	@Override
	public String getCustomField(int idx) {
		return originalTrackerItem.getCustomField(idx);
	}

	@Override
	public List<TrackerItemReferenceWrapperDto> getCustomFieldReference(int idx) {
		return originalTrackerItem.getCustomFieldReference(idx);
	}

	@Override
	public void setCustomField(int idx, String value) {
		originalTrackerItem.setCustomField(idx, value);
	}

	@Override
	public void setCustomFieldReference(int idx, List<TrackerItemReferenceWrapperDto> value) {
		originalTrackerItem.setCustomFieldReference(idx, value);
	}

	@Override
	public void addCustomFieldReference(int idx, TrackerItemReferenceWrapperDto value) {
		originalTrackerItem.addCustomFieldReference(idx, value);
	}

	@Override
	public List<Map<Integer, String>> getTable(int tableIndex) {
		return originalTrackerItem.getTable(tableIndex);
	}

	@Override
	public void setTable(int tableIndex, List<Map<Integer, String>> rows) {
		originalTrackerItem.setTable(tableIndex, rows);
	}

	@Override
	public int getTableRowCount(int tableIndex) {
		return originalTrackerItem.getTableRowCount(tableIndex);
	}

	@Override
	public Map<Integer, String> getTableRow(int tableIndex, int rowIndex) {
		return originalTrackerItem.getTableRow(tableIndex, rowIndex);
	}

	@Override
	public void setTableRow(int tableIndex, int rowIndex, Map<Integer, String> columns) {
		originalTrackerItem.setTableRow(tableIndex, rowIndex, columns);
	}

	@Override
	public List<String> getTableColumn(int tableIndex, int columnIndex) {
		return originalTrackerItem.getTableColumn(tableIndex, columnIndex);
	}

	@Override
	public void setTableColumn(int tableIndex, int columnIndex, List<String> values) {
		originalTrackerItem.setTableColumn(tableIndex, columnIndex, values);
	}

	@Override
	public String getTableCell(int tableIndex, int rowIndex, int columnIndex) {
		return originalTrackerItem.getTableCell(tableIndex, rowIndex, columnIndex);
	}

	@Override
	public List<TrackerItemReferenceWrapperDto> getTableReferenceCell(int tableIndex, int rowIndex, int columnIndex) {
		return originalTrackerItem.getTableReferenceCell(tableIndex, rowIndex, columnIndex);
	}

	@Override
	public void setTableCell(int tableIndex, int rowIndex, int columnIndex, String value) {
		originalTrackerItem.setTableCell(tableIndex, rowIndex, columnIndex, value);
	}

	@Override
	public void setTableReferenceCell(int tableIndex, int rowIndex, int columnIndex, TrackerItemReferenceWrapperDto value) {
		// Single-value form of the reference cell setter; the overload below takes a list of
		// wrappers for the same cell.
		originalTrackerItem.setTableReferenceCell(tableIndex, rowIndex, columnIndex, value);
	}

	@Override
	public void setTableReferenceCell(int tableIndex, int rowIndex, int columnIndex, List<TrackerItemReferenceWrapperDto> values) {
		originalTrackerItem.setTableReferenceCell(tableIndex, rowIndex, columnIndex, values);
	}

	@Override
	public List<?extends ArtifactDto> getAttachments() {
		return originalTrackerItem.getAttachments();
	}

	@Override
	public void setAttachments(List<? extends ArtifactDto> attachments) {
		originalTrackerItem.setAttachments(attachments);;
	}

	@Override
	@Deprecated
	public Integer getNoOfAttachments() {
		return originalTrackerItem.getNoOfAttachments();
	}

	@Override
	@Deprecated
	public void setNoOfAttachments(Integer noOfAttachments) {
		originalTrackerItem.setNoOfAttachments(noOfAttachments);
	}

	@Override
	public int getOrdinal() {
		return originalTrackerItem.getOrdinal();
	}

	@Override
	public void setOrdinal(int ordinal) {
		originalTrackerItem.setOrdinal(ordinal);
	}

	@Override
	public int getFlags() {
		return originalTrackerItem.getFlags();
	}

	@Override
	@Deprecated
	public void setFlags(int flags) {
		originalTrackerItem.setFlags(flags);
	}

	@Override
	public boolean isDeleted() {
		return originalTrackerItem.isDeleted();
	}

	@Override
	public void setDeleted(boolean deleted) {
		// Marks the wrapped item, so the change shows through every wrapper that shares it.
		originalTrackerItem.setDeleted(deleted);
	}

	@Override
	public boolean isAggregated() {
		return originalTrackerItem.isAggregated();
	}

	@Override
	public boolean isResolved() {
		return originalTrackerItem.isResolved();
	}
	
	@Override
	public boolean isClosed() {
		return originalTrackerItem.isClosed();
	}
	
	@Override
	public boolean isResolvedOrClosed() {
		return originalTrackerItem.isResolvedOrClosed();
	}

	@Override
	public String getKeyAndId() {
		return originalTrackerItem.getKeyAndId();
	}

	@Override
	public boolean isConfigItem() {
		return originalTrackerItem.isConfigItem();
	}
	
	@Override
	public String getTypeName(){
		return originalTrackerItem.getTypeName();
	}

	@Override
	public boolean isA(TrackerTypeDto... types) {
		return originalTrackerItem.isA(types);
	}

	@Override
	public boolean isA(Collection<TrackerTypeDto> types) {
		return originalTrackerItem.isA(types);
	}

	@Override
	public String getDetailsUrlLink() {
		return originalTrackerItem.getDetailsUrlLink();
	}

	@Override
	public String getDetailsUrlLinkVersioned(Integer revision) {
		return originalTrackerItem.getDetailsUrlLinkVersioned(revision);
	}

	@Override
	public String getUrlLink() {
		return originalTrackerItem.getUrlLink();
	}

	@Override
	public String getUrlLinkBaselined(Integer revision) {
		return originalTrackerItem.getUrlLinkBaselined(revision);
	}

	@Override
	public String getUpdateUrlLink() {
		return originalTrackerItem.getUpdateUrlLink();
	}

	@Override
	public String getInterwikiLink() {
		return originalTrackerItem.getInterwikiLink();
	}

	@Override
	public String getInterwikiLinkVersioned(Integer revision) {
		return originalTrackerItem.getInterwikiLinkVersioned(revision);
	}

	@Override
	public String getIconUrl() {
		return originalTrackerItem.getIconUrl();
	}
	
	@Override
	public boolean isFolder() {
		return originalTrackerItem.isFolder();
	}
	
	@Override
	public boolean isInformation() {
		return originalTrackerItem.isInformation();
	}
	
	@Override
	public boolean isGroupingItem() {
		return originalTrackerItem.isGroupingItem();
	}

	@Override
	public boolean equals(Object obj) {
		// obj is passed to the wrapped item's equals as given, so for a wrapper argument that
		// equals sees the wrapper itself, not the item it wraps.
		boolean originalItemEquals = originalTrackerItem.equals(obj);
		
		boolean additionalDataEquals = true;
		// Reference data is compared only when the other object is a wrapper; against a plain
		// item, equality is decided by the wrapped item alone.
		if (obj instanceof TrackerItemReferenceWrapperDto) {
			TrackerItemReferenceDataDto objReferenceData = ((TrackerItemReferenceWrapperDto) obj).getReferenceDataDto();
			// Both getReferenceDataDto() calls may create reference data lazily, so comparing can
			// leave new reference data on either wrapper.
			additionalDataEquals = getReferenceDataDto().equals(objReferenceData);
		}
		return originalItemEquals && additionalDataEquals;
	}
	
	/**
	 * Returns the ID of the original tracker item, or this DTO's own ID if there is no original item.
	 */
	@Override
	public Integer getId() {
		return (this.originalTrackerItem != null) ? this.originalTrackerItem.getId() : super.getId();
	}

	@Override
	public String getDescription() {
		return this.originalTrackerItem.getDescription();
	}

	@Override
	public void setDescription(String details) {
		this.originalTrackerItem.setDescription(details);
	}

	@Override
	public String getDescriptionFormat() {
		return originalTrackerItem.getDescriptionFormat();
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		this.originalTrackerItem.setDescriptionFormat(descriptionFormat);
	}

	@Override
	public String getName() {
		return this.originalTrackerItem.getName();
	}
	
	/**
	 * This DTO's hash code depends on both the original item's hash code and on the reference data's hash code!
	 */
	@Override
	public int hashCode() {
		// Seeds 13 and 97 feed the builder; wrappers of the same item with different reference
		// data usually hash differently, in line with equals also comparing reference data.
		// Requires a wrapped item and may create reference data lazily.
		return new HashCodeBuilder(13, 97)
				.append(originalTrackerItem.hashCode())
				.append(getReferenceDataDto().hashCode())
				.toHashCode();
	}

	/**
	 * If a {@link TrackerItemReferenceWrapperDto} is compared with another {@link TrackerItemReferenceWrapperDto}
	 * then their original tracker items and their reference data is compared as well.
	 * 
	 * Two {@link TrackerItemReferenceWrapperDto} are considered equal if both their original tracker items and reference
	 * data are equal.
	 * 
	 * If an other object (which is not a {@link TrackerItemReferenceWrapperDto}) is compared with this method, the result
	 * will be the same as {@link TrackerItemDto#compareTo(Object)}. 
	 */
	@Override
	public int compareTo(Object obj) {
		if (obj instanceof TrackerItemReferenceWrapperDto) {
			TrackerItemReferenceWrapperDto otherWrapper = (TrackerItemReferenceWrapperDto) obj;
			
			// Wrapped items decide the order first, so wrappers of items A < B sort A before B
			// whatever their reference data; reference data only breaks ties between equal items.
			int originalCompareTo = originalTrackerItem.compareTo(otherWrapper.getOriginalTrackerItem());
			if (originalCompareTo != 0) {
				return originalCompareTo;
			} else {
				return getReferenceDataDto().compareTo(otherWrapper.getReferenceDataDto());
			}
			
		} else {
			// A non-wrapper is compared against the wrapped item directly.
			return originalTrackerItem.compareTo(obj);
		}
	}
	
	@Override
	public String toString() {
		// Unlike most delegates, this does not throw when no item is wrapped, and it prints just
		// the wrapped item, without reference data.
		return originalTrackerItem != null ? originalTrackerItem.toString() : "TrackerItemReferenceWrapperDto[null]";
	}

	public TrackerItemDto getOriginalTrackerItem() {
		return originalTrackerItem;
	}
	
	public TrackerItemReferenceDataDto getReferenceDataDto() {
		// Created on first access and seeded with getId(), which gives this DTO's own id while
		// nothing is wrapped; setOriginalTrackerItem later overwrites that id with the wrapped
		// item's.
		if (referenceDataDto == null){
			referenceDataDto = new TrackerItemReferenceDataDto();
			referenceDataDto.setReferredItemId(getId());
		}
		
		return referenceDataDto;
	}
	
	public void setReferenceDataDto(TrackerItemReferenceDataDto referenceDataDto) {
		// Replaces the reference data without syncing its referred item id; setting null makes the
		// next getReferenceDataDto() build fresh data from getId().
		this.referenceDataDto = referenceDataDto;
	}
	
	public void setOriginalTrackerItem(TrackerItemDto originalTrackerItem) {
    	// The field is assigned before the id lookup below, so a null argument is already stored
    	// when that lookup throws NullPointerException.
    	this.originalTrackerItem = originalTrackerItem;

    	// Existing reference data is kept, so flags and revision survive a change of wrapped item;
    	// only the referred item id is refreshed.
    	if (referenceDataDto == null){
    		referenceDataDto = new TrackerItemReferenceDataDto();
    	}
    	
    	// Keeps the reference data's referred item id in step with the item now wrapped.
    	referenceDataDto.setReferredItemId(originalTrackerItem.getId());
	}
	
	/**
     * Setup the current reference with the field mandates.
     * <pre>
     * This method setup the reference with the following information:
     *  {@link #referenceDataDto}.{@link TrackerItemReferenceDataDto#setPropagatingSuspects(boolean) setPropagatingSuspects}
     *  {@link #referenceDataDto}.{@link TrackerItemReferenceDataDto#setReverse(boolean) setReverse}
     *  {@link #referenceDataDto}.{@link TrackerItemReferenceDataDto#setBiDirectReference(boolean) setBiDirectReference}
     *  {@link #referenceDataDto}.{@link TrackerItemReferenceDataDto#setRevision(Integer) setRevision}
     * </pre>
     * 
     * 
     * @param field layout field with the mandates to pick for the current reference
     * @see TrackerItemReferenceDataDto
     * @see #keepRevision()
     * @return this
     **/
    public TrackerItemReferenceWrapperDto setupAsFieldMandates(TrackerLayoutLabelDto field){
    	// Fetching through the getter ensures reference data exists before any flag is set.
    	TrackerItemReferenceDataDto refData = getReferenceDataDto();
    	
        // Each flag is only ever switched on: a null or false field value leaves the existing
        // setting unchanged rather than clearing it. The same holds for the two checks below.
        if(field.getPropagateSuspected() != null && field.getPropagateSuspected()) {
            refData.setPropagatingSuspects(true);
        }
        if(field.getReversedSuspect() != null && field.getReversedSuspect()) {
            refData.setReverse(true);
        }
        if(field.getBidirectionalSuspect() != null && field.getBidirectionalSuspect()) {
            refData.setBiDirectReference(true);
        }
        // The HEAD version type pins the wrapped item's version at this moment; any other type
        // leaves the stored revision as it was.
        if(field.getDefaultReferenceVersionType() == TrackerLayoutLabelDto.DefaultReferenceVersionType.HEAD){
        	this.keepRevision();
        }

        return this;
    }
    
    /**
     * Keep the current revision of the referred item 
     * @return this
     **/
    public TrackerItemReferenceWrapperDto keepRevision() {
    	TrackerItemReferenceDataDto refData = getReferenceDataDto();
    	// Stays null when nothing is wrapped, which clears any earlier pinned revision.
    	Integer rev = null;

    	if(originalTrackerItem!=null){
    		// The version is read once, at call time; later changes to the wrapped item's version
    		// do not move the pinned revision.
    		rev = this.getOriginalTrackerItem().getVersion();	
    	}     

        refData.setRevision(rev);
        return this;
    }
    
    /**
     * Clear the revision of the referred item 
     * @return this
     **/
    public TrackerItemReferenceWrapperDto clearRevision() {
    	TrackerItemReferenceDataDto refData = getReferenceDataDto();
        // Undoes keepRevision; the reference data is created first if missing, so the call always
        // leaves a null revision behind.
        refData.setRevision(null);
        return this;
    }

	@Override
	public boolean isBranchItem() {
		// Branch state comes entirely from the wrapped item.
		return originalTrackerItem.isBranchItem();
	}

	@Override
	public BranchDto getBranch() {
		return originalTrackerItem.getBranch();
	}

	
	/**
	 * The delegate behind nearly every accessor; only getId, toString, keepRevision and clone
	 * check it for null.
	 */
	protected TrackerItemDto originalTrackerItem;
	/**
	 * Per-reference data; stays null until getReferenceDataDto() or setOriginalTrackerItem creates
	 * it, or a constructor or setter supplies it.
	 */
	protected TrackerItemReferenceDataDto referenceDataDto;
}
