/*
 * Reads and writes the Flag bits held as an int on tracker items, delegating bit encoding to
 * EnumSetHandler. Most methods are wrappers that accept null: they set, clear or test bits by
 * combining the item's current flags with a mask built from one Flag or a set of Flags. setFlags
 * with only an item instead recomputes the bits owned by choice fields from the options currently
 * selected on the item.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;

public class TrackerItemFlagHandler extends EnumSetHandler<Flag> {

	public TrackerItemFlagHandler() {
		super(Flag.class);
	}

	public static int encode(final Set<Flag> flags) {
		return (int) EnumSetHandler.encode(flags);
	}

	public static String encode(final Set<Flag> flags, final boolean sorted){
		return EnumSetHandler.encode(flags, sorted);
	}

	public static EnumSet<Flag> decode(final String flags){
		return decode(Flag.class, flags);
	}

	public static EnumSet<Flag> decode(final int flags){
		return decode(Flag.class, flags);
	}

	public static EnumSet<Flag> decodeFlags(final TrackerItemDto item){
		return decode(Flag.class, item != null ? item.getFlags() : 0L);
	}

	public static String flagsToString(final TrackerItemDto item){
		// Gives an empty string when no flags are set; otherwise uses the sorted encoding, so
		// equal flag sets produce equal strings.
		return (item == null || item.getFlags() == 0) ? "" : encode(decodeFlags(item), true);
	}

	/**
	 * Clears every bit named in any choice field mask, then ORs back each selected option's flags
	 * limited to its field's mask. For example, mask 0110, item flags 0111 and option flags 0100
	 * give 0001 after clearing and 0101 at the end. Bits outside all masks are kept.
	 */
	public static void setFlags(final TrackerItemDto item){
		if (item != null) {
			int flags = item.getFlags();

			for (final Integer mask : TrackerLayoutLabelDto.choiceFieldFlags.values()) {
				flags &= ~mask.intValue();
			}

			for (final Map.Entry<Integer, Integer> field : TrackerLayoutLabelDto.choiceFieldFlags.entrySet()) {
				final Object value = TrackerLayoutLabelDto.getValue(item, field.getKey().intValue());

				// The field value may be a single option or a collection of them; any other value
				// contributes no bits.
				if (value instanceof TrackerChoiceOptionDto) {
					flags |= ((TrackerChoiceOptionDto)value).getFlags() & field.getValue().intValue();
				} else if (value instanceof Collection) {
					for (final Object object : (Collection<?>)value) {
						if (object instanceof TrackerChoiceOptionDto) {
							flags |= ((TrackerChoiceOptionDto)object).getFlags() & field.getValue().intValue();
						}
					}
				}
			}

			item.setFlags(flags);
		}
	}

	public static void setFlag(final TrackerItemDto item, final Flag flag){
		if (item != null && flag != null) {
			item.setFlags(flag.set(item.getFlags()));
		}
	}

	public static void setFlags(final TrackerItemDto item, final Set<Flag> flags){
		if (item != null && flags != null && flags.size() > 0) {
			// A null or empty set leaves the flags unchanged.
			item.setFlags(item.getFlags() | encode(flags));
		}
	}

	public static void clearFlag(final TrackerItemDto item, final Flag flag){
		if (item != null && flag != null) {
			item.setFlags(flag.clear(item.getFlags()));
		}
	}

	public static void clearFlags(final TrackerItemDto item, final Set<Flag> flags){
		if (item != null && flags != null && flags.size() > 0) {
			// Clears only the bits of the given set.
			item.setFlags(item.getFlags() & ~encode(flags));
		}
	}

	public static void setFlag(final TrackerItemDto item, final Flag flag, final boolean set){
		if (item != null && flag != null) {
			item.setFlags(flag.set(item.getFlags(), set));
		}
	}

	public static void setFlags(final TrackerItemDto item, final Set<Flag> flags, final boolean set){
		if (set) {
			setFlags(item, flags);
		} else {
			clearFlags(item, flags);
		}
	}

	public static boolean checkFlag(final TrackerItemDto item, final Flag flag) {
		return item != null && flag != null && flag.check(item.getFlags());
	}

	/**
	 * In strict mode every given flag must be set; otherwise one is enough. For example, with
	 * {A,B} and only A on the item, strict gives false and non-strict gives true. A null item or
	 * an empty set gives false.
	 */
	public static boolean checkFlags(final TrackerItemDto item, final Set<Flag> flags, boolean strict) {
		if (item != null && flags != null && flags.size() > 0) {
			final int bits = encode(flags);
			final int diff = bits & item.getFlags();
			return (strict) ? (diff == bits) : (diff != 0);
		}

        return false;
	}

}
