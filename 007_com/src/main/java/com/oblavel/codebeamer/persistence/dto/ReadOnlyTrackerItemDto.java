/*
 * Builds a read-only snapshot of a tracker item. makeCollectionsUnmodifiable clones a mutable item
 * and passes its reference lists and maps through convertReferences and convertReference, which
 * put read-only reference wrappers in place of item references. It then wraps the lists with
 * unmodifiableList, and the copy constructor hands that prepared clone to the superclass copy
 * constructor. Afterwards the overridden setters throw UnsupportedOperationException, and
 * getChoiceLists and getCustomFields return read-only maps. clone is the way back to a mutable
 * TrackerItemDto.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Read-only version of the TrackerItemDto.
 *
 *
 */
public class ReadOnlyTrackerItemDto extends TrackerItemDto implements ReadOnlyDto {
	/**
	 * Make a collections unmodifiable. Empty collections stay empty collections.
	 * @param list the list to return unmodifiable version from. can be null.
	 * @return the unmodifiable collection, or null if the list is null
	 * @see {@link Collections#unmodifiableList}
	 */
	public static <T> List<T> unmodifiableList(List<? extends T> list) {
		List<T> result = null;

		// A null list stays null. An empty list becomes the shared immutable empty list, so the
		// result keeps no link to the caller's empty list. A non-empty list is wrapped as a
		// read-only view, so later changes made directly to the underlying list still show through
		// it.
		if (list != null) {
			if (list.size() > 0) {
				result = Collections.unmodifiableList(list);
			} else {
				result = Collections.<T>emptyList();
			}
		}

		return result;
	}

	/**
	 * Make all references read-only.
	 *
	 * @param item the tracker item to convert
	 * @return the cloned tracker item version.
	 */
	public static TrackerItemDto makeCollectionsUnmodifiable(TrackerItemDto  item) {
		// A null item or one that is already a ReadOnlyDto is returned as given. Any other item is
		// cloned first, so the setter calls below change the copy and not the object passed in.
		if (item != null && !(item instanceof ReadOnlyDto)) {
			item = item.clone();
			IdentifiableDto parent = item.getParent();

			// A parent without an id is dropped. A parent with an id that is not a TrackerItemDto
			// is replaced by a ReadOnlyNamedDto that holds only that id, with a null name. A
			// TrackerItemDto parent is kept as it is.
			if (parent != null) {
				if (parent.getId() != null) {
					if (!(parent instanceof TrackerItemDto)) {
						parent = new ReadOnlyNamedDto(parent.getId(), null);
					}
				} else {
					parent = null;
				}
			}

			// Runs even when parent is null, so a parent with a null id is cleared on the clone.
			item.setParent(parent);

			// Each reference list is converted with this item's own id as the referrer id. As a
			// result, wrappers recorded for a different referrer are rebuilt by convertReference
			// before the list is made unmodifiable.
			item.setAssignedTo(unmodifiableList(convertReferences(item.getAssignedTo(), item.getId())));
			item.setSupervisors(unmodifiableList(convertReferences(item.getSupervisors(), item.getId())));
			item.setMilestones(unmodifiableList(convertReferences(item.getMilestones(), item.getId())));
			item.setVersions(unmodifiableList(convertReferences(item.getVersions(), item.getId())));
			item.setPlatforms(unmodifiableList(convertReferences(item.getPlatforms(), item.getId())));
			item.setSubjects(unmodifiableList(convertReferences(item.getSubjects(), item.getId())));
			item.setTeams(unmodifiableList(convertReferences(item.getTeams(), item.getId())));
			item.setCategories(unmodifiableList(convertReferences(item.getCategories(), item.getId())));
			item.setResolutions(unmodifiableList(convertReferences(item.getResolutions(), item.getId())));
			item.setSeverities(unmodifiableList(convertReferences(item.getSeverities(), item.getId())));
			// Children, referers and attachments are only wrapped read-only. Their elements are
			// not passed through convertReferences.
			item.setChildren(unmodifiableList(item.getChildren()));
			item.setReferers(unmodifiableList(item.getReferers()));
			item.setAttachments(unmodifiableList(item.getAttachments()));
			// Single references take the same path as list entries. A null reference falls through
			// every instanceof test in convertReference and comes back as null.
			item.setBranchOriginalItem((TrackerItemReferenceWrapperDto) convertReference(item.getBranchOriginalItem(), item.getId()));
			item.setBranchMasterItem((TrackerItemReferenceWrapperDto) convertReference(item.getBranchMasterItem(), item.getId()));
			item.setBranchMergeChain(unmodifiableList(convertReferences(item.getBranchMergeChain(), item.getId())));
			item.setMergeInformation(unmodifiableList(convertReferences(item.getMergeInformation(), item.getId())));

			// Choice lists are replaced entry by entry through setValue, so the map's keys stay
			// the same. A null or empty map is skipped.
			Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();
			if (choiceLists != null && choiceLists.size() > 0) {
				for (Map.Entry<Integer, List<? extends NamedDto>> entry: choiceLists.entrySet()) {
					entry.setValue(unmodifiableList(convertReferences(entry.getValue(), item.getId())));
				}
			}

			// Custom field references are rebuilt into a new TreeMap instead of being changed in
			// place. The old map is only read, and the new map iterates its keys in ascending
			// order.
			if (item.customFieldReferences != null) {
				Map<Integer, List<TrackerItemReferenceWrapperDto>> old = item.customFieldReferences;

				item.customFieldReferences = new TreeMap<Integer, List<TrackerItemReferenceWrapperDto>>();

				for (Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry: old.entrySet()) {
					// The raw List type lets the converted List<? extends NamedDto> be stored
					// under the map's wrapper-list value type without a cast.
					List value = entry.getValue();

                    value = convertReferences(value, item.getId());

					item.customFieldReferences.put(entry.getKey(), unmodifiableList(value));
				}
			}
		}

		// Returns the prepared clone, or the argument itself when it was null or already
		// read-only.
		return item;
	}

	/**
	 * Copy constructor that makes the collections of the copy unmodifiable.
	 *
	 * @param item the item to copy.
	 */
	public ReadOnlyTrackerItemDto(TrackerItemDto item) {
		// The clone is prepared before the superclass copy constructor runs. Its setters therefore
		// act on a mutable TrackerItemDto, not on this instance, whose setters throw.
		super(makeCollectionsUnmodifiable(item));
	}

	/**
	 * Clone the item into a mutable object.
	 *
	 * @return cloned tracker item.
	 */
	@Override
	public TrackerItemDto clone() {
		// Goes through the TrackerItemDto copy constructor, so the result is mutable and no longer
		// a ReadOnlyDto.
		return new TrackerItemDto(this);
	}

	/**
	 * This and every setter below reject changes with UnsupportedOperationException, which names
	 * the class and method.
	 */
	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setId()");
	}

	@Override
	public void setVersion(Integer version) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setVersion()");
	}

	@Override
	public void setName(String name) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setName()");
	}

	@Override
	public void setDescription(String details) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setDescription()");
	}

	@Override
	public void setDescriptionFormat(String descriptionFormat) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setDescriptionFormat()");
	}

	@Override
	public void setTracker(TrackerDto tracker) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setTracker()");
	}

	@Override
	public void setParent(IdentifiableDto parent) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setParent()");
	}

	@Override
	public void setTemplate(IdentifiableDto template) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setTemplate()");
	}

	@Override
	public void setSubmittedAt(Date submittedAt) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setSubmittedAt()");
	}

	@Override
	public void setSubmitter(UserDto submitter) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setSubmitter()");
	}

	@Override
	public void setModifiedAt(Date modifiedAt) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setModifiedAt()");
	}

	@Override
	public void setModifier(UserDto modifier) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setModifier()");
	}

	@Override
	public void setPriority(Integer prio) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setPriority()");
	}

	@Override
	public void setNamedPriority(NamedDto priority) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setNamedPriority()");
	}

	@Override
	public void setStatus(NamedDto status) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setStatus()");
	}

	@Override
	public void setAssignedAt(Date assignedAt) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setAssignedAt()");
	}

	@Override
	public void setAssignedTo(List<? extends NamedDto> assignedTo) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setAssignedTo()");
	}

	@Override
	public void setSupervisors(List<? extends NamedDto> supervisors) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setSupervisors()");
	}

	@Override
	public void setStartDate(Date startDate) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setStartDate()");
	}

	@Override
	public void setEndDate(Date endDate) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setEndDate()");
	}

	@Override
	public void setClosedAt(Date closedAt) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setClosedAt()");
	}

	@Override
	public void setStoryPoints(Integer storyPoints) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setStoryPoints()");
	}

	@Override
	public void setEstimatedMillis(Long millis) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setEstimatedMillis()");
	}

	@Override
	@Deprecated
	public void setAccruedMillis(Long accruedMillis) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setAccruedMillis()");
	}

	@Override
	public void setSpentMillis(Long millis) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setSpentMillis()");
	}

	@Override
	public Map<Integer, List<? extends NamedDto>> getChoiceLists() {
		// Never returns null. A null or empty map becomes the immutable empty map, and any other
		// map is returned as a read-only view. The lists inside were already made unmodifiable
		// during construction.
		Map<Integer, List<? extends NamedDto>> result = super.getChoiceLists();

		if (result != null && result.size() > 0) {
			result = Collections.unmodifiableMap(result);
		} else {
			result = Collections.<Integer, List<? extends NamedDto>>emptyMap();
		}

		return result;
	}

	@Override
	public void setChoiceList(int idx, List<? extends NamedDto> value) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setChoiceList()");
	}

	@Override
	public Map<Integer, String> getCustomFields() {
		// Custom field values are not prepared in makeCollectionsUnmodifiable. They are protected
		// only here, on access, by the same null, empty and non-empty handling as getChoiceLists.
		Map<Integer, String> result = super.getCustomFields();

		if (result != null && result.size() > 0) {
			result = Collections.unmodifiableMap(result);
		} else {
			result = Collections.<Integer, String>emptyMap();
		}

		return result;
	}

	@Override
	public void setCustomField(int idx, String value) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setCustomField()");
	}

	@Override
	public void setTable(int tableIndex, List<Map<Integer, String>> rows) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setTable()");
	}

	@Override
	public void setTableRow(int tableIndex, int rowIndex, Map<Integer, String> columns) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setTableRow()");
	}

	@Override
	public void setTableColumn(int tableIndex, int columnIndex, List<String> values) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setTableColumn()");
	}

	@Override
	public void setTableCell(int tableIndex, int rowIndex, int columnIndex, String value) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setTableCell()");
	}

	@Override
	public void setCategories(List<? extends NamedDto> categories) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setCategories()");
	}

	@Override
	@Deprecated
	public void setMilestones(List<? extends NamedDto> milestones) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setMilestones()");
	}

	@Override
	public void setSubjects(List<? extends NamedDto> subjects) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setSubjects()");
	}

	@Override
	public void setTeams(List<? extends NamedDto> teams) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setTeams()");
	}

	@Override
	public void setPlatforms(List<? extends NamedDto> platforms) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setPlatforms()");
	}

	@Override
	public void setResolutions(List<? extends NamedDto> resolutions) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setResolutions()");
	}

	@Override
	public void setSeverities(List<? extends NamedDto> severities) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setSeverities()");
	}

	@Override
	public void setVersions(List<? extends NamedDto> versions) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setVersions()");
	}

	@Override
	@Deprecated
	public void setNoOfAttachments(Integer noOfAttachments) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setNoOfAttachments()");
	}

	@Override
	public void setAttachments(List<? extends ArtifactDto> attachments) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setAttachments()");
	}

	@Override
	public void setOrdinal(int ordinal) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setOrdinal()");
	}

	@Override
	public void setChildren(List<TrackerItemDto> children) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setChildren()");
	}

	@Override
	public void setReferers(List<? extends IdentifiableDto> referers) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setReferers()");
	}

	@Override
	public void setDeleted(boolean deleted) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setDeleted()");
	}

	@Override
	@Deprecated
	public void setFlags(int flags) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setFlags()");
	}

    @Override
    public void setReleaseMethod(NamedDto releaseMethod) {
        throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setReleaseMethod()");
    }

	/**
	 * Duplicating would alter this item, so it is rejected like the setters.
	 */
	@Override
	public void toDuplicate() {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.toDuplicate()");
	}

	/**
	 * Convert an entity-type reference dto to TrackerItemReferenceWrapperDto type if necessary.
	 * @param reference a not converted reference dto
	 * @param referrerId the id of the referring item
	 * @return a reference dto in TrackerItemReferenceWrapperDto type
	 */
	protected static NamedDto convertReference(NamedDto reference, Integer referrerId) {
		// A TrackerItemDto that is not yet a wrapper is first wrapped and then made read-only. The
		// wrapper test comes first so that existing wrappers reach the second branch.
		if (!(reference instanceof TrackerItemReferenceWrapperDto) &&
				reference instanceof TrackerItemDto) {

			TrackerItemReferenceWrapperDto ret =
                    new ReadOnlyTrackerItemReferenceWrapperDto(new TrackerItemReferenceWrapperDto((TrackerItemDto) reference));
			return ret;

		} else if (reference instanceof TrackerItemReferenceWrapperDto) {
            // Example: a wrapper recorded with referrer id 5 and converted for item 7 is rebuilt
            // from its original tracker item, dropping the old reference data. With a recorded
            // referrer id of null or 7, the existing wrapper is wrapped read-only. A recorded id
            // of 5 with a null referrerId is also rebuilt, because 5.equals(null) is false.
            TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) reference;

            if (wrapper.getReferenceDataDto().getReferrerItemId() != null &&
                    !wrapper.getReferenceDataDto().getReferrerItemId().equals(referrerId)) {
                /* referrer id is set and does not match this item's id so then wrong reference object is used! */
                return new ReadOnlyTrackerItemReferenceWrapperDto(new TrackerItemReferenceWrapperDto(wrapper.getOriginalTrackerItem()));
            }

            return new ReadOnlyTrackerItemReferenceWrapperDto(wrapper);
        }

		// Other NamedDto types and null are returned unchanged.
		return reference;
	}

	/**
	 * Convert entity-type reference dtos to TrackerItemReferenceWrapperDto type if necessary.
	 * @param references may contain entity-type references
	 * @param referrerId the id of the referring item
	 * @return a reference list that contains reference dtos in TrackerItemReferenceWrapperDto type
	 */
	protected static List<? extends NamedDto> convertReferences(List<? extends NamedDto> references, Integer referrerId) {
		// A null list gives null. Otherwise a new list of the same size is filled in the original
		// order, so the caller's list is not modified.
		List<NamedDto> ret = null;

		if (references != null) {
			ret = new ArrayList<NamedDto>(references.size());

			for (NamedDto reference : references) {
				ret.add(convertReference(reference, referrerId));
			}
		}

		return ret;
	}

    /**
     * The branch and merge setters reject changes in the same way as the other setters.
     */
    @Override
    public void setBranchOriginalItem(TrackerItemReferenceWrapperDto branchOriginalItem) {
        throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setBranchOriginalItem");
    }

    @Override
    public void setBranchMasterItem(TrackerItemReferenceWrapperDto branchMasterItem) {
        throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setBranchMasterItem");
    }

    @Override
    public void setBranchMergeChain(List<? extends NamedDto> branchMergeChain) {
        throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setBranchMergeChain");
    }

	@Override
	public void setMergeInformation(List<? extends NamedDto> mergeInformation) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setMergeInformation()");
	}
}
