/*
 * Binds the shared date resolver to the TASK.assigned_at column under the CbQL name assignedAt and
 * field id 29, so WHERE, grouping and HAVING handling all come from the parent and only ordering
 * and field metadata are defined here.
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
public class CbQLTrackerItemAssignedAtField extends CbQLTrackerItemAbstractSimpleDateFieldResolver {

	@Override
	protected String getResolvedField() {
		return "TASK.assigned_at";
	}

	@Override
	protected Integer getFieldId() {
		return 29;
	}

	@Override
	protected String getFieldName() {
		return "assignedAt";
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Sorts by the SQL order name registered for field 29; only ASC sorts ascending, so a null
		// direction sorts descending.
		return new Order(TrackerItemRestrictions.getSqlOrderByName(29), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		// The layout field for id 29 is fetched with a label key, then copied into a CbQL label
		// that uses assignedAt for filtering, ordering and grouping and is marked built-in,
		// groupable and orderable.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId().intValue(), "tracker.field.Assigned at.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(getFieldName());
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
