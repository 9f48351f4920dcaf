/*
 * Resolves the work item status field through the flag-field behaviour of its superclass, using
 * field id 7 and the name "workItemStatus". The projection computes the status in the database
 * with getTrackerItemStatus over TASK.flags. Ordering goes through the shared task choice ordering
 * on TASK.status_id. Layout metadata comes from the injected status field resolver. A static block
 * adds an extra "Unset" flag with value 0 through the inherited addCustomFlag.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Resolver for the work item status (TASK.flags) value
 *
 */
@Component
public class CbQLTrackerItemWorkItemStatusField extends CbQLTrackerItemAbstractFlagsField {

	public static final String WORK_ITEM_STATUS = "workItemStatus";

	/**
	 * Returned as the field id, and also handed to the shared order resolver in resolveOrder.
	 */
	private static final Integer LABEL_ID = 7;

	@Autowired
	CbQLTrackerItemStatusField statusFieldResolver;

	@Override
	protected Integer getFieldId() {
		return LABEL_ID;
	}

	@Override
	protected String getFieldName() {
		return WORK_ITEM_STATUS;
	}

	static {
		// Runs once when the class is loaded, so the Unset entry with value 0 is registered before
		// any instance resolves a query.
		addCustomFlag("Unset", 0);
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// Any non-blank grouping function is rejected; null, empty or whitespace-only text means a
		// plain projection.
		if (!StringUtils.isBlank(groupingFunction)) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}
		CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
		wrapper.setProjection(new CbQLCriterion(" getTrackerItemStatus(TASK.flags) "));
		return wrapper;
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Sorting uses the TASK.status_id column rather than the flags expression projected above,
		// and passes this field's id along.
		return CbQLAbstractTrackerLevelChoiseFieldResolver.resolveTaskChoiceOrder("TASK.status_id", queryContext, direction, getFieldId());
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		// Delegates to the ordinary status field resolver, so both fields describe themselves to
		// the query widget in the same way.
		return statusFieldResolver.getTrackerField(projectId, trackerId, cbQLVariable, fieldId, queryContext);
	}
}
