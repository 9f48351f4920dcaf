/*
 * Builds a read-only tracker item in two stages. makeCollectionsUnmodifiable runs before the
 * superclass copy constructor. It calls item.clone() and normalizes the parent on the result. It
 * then replaces each list property and each choice-list value with an unmodifiable list. The
 * finished item goes to the TrackerItemDto copy constructor. After construction, every setter
 * overridden here throws. getChoiceList and getCustomField wrap the inherited maps in unmodifiable
 * views on each call. clone() returns a plain, editable TrackerItemDto.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ReadOnlyTrackerItemDto extends TrackerItemDto implements ReadOnlyDto {

	/**
	 * Keeps null as null. An empty list becomes the shared empty list. Any other list gets an
	 * unmodifiable view backed by it. Example: a list of 3 users is returned as a view with the
	 * same 3 users, and add() on that view throws. The wildcard parameter lets a List<? extends T>
	 * come back typed as List<T>.
	 */
	public static <T> List<T> unmodifiableList(List<? extends T> list) {
		List<T> result = null;

		if (list != null) {
			if (list.size() > 0) {
				result = Collections.unmodifiableList(list);
			} else {
				result = Collections.emptyList();
			}
		}

		return result;
	}

	/**
	 * Returns null unchanged. It also returns any item already marked ReadOnlyDto unchanged, so
	 * wrapping an already read-only item does not process it again. Otherwise the setters below
	 * are applied to item.clone(), not to the caller's object.
	 */
	public static TrackerItemDto makeCollectionsUnmodifiable(TrackerItemDto item) {
		if ((item != null) && !(item instanceof ReadOnlyDto)) {
			item = item.clone();

			// Parent handling depends on its kind. A TrackerItemDto parent with an id is kept as
			// it is. A parent of any other kind with an id is replaced by a ReadOnlyNamedDto
			// reference.
			IdentifiableDto parent = item.getParent();
			if (parent != null) {
				// Parents that are not tracker items are reduced to a read-only reference by id
				if (parent.getId() != null) {
					if (!(parent instanceof TrackerItemDto)) {
						parent = new ReadOnlyNamedDto(parent.getId(), null);
					}
				} else {
					// A parent without an id is dropped, so the read-only item then has no parent
					// at all.
					parent = null;
				}
			}
			// The parent must be set at this stage. Once the item is wrapped, setParent throws.
			item.setParent(parent);

			// Each of the following list properties is replaced with the output of
			// unmodifiableList. A null list stays null, an empty one becomes the shared empty
			// list, and a non-empty one becomes an unmodifiable view.
			item.setAssignedTo(unmodifiableList(item.getAssignedTo()));

			item.setSupervisors(unmodifiableList(item.getSupervisors()));

			item.setMilestones(unmodifiableList(item.getMilestones()));

			item.setVersions(unmodifiableList(item.getVersions()));

			item.setPlatforms(unmodifiableList(item.getPlatforms()));

			item.setSubjects(unmodifiableList(item.getSubjects()));

			item.setCategories(unmodifiableList(item.getCategories()));

			item.setResolutions(unmodifiableList(item.getResolutions()));

			item.setSeverities(unmodifiableList(item.getSeverities()));

			item.setChildren(unmodifiableList(item.getChildren()));

			item.setDependency(unmodifiableList(item.getDependency()));

			item.setReferers(unmodifiableList(item.getReferers()));

			item.setAttachments(unmodifiableList(item.getAttachments()));

			// Choice lists are keyed by integer. Each value is swapped in place through
			// Map.Entry.setValue, and the keys stay as they are. A null or empty map is skipped.
			Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceList();
			if ((choiceLists != null) && (choiceLists.size() > 0)) {
				for (Map.Entry<Integer, List<? extends NamedDto>> entry : choiceLists.entrySet()) {
					entry.setValue(unmodifiableList(entry.getValue()));
				}
			}
		}

		return item;
	}

	/**
	 * The item must be prepared inside the super(...) argument, because Java requires the super
	 * call to be the constructor's first statement.
	 */
	public ReadOnlyTrackerItemDto(TrackerItemDto item) {
		super(makeCollectionsUnmodifiable(item));
	}

	@Override
	public TrackerItemDto clone() {
		// Returns a plain TrackerItemDto built from this one, so its setters work again.
		return new TrackerItemDto(this);
	}

	@Override
	public void setId(Integer id) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setId()");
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

	/**
	 * Blocks replacing the parent after construction. That is why makeCollectionsUnmodifiable
	 * fixes the parent beforehand.
	 */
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
	public void setEstimatedHours(Double estimatedHours) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setEstimatedHours()");
	}

	@Override
	public void setSpentHours(Double spentHours) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setSpentHours()");
	}

	@Override
	public Map<Integer, List<? extends NamedDto>> getChoiceList() {
		Map<Integer, List<? extends NamedDto>> result = super.getChoiceList();

		if ((result != null) && (result.size() > 0)) {
			result = Collections.unmodifiableMap(result);
		} else {
			result = Collections.emptyMap();
		}

		return result;
	}

	@Override
	public void setChoiceList(int idx, List<? extends NamedDto> value) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setChoiceList()");
	}

	@Override
	public Map<Integer, String> getCustomField() {
		Map<Integer, String> result = super.getCustomField();

		if ((result != null) && (result.size() > 0)) {
			result = Collections.unmodifiableMap(result);
		} else {
			result = Collections.emptyMap();
		}

		return result;
	}

	@Override
	public void setCustomField(int idx, String value) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setCustomField()");
	}

	@Override
	public void setCategories(List<? extends NamedDto> categories) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setCategories()");
	}

	@Override
	public void setMilestones(List<? extends NamedDto> milestones) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setMilestones()");
	}

	@Override
	public void setSubjects(List<? extends NamedDto> subjects) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setSubjects()");
	}

	/**
	 * The deprecated setters are blocked as well, so no setter overridden here, old or current,
	 * can alter the item.
	 */
	@Deprecated
	@Override
	public void setOses(List<? extends NamedDto> oses) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setOses()");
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

	@Deprecated
	@Override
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
	public void setHasCommits(Boolean hasCommits) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setHasCommits()");
	}

	@Override
	public void setChildren(List<TrackerItemDto> children) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setChildren()");
	}

	@Override
	public void setDependency(List<TrackerItemDto> dependency) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setDependency()");
	}

	@Override
	public void setReferers(List<? extends IdentifiableDto> referers) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setReferers()");
	}

	@Deprecated
	@Override
	public void setWritable(boolean editable) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setWritable()");
	}

	@Override
	public void setDeleted(boolean deleted) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setDeleted()");
	}

	@Deprecated
	@Override
	public void setFlags(int flags) {
		throw new UnsupportedOperationException("ReadOnlyTrackerItemDto.setFlags()");
	}

}
