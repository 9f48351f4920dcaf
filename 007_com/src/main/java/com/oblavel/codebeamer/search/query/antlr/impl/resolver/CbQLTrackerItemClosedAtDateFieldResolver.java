/*
 * Gives the shared simple-date resolver the Closed At specifics: the column TASK.closed_at, field
 * id 81 and the variable name closedAt. resolveOrder and getTrackerField reuse getFieldId and
 * getFieldName, so changing either one changes ordering and layout metadata together. The field is
 * marked both groupable and orderable.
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
 * Resolver for the Closed At field.
 *
 */

@Component
public class CbQLTrackerItemClosedAtDateFieldResolver extends CbQLTrackerItemAbstractSimpleDateFieldResolver {

	@Override
	protected String getResolvedField() {
		// The SQL column on the outer TASK alias that date conditions are built against.
		return "TASK.closed_at";
	}
	
	@Override
	protected Integer getFieldId() {
		return 81;
	}

	@Override
	protected String getFieldName() {
		return "closedAt";
	}

	@Override
	public Order resolveOrder(final String cbQLVariable, final QueryContext queryContext, final CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Ordering ignores the variable and always uses the order-by name for field 81. It sorts
		// ascending only when direction is ASC, and any other direction sorts descending.
		return new Order(TrackerItemRestrictions.getSqlOrderByName(81), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(final Integer projectId, final Integer trackerId, final String cbQLVariable, final Integer fieldId, final QueryContext queryContext) {
		// The label key is resolved for this tracker through the parent class. The same variable
		// name serves as attribute, order-by and group-by name, while the meaning and role names
		// stay null.
		final TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.Closed at.label");
		final CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(getFieldName());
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
