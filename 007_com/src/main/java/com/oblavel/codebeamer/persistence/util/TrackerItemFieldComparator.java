package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Compares 2 TrackerItems by a specific field. The sort order is alphabetic for
 * string and forward or backward for numbers.
 * 
 * Makes a chain of the comparators to support sorting by more than one column.
 * 
 */
public class TrackerItemFieldComparator implements Comparator<TrackerItemDto> {
	private static final Logger logger = Logger.getLogger(TrackerItemFieldComparator.class);

	/**
	 * This is consulted only when this comparator finds the two values equal.
	 */
	private TrackerItemFieldComparator next;

	private TrackerLayoutLabelDto field;

	private boolean asc;

	public TrackerItemFieldComparator(TrackerLayoutLabelDto field, boolean asc) {
		setField(field);
		setAscending(asc);
	}

	/**
	 * Sets the tracker field used for the value to compare.
	 * 
	 * @param field: the tracker field to compare by
	 */
	public void setField(TrackerLayoutLabelDto field) {
		this.field = field;
	}

	/**
	 * Returns the tracker field used for the value to compare.
	 * 
	 * @return the tracker field to compare by
	 */
	public TrackerLayoutLabelDto getField() {
		return field;
	}

	/**
	 * Indicates the order of sorting.
	 * 
	 * @return true: if ascending (e.g. 1,2,..) or false if descending (3,2,1..)
	 */
	public boolean isAscending() {
		return asc;
	}

	/**
	 * Indicates the order of sorting.
	 * 
	 * @param asc : true - the sort is ascending or false - descending
	 */
	public void setAscending(boolean asc) {
		this.asc = asc;
	}

	/**
	 * Returns the next sorter in a chain.
	 * 
	 * @return next sorter or null if not exists.
	 */
	public TrackerItemFieldComparator getNext() {
		return next;
	}

	/**
	 * Sets another comparator to sort the TrackerItems by a different field.
	 * 
	 * @param sorter: comparator of another field.
	 */
	public void setNext(TrackerItemFieldComparator sorter) {
		this.next = sorter;
	}

	/**
	 * Extracts the value from the tracker item.
	 * 
	 * @param item: source data.
	 * 
	 * @return the extracted value or null if the field is not exists in the item.
	 */
	public Object getValue(TrackerItemDto item) {
		// A null field yields null for every item, so all items tie on this column and the chain
		// decides.
		Object value = null;
		if (field != null) {
			value = field.getValue(item);
			if (value == null && field.getId() != null) { // Fall back to the submitter and submission date of the item.
				switch (field.getId()) {
				// Only ids 75 and 74 have a fallback. Other ids without a value stay null.
				case 75:
					value = item.getSubmitter();
					break;
				case 74:
					value = item.getSubmittedAt();
					break;
				default:
					break;
				}
			}
		}
		return value;
	}

	/**
	 * Compares two TrackerItems by a specific field.
	 * 
	 * @param item1: the first TrackerItems to compare.
	 * @param item2: the second TrackerItems to compare.
	 * 
	 * @return 0 if the TrackerItems are equal.
	 *         <br>-1 of the first item is earlier.
	 *         <br>1 if the first item is later.
	 */
	@Override
	public int compare(TrackerItemDto item1, TrackerItemDto item2) {
		Object val1 = getValue(item1);
		Object val2 = getValue(item2);
		int result = DtoComparator.IgnoreCase.compare(val1, val2);
		// On a tie the next comparator's result is returned unchanged, so each link applies its
		// own direction. asc only reverses this link's own non-zero result.
		if (result == 0 && next != null) {
			result = next.compare(item1, item2);
		} else if (!asc) {
			result *= -1;
		}
		return result;
	}

	/**
	 * Sorts the TrackerItems by a specific field(s).
	 * 
	 * @param list: the list of TrackerItems to compare and sort.
	 * @param chain: the comparator (or chain of comparators) to compare the TrackerItems.
	 */
	public static <T extends TrackerItemDto> List<T> sort(List<T> list, final TrackerItemFieldComparator chain) {
		// Lists with fewer than two items, or no chain, are returned untouched and their choice
		// values are not normalised.
		if (list != null && list.size() > 1 && chain != null) {
			for (TrackerItemFieldComparator column = chain; column != null; column = column.getNext()) {
				TrackerLayoutLabelDto field = column.getField();
				// Choice values are put in case-insensitive order before sorting, so items are
				// compared by their choices in sorted order.
				if (field != null && field.isChoiceField() && !field.isForeignKey()) {
					for (T item : list) {
						// Read-only items are skipped, so their choice values keep their stored
						// order.
						if (!(item instanceof ReadOnlyTrackerItemDto)) {
							@SuppressWarnings("unchecked")
							List<String> choices = (List<String>)field.getValue(item);
							if (choices != null) {
								// Sorting a copy leaves the list read from the item unmodified.
								// The sorted copy is written back below.
								choices = new ArrayList<String>(choices);
							}
							DtoComparator.IgnoreCase.sort(choices);
							try {
								field.setValue(item, choices);
							} catch (ParseException e) {
								// A rejected value is only logged. The item keeps its unsorted
								// choices and the sort still proceeds.
								logger.debug("couldn't sort choicefield value");
							}
						}
					}
				}
			}
			// Collections.sort is stable, so items that are equal on every column keep their input
			// order.
			Collections.sort(list,  chain);
		}
		return list;
	}

	/**
	 * Sorts references to TrackerItems by a specific field(s) of the referenced items.
	 * 
	 * @param list: the list of references to compare and sort.
	 * @param chain: the comparator (or chain of comparators) to compare the referenced TrackerItems.
	 */
	public static <T extends ReferenceDto<? extends TrackerItemDto>> List<T> sortReferences(List<T> list, final TrackerItemFieldComparator chain) {
		if (list != null && list.size() > 1 && chain != null) {
			for(TrackerItemFieldComparator column = chain; column != null; column = column.getNext()) {
				TrackerLayoutLabelDto field = column.getField();
				if (field != null && field.isChoiceField() && !field.isForeignKey()) {
					for (T item : list) {
						if (item != null) {
							@SuppressWarnings("unchecked")
							List<String> choices = (List<String>) field.getValue(item.getDto());
							// The list is sorted in place, with no copy and no setValue call.
							// Read-only items are not skipped here.
							DtoComparator.IgnoreCase.sort(choices);
						}
					}
				}
			}
			Collections.sort(list, new Comparator<T>() {
				@Override
				public int compare(T ref1, T ref2) {
					// Null references are passed to the chain as null items.
					return chain.compare(ref1 != null ? ref1.getDto() : null, ref2 != null ? ref2.getDto() : null);
				}
			});
		}
		return list;
	}
}
