/*
 * Turns the form's suspected-filter selection into query criteria for the document view. When the
 * first selection value is present, getCriterion yields one outgoing-reference criterion whose
 * query context carries an isSuspected function. matches accepts an item in memory only when no
 * selection list was given.
 */
package com.oblavel.codebeamer.servlet.bugs.docview;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLTrackerItemReferencesCriterion;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Filter suspected items
 */
public class SuspectedFilter extends DocumentViewFilter
{
	public SuspectedFilter(DocumentViewFilterForm form, HttpServletRequest request) {
		super(form, request);
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewFilter#getCriterion()
	 */
	@Override
	public List<Criterion> getCriterion() {
		// An empty list means no restriction, so callers get a non-null result even when the
		// filter is off.
		List<Criterion> result = new ArrayList<Criterion>();

		if(CollectionUtils.isEmpty(getForm().getSuspectedFilters())) {
			return result;
		}

		// Only the first entry is checked, so a list holding just an empty string adds no
		// criterion.
		if(StringUtils.isNotEmpty(getForm().getSuspectedFilters().get(0))) {
			final QueryContext queryContext = new QueryContext();
			final CbQLFunctionDto suspectedFunction = new CbQLFunctionDto("isSuspected");
			// The context is handed to the criterion below with the isSuspected function already
			// pushed onto it.
			queryContext.pushCbQLFunction(suspectedFunction);
			Criterion outgoing = new CbQLTrackerItemReferencesCriterion(null,
										true,
										CbQLTrackerItemReferencesCriterion.ReferenceType.HAS_OUTGOING,
										queryContext,
										true);
			result.add(outgoing);
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see com.oblavel.codebeamer.servlet.bugs.docview.DocumentViewFilter#matches(com.oblavel.codebeamer.persistence.dto.TrackerItemDto)
	 */
	@Override
	public boolean matches(TrackerItemDto item) {
		// Any non-empty list, even one whose only entry is empty, makes every item fail this
		// check.
		if (CollectionUtils.isEmpty(getForm().getSuspectedFilters())) {
			return true;
		}

		return false;
	}
}
