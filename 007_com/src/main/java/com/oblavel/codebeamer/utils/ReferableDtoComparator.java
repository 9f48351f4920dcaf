/*
 * Orders referable DTOs for sorting. Tracker items always sort before any other kind and among
 * themselves follow their tracker type's position in a fixed list, then descending id; two
 * artifacts follow their type id's position in a list, then descending id; any other pair follows
 * the first class in a class list that each object is an instance of. A value missing from a list
 * gets index -1 and so sorts ahead of every listed one.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Comparator for ReferableDtos
 */
public class ReferableDtoComparator implements Comparator<ReferableDto> {

	/**
	 * The position in this list is the sort rank of a tracker type.
	 */
	private final List<TrackerTypeDto> trackerOrdering = Arrays.asList(
			TrackerTypeDto.REQUIREMENT,
			TrackerTypeDto.USERSTORY,
			TrackerTypeDto.TASK,
			TrackerTypeDto.CHANGE,
			TrackerTypeDto.BUG,
			TrackerTypeDto.RELEASE,
			TrackerTypeDto.TESTSET,
			TrackerTypeDto.TESTCASE,
			TrackerTypeDto.TESTCONF,
			TrackerTypeDto.TESTRUN,
			TrackerTypeDto.COMPONENT,
			TrackerTypeDto.CONTACT,
			TrackerTypeDto.WORKLOG
	);
	private final List<? extends Class<? extends NamedDto>> dtoOrdering = Arrays.asList(
			ArtifactDto.class,
			ProjectDto.class,
			UserDto.class
	);
	// artifact type ids in sort order
	private final List<Integer> artifactOrdering = Arrays.asList(
			16,
			8,
			2,
			1,
			20
	);

	@Override
	public int compare(ReferableDto item1, ReferableDto item2) {
		if(item1 instanceof TrackerItemDto || item2 instanceof TrackerItemDto) {
			if(item1 instanceof TrackerItemDto && item2 instanceof TrackerItemDto) {
				TrackerItemDto d1 = (TrackerItemDto) item1;
				TrackerItemDto d2 = (TrackerItemDto) item2;
                int index1 = trackerOrdering.indexOf(d1.getTracker().getType());
                int index2 = trackerOrdering.indexOf(d2.getTracker().getType());
				int sgn = index1 - index2;
				// on the same type, the element with the higher id comes first
				if(sgn == 0 && d1.getId() != null && d2.getId() != null) {
					// Reversed operands give descending ids, so ids 5 and 9 of one type put 9
					// first.
					return d2.getId().compareTo(d1.getId());
				}
				return sgn;
			} else {
				// Only one side is a tracker item here, and that side is ranked first.
				return item1 instanceof TrackerItemDto ? -1 : 1;
			}
		} else if(item1 instanceof ArtifactDto && item2 instanceof ArtifactDto) {
			ArtifactDto a1 = (ArtifactDto)item1;
			ArtifactDto a2 = (ArtifactDto)item2;
			int index1 = artifactOrdering.indexOf(a1.getTypeId());
			int index2 = artifactOrdering.indexOf(a2.getTypeId());
			int sgn = index1 - index2;
			if(sgn == 0 && a2.getId()!=null) {
				return a2.getId().compareTo(a1.getId());
			}
			return sgn;
		} else {
			int index1 = indexOfParentClass(item1.getClass());
			int index2 = indexOfParentClass(item2.getClass());
			// For example, a ProjectDto (index 1) against a UserDto (index 2) gives -1, so the
			// project comes first.
			return index1 - index2;
		}
	}

	/**
	 * Returns the position of the first listed class that c equals or extends, or -1 if none
	 * matches.
	 */
	private int indexOfParentClass(Class<?> c) {
		int index = 0;
		for (Class<? extends NamedDto> aClass : dtoOrdering) {
			if (aClass.isAssignableFrom(c)) {
				return index;
			}
			index++;
		}
		return -1;
	}
}
