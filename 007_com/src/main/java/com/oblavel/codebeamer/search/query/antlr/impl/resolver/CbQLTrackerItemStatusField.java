/*
 * Resolves the item status field through the tracker-level choice field base, using the status
 * label id from TrackerItemFieldHandler and the CbQL name "status". Conditions that are not
 * tracker-level compare TASK.status_id against choice labels. Ordering goes through the base
 * class's task choice ordering on the same column. Grouping projects a combined "tracker-status"
 * key. That key keeps the same status id in different trackers apart, because status ids are per
 * tracker.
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
public class CbQLTrackerItemStatusField extends CbQLAbstractTrackerLevelChoiseFieldResolver {

	public static final String STATUS = "status";

	/**
	 * Used as the field id, the choice label id and the key checked against the dedicated
	 * reference field ids.
	 */
	private static final Integer LABEL_ID = TrackerItemFieldHandler.STATUS_LABEL_ID;


	@Override
	public Integer getFieldId() {
		return LABEL_ID;
	}

	@Override
	protected String getFieldName() {
		return STATUS;
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// Every non-blank grouping function is refused, including COUNT, so status can only be
		// grouped by its plain value.
		if(StringUtils.isNotBlank(groupingFunction)) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}
		CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
		// The projection joins the tracker id and the status id with a hyphen, so tracker 12 with
		// status 3 groups as "12-3". MySQL concatenates the numbers directly. Other databases
		// first cast each id to CHAR(11), which is wide enough for any signed 32-bit integer such
		// as "-2147483648".
		if (DatabaseProviderFactory.isMySqlProvider()){
			wrapper.setProjection(new CbQLCriterion(DatabaseProviderFactory.getProvider().stringConcat("TASK.type_id" , "'-'", "TASK.status_id")));
		}else{
			wrapper.setProjection(new CbQLCriterion(DatabaseProviderFactory.getProvider().stringConcat("(CAST (TASK.type_id AS CHAR(11)))" , "'-'", "(CAST (TASK.status_id AS CHAR(11)))")));
		}

		return wrapper;
	}

	@Override
	protected CbQLCriterion getNotTrackerLevelCriterion(String cbQLOperator,
			List<String> cbQLValue) {
		// The leading space in " TASK.status_id" keeps the column apart from any text the base
		// class places before it.
		return getTrackerFieldChoiceLabel(cbQLOperator, cbQLValue, " TASK.status_id", LABEL_ID);
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		return resolveTaskChoiceOrder("TASK.status_id", queryContext, direction, getFieldId());
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId,
			QueryContext queryContext) {
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, LABEL_ID, "tracker.field.Status.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(STATUS);
		// Status is the only field in these files that gives a meaning attribute name,
		// "workItemStatus".
		ret.setCbQLMeaningAttributeName("workItemStatus");
		ret.setCbQLRoleAttributeName(null);
		ret.setCbQLOrderByAttributeName(STATUS);
		ret.setCbQLGroupByAttributeName(STATUS);
		// The descriptor reports the field type stored under key 6 in the widget support map.
		// Start date uses key 3 and the simple ids use key 7.
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(6));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(LABEL_ID));
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}

}
