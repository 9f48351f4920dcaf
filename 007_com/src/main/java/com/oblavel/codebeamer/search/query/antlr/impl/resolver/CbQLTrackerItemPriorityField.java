/*
 * Resolves the CbQL priority field, a choice field defined at tracker level, into SQL on
 * TASK.priority. Filtering outside tracker level goes through the inherited choice-label
 * criterion. Grouping projects a combined type-and-priority string. Ordering uses the priority
 * value with nulls replaced by -1, and getTrackerField describes the field for one tracker.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemPriorityField extends CbQLAbstractTrackerLevelChoiseFieldResolver {

	private static final String PRIORITY = "priority";

	private static final Integer LABEL_ID = TrackerItemFieldHandler.PRIORITY_LABEL_ID;

	@Override
	public Integer getFieldId() {
		return LABEL_ID;
	}

	@Override
	protected String getFieldName() {
		return PRIORITY;
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// Any non-blank grouping function is rejected; only the raw value can be grouped.
		if (!StringUtils.isBlank(groupingFunction)) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}
		CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
		// On MySQL the integer columns are concatenated directly, so type id 5 and priority 2
		// yield 5-2. Other providers get explicit casts to CHAR(11), which holds any 32-bit int
		// with its sign, e.g. -2147483648 is 11 characters. Rows thus group by tracker type and
		// priority together.
		if (DatabaseProviderFactory.isMySqlProvider()) {
			wrapper.setProjection(new CbQLCriterion(DatabaseProviderFactory.getProvider().stringConcat("TASK.type_id", "'-'", "TASK.priority")));
		} else {
			wrapper.setProjection(new CbQLCriterion(DatabaseProviderFactory.getProvider().stringConcat("(CAST (TASK.type_id AS CHAR(11)))", "'-'", "(CAST (TASK.priority AS CHAR(11)))")));
		}
		return wrapper;
	}

	@Override
	protected CbQLCriterion getNotTrackerLevelCriterion(String cbQLOperator, List<String> cbQLValue) {
		// Delegates to the inherited choice-label helper with the TASK.priority column and this
		// field's label id.
		return getTrackerFieldChoiceLabel(cbQLOperator, cbQLValue, "TASK.priority", LABEL_ID);
	}

	@Override
	public Order resolveOrderByAlias(CbQLProjectionWrapper groupByWrapper, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Same ordering as resolveOrder, so ordering by the grouped alias matches ordering by the
		// field; the flag is the negation of direction == ASC, the reverse of what the other
		// resolvers here pass.
		return new Order("COALESCE(TASK.priority, -1)", !CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// COALESCE maps a missing priority to -1, giving null rows a fixed place next to the
		// lowest values instead of relying on the database's own null ordering.
		return new Order("COALESCE(TASK.priority, -1)", !CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	/**
	 * If we are contextualizing a CbQL field by tracker id, return with the priority field of the appropriate tracker.
	 */
	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.Priority.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(getFieldName());
		ret.setCbQLOrderByAttributeName(getFieldName());
		ret.setCbQLGroupByAttributeName(getFieldName());
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(6));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}

}
