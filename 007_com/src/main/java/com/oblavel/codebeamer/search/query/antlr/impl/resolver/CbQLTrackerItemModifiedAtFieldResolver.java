/*
 * Maps the modifiedAt CbQL field onto the TASK.modified_at column; the date filtering comes from
 * CbQLTrackerItemAbstractSimpleDateFieldResolver. It adds ordering through the SQL order-by name
 * for field 74, and it describes the field as one that can be filtered, grouped and ordered.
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
public class CbQLTrackerItemModifiedAtFieldResolver extends CbQLTrackerItemAbstractSimpleDateFieldResolver {

	@Override
	protected String getResolvedField() {
		return "TASK.modified_at";
	}

	@Override
	protected Integer getFieldId() {
		// The same id is passed to getSqlOrderByName in resolveOrder, so filtering and ordering
		// refer to the same field.
		return 74;
	}

	@Override
	protected String getFieldName() {
		return "modifiedAt";
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Sorts ascending only when direction is ASC; any other value, including null, sorts
		// descending. The variable and the context are not used.
		return new Order(TrackerItemRestrictions.getSqlOrderByName(74), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}
	
	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId,
			QueryContext queryContext) {
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(),
				"tracker.field.Modified at.label");

		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(getFieldName());
		ret.setCbQLOrderByAttributeName(getFieldName());
		ret.setCbQLGroupByAttributeName(getFieldName());
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(3));
		ret.setCustomField(Boolean.FALSE);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
		// Unlike the boolean keyword resolvers, this field allows both grouping and ordering.
		ret.setGroupByAble(Boolean.TRUE);
		ret.setOrderByAble(Boolean.TRUE);

		return ret;
	}
}
