/*
 * Turns raw import cell values (strings, numbers, dates, collections or CustomValueSetter objects)
 * into typed field values, writes them onto a tracker item, and reports whether each field
 * changed. storeValueToIssue chooses a path from the field's input type and kind: language,
 * country, duration, dynamic-choice references, choice options, user-defined numbers and dates,
 * member users/roles/groups, or built-in fields by id. Most paths end in storeValue, which adapts
 * reference values and calls the field descriptor's setter. Multi-valued input goes through
 * tryToResolve, which resolves collections element by element and splits strings at commas, then
 * semicolons. The tracker's choice options are cached lazily for all lookups and dropped after
 * createChoice stores a new option; preview mode writes no choice and rejects unmatched language
 * or country values.
 */
package com.oblavel.codebeamer.flow.importer;

import com.google.common.base.CharMatcher;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.CountryOptions;
import com.oblavel.codebeamer.flow.form.ImportIssueForm;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.manager.ProjectManager;
import com.oblavel.codebeamer.manager.TrackerManager;
import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.LocalString;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerException;
import com.oblavel.codebeamer.persistence.util.exception.CodebeamerRuntimeException;
import com.oblavel.codebeamer.security.acl.Acl;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.text.excel.POIExcelUtils;
import com.oblavel.codebeamer.utils.DurationFormat;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TimeZone;

import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.FastDateFormat;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Data import default value setter
 */
public class DefaultValueSetter {

    private static final Logger logger = Logger.getLogger(DefaultValueSetter.class);

	/**
	 * The injected fields are filled by the ControllerUtils.autoWire call in the constructor,
	 * against the application context passed in, not by constructing the object.
	 */
	@Autowired
	UserDao userDao;

	@Autowired
	TrackerDao trackerDao;

	@Autowired
	TrackerLayoutDao trackerLayoutDao;

	@Autowired
	TrackerItemDao trackerItemDao;

	@Autowired
	private EntityReferenceResolver entityReferenceResolver;

	@Autowired
	private TrackerManager trackerManager;

	@Autowired
	private ProjectManager projectManager;

    @Autowired
    private EntityReferenceManager entityReferenceManager;

	/**
	 * Tracker whose choice options are cached, to which new choice options are added, and whose
	 * project supplies the roles for member fields.
	 */
	private TrackerDto tracker;
	/**
	 * Thrown by storeValueToIssue when a non-empty value resolves to no reference or choice
	 * option; empty values instead clear the field.
	 */
	public static class ValueNotStoredException extends CodebeamerException {}
	/**
	 * Lazily loaded choice options of the tracker keyed by field id, reset to null after
	 * createChoice persists an option so the next lookup reloads them; inner maps are read both by
	 * Integer option id and, when no locale is given, by lowercase name.
	 */
	private Map<Integer, Map<Object, TrackerChoiceOptionDto>> _choiceOptions= null;
	/**
	 * Never null after construction, because a missing locale falls back to Locale.US; drives
	 * choice, role, language, country and duration lookups.
	 */
	private Locale currentLocale;
	/**
	 * Base date pattern from the form; getDateTime appends a time portion to it and also tries it
	 * bare.
	 */
	private String _dateFormat;
	/**
	 * Null unless the form names a zone; otherwise storeValueToIssue sets it on its first call and
	 * keeps it for all later calls.
	 */
	private TimeZone timeZone=null;
    /**
     * Language code turned into a Locale for NumberFormat parsing in getDecimal.
     */
    private String numberFormat;
    /**
     * When true, createChoice does not write to the database and findInOptMap throws for a
     * language or country it cannot match.
     */
    private boolean preview=false;
    /**
     * Created on first use by getDurationFormat, then reused for every duration string.
     */
    private DurationFormat durationFormat;

	/**
	 * Wires the injected services, then copies date format, time zone and number format from the
	 * form; the tracker and locale are kept for all later stores.
	 */
	public DefaultValueSetter(ApplicationContext ctx, ImportIssueForm importIssueForm, TrackerDto tracker, Locale locale) {
		super();
		ControllerUtils.autoWire(this, ctx);
        this.tracker = tracker;
        this.currentLocale = locale;
        if (this.currentLocale == null) {
            this.currentLocale = Locale.US;
        }
        this._dateFormat = importIssueForm.getDateFormat();
        String tz = importIssueForm.getTimeZone();
        if (!StringUtils.isBlank(tz)) {
            this.timeZone = TimeZone.getTimeZone(tz);
        }
        // Without a form number format the locale's language is used, e.g. a German locale gives
        // "de", so "1.234,5" later parses as 1234.5.
        this.numberFormat = importIssueForm.getNumberFormat() != null ? importIssueForm.getNumberFormat() : currentLocale.getLanguage();
	}

	/**
	 * The first call loads every choice option of the tracker at once and copies the result into a
	 * HashMap; later calls only read that cache, and a field without options yields null.
	 */
	private Map<Object, TrackerChoiceOptionDto> getChoiceOptions(TrackerLayoutLabelDto field) {
		if (this._choiceOptions == null) {
			this._choiceOptions = new HashMap<Integer, Map<Object, TrackerChoiceOptionDto>>(this.trackerLayoutDao.getTrackerChoiceOptions(this.tracker));
		}
		return this._choiceOptions.get(field.getId());
	}

    /**
     * Stores a value to the specified data field
     */
    public boolean storeValueToIssue(UserDto user, Integer defaultStatusId, UserDto defaultSubmitter, Map<Integer, TrackerItemDto> imported,
            TrackerItemDto trackerItem, final TrackerLayoutLabelDto ld, Object value)
                    throws ParseException, ValueNotStoredException, AccessRightsException {
        // A missing field descriptor means nothing can be stored, so the item is left untouched
        // and no change is reported.
        if (ld == null) {
            return false;
        }

        // The zone is fixed by the first call: the importing user's zone, or the JVM default when
        // no user is given; later calls keep that zone even for another user.
        if (this.timeZone == null) {
            this.timeZone = user != null ? user.getTimeZone() : TimeZone.getDefault();
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Using Time-Zone to parse dates:" + this.timeZone);
        }
        // A CustomValueSetter bypasses all parsing below and writes its own value through the
        // field descriptor.
        if (value instanceof CustomValueSetter) {
            if (logger.isDebugEnabled()) {
                logger.debug("Using CustomValueSetter for storing value to " + trackerItem + ", field:" + ld + ", value:" + value);
            }
            return ((CustomValueSetter) value).storeValue(trackerItem, ld);
        }
        final String strValue = getStrValueOfImportData(value);
        // A value counts as empty if its trimmed text is blank or it is a collection of only null
        // or blank elements; empty values may resolve to nothing without raising
        // ValueNotStoredException.
        boolean emptyValue = StringUtils.isBlank(strValue) || isEmptyCollectionOrAllBlanks(value);
        // Input types 8, 9 and 11 are handled before the field-kind checks, so such fields never
        // reach the dynamic choice, choice, user-defined or member branches.
        switch (ld.getInputType()) {
        case 8:
            Object lang = parseLanguage(value, value);
            return this.storeValue(trackerItem, ld, lang);
        case 9:
            Object country = parseCountry(value, strValue);
            return this.storeValue(trackerItem, ld, country);
        case 11:
            Number duration = parseDuration(value, strValue);
            return this.storeValue(trackerItem, ld, duration);
        }
        // With splitFirst false, each value is first resolved as a whole and only split at commas
        // or semicolons when that fails, so a referenced name containing a comma can still match.
        if (ld.isDynamicChoice()) {
            // resolving the value as references
            List<ReferableDto> references = tryToResolve(value, new Function<Object, List<ReferableDto>>() {
                @Override
                public List<ReferableDto> apply(Object input) {
                    return resolveAsReferences(user, input, ld);
                }
            }, false);
            // Text that resolves to no reference aborts this field; blank text stores null and
            // clears the field.
            if (!emptyValue && CollectionUtils.isEmpty(references)) {
                throw new ValueNotStoredException();
            }
            if (!CollectionUtils.isEmpty(references)) {
                // LinkedHashSet removes duplicates while keeping the first-seen order of the
                // references.
                references = new ArrayList<ReferableDto>(new LinkedHashSet<ReferableDto>(references)); // avoiding duplicates
            }
            return this.storeValue(trackerItem, ld, references);
        } else if (ld.isReferenceFieldConfigurationAllowed()) {
            // handling choice elements of reference fields as value objects
            List<TrackerChoiceOptionDto> choiceValues = tryToResolve(value, new Function<Object, List<TrackerChoiceOptionDto>>() {
                @Override
                public List<TrackerChoiceOptionDto> apply(Object input) {
                    try {
                        // A null default finder makes getChoiceValues fall back to the item's
                        // current value, but only when the field is required.
                        return getChoiceValues(user, currentLocale, tracker, ld, trackerItem, input, null, true);
                    } catch (AccessRightsException ex) {
                        logger.warn("Can not create choice value:" + input, ex);
                        // The checked AccessRightsException cannot leave a Guava Function, so it
                        // is wrapped in a runtime exception and propagates out of
                        // storeValueToIssue.
                        throw new CodebeamerRuntimeException(ex);
                    }
                }
            }, true);
            if (!emptyValue && CollectionUtils.isEmpty(choiceValues)) {
                throw new ValueNotStoredException();
            }
            return this.storeValue(trackerItem, ld, choiceValues);
        } else if (ld.isUserDefined()) {
            // handling user defined fields
            switch (ld.getInputType()) {
            // Only input types 1, 2 and 3 are converted here; any other user-defined type is
            // stored in the form it was read.
            case 1:
                value = getInteger(this.numberFormat, value);
                break;
            case 2:
                value = getDecimal(this.numberFormat, value);
                break;

            case 3:
                value = getDateTime(value);
                break;
            }
            return this.storeValue(trackerItem, ld, value);
        } else if (ld.isMemberChoice()) {
            // member field
            Object oldValue = ld.getValue(trackerItem);
            // Each part of the value is resolved to a user, role or group; unresolved parts are
            // dropped silently, and nothing resolved gives null.
            List<NamedDto> newValue = tryToResolve(value, new Function<Object, List<NamedDto>>() {
                @Override
                public List<NamedDto> apply(Object input) {
                    return getUsersOrRoles(user, input, tracker);
                }
            }, true);
            // Member values are set directly, not through storeValue, so no reference wrapping
            // applies to them.
            ld.setValue(trackerItem, newValue);
            boolean changed = isValueChanged(oldValue, newValue, null);
            if (changed) {
                // A change of the field with id 5 also stamps the item's assignment time with the
                // current moment.
                if (ld.getId().intValue() == 5) {
                    trackerItem.setAssignedAt(new Date());
                }
            }
            return changed;
        } else {
            // handling built-in fields
            if (ld.isNumericField()) {
                // Numeric built-in fields are parsed before the id switch, so the cases below and
                // storeValue receive a Number, truncated when the field's input type is 1.
                boolean asInteger = ld.getInputType() == 1;
                value = getNumber(this.numberFormat, value, asInteger);
            }

            switch (ld.getId()) {
            case 0: {
                // An id that parses to null leaves the existing id in place rather than clearing
                // it.
                Integer newValue = getInteger(this.numberFormat, value);
                Object oldValue = trackerItem.getId();
                if (newValue != null) {
                    trackerItem.setId(newValue);
                }
                return isValueChanged(trackerItem.getId(), oldValue, null);
            }
            case 80: {
                Object oldValue = trackerItem.getDescription();
                trackerItem.setDescription(strValue);
                return isValueChanged(trackerItem.getDescription(), oldValue, null);
            }
            case 3:
                Object oldValue = trackerItem.getName();
                trackerItem.setName(strValue);
                return isValueChanged(trackerItem.getName(), oldValue, null);
            case 4:
                oldValue = trackerItem.getSubmittedAt();
                trackerItem.setSubmittedAt(getDateTime(value));
                return isValueChanged(trackerItem.getSubmittedAt(), oldValue, ImportValueChangeDetector.IGNORE_DATE_DIFFERENCES_IN_SECONDS);
            case 6:
                oldValue = trackerItem.getSubmitter();
                // getUser returns null for a blank name and defaultSubmitter for a name that
                // matches no user.
                trackerItem.setSubmitter(getUser(strValue, defaultSubmitter));
                return isValueChanged(trackerItem.getSubmitter(), oldValue, null);
            case 2:
                oldValue = trackerItem.getNamedPriority();
                // Passing true makes getChoiceValue throw IllegalArgumentException when a
                // non-blank priority matches no option and none could be created.
                trackerItem.setNamedPriority(getChoiceValue(user, this.currentLocale, this.tracker, ld, trackerItem, strValue, true, null));
                return isValueChanged(trackerItem.getNamedPriority(), oldValue, null);
            case 84:
                oldValue = trackerItem.getDescriptionFormat();
                trackerItem.setDescriptionFormat(strValue);
                return isValueChanged(trackerItem.getDescriptionFormat(), oldValue, null);
            case 8:
                oldValue = trackerItem.getStartDate();
                trackerItem.setStartDate(getDateTime(value));
                return isValueChanged(trackerItem.getStartDate(), oldValue, ImportValueChangeDetector.IGNORE_DATE_DIFFERENCES_IN_SECONDS);
            case 9:
                oldValue = trackerItem.getEndDate();
                trackerItem.setEndDate(getDateTime(value));
                return isValueChanged(trackerItem.getEndDate(), oldValue, ImportValueChangeDetector.IGNORE_DATE_DIFFERENCES_IN_SECONDS);
            case 10:
                oldValue = trackerItem.getEstimatedHours();
                trackerItem.setEstimatedHours(getDecimal(this.numberFormat, value));
                return isValueChanged(trackerItem.getEstimatedHours(), oldValue, null);
            case 11:
                oldValue = trackerItem.getSpentHours();
                trackerItem.setSpentHours(getDecimal(this.numberFormat, value));
                return isValueChanged(trackerItem.getSpentHours(), oldValue, null);
            case 7:
                oldValue = trackerItem.getStatus();
                // FindChoiceById supplies the default status when the cell is blank; status
                // options are never created, and "n/a" keeps the item's current status.
                trackerItem.setStatus(getChoiceValue(user, this.currentLocale, this.tracker, ld, trackerItem, strValue, true,
                        new FindChoiceById(defaultStatusId)));
                return isValueChanged(trackerItem.getStatus(), oldValue, null);
            case 33: {
                oldValue = trackerItem.getReleaseMethod();
                trackerItem.setReleaseMethod(getChoiceValue(user, this.currentLocale, this.tracker, ld, trackerItem, strValue, true, null));
                return isValueChanged(trackerItem.getReleaseMethod(), oldValue, null);
            }
            case 76: {
                oldValue = trackerItem.getParent();
                // The cell must hold an integer key of the imported map; a key with no entry sets
                // the parent to null.
                TrackerItemDto newValue = imported.get(Integer.valueOf(strValue));
                trackerItem.setParent(newValue);
                return isValueChanged(newValue, oldValue, null);
            }
            case 29: {
                oldValue = trackerItem.getAssignedAt();
                trackerItem.setAssignedAt(getDateTime(value));
                return isValueChanged(trackerItem.getAssignedAt(), oldValue, ImportValueChangeDetector.IGNORE_DATE_DIFFERENCES_IN_SECONDS);
            }
            case 81: {
                oldValue = trackerItem.getClosedAt();
                trackerItem.setClosedAt(getDateTime(value));
                return isValueChanged(trackerItem.getClosedAt(), oldValue, ImportValueChangeDetector.IGNORE_DATE_DIFFERENCES_IN_SECONDS);
            }
            case 74: {
                oldValue = trackerItem.getModifiedAt();
                trackerItem.setModifiedAt(getDateTime(value));
                return isValueChanged(trackerItem.getModifiedAt(), oldValue, ImportValueChangeDetector.IGNORE_DATE_DIFFERENCES_IN_SECONDS);
            }
            case 75: {
                oldValue = trackerItem.getModifier();
                trackerItem.setModifier(getUser(strValue, defaultSubmitter));
                return isValueChanged(trackerItem.getModifier(), oldValue, null);
            }
            default: // other fields are stored through the field descriptor
                break;
            }
            // Built-in fields without a case here are written through the field descriptor like
            // custom fields.
            return this.storeValue(trackerItem, ld, value);
        }
    }

	/**
	 * Matches each part of the value against the locale's language list; an unmatched value is
	 * logged and null is stored, except in preview mode, where findInOptMap throws.
	 */
	private Object parseLanguage(Object value, Object strValue) {
		final SortedMap<String, String> opts = CountryOptions.getLanguages(this.currentLocale);
		Object lang = findInOptMap(opts, value, false);
		if (lang == null) {
			logger.info("Dropping invalid language:" + strValue);
		}
		lang = joinMultiLanguageOrCountryValue(lang);
		return lang;
	}

	/**
	 * Multiple matches become one comma-joined string, e.g. a list of two matched entries "A" and
	 * "B" becomes "A,B"; single values pass through unchanged.
	 */
	private static Object joinMultiLanguageOrCountryValue(Object value) {
		if (value instanceof Collection) {
			String joined = Joiner.on(",").join((Collection) value);
			value = joined;
		}
		return value;
	}

	/**
	 * Splits the value first, matches each part against the option map, and returns the list of
	 * matched option values or null; only preview mode makes no match an error.
	 */
	private Object findInOptMap(final SortedMap<String, String> opts, Object value, boolean dummy) {
		Object val = tryToResolve(value, new Function<Object, List<Object>>() {

			@Override
			@Nullable
			public List<Object> apply(@Nullable Object o) {
				String found = _findInOptMap(opts, String.valueOf(o));
				return found == null ? null : Arrays.asList(new Object[] { found });
			}
		}, true);
		if (val == null && preview) {
			throw new IllegalArgumentException("Invalid value <" + value + ">");
		}
		return val;
	}

	/**
	 * A match compares the trimmed input, ignoring case, with the trimmed key or the trimmed
	 * value, and returns the entry's value; the first match in the map's sorted key order wins.
	 */
	private String _findInOptMap(final SortedMap<String, String> opts, String strValue) {
		if (opts != null && !StringUtils.isBlank(strValue)) {
			strValue = strValue.trim();
			for (Map.Entry<String, String> opt : opts.entrySet()) {
				String key = StringUtils.trimToEmpty(opt.getKey());
				String val = StringUtils.trimToEmpty(opt.getValue());
				if (key.equalsIgnoreCase(strValue) || val.equalsIgnoreCase(strValue)) {
					return opt.getValue();
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Same flow as parseLanguage, but against the locale's country list.
	 */
	private Object parseCountry(Object value, final String strValue) {
		final SortedMap<String, String> opts = CountryOptions.getCountries(this.currentLocale);
		Object country = findInOptMap(opts, value, false);
		if (country == null) {
			logger.info("Dropping invalid country:" + strValue);
		}
		country = joinMultiLanguageOrCountryValue(country);
		return country;
	}

	/**
     * Parses duration, if possible using the specified value itself (an Excel time formatted date), otherwise falls back
     * to parsing the string value.
     *
     * @throws ParseException
     */
    private Number parseDuration(final Object value, final String strValue) throws ParseException {
        // A null cell means no duration; a Date cell is first read as an Excel time-formatted
        // value, and the text is parsed only if that gives nothing.
        if (value == null) {
            return null;
        }

        Number duration = null;
        if (value instanceof Date) {
            Date d = (Date) value;
            Long timeValue = POIExcelUtils.parseExcelTimeFormattedDate(d, this.currentLocale);
            if (timeValue != null) {
                duration = timeValue;
            }
        }
        if (duration == null) {
            duration = parseDuration(strValue);
            if (duration != null) {
                // Results of text parsing are narrowed to a long, dropping any fractional part.
                duration = duration.longValue();
            }
        }

        return duration;
    }

    /**
     * Built for the current locale on first use and cached for the rest of the import.
     */
    private DurationFormat getDurationFormat() {
        if (this.durationFormat == null) {
            this.durationFormat = new DurationFormat(this.currentLocale);
        }
        return this.durationFormat;
    }

    /**
     * Parses the duration string using the duration format of the current locale
     *
     * @throws ParseException
     */
    private Number parseDuration(String value) throws ParseException {
        if (StringUtils.isBlank(value)) {
            return null;
        }

        // Parse errors of the duration format propagate to storeValueToIssue as ParseException.
        return getDurationFormat().parse(value);
    }

    /**
     * Tries to resolve the specified value as references.
     *
     * @param value
     *            cell value
     * @param label
     *
     * @return a list of resolved references
     */
    private List<ReferableDto> resolveAsReferences(UserDto user, Object value, TrackerLayoutLabelDto label) {
        // Tries three ways in order: interwiki references found in the text, the resolver's list
        // parsing of the whole string, then a name search within the field's reference filters.
        List<ReferableDto> references = null;

        // tries to resolve as references
        String strValue = getStrValueOfImportData(value);
        if (logger.isDebugEnabled()) {
            logger.debug("Resolving references in String value:" + strValue);
        }
        if (StringUtils.isBlank(strValue)) {
            // Blank input yields an empty list, while a non-blank input that resolves to nothing
            // yields null.
            return Collections.emptyList();
        }
        List<ReferenceDto<?>> refs = EntityReferenceResolver.findInterwikiReferencesInText(strValue);
        if (!refs.isEmpty()) {
            // The found references are resolved for the given user before being converted into
            // resolved objects.
            this.entityReferenceResolver.resolve(user, refs, true);
            references = EntityReferenceResolver.convertReferencesToResolved((Collection<ReferenceDto>) (Collection) refs);
        } else {
            references = this.entityReferenceResolver.resolveList(user, strValue);
        }
        if (CollectionUtils.isEmpty(references)) {
            references = (List<ReferableDto>) this.resolveAsReferencesByName(user, strValue, label);
        }

        return CollectionUtils.isEmpty(references) ? null : references;
    }

    /**
     * Tries to resolve the specified string value as a reference by name within the specified label.
     *
     * @param user
     *            user instance
     * @param strValue
     *            string to be resolved
     * @param field
     *            tracker layout field descriptor
     * @return a list of matching references
     */
    private List<? extends ReferableDto> resolveAsReferencesByName(UserDto user, String strValue, TrackerLayoutLabelDto field) {
        if (StringUtils.isBlank(strValue)) {
            return Collections.emptyList();
        }

        // The text is wrapped with the current locale so the reference manager can match it as a
        // localized name.
        LocalString matches = new LocalString(strValue, this.currentLocale);

        List<? extends ReferableDto> found = this.entityReferenceManager.evaluate(user,
                field != null ? field.getReferenceFilters() : null, matches);
        // A null result is normalized to an empty list before narrowing, so the result of this
        // method is not null.
        if (found == null) {
            found = Collections.emptyList();
        }
        // Among several name matches, FindMostSpecificReferenceByName narrows the list to the best
        // candidates with respect to the current tracker.
        found = FindMostSpecificReferenceByName.findMostSpecific(strValue, found, this.tracker);

        return found;
    }

    /**
     * Shared detector that compares new and old field values for every store.
     */
    private ImportValueChangeDetector changeDetector = new ImportValueChangeDetector();

    /**
     * Returns <b>true</b> when value has been changed
     */
    private boolean isValueChanged(final Object newValue, final Object oldValue, final java.util.function.Function<Object, Object> normalize) {
        // The detector reports equality, so its result is negated; callers pass the new value
        // first and the old value second.
        boolean changed = !changeDetector.compare(newValue, oldValue, normalize);
        return changed;
    }

    /**
     * Returns the string representation of the specified value which has been obtained from the import file.
     *
     * @param value
     *            value object
     * @return string value
     */
    private String getStrValueOfImportData(Object value) {
        // Null becomes "" and other values their trimmed toString, e.g. "  abc " becomes "abc".
        String strValue = value == null ? "" : StringUtils.trimToEmpty(value.toString());
        return strValue;
    }

    /**
     * Default finder for a choice field: returns the option stored under the default id as a
     * one-element list, or null when no id was given or no such option exists.
     */
    public static class FindChoiceById implements Function<Map<Object, TrackerChoiceOptionDto>, List<TrackerChoiceOptionDto>> {

		private Integer defaultId;

		public FindChoiceById(Integer defaultId) {
			super();
			this.defaultId = defaultId;
		}

		@Override
		public List<TrackerChoiceOptionDto> apply(Map<Object, TrackerChoiceOptionDto> input) {
			if (input == null) {
				return null;
			}
			TrackerChoiceOptionDto choice = null;
			if (this.defaultId != null) {
				choice = input.get(this.defaultId);
				if (choice != null) {
					return Arrays.asList(choice);
				}
			}
			return null;
		}

	}

	/**
	 * Returns the current choice value
	 */
	private List<TrackerChoiceOptionDto> getDefaultChoiceValuesFromItem(TrackerLayoutLabelDto ld,
	        TrackerItemDto trackerItem) {
		// already has a valid choice value
		if (ld != null && trackerItem != null) {
			// Only required fields fall back to the item's current choice; optional fields may be
			// left empty by the import.
			boolean required = Boolean.TRUE.equals(ld.getRequired());
			if (!required) {
				logger.debug("Field " + ld + " is not required, so allowing empty choice value during import");
				return null;
			}
			// A single current option is wrapped in a list, and a collection of options is copied
			// so later changes do not alias the item's value.
			Object currentValue = ld.getValue(trackerItem);
			if (currentValue instanceof TrackerChoiceOptionDto) {
				return Arrays.asList((TrackerChoiceOptionDto) currentValue);
			}
			if (currentValue instanceof Collection<?>) {
			    @SuppressWarnings("unchecked")
				Collection<TrackerChoiceOptionDto> coll = (Collection<TrackerChoiceOptionDto>)currentValue;
			    return new ArrayList<TrackerChoiceOptionDto>(coll);
			}
			return null;
		}

		return null;
	}

	private List<TrackerChoiceOptionDto> getChoiceValues(UserDto user, Locale locale, TrackerDto _tracker,
	        TrackerLayoutLabelDto field, TrackerItemDto item, Object value, Function<Map<Object, TrackerChoiceOptionDto>,
	        List<TrackerChoiceOptionDto>> findDefaultValue, boolean canCreateChoice) throws AccessRightsException {
		// The default result is computed first and is returned whenever the name is blank, empty,
		// or matches no option and none can be created.
		List<TrackerChoiceOptionDto> result = null;
		// create a string representation of the value
		String name = getStrValueOfImportData(value);

		if (logger.isDebugEnabled()) {
            logger.debug("Trying to find choice for element as String:" + name);
        }
		Map<Object, TrackerChoiceOptionDto> choices = getChoiceOptions(field);

		if (findDefaultValue != null) {
			result = findDefaultValue.apply(choices);
		} else {
			result = getDefaultChoiceValuesFromItem(field, item);
		}

		if (StringUtils.isBlank(name)) {
			if (logger.isDebugEnabled()) {
                logger.debug("Not creating choice for empty string");
            }
			return result;
		}

		// An empty collection prints as "[]", which is not blank, so it needs this separate check
		// to avoid creating a choice named "[]".
		if (ImportValueChangeDetector.isEmptyOrEmtpyCollection(value)) {
            if (logger.isDebugEnabled()) {
                logger.debug("Do not create choice for empty collection:" + value);
            }
            return result;
        }

		// search in the map
		TrackerChoiceOptionDto choice = null;

		if (choices != null) {
			choice = getChoiceOption(choices, name, locale);
		}

		if (choice == null) {
			// A leading "-" means match only: the rest is looked up again with creation disabled,
			// e.g. "-Foo" can pick the existing option "Foo" but never creates "Foo" or "-Foo".
			if (name.startsWith("-")) {
				if (logger.isDebugEnabled()) {
					logger.debug("Skipping creating choice for value starting with '-' character:" + name);
				}
				String withoutPrefix = StringUtils.substring(name, 1);
				return getChoiceValues(user, locale, _tracker, field, item, withoutPrefix, findDefaultValue, false);
			}
			// Options are never created for the field with id 7 or for dynamic choice fields, and
			// only when the caller allows it.
			if (choice == null && field.getId().intValue() != 7 && !field.isDynamicChoice()
			        && canCreateChoice) {
				choice = createChoice(user, _tracker, field, name, locale);
			}
		}

		if (choice != null) {
			result = PersistenceUtils.createSingleItemList(choice);
		}

		// An empty default list is reported as null, matching the no-choice case.
		return CollectionUtils.isEmpty(result) ? null : result;
	}

	/**
	 * Builds an option with a null id, checks administrator rights on the tracker, then persists
	 * it unless in preview mode.
	 */
	private TrackerChoiceOptionDto createChoice(UserDto user, TrackerDto _tracker, TrackerLayoutLabelDto field, String name,
	        Locale locale) throws AccessRightsException {
		TrackerChoiceOptionDto choice;
		choice = new TrackerChoiceOptionDto(_tracker, field.getId(), null, name, null);
		try {
			// A user without administrator rights makes this call throw; the exception is rethrown
			// with the value's name before anything is written.
			this.trackerManager.isUserAdministrator(user, _tracker);
		} catch (AccessRightsException ex) {
			throw new AccessRightsException("No permission to create missing choice value <" + name + ">", ex);
		}
		if (!this.preview) {
			this.trackerLayoutDao.setChoiceOptions(user, new Date(), PersistenceUtils.createSingleItemList(choice));
			// invalidate choice options, as they were changed

			this._choiceOptions = null;

			// Reloading and looking the name up again returns the stored option with its assigned
			// id instead of the unsaved object.
			Map<Object, TrackerChoiceOptionDto> choices = getChoiceOptions(field);
			choice = getChoiceOption(choices, name, locale);
		} else {
			// In preview mode the unsaved option, still with a null id, is returned so the preview
			// can show it.
			logger.info("Not allowed to create choice in db:" + choice);
		}
		return choice;
	}

	/**
	 * Returns a choice value for the specified field. Creates a new choice if not found.
	 *
	 * @param name
	 *            the value
	 * @param throwExceptionIfNotFound
	 *            whether to throw an exception if no choice can be found
	 * @return the {@link TrackerChoiceOptionDto} found or created
	 */
	public TrackerChoiceOptionDto getChoiceValue(UserDto user, Locale locale, TrackerDto _tracker, TrackerLayoutLabelDto field, TrackerItemDto item,
	        String name, boolean throwExceptionIfNotFound,
	        Function<Map<Object, TrackerChoiceOptionDto>, List<TrackerChoiceOptionDto>> findDefaultValue)
	                throws AccessRightsException {
		// Choice creation is always allowed here, so an unknown non-blank name is created if the
		// user may administer the tracker.
		List<TrackerChoiceOptionDto> result = getChoiceValues(user, locale, _tracker, field, item, name, findDefaultValue, true);
		TrackerChoiceOptionDto choice = (result != null && !result.isEmpty()) ? result.get(0) : null;

		if (choice == null) {
			if (StringUtils.isBlank(name)) {
				if (logger.isDebugEnabled()) {
                    logger.debug("Blank name means null choice on " + field + " item: " + item);
                }
				return null;
			}

			// For the field with id 7, "n/a" in any case means keep the item's current status; any
			// other field treats it as an ordinary name.
			boolean isNA = name != null && "n/a".equalsIgnoreCase(name.trim());
			if (isNA && field.getId() != null && field.getId().intValue() == 7) {
				/*
				 * ignoring N/A, will keep the existing status of the item
				 */
				if (item.getStatus() instanceof TrackerChoiceOptionDto) {
					choice = (TrackerChoiceOptionDto) item.getStatus();
				}
				if (logger.isDebugEnabled()) {
					logger.debug("N/A value for Status is OK, means: keep the original status:" + choice);
				}
				return choice;
			}

			// Only a non-blank name with no option found, created or defaulted reaches this point.
			if (throwExceptionIfNotFound) {
				throw new IllegalArgumentException("Could not find choice value for <" + name + ">");
			}
		}

		return choice;
	}

	/**
	 * Set the property on the Entity. Returns true, if the property has changed.
	 */
    private boolean storeValue(TrackerItemDto trackerItem, TrackerLayoutLabelDto ld, Object newValue) throws ParseException {
        // The old value is read before any conversion so the change check compares against the
        // item's state before the store.
        Object oldValue = ld.getValue(trackerItem);
        // A table index of -1 marks a field that is not a table column.
        boolean tableField = ld.getTableIndex() != -1;

        try {
            // Dynamic choice references in a table column are stored as a list of reference id
            // strings; if that conversion fails, the warning is logged and the original values are
            // kept.
            if (tableField && ld.isDynamicChoice() && newValue instanceof Collection) {
                Collection valuesColl = (Collection) newValue;
                List<String> refIds = ReferenceHandlerSupport.getReferenceIdsList(valuesColl);
                newValue = refIds;
            }
        } catch (Throwable th) {
            logger.warn("Failed to use values as reference fields " + ld + ", values:" + newValue, th);
        }
        try {
            // Input type 7 fields hold references, so tracker items are wrapped in reference
            // wrappers before being set.
            if (ld.getInputType() == 7) {
                // handling reference field
                boolean single = newValue instanceof TrackerItemDto;
                if (single) {
                    newValue = new TrackerItemReferenceWrapperDto((TrackerItemDto) newValue);
                } else if (newValue instanceof Collection) {
                    Collection valueCollection = ((Collection) newValue);
                    Collection converted = new ArrayList(valueCollection.size());
                    for (Object current : valueCollection) {
                        if (current instanceof TrackerItemDto) {
                            converted.add(new TrackerItemReferenceWrapperDto((TrackerItemDto) current));
                        } else {
                            converted.add(current);
                        }
                    }
                    newValue = converted;
                }

                if (newValue instanceof TrackerItemReferenceWrapperDto) {
                    TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) newValue;
                    // If the single new reference points to the item already referenced, the old
                    // value is reused so its existing reference settings survive the import.
                    if (oldValue != null && wrapper.getOriginalTrackerItem().equals(oldValue)) {
                        // restoring reference settings of the original object, if a reference already exists
                        newValue = oldValue;
                    } else {
                        // setup reference dto
                        setupReferenceWrapperAsFieldMandates(ld, wrapper);
                    }
                } else if (newValue instanceof Collection) {
                    // Working on a copy keeps the caller's collection unchanged while elements are
                    // replaced below.
                    List newValueCollection = new ArrayList((Collection)newValue);
                    newValue = newValueCollection;
                    Collection oldValueCollection = new ArrayList();
                    if (oldValue instanceof Collection) {
                        oldValueCollection.addAll((Collection) oldValue);
                    } else {
                        // A single old value is treated as a one-element collection so the lookup
                        // below works the same for both shapes.
                        oldValueCollection.add(oldValue);
                    }
                    // collecting old references by their original item
                    Map<TrackerItemDto, TrackerItemReferenceWrapperDto> oldRefs = new HashMap<TrackerItemDto, TrackerItemReferenceWrapperDto>();
                    for (Object possibleOldRef : oldValueCollection){
                        if (possibleOldRef instanceof TrackerItemReferenceWrapperDto) {
                            oldRefs.put(((TrackerItemReferenceWrapperDto) possibleOldRef).getOriginalTrackerItem(), (TrackerItemReferenceWrapperDto)possibleOldRef);
                        }
                    }
                    for (ListIterator it = newValueCollection.listIterator(); it.hasNext();) {
                        Object currentValue = it.next();
                        if (currentValue instanceof TrackerItemReferenceWrapperDto) {
                            TrackerItemReferenceWrapperDto wrapper = (TrackerItemReferenceWrapperDto) currentValue;
                            TrackerItemReferenceWrapperDto oldRef = oldRefs.get(wrapper.getOriginalTrackerItem());
                            if (oldRef != null) {
                                // Replacing the new wrapper with the old one preserves its
                                // reference settings for an unchanged target.
                                it.set(oldRef);
                            } else {
                                // setup reference dto
                                setupReferenceWrapperAsFieldMandates(ld, wrapper);
                            }
                        }
                    }
                }
            }

            // The descriptor's setter may throw ClassCastException when it expects a collection,
            // handled below.
            ld.setValue(trackerItem, newValue);
        } catch (ClassCastException ex) {
            // dynamic choices must be set as collection, maybe it will work with a collection
            newValue = new ArrayList<Object>(Arrays.asList(newValue));
            // The value is retried as a single-element list, and that list is what the change
            // check compares.
            ld.setValue(trackerItem, newValue);
        }
        return isValueChanged(newValue, oldValue, null);
    }

    /**
     * Setting up a reference dto's flags based on a field's mandates
     */
    private void setupReferenceWrapperAsFieldMandates(TrackerLayoutLabelDto ld, TrackerItemReferenceWrapperDto wrapper) {
        // Null suspect flags on the field are treated as false; the revision is pinned to the
        // referenced item's current version only when the field's default version type is HEAD,
        // otherwise it stays null.
        TrackerItemReferenceDataDto refData = wrapper.getReferenceDataDto();
        refData.setPropagatingSuspects(ld.getPropagateSuspected() != null ? ld.getPropagateSuspected() : false);
        refData.setReverse(ld.getReversedSuspect() != null ? ld.getReversedSuspect() : false);
        // using the referenced item's current version if the default version type of the field is HEAD
        refData.setRevision(
                ld.getDefaultReferenceVersionType() != null && (ld.getDefaultReferenceVersionType() == TrackerLayoutLabelDto.DefaultReferenceVersionType.HEAD)
                ? wrapper.getOriginalTrackerItem().getVersion() : null
                );
    }

	/**
	 * Quotes are stripped, then the name is tried as a login via Acl.findUser and, failing that,
	 * as an exact real name; blank input gives null and an unknown name gives defaultUser.
	 */
	private UserDto getUser(String name, UserDto defaultUser) {
		if (StringUtils.isNotBlank(name)) {
			name = cutLeadingTrailingQuotes(name);
			if (StringUtils.isNotBlank(name)) {
				UserDto found = Acl.findUser(name);
				if (found == null) {
					for (final UserDto user : Acl.getUsers()) {
						if (name.equals(user.getRealName())) {
							found = user;
							break;
						}
					}
				}
				return found != null ? found : defaultUser;
			}
		}

		return null;
	}

	/**
	 * Strips at most one quote of either kind at each end, trimming after each cut, e.g. "'Jane
	 * Doe\"" becomes "Jane Doe"; blank input is returned unchanged.
	 */
	private String cutLeadingTrailingQuotes(String name) {
		if (StringUtils.isBlank(name)) { return name; }
		name = name.trim();
		if (name.startsWith("\"") || name.startsWith("'")) {
			name = name.substring(1).trim();
		}
		if (name.endsWith("\"") || name.endsWith("'")) {
			name = name.substring(0, name.length() - 1).trim();
		}
		return name;
	}

	/**
	 * Non-collections always give false; an empty collection gives true, as does one whose
	 * elements are all null or blank text.
	 */
	private boolean isEmptyCollectionOrAllBlanks(Object value) {
		if (! (value instanceof Collection)) { return false; }
		@SuppressWarnings("unchecked")
		Collection coll = (Collection) value;
		for (Object e : coll) {
			if (e != null && (! StringUtils.isBlank(String.valueOf(e)))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Shared multi-value resolver: a blank string yields null, collections are resolved element by
	 * element, and other values are resolved whole or split, with splitFirst choosing which comes
	 * first.
	 */
	public <T> List<T> tryToResolve(Object value, final Function<Object, List<T>> resolver, final boolean splitFirst) {
		if (value instanceof String) {
			if (StringUtils.isBlank((String) value)) {
				return null;
			}
		}
		List<T> result = null;
		Function<Object, List<T>> subresolver = new Function<Object, List<T>>() {

			@Override
			public List<T> apply(Object input) {
				if (!splitFirst) {
					List<T> resolved = resolver.apply(input);
					if (!CollectionUtils.isEmpty(resolved)) { return resolved; }
				}
				// With splitFirst true the value is never resolved whole before splitting;
				// unsplittable values still reach the resolver inside tryWithSplit.
				return tryWithSplit(input, resolver);
			}
		};
		// collections are resolved element by element, other values are
		// resolved as is or split by comma or semicolon
		result = expandCollection(value, subresolver);
		// A collection whose elements all fail falls through and is passed to the subresolver as a
		// whole.
		if (result != null) {
			return result;
		}
		result = subresolver.apply(value);
		return result;
	}

	/**
	 * Commas are tried before semicolons, e.g. "a;b,c" splits into "a;b" and "c", and the
	 * recursive call later splits "a;b" at the semicolon if it does not resolve whole.
	 */
	private <T> List<T> tryWithSplit(Object value, Function<Object, List<T>> resolver) {
		String separators = ",;";
		for (char sep : separators.toCharArray()) {
			List<String> split = splitAtSeparator(value, "" + sep);
			if (split != null) {
				return tryToResolve(split, resolver, false);
			}
		}
		return resolver.apply(value);
	}

	/**
	 * Returns the parts only when the quote-stripped string splits into at least two; parts are
	 * not trimmed, so resolvers must trim them.
	 */
	protected List<String> splitAtSeparator(Object value, String separator) {
		if (value instanceof String) {
			CharMatcher matcher = CharMatcher.anyOf(separator);
			String strVal = (String) value;
			strVal = cutLeadingTrailingQuotes(strVal);
			// cut leading and trailing quotes first, so if the value is a
			// single quoted then it will not split
			if (matcher.matchesAnyOf(strVal)) {
				List<String> split = Lists.newArrayList(Splitter.on(matcher).split(strVal));
				if (split.size() > 1) {
					return split;
				}
			}
		}
		return null;
	}

	/**
	 * Returns null for a non-collection or when no element resolves, letting the caller try the
	 * whole value instead.
	 */
	private <T> List<T> expandCollection(Object value, Function<Object, List<T>> callee) {
		if (!(value instanceof Collection<?>)) {
			return null;
		}
		List<T> result = new ArrayList<T>();
		if (logger.isDebugEnabled()) {
			logger.debug("Processing collection:" + callee + " for " + value);
		}
		for (Object val : (Collection<?>) value) {
			List<T> subresult = callee.apply(val);
			if (!CollectionUtils.isEmpty(subresult)) {
				result.addAll(subresult);
			}
		}
		return result.isEmpty() ? null : result;
	}

	/**
	 * Each token is tried as an entity reference, then a user, then a bracketed project role in
	 * the current locale and in English, and finally as bracketed group references.
	 */
	private List<NamedDto> getUsersOrRoles(UserDto user, Object value, TrackerDto _tracker) {
		List<NamedDto> usersOrRoles = new ArrayList<NamedDto>();
		String name = getStrValueOfImportData(value);
		if (StringUtils.isBlank(name)) {
			return null;
		}

		// Without a tracker project no roles are available, so bracketed role names cannot match.
		Set<RoleDto> roles = Collections.emptySet();
		if (_tracker != null && _tracker.getProject() != null && _tracker.getProject().getId() != null) {
			ProjectDto project = _tracker.getProject();
			roles = this.projectManager.getRolesInProject(project);
		}

		if (value != null) {
			String token = String.valueOf(value);
			ReferableDto userOrRole = entityReferenceResolver.resolve(user, token);
			if (userOrRole == null) {
				userOrRole = getUser(token, null);
			}
			if (userOrRole == null) {
				userOrRole = getRole(user, token, roles, this.currentLocale);
				// A non-English locale gets a second role lookup with English role labels.
				if (userOrRole == null && (!isEnglishLocale(currentLocale))) {
					userOrRole = getRole(user, token, roles, Locale.ENGLISH);
				}
			}
			if (userOrRole != null) {
				usersOrRoles.add((NamedDto) userOrRole);
			}
			if (userOrRole == null) {
				// Groups are consulted only when no single user or role matched the whole token.
				List<ReferableDto> groups = getGroups(user, token);
				if (!groups.isEmpty()) {
					for (ReferableDto group : groups) {
						if (group instanceof NamedDto) {
							usersOrRoles.add((NamedDto) group);
						}
					}
				}
			}
		}
		return usersOrRoles.isEmpty() ? null : usersOrRoles;
	}

	/**
	 * Resolves every bracketed part of the token in turn, e.g. "[A] x [B]" resolves "[A]" and then
	 * "[B]"; unresolvable parts are skipped and the loop ends when no bracket pair is left.
	 */
	private List<ReferableDto> getGroups(UserDto user, String token) {
		List<ReferableDto> result = new ArrayList<>();
		if (StringUtils.isEmpty(token)) { return result; }
		while (true) {
			String ref = StringUtils.substringBetween(token, "[", "]");
			if (ref == null) { return result; }
			ref = "[" + ref + "]";
			// Removing every occurrence of the found reference guarantees progress, so the loop
			// cannot revisit the same pair.
			token = StringUtils.remove(token, ref);
			ReferableDto refResolved = entityReferenceResolver.resolve(user, ref);
			if (refResolved != null) {
				result.add(refResolved);
			}
		}
	}

	/**
	 * Returns the role whose name, or translated name, is given in brackets by the token.
	 *
	 * @param _roles
	 *            list of roles
	 * @return role instance or null if no such role found.
	 */
	private ReferableDto getRole(UserDto user, final String token, final Set<RoleDto> _roles, Locale locale) {
		// Only a fully bracketed token is a role; its trimmed inner name is compared, ignoring
		// case, with each role name and with the label under "role.<name>.label".
		String str = StringUtils.trimToEmpty(token);
		if (str.startsWith("[") && str.endsWith("]")) {
			String roleName = str.substring(1, str.length() - 1).trim();
			if (StringUtils.isBlank(roleName)) { return null; }
			for (final RoleDto role : _roles) {
				if (roleName.equalsIgnoreCase(role.getName())) {
					return role;
				}
				if (locale != null) { // translate and compare...
					String translatedRoleName = getText(locale, "role." + role.getName() + ".label", role.getName()).trim();
					if (roleName.equalsIgnoreCase(translatedRoleName)) {
						return role;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Compares language codes only, so any English country variant counts as English.
	 */
	private static boolean isEnglishLocale(Locale locale) {
		return Locale.ENGLISH.getLanguage().equals(locale.getLanguage());
	}

	/**
	 * Returns the localized text for the given key
	 */
	private String getText(Locale locale, String key, String text, Object... args) {
		return this.trackerManager.getText(locale, key, text, args);
	}

	/**
	 * Scans only options stored under Integer keys, matching first the internal name and then the
	 * label under "tracker.choice.<name>.label"; without a locale it looks the name up by
	 * lowercase key.
	 */
	private TrackerChoiceOptionDto getChoiceOption(Map<Object, TrackerChoiceOptionDto> choices, String name, Locale locale) {
		TrackerChoiceOptionDto result = null;
		if (choices != null && choices.size() > 0 && name != null) {
			if (locale != null) {
				for (final Map.Entry<Object, TrackerChoiceOptionDto> choice : choices.entrySet()) {
					if (choice.getKey() instanceof Integer) {
						TrackerChoiceOptionDto option = choice.getValue();

						// check for internal name
						if (StringUtils.equalsIgnoreCase(name, option.getName())) {
							result = option;
							break;
						}

						// or for localized name
						String localizedName = getText(locale, "tracker.choice." + option.getName() + ".label", option.getName());
						if (StringUtils.equalsIgnoreCase(name, localizedName)) {
							result = option;
							break;
						}
					}
				}
			} else {
				result = choices.get(name.toLowerCase());
			}
		}
		// A non-English locale gets one more pass with English labels; the English pass does not
		// recurse again.
		if (result == null && (!isEnglishLocale(locale))) {
			result = getChoiceOption(choices, name, Locale.ENGLISH);
		}

		return result;
	}

    /**
     * Dispatches to integer or decimal parsing; integer results are truncated from the decimal
     * parse.
     */
    private Number getNumber(String format, Object data, boolean asInteger) throws ParseException {
        if (asInteger) {
            return getInteger(format, data);
        } else {
            return getDecimal(format, data);
        }
    }

    /**
     * Reads a cell of the spreadsheet and converts it to integer
     *
     * @param format
     *            number format
     * @param data
     *            cell data
     */
    private Integer getInteger(String format, Object data) throws ParseException {
        // Integers pass through; other values are parsed as decimals and truncated toward zero,
        // e.g. "3.9" gives 3 and "-2.5" gives -2.
        if (data == null) {
            return null;
        }
        if (data instanceof Integer) {
            return (Integer) data;
        }

        Double d = getDecimal(format, data);
        if (d != null) {
            return d.intValue();
        }

        String n = data.toString();
        if (StringUtils.isBlank(n)) {
            return null;
        }
        return Integer.valueOf(n.trim());
    }

    /**
     * Reads a cell of the spreadsheet and converts it to decimal. Separator characters are taken into account.
     *
     * @param format
     *            number format
     * @param data
     *            cell data
     */
    public static Double getDecimal(String format, Object data) throws ParseException {
        if (data == null) {
            return null;
        }
        // Spreadsheet numeric cells usually arrive as Number and skip text parsing entirely.
        if (data instanceof Number) {
            return ((Number) data).doubleValue();
        }

        String n = data.toString();
        if (StringUtils.isBlank(n)) {
            return null;
        }
        // The format string is used as a language code, e.g. "de" reads "1.234,5" as 1234.5 while
        // "en" reads "1,234.5" the same way.
        Locale locale = new Locale(format);
        NumberFormat nr_fmt = NumberFormat.getInstance(locale);
        Double num = null;
        try {
            // NumberFormat.parse stops at the first character it cannot use, so "12abc" gives 12;
            // only text with no leading number throws.
            Number number = nr_fmt.parse(n.trim());
            num = new Double(number.doubleValue());
        } catch (ParseException ex) {
            throw ex;
        }
        return num;
    }

	/**
	 * Uses this setter's date pattern, time zone and locale.
	 */
	private Date getDateTime(Object data) throws ParseException {
		return getDateTime(data, this._dateFormat, this.timeZone, this.currentLocale);
	}

	/**
	 * Tries to parse different date formats, with a valid time portion
	 */
	public static Date getDateTime(Object data, String _dateFormat, TimeZone _timeZone, Locale _locale) throws ParseException {
		Date date;

		if (data == null) {
            return null;
        }
		if (data instanceof Date) {
            return (Date) data;
        }
		String dateStr = data.toString();
		if (StringUtils.isBlank(dateStr)) {
            return null;
        }

		// cutting away quotations characters, if still present
		dateStr = StringUtils.removeEnd(StringUtils.removeStart(dateStr, "\""), "\"");
		dateStr = StringUtils.removeEnd(StringUtils.removeStart(dateStr, "'"), "'");

		_dateFormat = _dateFormat.trim();
		// adding the time portion to the date format
		String dateTimeFormatPattern = _dateFormat + " H:m";
		// Two colons in the text mean a seconds field, e.g. "14:30:05" extends the pattern to
		// "<format> H:m:s", while "14:30" keeps "<format> H:m".
		int off1 = dateStr.indexOf(':');
		int off2 = dateStr.lastIndexOf(':');
		if (off1 != off2) {
			dateTimeFormatPattern += ":s";
		}
		FastDateFormat parseDatetimeFormat = FastDateFormat.getInstance(dateTimeFormatPattern, _timeZone, _locale);
		// The plain form pattern covers date-only text.
		FastDateFormat parseDateFormat = FastDateFormat.getInstance(_dateFormat, _timeZone, _locale);
		// Text longer than 10 characters is also tried as ISO date with time, shorter text as ISO
		// date only.
		String datePattern = dateStr.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd";
		FastDateFormat parseDateFormat2 = FastDateFormat.getInstance(datePattern, _timeZone, _locale);

		date = tryParsingDate(dateStr, Arrays.asList(parseDatetimeFormat, parseDateFormat, parseDateFormat2));

		return date;
	}

	/**
	 * The first format that parses wins; if all fail, the first failure is rethrown when it is a
	 * ParseException, or replaced by a ParseException at offset 0.
	 */
	private static Date tryParsingDate(String dateString, final List<FastDateFormat> formats) throws ParseException {
		if (StringUtils.isBlank(dateString)) {
			return null;
		}
		Date date = null;
		Throwable exceptionToThrow = null;
		for (FastDateFormat df : formats) {
			try {
				if (logger.isDebugEnabled()) {
					logger.debug("Parsing date: <" + dateString + "> using format: <" + df.getPattern() + ">");
				}
				date = df.parse(dateString);
				if (date != null) {
					return date;
				}
			} catch (Throwable ex) {
				if (logger.isDebugEnabled()) {
					logger.debug("Cannot parse <" + dateString + "> as date with format <" + df.getPattern() + "> ;" + ex.getMessage(), ex);
				}
				if (exceptionToThrow == null) {
					exceptionToThrow = ex;
				}
			}
		}
		if (date == null && exceptionToThrow != null) {
			Throwables.propagateIfInstanceOf(exceptionToThrow, ParseException.class);
			throw new ParseException(dateString, 0);
		}
		return date;
	}

	/**
	 * Returns the preview.
	 *
	 * @return the preview
	 */
	public boolean isPreview() {
	    return this.preview;
	}

	/**
	 * @param preview the preview to set
	 */
	public DefaultValueSetter setPreview(boolean preview) {
	    this.preview = preview;
	    return this;
	}

}
