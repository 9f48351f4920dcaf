/*
 * Narrows a multimap of test cases to those whose type (category) field matches one of the
 * selected keys, keeping each entry's original key. A key is "trackerId-optionId" for a type
 * option, or "trackerId-empty" for a test case with no type. When no keys are selected, filter
 * returns the input multimap itself. Otherwise it builds a new multimap and does not change the
 * input.
 */
package com.oblavel.codebeamer.controller.testmanagement.coverage.filters;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Multimap;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

/**
 * Filter test cases by their types.
 *
 */
public class TestCaseByTypeFilter {
	private UserDto user;

	private Multimap<Integer, TrackerItemDto> testCases;

	/**
	 * Selected keys in the "trackerId-optionId" or "trackerId-empty" form.
	 */
	private List<String> testCaseTypes;

	public TestCaseByTypeFilter(final UserDto user, final Multimap<Integer, TrackerItemDto> testCases, final List<String> testCaseTypes) {
		this.user = user;
		this.testCases = testCases;
		this.testCaseTypes = testCaseTypes;
	}

	/**
	 * Remove test cases which do not fall into one of the <code>testCaseTypes</code> groups.
	 *
	 * If <code>testCaseTypes</code> is empty then all test case are returned.
	 */
	public Multimap<Integer, TrackerItemDto> filter() {

		if(CollectionUtils.isEmpty(testCaseTypes)) {
			return testCases;
		}

		Multimap<Integer, TrackerItemDto> filtered = ArrayListMultimap.create();

		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);

		for(Iterator<Map.Entry<Integer, TrackerItemDto>> iterator = testCases.entries().iterator(); iterator.hasNext();) {
			Map.Entry<Integer, TrackerItemDto> next = iterator.next();
			TrackerItemDto item = next.getValue();

			// The item is reloaded by id from the user's entity cache, and the reloaded instance
			// is the one placed in the result.
			item = EntityCache.getInstance(user).getTrackerItem(item.getId());

			TrackerLayoutDto layout = fieldHandler.getItemLayout(item);
			// The type comes from the category field of the item's own layout, so each tracker's
			// type options are read separately.
			TrackerLayoutLabelDto typeField = layout.getField(TrackerItemFieldHandler.CATEGORY_LABEL_ID);

			final Object value = typeField.getValue(item);
			// For an item in tracker 5 the key is "5-empty".
			final String emptyKey = String.format("%d-empty", item.getTracker().getId());
			// A null field value means the item has no type, so only the empty key can select it.
			if (value != null) {
				@SuppressWarnings("unchecked")
				final List<TrackerChoiceOptionDto> types = (List<TrackerChoiceOptionDto>)value;

				// The break adds an item only once, even if several of its type options are
				// selected.
				for(final TrackerChoiceOptionDto type : types) {
					final boolean matchesType = matchesType(item, type);

					if (matchesType) {
						filtered.put(next.getKey(), item);
						break;
					}
				}
			} else {
				if (testCaseTypes.contains(emptyKey)) {
					filtered.put(next.getKey(), item);
				}
			}
		}

		return filtered;
	}

	private boolean matchesType(final TrackerItemDto item, final TrackerChoiceOptionDto type) {
		// For tracker 5 and option 3 the key is "5-3". Putting the tracker id in the key keeps
		// equal option ids from different trackers apart.
		final String typeKey = String.format("%d-%d", item.getTracker().getId(), type.getId());

		if(testCaseTypes.contains(typeKey)) {
			return true;
		}

		return false;
	}
}
