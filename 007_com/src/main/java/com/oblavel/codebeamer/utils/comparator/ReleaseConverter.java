package com.oblavel.codebeamer.utils.comparator;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;

import com.google.common.base.Function;

/**
 * Describes a release (version) for the log of {@link ComparatorIntegrityChecker}.
 */
public class ReleaseConverter implements Function<TrackerItemDto, String> {

	@Override
	public String apply(TrackerItemDto release) {
		if (release == null) {
			return "null";
		}
		// A missing parent shows as parent=null. Other values are printed as their getters return
		// them.
		return "Release[id=" + release.getId() + ", name=" + release.getName()
				+ ", parent=" + (release.getParent() != null ? release.getParent().getId() : null) + ", endDate=" + release.getEndDate() + "]";
	}
}
