/*
 * Drops folder and information items from document view results, but only once the form has some
 * filter chosen. With an empty form, every item passes.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class FolderFilter extends DocumentViewFilter {

	public FolderFilter(DocumentViewFilterForm form, HttpServletRequest request) {
		super(form, request);
	}

	@Override
	public List<Criterion> getCriterion() {
    	List<Criterion> result = new ArrayList<Criterion>();

    	if (getForm().isEmpty()) {
    		return result;
    	}
    	
    	Set<TrackerItemDto.Flag> excludedFlags = new HashSet<>(Arrays.asList(TrackerItemDto.Flag.Information, TrackerItemDto.Flag.Folder));
		// Adds one flags criterion built from the Information and Folder flags.
		result.add(TrackerItemRestrictions.getFlagsCriterion(excludedFlags, false, true));
    	
		return result;
	}

	@Override
	public boolean matches(TrackerItemDto item) {
    	if (getForm().isEmpty()) {
    		return true;
    	}
    	
		// The in-memory test rejects grouping items.
		return !item.isGroupingItem();
	}

}
