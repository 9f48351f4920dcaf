package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyNamedDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

/**
 * A built-in option for filtering tracker items by their flags.
 */
public class TrackerItemFlagsOption extends ReadOnlyNamedDto {
	
	/**
	 * Ids are not in list order. Lookups by id or by name go through FLAGS_BY_ID and
	 * FLAGS_BY_NAME. Every option excludes Deleted items.
	 */
	public static final List<TrackerItemFlagsOption> LIST = Collections.unmodifiableList(Arrays.asList(
			new TrackerItemFlagsOption(0, "Any status",   EnumSet.noneOf(TrackerItemDto.Flag.class), true, EnumSet.of(Flag.Deleted)),
			new TrackerItemFlagsOption(1, "Open",         EnumSet.noneOf(TrackerItemDto.Flag.class), true, EnumSet.of(Flag.Deleted, Flag.Closed)),
			new TrackerItemFlagsOption(3, "Resolved",     EnumSet.of(Flag.Closed, Flag.Resolved),  false, EnumSet.of(Flag.Deleted)),
			new TrackerItemFlagsOption(2, "Closed",       EnumSet.of(Flag.Closed),                  true, EnumSet.of(Flag.Deleted)),
			new TrackerItemFlagsOption(5, "Unresolved",   EnumSet.noneOf(TrackerItemDto.Flag.class), true, EnumSet.of(Flag.Deleted, Flag.Closed, Flag.Resolved)),
			new TrackerItemFlagsOption(4, "Successful",   EnumSet.of(Flag.Successful), true, EnumSet.of(Flag.Deleted)),
			new TrackerItemFlagsOption(6, "Unsuccessful", EnumSet.of(Flag.Closed, Flag.Resolved),  false, EnumSet.of(Flag.Deleted, Flag.Successful))
	));
	
	/**
	 * Options by integer id.
	 */
	public static final Map<Integer, TrackerItemFlagsOption> FLAGS_BY_ID = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(LIST));

	/**
	 * Options by name.
	 */
	public static final Map<String, TrackerItemFlagsOption> FLAGS_BY_NAME = Collections.unmodifiableMap(NamedDto.createLookupMap(LIST));

	/** The flags that need to be set for a tracker item to match. */
	private Set<TrackerItemDto.Flag> includes; 

	/** The flags that must not be set for a tracker item to match. */
	private Set<TrackerItemDto.Flag> excludes;
	
	private boolean all;
	
	public TrackerItemFlagsOption(final int id, final String name,
		final Set<Flag> includes, final boolean all, final Set<Flag> excludes
	) {
		super(id, name);
		// The given sets are wrapped read-only, not copied. Changes made later by the caller still
		// show through.
		this.includes = Collections.unmodifiableSet(includes);
		this.excludes = Collections.unmodifiableSet(excludes);
		this.all      = all;
	}

	/**
	 * The flags that need to be set for a tracker item to match.
	 */
	public Set<TrackerItemDto.Flag> getIncludes() {
		return includes;
	}

	/**
	 * The flags that must not be set for a tracker item to match.
	 */
	public Set<TrackerItemDto.Flag> getExcludes() {
		return excludes;
	}
	
	public boolean isAll() {
		return all;
	}

	/**
	 * Finds an option either by its name or by its integer id.
	 * 
	 * @param option an option name or an integer value
	 * @return the corresponding option or null if the option is not valid
	 */
	public static TrackerItemFlagsOption decode(String option) {
		TrackerItemFlagsOption result = null;
		// Blank or null input returns null. Names are tried first and then integer ids, so "1"
		// gives "Open". An unknown id or a non-numeric unknown name gives null.
		if ((option = StringUtils.trimToNull(option)) != null) {
			if ((result = FLAGS_BY_NAME.get(option)) == null) {
				try {
					result = FLAGS_BY_ID.get(Integer.valueOf(option));
				} catch (NumberFormatException ignored) { }
			}
		}

		return result;
	}
	
}
