/*
 * Translates the CbQL "type" field into SQL over TRACKER.desc_id. resolve accepts only = and !=
 * and builds an IN or NOT IN list. Each value may be a type name known to TrackerTypeDto.valueOf
 * or a plain integer id. The projection selects TRACKER.desc_id, and grouped values are mapped
 * back to named types through TrackerTypeDto.TYPE_MAP. Ordering switches to TASK.desc_id when an
 * aggregate order parameter is present. getTrackerField builds the layout description of the field
 * and marks it groupable and orderable.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Resolver for the tracker item workItemType / TRACKER.desc_id value
 *
 */
@Component
public class CbQLTrackerItemWorkItemTypeField extends CbQLAbstractResolver {

	private static final String WORK_ITEM_NAME = "type";

	private static final Integer LABEL_ID = 1;

	@Override
	protected Integer getFieldId() {
		return LABEL_ID;
	}

	@Override
	protected String getFieldName() {
		return WORK_ITEM_NAME;
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// Only = and != are accepted; any other operator raises UnsupportedCbQLOperationException
		// for this variable.
		if (!(CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) || CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator))) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}

		boolean notEq = CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator);

		// Example: operator != with a type name whose id is 3 and the value "5" gives
		// "TRACKER.desc_id NOT  IN ( 3,5)". The set drops duplicates, so "5" given twice yields
		// one entry, and the join order follows the HashSet rather than the input.
		StringBuilder sb = new StringBuilder("TRACKER.desc_id").append(notEq ? " NOT " : "").append(" IN ( ");
		Set<Integer> trackerIds = new HashSet<Integer>();

		for (String currentValue : cbQLValue) {
			// A name resolved by TrackerTypeDto.valueOf takes precedence; only when it returns
			// null is the text parsed as a numeric id.
			TrackerTypeDto trackerType = TrackerTypeDto.valueOf(currentValue);
			if (trackerType != null) {
				trackerIds.add(trackerType.getId());
			} else {
				try {
					Integer value = Integer.valueOf(currentValue);
					trackerIds.add(value);
				} catch (NumberFormatException e) {
					throw new WrongFieldValueException(cbQLVariable, currentValue);
				}
			}
		}

		// Only integers reach the SQL text here, since every entry is either a looked-up type id
		// or a parsed Integer.
		sb.append(StringUtils.join(trackerIds, ","));
		sb.append(")");

		return new CbQLCriterion(sb.toString());
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		if (!StringUtils.isBlank(groupingFunction)) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}
		CbQLProjectionWrapper ret = new CbQLProjectionWrapper(cbQLVariable, this);
		ret.setProjection(new CbQLCriterion(" TRACKER.desc_id "));
		return ret;
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		// Projected desc_id values arrive as Serializable. They are turned into an Integer through
		// their text form and looked up in TYPE_MAP, which gives the named type for the group.
		return TrackerTypeDto.TYPE_MAP.get(Integer.valueOf(value.toString()));
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// When an aggregate order parameter is set, the sort column is TASK.desc_id instead of
		// TRACKER.desc_id. The order is ascending only when the direction is ASC and descending
		// otherwise.
		if (queryContext.getParameter(QueryContext.PARAM_TYPE.AGGREGATE_ORDER) == null) {
			return new Order("TRACKER.desc_id", CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction) ? true : false);
		} else {
			return new Order("TASK.desc_id", CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction) ? true : false);
		}
	}

	@Override
	public CbQLFieldType getTypeOfValue() {
		return CbQLFieldType.TRACKER_TYPE;
	}


	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		// Looks up the layout field through the superclass with id 1 and the message key for the
		// tracker type label.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, 1, "query.widget.tracker.type.label");

		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		// The same name "type" is used for filtering, ordering and grouping, while the meaning and
		// role attribute names are cleared.
		ret.setCbQLAttributeName(WORK_ITEM_NAME);
		ret.setCbQLMeaningAttributeName(null);
		ret.setCbQLRoleAttributeName(null);
		ret.setCbQLOrderByAttributeName(WORK_ITEM_NAME);
		ret.setCbQLGroupByAttributeName(WORK_ITEM_NAME);
		// 7: field type of the tracker type choice field
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(7));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		// 1: id of the type field
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(1));
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}

}
