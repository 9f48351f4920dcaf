/*
 * Filters document view items by whether they have references, as chosen by the form's
 * ReferenceFilterOption. With no option chosen, no criterion is added and every item passes. With
 * an option chosen, the in-memory test rejects every item, so only the criterion path selects
 * items.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemReferencesCriterion;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class ReferenceFilter extends DocumentViewFilter {

	public ReferenceFilter(DocumentViewFilterForm form, HttpServletRequest request) {
		super(form, request);
	}

	@Override
	public List<Criterion> getCriterion() {
    	List<Criterion> result = new ArrayList<Criterion>();

    	if (getForm().getReferenceFilter() == null) {
    		return result;
    	}
    	
    	// Specified requires references to exist; Orphan passes false.
    	boolean referenceMustExist = (getForm().getReferenceFilter() == ReferenceFilterOption.Specified); 
    	
    	// The other arguments are passed as null or zero.
    	Criterion criterion = new TrackerItemReferencesCriterion (referenceMustExist, (Map) null, null, null, 0);
		result.add(criterion);
    	
		return result;
	}

	@Override
	public boolean matches(TrackerItemDto item) {
    	if (getForm().getReferenceFilter() == null) {
    		return true;
    	}
    	
    	return false;
	}

}
