/*
 * Resolves the submitted-at timestamp of tracker items for CbQL by supplying the TASK.submitted_at
 * column, field id 4 and the name submittedAt to the simple date resolver base class. Ordering
 * uses the order-by name TrackerItemRestrictions gives for id 4. getTrackerField describes the
 * field as groupable and orderable.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import org.springframework.stereotype.Component;

/**
 * This resolver handles the submitted at sql field.
 */
@Component
public class CbQLTrackerItemSubmittedAtFieldResolver extends CbQLTrackerItemAbstractSimpleDateFieldResolver {

	@Override
	protected String getResolvedField() {
		// This is the raw column this resolver hands to its date resolver base class.
		return "TASK.submitted_at";
	}

	@Override
	protected Integer getFieldId() {
		return 4;
	}

	@Override
	protected String getFieldName() {
		return "submittedAt";
	}
	
	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Sorts ascending only for ASC; any other direction, including null, sorts descending.
		return new Order(TrackerItemRestrictions.getSqlOrderByName(4), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}
	
	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {		

		// The layout entry for field 4 is fetched per tracker, with the Submitted at label key
		// passed along with the id.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.Submitted at.label");

		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(getFieldName());
		ret.setCbQLOrderByAttributeName(getFieldName());
		ret.setCbQLGroupByAttributeName(getFieldName());

		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(3));
		ret.setCustomField(false);

		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		// The dedicated-reference flag is set only if id 4 is in the shared reference id set.
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));

		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		
		return ret;
	}
}
