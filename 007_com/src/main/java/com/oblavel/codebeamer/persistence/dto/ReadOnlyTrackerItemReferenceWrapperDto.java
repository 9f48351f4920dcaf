/*
 * Presents a TrackerItemReferenceWrapperDto as read-only. The copying constructor takes the
 * original tracker item and the reference data from another wrapper, and every setter overridden
 * here throws UnsupportedOperationException with the method name as its message. The two map
 * getters return an unmodifiable view, or an empty map, instead of the stored map, so callers
 * cannot add to or remove from what they receive. clone() returns a plain, writable
 * TrackerItemReferenceWrapperDto built from this one. Values can reach the two fields only through
 * the copying constructor, because their setters throw as well.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * <strong>NOTE:</strong> use carefully and always wrap an existing TrackerItemReferenceWrapperDto into it using the constructor!
 *
 */
public class ReadOnlyTrackerItemReferenceWrapperDto extends TrackerItemReferenceWrapperDto implements ReadOnlyDto {
	
	/**
	 * Leaves originalTrackerItem and referenceDataDto at their defaults. Since
	 * setOriginalTrackerItem and setReferenceDataDto throw, an instance made this way cannot be
	 * filled in later.
	 */
	public ReadOnlyTrackerItemReferenceWrapperDto() {
	}
	
	/**
	 * Wraps an existing {@link TrackerItemReferenceWrapperDto} object and allows only getter calls.
	 * <strong>NOTE:</strong> there is no Deep clone done!
	 */
	public ReadOnlyTrackerItemReferenceWrapperDto(TrackerItemReferenceWrapperDto item) {
		// The fields are assigned directly rather than through setOriginalTrackerItem or
		// setReferenceDataDto: inside the constructor those calls would dispatch to the overrides
		// below and throw. A null item fails here with a NullPointerException.
		this.originalTrackerItem = item.getOriginalTrackerItem();
		this.referenceDataDto = item.getReferenceDataDto();
	}
	
	@Override
	public TrackerItemReferenceWrapperDto clone() {
		// The copy is built by the plain TrackerItemReferenceWrapperDto copy constructor, so it is
		// an ordinary, writable wrapper and not a read-only one. Code that needs to edit a
		// read-only item should clone it first and change the copy.
		return new TrackerItemReferenceWrapperDto(this);
	}
	
	//
	// Setters are not allowed/supported!
	
	@Override
	public void setId(Integer id) {
		// Each setter throws instead of storing its value. Because the declared type is often the
		// mutable superclass, the error only appears at runtime, when the setter is called on such
		// a reference.
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setId()");
	}
	
	@Override
	public void setVersion(Integer version) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setVersion()");
	}
	
	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setName()");
	}
	
	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setDescription()");
	}
	
	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setDescriptionFormat()");
	}
	
	@Override
	public void setTracker(TrackerDto tracker) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setTracker()");
	}
	
	@Override
	public void setParent(IdentifiableDto parent) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setParent()");
	}
	
	@Override
	public void setTemplate(IdentifiableDto template) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setTemplate()");
	}
	
	@Override
	public void setSubmittedAt(Date submittedAt) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setSubmittedAt()");
	}
	
	@Override
	public void setSubmitter(UserDto submitter) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setSubmitter()");
	}
	
	@Override
	public void setModifiedAt(Date modifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setModifiedAt()");
	}
	
	@Override
	public void setModifier(UserDto modifier) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setModifier()");
	}
	
	@Override
	public void setPriority(Integer prio) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setPriority()");
	}
	
	@Override
	public void setNamedPriority(NamedDto priority) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setNamedPriority()");
	}
	
	@Override
	public void setStatus(NamedDto status) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setStatus()");
	}
	
	@Override
	public void setAssignedAt(Date assignedAt) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setAssignedAt()");
	}
	
	@Override
	public void setAssignedTo(List<? extends NamedDto> assignedTo) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setAssignedTo()");
	}
	
	@Override
	public void setSupervisors(List<? extends NamedDto> supervisors) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setSupervisors()");
	}
	
	@Override
	public void setStartDate(Date startDate) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setStartDate()");
	}
	
	@Override
	public void setEndDate(Date endDate) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setEndDate()");
	}
	
	@Override
	public void setClosedAt(Date closedAt) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setClosedAt()");
	}
	
	@Override
	public void setStoryPoints(Integer storyPoints) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setStoryPoints()");
	}
	
	@Override
	public void setEstimatedMillis(Long millis) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setEstimatedMillis()");
	}
	
	/**
	 * Deprecated setters are blocked too, so no path through the superclass API writes to this
	 * object.
	 */
	@Deprecated
	@Override
	public void setAccruedMillis(Long accruedMillis) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setAccruedMillis()");
	}
	
	@Override
	public void setSpentMillis(Long millis) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setSpentMillis()");
	}
	
	@Override
	public Map<Integer, List<? extends NamedDto>> getChoiceLists() {
		// A non-empty map is wrapped in Collections.unmodifiableMap, and a null or empty one is
		// replaced by Collections.emptyMap(). For example, a stored map {3=[x]} comes back as a
		// read-only view of that same map, while a stored null comes back as an empty map, never
		// null. Only the map is wrapped; the List values inside it are returned as they are
		// stored.
		Map<Integer, List<? extends NamedDto>> result = super.getChoiceLists();
		if (result != null && result.size() > 0) {
			result = Collections.unmodifiableMap(result);
		}
		else {
			result = Collections.emptyMap();
		}
		
		return result;
	}
	
	@Override
	public void setChoiceList(int idx, List<? extends NamedDto> value) {
		// Blocked because getChoiceLists() hides the stored map behind a read-only view, and this
		// setter is the other way to change it.
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setChoiceList()");
	}
	
	@Override
	public Map<Integer, String> getCustomFields() {
		// Follows the same rule as getChoiceLists(): a non-empty map becomes an unmodifiable view,
		// and a null or empty one becomes Collections.emptyMap(). Calling put on the result
		// therefore throws UnsupportedOperationException instead of changing the item.
		Map<Integer, String> result = super.getCustomFields();
		if (result != null && result.size() > 0) {
			result = Collections.unmodifiableMap(result);
		}
		else {
			result = Collections.emptyMap();
		}
		
		return result;
	}
	
	@Override
	public void setCustomField(int idx, String value) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setCustomField()");
	}
	
	/**
	 * The four table setters, for a whole table, a row, a column and a single cell, all throw, so
	 * no table data can be changed at any level of detail.
	 */
	@Override
	public void setTable(int tableIndex, List<Map<Integer, String>> rows) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setTable()");
	}
	
	@Override
	public void setTableRow(int tableIndex, int rowIndex, Map<Integer, String> columns) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setTableRow()");
	}
	
	@Override
	public void setTableColumn(int tableIndex, int columnIndex, List<String> values) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setTableColumn()");
	}
	
	@Override
	public void setTableCell(int tableIndex, int rowIndex, int columnIndex, String value) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setTableCell()");
	}
	
	@Override
	public void setCategories(List<? extends NamedDto> categories) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setCategories()");
	}
	
	@Deprecated
	@Override
	public void setMilestones(List<? extends NamedDto> milestones) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setMilestones()");
	}
	
	@Override
	public void setSubjects(List<? extends NamedDto> subjects) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setSubjects()");
	}
	
	@Override
	public void setTeams(List<? extends NamedDto> teams) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setTeams()");
	}
	
	@Override
	public void setPlatforms(List<? extends NamedDto> platforms) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setPlatforms()");
	}
	
	@Override
	public void setResolutions(List<? extends NamedDto> resolutions) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setResolutions()");
	}
	
	@Override
	public void setSeverities(List<? extends NamedDto> severities) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setSeverities()");
	}
	
	@Override
	public void setVersions(List<? extends NamedDto> versions) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setVersions()");
	}
	
	@Deprecated
	@Override
	public void setNoOfAttachments(Integer noOfAttachments) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setNoOfAttachments()");
	}
	
	@Override
	public void setAttachments(List<? extends ArtifactDto> attachments) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setAttachments()");
	}
	
	/**
	 * The ordinal, children and referers are blocked as well, so neither ordering nor the tree
	 * structure can be changed through this object.
	 */
	@Override
	public void setOrdinal(int ordinal) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setOrdinal()");
	}
	
	@Override
	public void setChildren(List<TrackerItemDto> children) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setChildren()");
	}
	
	@Override
	public void setReferers(List<? extends IdentifiableDto> referers) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setReferers()");
	}
	
	@Override
	public void setDeleted(boolean deleted) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setDeleted()");
	}
	
	@Deprecated
	@Override
	public void setFlags(int flags) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setFlags()");
	}
	
	@Override
	public void setReleaseMethod(NamedDto releaseMethod) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setReleaseMethod()");
	}
	
	@Override
	public TrackerItemReferenceDataDto getReferenceDataDto() {
		// Returns the reference data taken from the wrapped item at construction, without wrapping
		// it, so that object itself can still be changed by whoever holds it.
		return referenceDataDto;
	}
	
	@Override
	public void setReferenceDataDto(TrackerItemReferenceDataDto referenceDataDto) {
		// Together with setOriginalTrackerItem below, this keeps the two fields fixed at the
		// values copied in the constructor.
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setReferenceDataDto()");
	}
	
	@Override
	public void setOriginalTrackerItem(TrackerItemDto originalTrackerItem) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setOriginalTrackerItem()");
	}
	
	public void setBranch(BranchDto branch) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setBranch()");
	}
	
	/**
	 * All the branch-related setters, for the branch, master item, merge chain, original item and
	 * merge information, throw the same way.
	 */
	@Override
	public void setBranchMasterItem(TrackerItemReferenceWrapperDto branchMasterItem) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setBranch()");
	}
	
	@Override
	public void setBranchMergeChain(List<? extends NamedDto> branchMergeChain) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setBranchMergeChain()");
	}
	
	@Override
	public void setBranchOriginalItem(TrackerItemReferenceWrapperDto branchOriginalItem) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setBranchOriginalItem()");
	}
	
	@Override
	public void setMergeInformation(List<? extends NamedDto> mergeInformation) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemReferenceWrapperDto.setMergeInformation()");
	}
	
}
