/*
 * Orders tracker items by the value of one layout field, and links comparators through next so
 * that each one breaks ties for the one before it. A value comes from the field itself, or, when
 * that is null, from the submission time or the submitter for field ids 74 and 75. The two static
 * helpers sort either plain items or references that wrap items. Before sorting, they sort in
 * place the choice-value list of every item for each non-foreign-key choice field in the chain.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Tracker item field comparator.
 *
 */
public class TrackerItemFieldComparator implements Comparator<TrackerItemDto> {

	/**
	 * The comparator used only when this field's values compare equal; null ends the chain.
	 */
	private TrackerItemFieldComparator next;
	private TrackerLayoutLabelDto field;
	private boolean asc;

	public TrackerItemFieldComparator(TrackerLayoutLabelDto field, boolean asc) {
		setField(field);
		setAscending(asc);
	}

	public void setField(TrackerLayoutLabelDto field) {
		this.field = field;
	}

	public TrackerLayoutLabelDto getField() {
		return field;
	}

	public boolean isAscending() {
		return asc;
	}

	public void setAscending(boolean asc) {
		this.asc = asc;
	}

	public TrackerItemFieldComparator getNext() {
		return next;
	}

	public void setNext(TrackerItemFieldComparator sorter) {
		this.next = sorter;
	}

	public Object getValue(TrackerItemDto item) {
		Object value = null;
		if (field != null) {
			value = field.getValue(item);
			// if not defined, take the system fields into account
			if (value ==  null && field.getId() != null) {
				// Only ids 74 and 75 get a fallback; any other id leaves the value null.
				switch (field.getId().intValue()) {
				case 74:
					value = item.getSubmittedAt();
					break;
				case 75:
					value = item.getSubmitter();
					break;
				}
			}
		}
		return value;
	}

	public int compare(TrackerItemDto item1, TrackerItemDto item2) {
		Object val1 = getValue(item1);
		Object val2 = getValue(item2);
		int result = DtoComparator.IgnoreCase.compare(val1, val2);
		// On a tie, the next comparator's result is returned unchanged, so its own direction
		// applies and this asc is ignored; otherwise a descending sort negates the result, e.g. 1
		// becomes -1.
		if (result == 0 && next != null) {
			result = next.compare(item1, item2);
		}
		else if (!asc) {
			result *= -1; // invert descending sort
		}
		return result;
	}

	/**
	 * Sorts a list
	 */
	public static <T extends TrackerItemDto> List<T> sort(List<T> list, final TrackerItemFieldComparator chain) {
		// A null list, a null chain, or a list of fewer than two elements is returned untouched.
		if (list != null && list.size() > 1 && chain != null) {
			for (TrackerItemFieldComparator column = chain; column != null; column = column.getNext()) {
				TrackerLayoutLabelDto field = column.getField();
				if (field != null && field.isChoiceField() && !field.isForeignKey()) {
					for (T item : list) {
						// The field value must be a List here, or the cast fails; the sort mutates
						// the item's own list.
						List<?> choices = (List<?>) field.getValue(item);
						DtoComparator.IgnoreCase.sort(choices);
					}
				}
			}
			Collections.sort(list, chain);
		}
		return list;
	}

	/**
	 * Sorts a list of {@link ReferenceDto} objects which holds {@link TrackerItemDto} objects
	 */
	public static <T extends ReferenceDto<? extends TrackerItemDto>> List<T> sortReferences(List<T> list, final TrackerItemFieldComparator chain) {
		if (list != null && list.size() > 1 && chain != null) {
			// check multi choice values
			for (TrackerItemFieldComparator column = chain; column != null; column = column.getNext()) {
				TrackerLayoutLabelDto field = column.getField();
				if (field != null && field.isChoiceField() && !field.isForeignKey()) {
					for (T item : list) {
						// Null references are skipped here, but the comparator below still orders
						// them by passing null DTOs to the chain.
						if (item != null) {
							List<?> choices = (List<?>) field.getValue(item.getDto());
							DtoComparator.IgnoreCase.sort(choices);
						}
					}
				}
			}
			Collections.sort(list, new Comparator<T>() {
				public int compare(T ref1, T ref2) {
					return chain.compare(
							ref1 != null ? ref1.getDto() : null,
							ref2 != null ? ref2.getDto() : null
							);
				}
			});
		}
		return list;
	}
}
