package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.util.Directory;

import java.util.Collection;
import java.util.Map;

/**
 * Builds the "outline" of tracker hierarchy, structured by child-parent relationship.
 * This outline is later used by the coverage reporting engine to display coverage
 * on different levels.
 *
 */
public interface CoverageOutlineBuilder {
	/**
	 * This is the method that gets the hierarchical data necessary for displaying the
	 * coverage results.
	 * 
	 * @return the hierarchically organized data.
	 */
	Map<TrackerDto, Directory> getOutlines(Collection<TrackerDto> topLevelTrackers);
}
