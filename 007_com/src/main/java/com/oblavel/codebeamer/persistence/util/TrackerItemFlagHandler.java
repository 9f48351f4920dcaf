/*
 * Converts sets of tracker item flags to and from int and string forms through the inherited
 * encode/decode helpers, and edits the int flag word stored on a TrackerItemDto. Each mutator
 * reads item.getFlags(), combines bits and writes the result back with setFlags, doing nothing for
 * a null item or flag argument. One overload instead rebuilds the choice-field flag bits from the
 * item's current choice values, using the field-to-bit map in TrackerLayoutLabelDto.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

/**
 * Gets, sets, clears and checks tracker item flags.
 */
public class TrackerItemFlagHandler extends EnumSetHandler<TrackerItemDto.Flag> {
	public TrackerItemFlagHandler() {
		super(TrackerItemDto.Flag.class);
	}

	public static int encodeFlags(Set<TrackerItemDto.Flag> flags) {
		return (int)encode(flags);
	}

	public static String encodeFlags(Set<TrackerItemDto.Flag> flags, boolean asString) {
		return encode(flags, asString);
	}

	public static EnumSet<TrackerItemDto.Flag> decodeFlags(String asString) {
		return decode(TrackerItemDto.Flag.class, asString);
	}

	public static EnumSet<TrackerItemDto.Flag> decodeFlags(int flags) {
		return decode(TrackerItemDto.Flag.class, flags);
	}

	public static EnumSet<TrackerItemDto.Flag> decodeFlags(TrackerItemDto item) {
		// A null item is decoded as the flag word 0.
		return decode(TrackerItemDto.Flag.class, (item != null) ? item.getFlags() : 0L);
	}

	public static String flagsToString(TrackerItemDto item) {
		// Returns "" for a null item or one with no flags set.
		return item != null && item.getFlags() != 0 ? encodeFlags(decodeFlags(item), true) : "";
	}

	/** Sets the item flags defined by the choice options of the flag-carrying choice fields. */
	public static void setFlags(TrackerItemDto item) {
		if (item != null) {
			int flags = item.getFlags();

			// clear all choice field flags first
			for (Integer f : TrackerLayoutLabelDto.choiceFieldFlags.values()) {
				flags &= ~f;
			}

			Object value;

			for (Map.Entry<Integer, Integer> field : TrackerLayoutLabelDto.choiceFieldFlags.entrySet()) {
				value = TrackerLayoutLabelDto.getValue(item, field.getKey());

				if (value instanceof TrackerChoiceOptionDto) {
					// Only the field's own bits are taken from the option, e.g. field mask 4 and
					// option flags 6 add just 4.
					flags |= (((TrackerChoiceOptionDto)value).getFlags() & field.getValue());
				}
				else
				if (value instanceof Collection<?>) {
					for (Object o : (Collection<?>)value) {
						if (o instanceof TrackerChoiceOptionDto) {
							flags |= (((TrackerChoiceOptionDto)o).getFlags() & field.getValue());
						}
					}
				}
			}

			item.setFlags(flags);
		}
	}

	public static void setFlag(TrackerItemDto item, TrackerItemDto.Flag flag) {
		if (item != null && flag != null) {
			item.setFlags(flag.set(item.getFlags()));
		}
	}

	public static void setFlags(TrackerItemDto item, Set<TrackerItemDto.Flag> flags) {
		// An empty set is a no-op; otherwise bits are only added, never removed.
		if (item != null && flags != null && flags.size() > 0) {
			item.setFlags(item.getFlags() | encodeFlags(flags));
		}
	}

	public static void clearFlag(TrackerItemDto item, TrackerItemDto.Flag flag) {
		if (item != null && flag != null) {
			item.setFlags(flag.clear(item.getFlags()));
		}
	}

	public static void clearFlags(TrackerItemDto item, Set<TrackerItemDto.Flag> flags) {
		if (item != null && flags != null && flags.size() > 0) {
			item.setFlags(item.getFlags() & ~encodeFlags(flags));
		}
	}

	public static void setFlag(TrackerItemDto item, TrackerItemDto.Flag flag, boolean xAnd) {
		if (item != null && flag != null) {
			item.setFlags(flag.set(item.getFlags(), xAnd));
		}
	}

	public static void setFlags(TrackerItemDto item, Set<TrackerItemDto.Flag> flags, boolean xAnd) {
		// True adds the given flags and false removes them.
		if (xAnd) {
			setFlags(item, flags);
		} else {
			clearFlags(item, flags);
		}
	}

	public static boolean checkFlag(TrackerItemDto item, TrackerItemDto.Flag flag) {
		return (item != null && flag != null) ? flag.check(item.getFlags()) : false;
	}

	public static boolean checkFlags(TrackerItemDto item, Set<TrackerItemDto.Flag> flags, boolean all) {
		if (item != null && flags != null && flags.size() > 0) {
			int bits = encodeFlags(flags);
			int diff = item.getFlags() & bits;

			// With bits 0b101 and item flags 0b100, diff is 0b100: all gives false, any gives
			// true.
			return all ? (diff == bits) : (diff != 0);
		}

		// An empty or null flag set yields false even when all is requested.
		return false;
	}
}
