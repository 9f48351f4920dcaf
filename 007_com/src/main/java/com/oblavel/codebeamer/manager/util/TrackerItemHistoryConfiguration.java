package com.oblavel.codebeamer.manager.util;

import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Used in the tracker UI for rendering the change of a configuration field.
 */
public class TrackerItemHistoryConfiguration extends TrackerItemHistoryEntryDto {

	/**
	 * Old value.
	 */
	private Object oldValueObject;

	/**
	 * New value.
	 */
	private Object newValueObject;

	/**
	 * Update operation.
	 */
	private FieldUpdateOp op;

	/**
	 * Update failure.
	 */
	private Failure failure;

	/**
	 * Creates a new object
	 * @param item tracker item
	 * @param version revision of {@code item}
	 * @param field changed field
	 * @param oldValue string value representation of the old object
	 * @param newValue string value representation of the new object
	 */
	public TrackerItemHistoryConfiguration(TrackerItemDto item, Integer version, TrackerLayoutLabelDto field, String oldValue, String newValue) {
		super(item, version, field, oldValue, newValue);
	}

	/**
	 * Creates a new object
	 * @param revision tracker item revision
	 * @param field changed field
	 * @param oldValue old object
	 * @param newValue new object
	 */
	public TrackerItemHistoryConfiguration(TrackerItemRevisionDto revision, TrackerLayoutLabelDto field, Object oldValue, Object newValue) {
		// Old and new values are unwrapped from tracker item reference wrappers. This lets
		// comparisons and merges work on the plain referenced objects.
		super(revision.getDto(), revision.getVersion(), field, null, null);

		// Remove the overhead of using specialized wrapper DTOs
		this.oldValueObject = TrackerItemPropertyComparator.unwrappedTrackerItemReferences(oldValue);
		this.newValueObject = TrackerItemPropertyComparator.unwrappedTrackerItemReferences(newValue);
	}

	/**
	 * Creates a new object
	 * @param revision tracker item revision
	 * @param field changed field
	 * @param op update operation
	 * @param value update value
	 * @param failure failure (if any) occurred during update
	 */
	public TrackerItemHistoryConfiguration(TrackerItemRevisionDto revision, TrackerLayoutLabelDto field, FieldUpdateOp op, Object value, Failure failure) {
		super(revision.getDto(), revision.getVersion(), field, null, null);
		this.op = op;

		// Remove the overhead of using specialized wrapper DTOs
		this.newValueObject = TrackerItemPropertyComparator.unwrappedTrackerItemReferences(value);

		// Remember error details
		this.failure = failure;
	}

	/**
	 * ID of logged item
	 * @see TrackerItemDto#getId()
	 */
	@Override
	public Integer getId() {
		// The ID comes from the logged item when there is one, and otherwise falls back to the
		// entry's own ID.
		TrackerItemDto item = getDto();
		return (item != null ? item.getId() : super.getId());
	}

	/**
	 * Get the new value as object
	 * @return value as an object
	 */
	public Object getNewValueObject() {
		return newValueObject;
	}

	/**
	 * Set the new object
	 * @param newValue object
	 */
	public void setNewValueObject(Object newValue) {
		this.newValueObject = TrackerItemPropertyComparator.unwrappedTrackerItemReferences(newValue);
	}

	/**
	 * Get the new value in string representation
	 */
	@Override
	public String getNewValue() {
		// The string form is computed from the value object on first access and cached through
		// setNewValue. Later changes to newValueObject are not reflected once a string has been
		// cached.
		String result = super.getNewValue();
		if (result == null && this.newValueObject != null) {
			setNewValue(result = TrackerItemPropertyComparator.toString(getField(), newValueObject));
		}
		return result;
	}

	/**
	 * Get the old value as object
	 * @return value as an object
	 */
	public Object getOldValueObject() {
		return oldValueObject;
	}

	/**
	 * Set the old object
	 * @param oldValue object
	 */
	public void setOldValueObject(Object oldValue) {
		this.oldValueObject = TrackerItemPropertyComparator.unwrappedTrackerItemReferences(oldValue);
	}

	/**
	 * Get the old value in string representation
	 */
	@Override
	public String getOldValue() {
		String result = super.getOldValue();
		if (result == null && oldValueObject != null) {
			setOldValue(result = TrackerItemPropertyComparator.toString(getField(), oldValueObject));
		}
		return result;
	}

	/**
	 * @see FieldUpdateOp
	 */
	public FieldUpdateOp getOp() {
		return op;
	}

	/**
	 * @see FieldUpdateOp
	 */
	public void setOp(FieldUpdateOp op) {
		this.op = op;
	}

	/**
	 * @see Failure
	 */
	public Failure getFailure() {
		return failure;
	}

	/**
	 * @see Failure
	 */
	public void setFailure(Failure failure) {
		this.failure = failure;
	}

	/**
	 * Merge with an other change log. The changes of {@code change} are merged into this instance.
	 * @param change other change log
	 */
	public void merge(TrackerItemHistoryConfiguration change) {

		// Do not merge different fields
		if (change != null && IdentifiableDto.equals(getField(), change.getField())) {

			// Merge old values
			this.oldValueObject = merge(this.oldValueObject, change.oldValueObject);

			// Merge new values
			this.newValueObject = merge(this.newValueObject, change.newValueObject);
		}
	}

	/**
	 * Merge the two objects into one
	 * @param value1 first object
	 * @param value2 second object
	 * @return the merged value
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected Object merge(Object value1, Object value2) {
		if (value1 != null) {
			if (value2 != null) {
				List<Object> merged = new ArrayList<Object>();
				if (value1 instanceof Collection) {
					merged.addAll((Collection)value1);
				} else {
					merged.add(value1);
				}

				if (value2 instanceof Collection) {
					for (Object value : (Collection<Object>)value2) {
						if (value != null && !merged.contains(value)) {
							merged.add(value);
						}
					}
				} else if (!merged.contains(value2)) {
					merged.add(value2);
				}

				return merged;
			}
			return value1;
		}
		return value2;
	}

	/**
	 * Apply new and old values on a base object.<br>
	 * Old values will be removed and new values will be added.
	 * @param base initial value
	 * @return self
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public TrackerItemHistoryConfiguration applyDelta(Object base) {
		// The base is reduced to its named DTOs, unwrapped and without duplicates. Anything else
		// in the base is dropped.
		List<NamedDto> result = new ArrayList<NamedDto>();
		if (base instanceof NamedDto) {
			result.add(TrackerItemReferenceWrapperDto.unwrap((NamedDto)base));
		} else if (base instanceof Collection) {
			Collection<?> oldValues = (Collection<?>)base;
			if (oldValues.size() > 0) {
				for (Object elem : oldValues) {
					if (elem instanceof NamedDto && !result.contains(elem = TrackerItemReferenceWrapperDto.unwrap((NamedDto)elem))) {
						result.add((NamedDto)elem);
					}
				}
			}
		}

		// Old values are removed first and new values added afterwards. So a value that is both
		// old and new stays in the result.
		if (oldValueObject instanceof NamedDto) {
			result.remove(oldValueObject);
		} else if (oldValueObject instanceof Collection) {
			result.removeAll((Collection)oldValueObject);
		}

		if (newValueObject instanceof Collection) {
			Collection<?> newValues = (Collection<?>)newValueObject;
			if (newValues.size() > 0) {
				for (Object elem : newValues) {
					if (elem instanceof NamedDto && !result.contains(elem)) {
						result.add((NamedDto)elem);
					}
				}
			}
		} else if (newValueObject instanceof NamedDto && !result.contains(newValueObject)){
			result.add((NamedDto)newValueObject);
		}

		// The result is sorted by the named DTOs' natural order. newValueObject is always replaced
		// with a list, even an empty one.
		if (result.size() > 1) {
			Collections.sort(result);
		}
		this.newValueObject = result;

		return this;
	}

	/**
	 * @return {@code true} if the old and new value is the same, otherwise {@code false}
	 */
	public boolean isObsolete() {
		// Null-aware, case-sensitive comparison. An entry whose old and new values are equal
		// counts as obsolete.
		return DtoComparator.CaseSensitive.compare(oldValueObject, newValueObject, true) == 0;
	}
}
