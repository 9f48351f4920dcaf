/*
 * Defines the fixed set of status filters for tracker items, each pairing flags an item must carry
 * with flags it must not carry. An option works as both a Guava and a Commons Collections
 * predicate, the latter delegating to the former. Options can be looked up by id or by name, and
 * decode combines both lookups for string input. Every option excludes Deleted items.
 */
package com.oblavel.codebeamer.controller;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * An option that can be used to filter tracker items based on the TrackerItemDto.Flag-s.
 *
 */
public class TrackerItemFlagsOption extends ReadOnlyNamedDto implements Predicate<TrackerItemDto>, org.apache.commons.collections.Predicate {

	/**
	 * Ids are not in list order, for example Pending has id 8 and sits third. All nine options
	 * pass true for all, and Successful and Unsuccessful differ only in whether Successful is
	 * included or excluded.
	 */
	public static final List<TrackerItemFlagsOption> LIST = Collections.unmodifiableList(Arrays.asList(
			new TrackerItemFlagsOption(0, "Any status", EnumSet.noneOf(TrackerItemDto.Flag.class), true, EnumSet.of(TrackerItemDto.Flag.Deleted)),
			new TrackerItemFlagsOption(1, "Open", EnumSet.noneOf(TrackerItemDto.Flag.class), true, EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed)),
			new TrackerItemFlagsOption(8, "Pending", EnumSet.noneOf(TrackerItemDto.Flag.class), true, EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved, TrackerItemDto.Flag.InProgress)),
			new TrackerItemFlagsOption(7, "InProgress", EnumSet.of(TrackerItemDto.Flag.InProgress), true, EnumSet.of(TrackerItemDto.Flag.Deleted)),
			new TrackerItemFlagsOption(3, "Resolved", EnumSet.of(TrackerItemDto.Flag.Resolved), true, EnumSet.of(TrackerItemDto.Flag.Deleted)),
			new TrackerItemFlagsOption(2, "Closed", EnumSet.of(TrackerItemDto.Flag.Closed), true, EnumSet.of(TrackerItemDto.Flag.Deleted)),
			new TrackerItemFlagsOption(5, "Unresolved", EnumSet.noneOf(TrackerItemDto.Flag.class), true, EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Closed, TrackerItemDto.Flag.Resolved)),
			new TrackerItemFlagsOption(4, "Successful", EnumSet.of(TrackerItemDto.Flag.Resolved, TrackerItemDto.Flag.Successful), true, EnumSet.of(TrackerItemDto.Flag.Deleted)),
			new TrackerItemFlagsOption(6, "Unsuccessful", EnumSet.of(TrackerItemDto.Flag.Resolved), true, EnumSet.of(TrackerItemDto.Flag.Deleted, TrackerItemDto.Flag.Successful))
	));

	/**
	 * Both lookup maps are built once from LIST and wrapped read-only, so decode always searches
	 * the same nine options.
	 */
	public static final Map<Integer,TrackerItemFlagsOption> FLAGS_BY_ID = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(LIST));
	public static final Map<String,TrackerItemFlagsOption> FLAGS_BY_NAME = Collections.unmodifiableMap(NamedDto.createLookupMap(LIST));

	private Set<TrackerItemDto.Flag> includes;
	private Set<TrackerItemDto.Flag> excludes;
	private boolean all;

	public TrackerItemFlagsOption(int id, String name, Set<TrackerItemDto.Flag> includes, boolean all, Set<TrackerItemDto.Flag> excludes) {
		super(Integer.valueOf(id), name);
		// Wrapped read-only, so the getters below cannot be used to change an option's flags.
		this.includes = Collections.unmodifiableSet(includes);
		this.excludes = Collections.unmodifiableSet(excludes);
		this.all = all;
	}

	public Set<TrackerItemDto.Flag> getIncludes() {
		return includes;
	}

	public Set<TrackerItemDto.Flag> getExcludes() {
		return excludes;
	}

	public boolean isAll() {
		return all;
	}

	@Override
	public boolean apply(TrackerItemDto item) {
		// An empty include set accepts any item; otherwise checkFlags decides, using this option's
		// all setting. The exclusion test calls checkFlags with false and negates it, so for Open,
		// which has no includes, the result rests only on the check against Deleted and Closed.
		return (includes.size() == 0 || TrackerItemFlagHandler.checkFlags(item, includes, all)) &&
				(excludes.size() == 0 || !TrackerItemFlagHandler.checkFlags(item, excludes, false));
	}

	@Override
	public boolean evaluate(Object object) {
		// Anything that is not a TrackerItemDto, null included, is rejected.
		return object instanceof TrackerItemDto ? apply((TrackerItemDto)object) : false;
	}

	/**
	 * Convert the name or id string to a TrackerItemFlagsOption
	 */
	public static TrackerItemFlagsOption decode(String option) {
		TrackerItemFlagsOption result = null;
		// Blank or null input yields null; otherwise the trimmed text is tried as a name first, so
		// " Closed " finds Closed.
		if ((option = StringUtils.trimToNull(option)) != null) {
			if ((result = FLAGS_BY_NAME.get(option)) == null) {
				try {
					// Only if no name matches is the text parsed as an id: "3" gives Resolved and
					// "9" gives null. Text like "abc" throws NumberFormatException, which is
					// swallowed, so null is returned.
					result = FLAGS_BY_ID.get(Integer.valueOf(option));
				} catch (NumberFormatException nfe) { //-- ignore
				}
			}
		}
		
		return result;
	}
	
}
