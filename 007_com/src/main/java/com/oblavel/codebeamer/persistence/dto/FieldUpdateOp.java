package com.oblavel.codebeamer.persistence.dto;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The operations a field update applies to the current value of a field. The ordinal is stored
 * (in the flags of a field update), so only append new operations.
 */
public enum FieldUpdateOp {
	/** Set the new value as is. */
	Set(null),
	/** Clear the value. */
	Clear(null),
	/** Append the new text to the current text. */
	Append(textTypes()),
	/** Put the new text in front of the current text. */
	Prepend(textTypes()),
	/** Add the new number (or duration) to the current one. */
	Increase(numberTypes()),
	/** Subtract the new number (or duration) from the current one. */
	Decrease(numberTypes()),
	/** Add the new values to the current values. */
	Add(listTypes()),
	/** Remove the new values from the current values. */
	Remove(listTypes()),
	/** Keep only those current values that are also new values. */
	Retain(listTypes());

	/**
	 * Null for Set and Clear, which apply to every field type.
	 */
	private final Set<Integer> applicableTypes;

	FieldUpdateOp(Set<Integer> applicableTypes) {
		this.applicableTypes = applicableTypes;
	}

	private static Set<Integer> types(Integer... types) {
		// Each constant gets its own unmodifiable set; LinkedHashSet keeps the listed order.
		return Collections.unmodifiableSet(new LinkedHashSet<Integer>(Arrays.asList(types)));
	}

	private static Set<Integer> textTypes() {
		return types(TrackerLayoutLabelDto.TEXT, TrackerLayoutLabelDto.WIKITEXT);
	}

	private static Set<Integer> numberTypes() {
		return types(TrackerLayoutLabelDto.INTEGER, TrackerLayoutLabelDto.DECIMAL, TrackerLayoutLabelDto.DURATION);
	}

	private static Set<Integer> listTypes() {
		return types(TrackerLayoutLabelDto.PRINCIPAL, TrackerLayoutLabelDto.CHOICE, TrackerLayoutLabelDto.REFERENCE,
				TrackerLayoutLabelDto.LANGUAGE, TrackerLayoutLabelDto.COUNTRY);
	}

	/**
	 * @return the field (input) types this operation applies to, or null if it applies to all
	 */
	public Set<Integer> getApplicableTypes() {
		return applicableTypes;
	}

	/**
	 * @return whether this operation can be applied to the given field
	 */
	public boolean apply(TrackerLayoutLabelDto field) {
		// A null field never qualifies; the input type is boxed to look it up.
		return field != null && (applicableTypes == null || applicableTypes.contains(Integer.valueOf(field.getInputType())));
	}

	/**
	 * @return the operation with the given ordinal; null gives {@link #Set}
	 * @throws ArrayIndexOutOfBoundsException for an unknown ordinal
	 */
	public static FieldUpdateOp valueOf(Integer ordinal) {
		// The ordinal indexes values(), so reordering or inserting constants changes what stored
		// flags mean: flags 2 gives Append. A negative or too large ordinal throws.
		return ordinal != null ? values()[ordinal.intValue()] : Set;
	}

	/**
	 * @return the operation of the given field update (stored in its flags)
	 */
	public static FieldUpdateOp valueOf(TrackerLayoutLabelDto update) {
		// A null update or null flags gives Set.
		return valueOf(update != null ? update.getFlags() : null);
	}

	/**
	 * @return whether the given field update clears the field
	 */
	public static boolean isClear(TrackerLayoutLabelDto update) {
		// A null update counts as Set, so never as Clear.
		return valueOf(update) == Clear;
	}
}
