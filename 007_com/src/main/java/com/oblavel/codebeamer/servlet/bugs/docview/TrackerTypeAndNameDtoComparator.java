/*
 * Orders tracker items and artifacts by name for the document view. It uses String.compareTo when
 * both names are present and defers to BaseDtoComparator's own comparison when either name is
 * null.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.utils.BaseDtoComparator;

public class TrackerTypeAndNameDtoComparator extends BaseDtoComparator {
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.utils.BaseDtoComparator#compareTrackerItemDto(com.oblavel.codebeamer.persistence.dto.TrackerItemDto, com.oblavel.codebeamer.persistence.dto.TrackerItemDto)
	 */
	@Override
	protected int compareTrackerItemDto(TrackerItemDto d1, TrackerItemDto d2) {
		int result = 0;
		
		// Both names must be non-null for compareTo; the ordering is case-sensitive, so "Beta"
		// sorts before "alpha" because uppercase letters come first.
		if (d1.getName() != null && d2.getName() != null) {
			result = d1.getName().compareTo(d2.getName());
		} else {
			result = super.compareTrackerItemDto(d2, d1);
		}
		
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.utils.BaseDtoComparator#compareArtifactDto(com.oblavel.codebeamer.persistence.dto.ArtifactDto, com.oblavel.codebeamer.persistence.dto.ArtifactDto)
	 */
	@Override
	protected int compareArtifactDto(ArtifactDto a1, ArtifactDto a2) {
		int result = 0;
		
		// Same name rule as for tracker items, applied to artifacts.
		if (a1.getName() != null && a2.getName() != null) {
			result = a1.getName().compareTo(a2.getName());
		} else {
			result = super.compareArtifactDto(a2, a1);
		}
		
		return result;
	}
}
