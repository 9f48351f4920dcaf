/*
 * Orders mixed BaseDto objects for display. Tracker items come before everything else, and are
 * sorted by where their tracker type sits in a fixed list, then by descending id. Pairs of
 * artifacts are sorted by where their type id sits in a list, then by descending id. Any other
 * pair is ranked by the first class in a short list that each object extends. Anything missing
 * from a list gets index -1 and sorts ahead of listed entries.
 */
package com.oblavel.codebeamer.utils;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BaseDtoComparator implements Comparator<BaseDto> {
	private final List<TrackerTypeDto> trackerOrdering = Arrays.asList(TrackerTypeDto.REQUIREMENT, TrackerTypeDto.USERSTORY, TrackerTypeDto.TASK,
			TrackerTypeDto.CHANGE, TrackerTypeDto.BUG, TrackerTypeDto.RELEASE, TrackerTypeDto.TEAM, TrackerTypeDto.TESTSET, TrackerTypeDto.TESTCASE,
			TrackerTypeDto.TESTCONF, TrackerTypeDto.TESTRUN, TrackerTypeDto.COMPONENT,TrackerTypeDto.CONTACT,
			TrackerTypeDto.CONFIG_ITEM, TrackerTypeDto.WORKLOG);
	private final List<? extends Class<? extends NamedDto>> dtoOrdering = Arrays.asList(ArtifactDto.class, ProjectDto.class, UserDto.class);
	// artifact type ids in display order
	private final List<Integer> artifactOrdering = Arrays.asList(16, 8, 2, 1, 20);

	@Override
	public int compare(BaseDto item1, BaseDto item2) {

		if (item1 instanceof TrackerItemDto || item2 instanceof TrackerItemDto) {
			// order by tracker item ordering
			if (item1 instanceof TrackerItemDto && item2 instanceof TrackerItemDto) {
				TrackerItemDto d1 = (TrackerItemDto) item1;
				TrackerItemDto d2 = (TrackerItemDto) item2;
				int index1 = trackerOrdering.indexOf(d1.getTracker().getType());
				int index2 = trackerOrdering.indexOf(d2.getTracker().getType());
				// Indexes lie between -1 and the list length, so the subtraction cannot overflow;
				// e.g. REQUIREMENT (0) against BUG (4) gives -4, putting the requirement first.
				int sgn = index1 - index2;

				if (sgn == 0) sgn = compareTrackerItemDto(d1, d2);

				return sgn;
			} else 
				// TrackerItemDto before any other stuff
				return (item1 instanceof TrackerItemDto ? -1 : 1);
		} else if (item1 instanceof ArtifactDto && item2 instanceof ArtifactDto) {
			// order by artifact ordering
			ArtifactDto a1 = (ArtifactDto) item1;
			ArtifactDto a2 = (ArtifactDto) item2;
			int index1 = artifactOrdering.indexOf(a1.getTypeId());
			int index2 = artifactOrdering.indexOf(a2.getTypeId());

			int sgn = index1 - index2;
			// The id tie-break runs only when the second artifact has an id; otherwise equal type
			// positions compare as 0.
			if (sgn == 0 && a2.getId() != null) {
				sgn = compareArtifactDto(a1, a2);
			}

			return sgn;
		} else {
			// otherwise order by class ordering
			int index1 = indexOfParentClass(item1.getClass());
			int index2 = indexOfParentClass(item2.getClass());
			return index1 - index2;
		}
	}

	protected int compareTrackerItemDto(TrackerItemDto d1, TrackerItemDto d2) {
		int result = 0;
		if (d2.getId() != null) {
			// Comparing d2 against d1 reverses the natural order; e.g. ids 5 and 9 give a positive
			// result, so 9 comes first. A null id on d1 with a set id on d2 throws
			// NullPointerException.
			result = d2.getId().compareTo(d1.getId());
		}
		return result;
	}

	protected int compareArtifactDto(ArtifactDto a1, ArtifactDto a2) {
		int result = 0;
		if (a2.getId() != null) {
			result = a2.getId().compareTo(a1.getId());
		}
		return result;
	}

	private int indexOfParentClass(final Class<?> clazz) {
		int index = 0;
		for (Class<? extends NamedDto> aClass : dtoOrdering) {
			// isAssignableFrom also matches subclasses, so the first listed ancestor decides the
			// rank.
			if (aClass.isAssignableFrom(clazz))
				return index;
			index++;
		}
		// Unlisted classes get -1 and sort before every listed class.
		return -1;
	}
}
