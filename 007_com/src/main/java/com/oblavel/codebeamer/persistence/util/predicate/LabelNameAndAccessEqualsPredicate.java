package com.oblavel.codebeamer.persistence.util.predicate;

import com.oblavel.codebeamer.persistence.dto.LabelDto;

import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;

/**
 * Matches the labels with the same name and the same access (private or public) as the given
 * label.
 */
public class LabelNameAndAccessEqualsPredicate implements Predicate {

	private final LabelDto label;

	public LabelNameAndAccessEqualsPredicate(LabelDto label) {
		// The label must not be null, because evaluate reads it for every object.
		this.label = label;
	}

	@Override
	public boolean evaluate(Object object) {
		if (object instanceof LabelDto) {
			LabelDto other = (LabelDto) object;
			// Names compare case-sensitively and null-safe, so two labels without a name match
			// when their access matches.
			return StringUtils.equals(label.getName(), other.getName()) && label.isPrivateLabel() == other.isPrivateLabel();
		}
		return false;
	}
}
