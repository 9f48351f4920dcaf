/*
 * Reads and writes choice fields on tracker items by field name, matching string values against
 * the names of the tracker's choice options. Every public read or write entry point dispatches
 * only on TrackerItemDto and returns false, null or an empty result for other entities. A field is
 * found through the layout the item manager returns for the user and item, and its options come
 * from the tracker's option map keyed by field id. Setters try to store a list of options and fall
 * back to a single value when the field rejects a list with ClassCastException.
 * getOrCreateChoiceByName adds missing options, and getPropertiesWritable filters property labels
 * by write permission.
 */
package com.oblavel.codebeamer.controller.importexport;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemEditingContext;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemEditingContextSupport;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

public class ChoicesProvider {

	private static final Logger logger = Logger.getLogger(ChoicesProvider.class);

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private TrackerItemManager trackerItemManager;

	/**
	 * Offered as the first choice for optional fields, and writing it as a single value clears the
	 * field.
	 */
	public static final String NULL_VALUE = "--";

	public ChoicesProvider() {
		// empty
	}

	/**
	 * For instances made outside Spring, this fills the autowired manager fields from the given
	 * context.
	 */
	public ChoicesProvider(ApplicationContext ctx) {
		ControllerUtils.autoWire(this, ctx);
	}

	public boolean hasField(UserDto user, Object entity, String fieldName) {
		if (entity instanceof TrackerItemDto) {
			return hasIssueField(user, (TrackerItemDto) entity, fieldName);
		}

		return false;
	}

	private boolean hasIssueField(UserDto user, TrackerItemDto issue, String fieldName) {
		// True when the layout visible to this user has a field with this name.
		return getFieldByName(user, issue, fieldName) != null;
	}

	public List<String> getChoices(UserDto user, Object entity, String fieldName) {
		if (entity instanceof TrackerItemDto) {
			return getIssueChoices(user, (TrackerItemDto) entity, fieldName);
		}

		return Collections.emptyList();
	}

	public String getValue(UserDto user, Object entity, String fieldName) {
		if (entity instanceof TrackerItemDto) {
			return getIssueFieldValue(user, (TrackerItemDto) entity, fieldName);
		}

		return null;
	}

	private String getIssueFieldValue(UserDto user, TrackerItemDto issue, String fieldName) {
		if (logger.isDebugEnabled()) {
			logger.debug("Extracting field value <" + fieldName + "> on issue <" + issue + ">");
		}
		TrackerLayoutLabelDto field = getFieldByName(user, issue, fieldName);
		if (field != null) {
			Object value = field.getValue(issue);
			// A null value, or a name that has no field, both come back as null.
			return convertChoiceValueToString(value);
		}
		return null;
	}

	/**
	 * NamedDto gives its name, and a list gives the conversion of its first element, so [Open,
	 * Closed] yields "Open". An empty list falls through to the list's own toString, such as "[]".
	 */
	private String convertChoiceValueToString(Object value) {
		if (value instanceof NamedDto) {
			NamedDto named = (NamedDto) value;
			return named.getName();
		} else if (value instanceof List) {
			List<?> list = (List<?>) value;
			if (logger.isDebugEnabled()) {
				logger.debug("Choice value is a list, ignoring other values but only the 1st one:" + list);
			}
			if (!list.isEmpty()) {
				value = list.get(0);
				return convertChoiceValueToString(value);
			}
		}
		return value == null ? null : value.toString();
	}

	public boolean setValue(UserDto user, Object entity, String fieldName, String value) throws ParseException {
		if (entity instanceof TrackerItemDto) {
			return setIssueFieldValue(user, (TrackerItemDto) entity, fieldName, value);
		}

		return false;
	}

	public boolean setValues(UserDto user, Object entity, String fieldName, List<String> values) throws ParseException {
		if (entity instanceof TrackerItemDto) {
			return setIssueFieldValues(user, (TrackerItemDto) entity, fieldName, values);
		}

		return false;
	}

	private boolean setIssueFieldValues(UserDto user, TrackerItemDto issue, String fieldName, List<String> values) throws ParseException {
		// A single value goes through the single-value setter, so "--" or an empty string clears
		// the field; in this multi-value path "--" only matches an option actually named that.
		if (CollectionUtils.isNotEmpty(values) && values.size() == 1) {
			return setIssueFieldValue(user, issue, fieldName, values.get(0));
		}
		TrackerDto tracker = issue.getTracker();
		final TrackerLayoutLabelDto field = getFieldByName(user, issue, fieldName);

		if (field != null) {
			// A null or empty list clears the field and counts as success.
			if (CollectionUtils.isEmpty(values)) {
				field.setValue(issue, null);
				return true;
			}
			boolean isSelected = false;
			// Matches are collected in option order, not value order, and duplicates repeat:
			// values [B, A, A] against options A, B give [A, A, B].
			Collection<TrackerChoiceOptionDto> choices = getIssueChoiceOpts(tracker, field);
			List<TrackerChoiceOptionDto> opts = new ArrayList<>();
			for (TrackerChoiceOptionDto opt : choices) {
				for (String value : values) {
					if (value.equals(opt.getName())) {
						opts.add(opt);
						isSelected = true;
					}
				}
			}
			// If no value matches any option, the field is left unchanged and false is returned.
			if (isSelected) {
				try {
					field.setValue(issue, opts);
				} catch (ClassCastException ex) {
					if (logger.isDebugEnabled()) {
						logger.debug("Could not save value as List for " + field + " on " + issue + ", trying to save it as simple value", ex);
					}
					// A field that rejects a list gets the list's string form instead.
					field.setValue(issue, opts.toString());
				}
				return true;
			}
		}

		// Reached when the field name is unknown or nothing matched.
		return false;
	}

	private boolean setIssueFieldValue(UserDto user, TrackerItemDto issue, String fieldName, String value) throws ParseException {
		TrackerDto tracker = issue.getTracker();
		final TrackerLayoutLabelDto field = getFieldByName(user, issue, fieldName);

		if (field != null) {
			// Empty input and the "--" marker both clear the field.
			if (StringUtils.isEmpty(value) || NULL_VALUE.equals(value)) {
				field.setValue(issue, null);
				return true;
			} else {
				Collection<TrackerChoiceOptionDto> choices = getIssueChoiceOpts(tracker, field);
				for (TrackerChoiceOptionDto opt : choices) {
					// Matching is exact and case-sensitive on the option name, and the first
					// matching option wins.
					if (value.equals(opt.getName())) {
						try {
							// The list form is tried first; a field that throws ClassCastException
							// gets the bare option instead.
							field.setValue(issue, Arrays.asList(opt));
						} catch (ClassCastException ex) {
							if (logger.isDebugEnabled()) {
								logger.debug("Could not save value as List for " + field + " on " + issue + ", trying to save it as simple value", ex);
							}
							field.setValue(issue, opt);
						}
						return true;
					}
				}
			}
		}

		// An unknown field or an unmatched name leaves the item unchanged.
		return false;
	}

	public Collection<TrackerChoiceOptionDto> getIssueChoiceOpts(TrackerDto tracker, TrackerLayoutLabelDto field) {
		if (field != null) {
			// The manager's result is keyed by field id, and each value is a map of that field's
			// options, cast without type checks.
			Map<Object, TrackerChoiceOptionDto> choices = (Map) trackerManager.getTrackerChoiceOptions(tracker).get(field.getId());

			if (choices == null || choices.values() == null) {
				return Collections.emptyList();
			}
			// The LinkedHashSet keeps the map's order and drops options that are equal to one
			// already added.
			LinkedHashSet<TrackerChoiceOptionDto> values = new LinkedHashSet<>(choices.values());

			return values;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * A blank name gives null, and an existing option with that exact name is returned unchanged.
	 * Otherwise a new option is built, and the setup callback may adjust it or veto it by
	 * returning FALSE; null or TRUE lets creation go ahead. After saving, the option is looked up
	 * by name again, so the result is whatever the manager now lists and may be null.
	 */
	public TrackerChoiceOptionDto getOrCreateChoiceByName(UserDto user, TrackerDto tracker, TrackerLayoutLabelDto field, String name, Function<TrackerChoiceOptionDto, Boolean> setup) throws AccessRightsException {
		if (StringUtils.isBlank(name)) {
			return null;
		}
		TrackerChoiceOptionDto opt = findChoiceOptionByName(tracker, field, name);
		if (opt != null) {
			return opt;
		}
		TrackerChoiceOptionDto newOption = new TrackerChoiceOptionDto();
		newOption.setTracker(tracker);
		newOption.setName(name);
		// The field must be non-null here, because its id is read without a check.
		newOption.setLabelId(field.getId());
		if (setup != null) {
			Boolean create = setup.apply(newOption);
			if (Boolean.FALSE.equals(create)) {
				return null;
			}
		}
		trackerManager.setTrackerChoiceOptions(user, Arrays.asList(newOption));
		opt = findChoiceOptionByName(tracker, field, name);
		return opt;
	}

	private TrackerChoiceOptionDto findChoiceOptionByName(TrackerDto tracker, TrackerLayoutLabelDto field, String name) {
		if (StringUtils.isBlank(name)) {
			return null;
		}
		Collection<TrackerChoiceOptionDto> choices = getIssueChoiceOpts(tracker, field);
		for (TrackerChoiceOptionDto opt : choices) {
			if (name.equals(opt.getName())) {
				return opt;
			}
		}
		return null;
	}

	/**
	 * Optional fields other than priority start with "--": an optional field with options Open and
	 * Closed gives ["--", "Open", "Closed"]. The field must exist, because its required flag is
	 * read without a null check.
	 */
	public List<String> getIssueChoices(UserDto user, TrackerItemDto issue, String fieldName) {
		TrackerDto tracker = issue.getTracker();
		TrackerLayoutLabelDto field = getFieldByName(user, issue, fieldName);
		List<String> result = new ArrayList<>();

		// A null required flag counts as not required.
		if (!Boolean.TRUE.equals(field.getRequired()) && !TrackerItemFieldHandler.PRIORITY_LABEL_ID.equals(field.getId())) {
			result.add(NULL_VALUE);
		}

		Collection<TrackerChoiceOptionDto> choices = getIssueChoiceOpts(tracker, field);
		for (TrackerChoiceOptionDto opt : choices) {
			result.add(opt.getName());
		}

		return result;
	}

	public TrackerLayoutLabelDto getFieldByName(UserDto user, TrackerItemDto issue, String fieldName) {
		if (issue == null) {
			return null;
		}
		TrackerLayoutDto layout = trackerItemManager.getLayout(user, issue, Boolean.TRUE);
		// A fresh layout is fetched on every lookup, so repeated calls on one item query the
		// manager each time.
		return layout.getFieldByName(fieldName);
	}

	/**
	 * Returns the properties which are writable for the current user.
	 */
	public Set<String> getPropertiesWritable(UserDto user, ReferableDto dto, final Set<String> properties) {
		// The LinkedHashSet keeps the order of the input properties.
		Set<String> result = new LinkedHashSet<>();

		if (dto instanceof TrackerItemDto) {
			TrackerItemDto issue = (TrackerItemDto) dto;
			// One editing context per item is reused for every property checked.
			TrackerItemEditingContext editContext = TrackerItemEditingContextSupport.createTrackerItemEditingContext(user, issue, null);
			for (final String propertyName : properties) {
				// The predicate matches layout fields by their display label, not by field name.
				Pair<TrackerLayoutLabelDto, AccessPermissionDto> access = editContext.getPermissionsOn(new Predicate<TrackerLayoutLabelDto>() {
					@Override
					public boolean apply(@Nullable TrackerLayoutLabelDto input) {
						return propertyName.equals(input.getLabel());
					}
				});
				// 2 is the write access flag
				if (access.getRight() != null && access.getRight().hasAccess(2)) {
					// Properties with no permission entry are left out of the result.
					result.add(propertyName);
				}
			}
		}
		// Non-tracker-item DTOs always give an empty set.
		return result;
	}
}
