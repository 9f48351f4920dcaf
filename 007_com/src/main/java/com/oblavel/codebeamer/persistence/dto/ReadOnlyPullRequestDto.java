/*
 * Wraps a tracker item as a pull request DTO that refuses every change after it is built. The
 * constructor passes the item through ReadOnlyTrackerItemDto.makeCollectionsUnmodifiable and hands
 * the result to the ScmPullRequestDto superclass constructor. From then on, each setter overridden
 * here throws an UnsupportedOperationException whose message names this class and the method, so a
 * write attempt fails at the call instead of changing the shared object. The two map getters
 * return read-only maps. clone is the way to get an editable copy, because it builds a plain
 * ScmPullRequestDto from this instance.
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
 * Immutable reference to an {@link ScmPullRequestDto}.
 */
public class ReadOnlyPullRequestDto extends ScmPullRequestDto implements ReadOnlyDto {

	/**
	 * Creates an immutable {@link ScmPullRequestDto} with frozen collections, based on the given {@link TrackerItemDto}.
	 *
	 * @param item
	 * 		the {@link TrackerItemDto} to be wrapped.
	 */
	public ReadOnlyPullRequestDto(final TrackerItemDto item) {
		// The item is prepared inside the argument expression because Java requires the super call
		// to be the first statement of a constructor. The superclass builds this object from
		// whatever makeCollectionsUnmodifiable returns, not from the raw item.
		super(ReadOnlyTrackerItemDto.makeCollectionsUnmodifiable(item));
	}

	/**
	 * Returns a new ScmPullRequestDto, not another ReadOnlyPullRequestDto. The copy therefore uses
	 * the base class's setters instead of the throwing overrides below. This is the route for code
	 * that must edit a pull request it received in read-only form.
	 */
	@Override
	public ScmPullRequestDto clone() {
		return new ScmPullRequestDto(this);
	}

	//
	// Deny modification, bad statement, shame on you.
	//

	@Override
	public void setId(final Integer id) {
		// Every override in this block follows one rule: it ignores its argument and throws
		// UnsupportedOperationException with the text "ReadOnlyPullRequestDto." plus the method
		// name, so a stack trace shows which write was attempted. A setter inherited from a parent
		// class is only blocked once an override like these exists here.
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setId()");
	}

	@Override
	public void setVersion(final Integer version) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setVersion()");
	}

	@Override
	public void setName(final String name) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setName()");
	}

	@Override
	public void setDescription(final String details) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(final String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setDescriptionFormat()");
	}

	@Override
	public void setTracker(final TrackerDto tracker) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setTracker()");
	}

	@Override
	public void setParent(final IdentifiableDto parent) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setParent()");
	}

	@Override
	public void setTemplate(final IdentifiableDto template) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setTemplate()");
	}

	@Override
	public void setSubmittedAt(final Date submittedAt) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setSubmittedAt()");
	}

	@Override
	public void setSubmitter(final UserDto submitter) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setSubmitter()");
	}

	@Override
	public void setModifiedAt(final Date modifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setModifiedAt()");
	}

	@Override
	public void setModifier(final UserDto modifier) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setModifier()");
	}

	@Override
	public void setPriority(final Integer prio) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setPriority()");
	}

	@Override
	public void setNamedPriority(final NamedDto priority) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setNamedPriority()");
	}

	@Override
	public void setStatus(final NamedDto status) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setStatus()");
	}

	@Override
	public void setAssignedAt(final Date assignedAt) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setAssignedAt()");
	}

	@Override
	public void setAssignedTo(final List<? extends NamedDto> assignedTo) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setAssignedTo()");
	}

	@Override
	public void setSupervisors(final List<? extends NamedDto> supervisors) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setSupervisors()");
	}

	@Override
	public void setStartDate(final Date startDate) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setStartDate()");
	}

	@Override
	public void setEndDate(final Date endDate) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setEndDate()");
	}

	@Override
	public void setClosedAt(final Date closedAt) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setClosedAt()");
	}

	@Override
	public void setEstimatedMillis(final Long millis) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setEstimatedMillis()");
	}

	/**
	 * Overridden even though it is deprecated; without this override, a call would run the base
	 * class's version on this instance.
	 */
	@Override
	@Deprecated
	public void setAccruedMillis(final Long accruedMillis) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setAccruedMillis()");
	}

	@Override
	public void setSpentMillis(final Long millis) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setSpentMillis()");
	}

	/**
	 * Never returns null. A null or empty superclass map becomes Collections.emptyMap(), and a
	 * non-empty one is wrapped by Collections.unmodifiableMap, so put, remove or clear on the
	 * result throws. For example, a superclass map with two entries comes back as a read-only view
	 * of those two entries, while one with zero entries comes back as the shared empty map.
	 */
	@Override
	public Map<Integer, List<? extends NamedDto>> getChoiceLists() {
		Map<Integer,List<? extends NamedDto>> result = super.getChoiceLists();
		// The size check replaces an empty map instead of wrapping it. Both branches yield a map
		// that rejects writes.
		if (result != null && result.size() > 0) {
			result = Collections.unmodifiableMap(result);
		} else {
			result = Collections.emptyMap();
		}
		return result;
	}

	/**
	 * Writes to a single choice list by index are refused, which matches the read-only map that
	 * getChoiceLists returns.
	 */
	@Override
	public void setChoiceList(final int idx, final List<? extends NamedDto> value) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setChoiceList()");
	}

	/**
	 * Uses the same null and empty handling as getChoiceLists, applied to the map from field index
	 * to string value. A null or empty map becomes the empty map; otherwise the caller gets a
	 * read-only view of the superclass map.
	 */
	@Override
	public Map<Integer, String> getCustomFields() {
		Map<Integer,String> result = super.getCustomFields();
		if (result != null && result.size() > 0) {
			result = Collections.unmodifiableMap(result);
		} else {
			result = Collections.emptyMap();
		}
		return result;
	}

	@Override
	public void setCustomField(final int idx, final String value) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setCustomField()");
	}

	/**
	 * The four table setters (whole table, one row, one column and one cell) all throw, so none of
	 * them can change the table data held by this item.
	 */
	@Override
	public void setTable(final int tableIndex, final List<Map<Integer, String>> rows) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setTable()");
	}

	@Override
	public void setTableRow(final int tableIndex, final int rowIndex, final Map<Integer, String> columns) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setTableRow()");
	}

	@Override
	public void setTableColumn(final int tableIndex, final int columnIndex, final List<String> values) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setTableColumn()");
	}

	@Override
	public void setTableCell(final int tableIndex, final int rowIndex, final int columnIndex, final String value) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setTableCell()");
	}

	/**
	 * The setters for the named lists below (categories, milestones, subjects, teams, platforms,
	 * resolutions, severities and versions) are refused the same way, including the deprecated
	 * setMilestones.
	 */
	@Override
	public void setCategories(final List<? extends NamedDto> categories) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setCategories()");
	}

	@Override
	@Deprecated
	public void setMilestones(final List<? extends NamedDto> milestones) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setMilestones()");
	}

	@Override
	public void setSubjects(final List<? extends NamedDto> subjects) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setSubjects()");
	}

	@Override
	public void setTeams(final List<? extends NamedDto> teams) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setTeams()");
	}

	@Override
	public void setPlatforms(final List<? extends NamedDto> platforms) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setPlatforms()");
	}

	@Override
	public void setResolutions(final List<? extends NamedDto> resolutions) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setResolutions()");
	}

	@Override
	public void setSeverities(final List<? extends NamedDto> severities) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setSeverities()");
	}

	@Override
	public void setVersions(final List<? extends NamedDto> versions) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setVersions()");
	}

	@Override
	public void setAttachments(final List<? extends ArtifactDto> attachments) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setAttachments()");
	}

	@Override
	public void setOrdinal(final int ordinal) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setOrdinal()");
	}

	/**
	 * Child items and referers cannot be replaced through this object either.
	 */
	@Override
	public void setChildren(final List<TrackerItemDto> children) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setChildren()");
	}

    @Override
    public void setReferers(final List<? extends IdentifiableDto> referers) {
        throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setReferers()");
    }

	@Override
	public void setDeleted(final boolean deleted) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setDeleted()");
	}

	@Override
	@Deprecated
	public void setFlags(final int flags) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setFlags()");
	}

	/**
	 * The setters specific to pull requests (status, change set ids and release method) are
	 * refused just like the tracker item setters above, so the added fields are also fixed after
	 * construction.
	 */
	@Override
	public void setPullRequestStatus(ScmPullRequestStatus pullRequestStatus) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setPullRequestStatus()");
	}

	@Override
	public void setChangeSetIds(final List<String> changeSetIds) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setChangeSetIds()");
	}

	@Override
	public void setReleaseMethod(final NamedDto releaseMethod) {
		throw new UnsupportedOperationException("ReadOnlyPullRequestDto.setReleaseMethod()");
	}

}
