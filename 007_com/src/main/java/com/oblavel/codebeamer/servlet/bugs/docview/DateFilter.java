/*
 * Filters document view items by modification time in two ways: as database criteria and as an
 * in-memory test on a loaded item. Each CardboardDateFilter on the form yields a start and an end
 * date through the injected DateProvider. Both methods impose no restriction when the form holds
 * no date filters.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.controller.support.cardboard.CardboardDateFilter;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.utils.dateprovider.DateProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DateFilter extends DocumentViewFilter {

	/**
	 * Injected rather than set by the constructor. It resolves the date range of each filter.
	 */
	@Autowired 
	private DateProvider dateProvider;
	
	public DateFilter(DocumentViewFilterForm form, HttpServletRequest request) {
		super(form, request);
	}

	@Override
	public List<Criterion> getCriterion() {
    	List<Criterion> result = new ArrayList<Criterion>();

    	if (CollectionUtils.isEmpty(getForm().getDateFilters())) {
    		return Collections.emptyList();
    	}
    	
    	for (CardboardDateFilter dateFilter : getForm().getDateFilters()) {
        	Date startDate = dateFilter.getStartDate(dateProvider);
        	Date endDate = dateFilter.getEndDate(dateProvider);

        	// Adds one between restriction on TASK.modified_at for each date filter.
        	result.add(Restrictions.between("TASK.modified_at", startDate, endDate));
		}
    	
		return result;
	}

	@Override
	public boolean matches(TrackerItemDto item) {
    	if (CollectionUtils.isEmpty(getForm().getDateFilters())) {
    		return true;
    	}

    	// An item must fall inside every range to match. Once any date filter exists, an item with
    	// no modification date never matches.
    	for (CardboardDateFilter dateFilter : getForm().getDateFilters()) {
    	
	    	Date startDate = dateFilter.getStartDate(dateProvider);
	    	Date endDate = dateFilter.getEndDate(dateProvider);
	    	
	    	if (item.getModifiedAt() == null) {
	    		return false;
	    	}
	    	
	    	// Since only before and after are tested, both ends are inclusive: a date equal to the
	    	// start or the end passes.
	    	if (item.getModifiedAt().before(startDate) || item.getModifiedAt().after(endDate)) {
	    		return false;
	    	}
    	}

		return true;
	}

}
