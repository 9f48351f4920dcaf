/*
 * Resolves the item start date field for CbQL by giving the shared simple date field base its
 * column TASK.start_date, field id 8 and CbQL name "startDate". The base class turns these into
 * conditions. This class overrides ordering and builds the field descriptor that marks the field
 * as orderable and groupable.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemStartDateFieldResolver extends CbQLTrackerItemAbstractSimpleDateFieldResolver {

	private static final String RESOLVED_FIELD = "TASK.start_date";

	@Override
	protected String getResolvedField() {
		return RESOLVED_FIELD;
	}

	@Override
	protected Integer getFieldId() {
		return 8;
	}

	@Override
	protected String getFieldName() {
		return "startDate";
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// The order column comes from TrackerItemRestrictions for field id 8, not from
		// RESOLVED_FIELD. The variable and context are ignored, and any direction other than ASC
		// sorts descending.
		return new Order(TrackerItemRestrictions.getSqlOrderByName(8), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId,
			QueryContext queryContext) {
		// Unlike the simple id fields, the label is looked up for the given tracker, with
		// "tracker.field.Start Date.label" as the message key.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, this.getFieldId(), "tracker.field.Start Date.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(getFieldName());
		// The meaning and role names are cleared because start date has neither alias.
		ret.setCbQLMeaningAttributeName(null);
		ret.setCbQLRoleAttributeName(null);
		ret.setCbQLOrderByAttributeName(getFieldName());
		ret.setCbQLGroupByAttributeName(getFieldName());
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(3));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}

}
