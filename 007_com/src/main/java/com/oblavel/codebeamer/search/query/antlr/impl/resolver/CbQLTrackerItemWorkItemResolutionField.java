/*
 * Resolves the CbQL field workItemResolution, a flags-based field whose value is computed in SQL
 * from TASK.flags by the getTrackerItemResolution database function. Filtering is inherited from
 * the flags superclass, with an extra Unsuccessful flag registered when the class is initialized.
 * Ordering reuses the choice-field order with this field's id, and field metadata is taken from
 * the resolution field's resolver.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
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
 * CbQL resolver for "Work Item Resolution" fields
 */
@Component
public class CbQLTrackerItemWorkItemResolutionField extends CbQLTrackerItemAbstractFlagsField {

	public static final String WORK_ITEM_RESOLUTION = "workItemResolution";

	private static final Integer LABEL_ID = 15;

	static {
		// Runs once, when the class is initialized. The registered value combines the Closed flag
		// with the Resolved flag's bit.
		addCustomFlag("Unsuccessful", TrackerItemDto.Flag.Closed.set(TrackerItemDto.Flag.Resolved.bit()));
	}

	@Autowired
	CbQLTrackerItemResolutionField resolutionResolver;

	@Override
	protected Integer getFieldId() {
		return LABEL_ID;
	}

	@Override
	protected String getFieldName() {
		return WORK_ITEM_RESOLUTION;
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// Grouping functions are rejected; only the plain resolution value can be projected.
		if (!StringUtils.isBlank(groupingFunction)) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}

		CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
		wrapper.setProjection(new CbQLCriterion(" getTrackerItemResolution(TASK.flags) "));
		return wrapper;
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		return CbQLAbstractTrackerLevelChoiseFieldResolver.resolveChoiceOrder(cbQLVariable, queryContext, direction, getFieldId());
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		// Metadata comes from the injected resolution field resolver, so this field is described
		// with that field's label and settings.
		return resolutionResolver.getTrackerField(projectId, trackerId, cbQLVariable, fieldId, queryContext);

	}

}
