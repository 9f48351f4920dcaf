/*
 * Resolves the CbQL "modifiedBy" field into SQL on the TASK.modified_by column, for filtering,
 * grouping and ordering tracker items, and describes the field for a given tracker. resolve turns
 * each given value into a user id through the inherited resolveUser and emits an IN or NOT IN
 * test. getProjectionCriteria selects the same column for grouping, and resolveGroupValue maps
 * each grouped value back to a user the same way. getTrackerField builds the field description
 * from the inherited label lookup and marks it as groupable and orderable.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemModifiedByField extends CbQLAbstractResolver {

	private static final String MODIFIED_BY = "modifiedBy";

	@Override
	protected Integer getFieldId() {
		return 75;
	}

	@Override
	protected String getFieldName() {
		return MODIFIED_BY;
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// Only = and its negation are accepted; any other operator is rejected before any user
		// lookup.
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}

		boolean not = CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator);

		// A set, so a user named twice is listed once; its iteration order decides the order of
		// ids in the SQL list.
		Set<Integer> userIds = new HashSet<Integer>();
		for (String currentValue : cbQLValue) {
			IdentifiableDto user = resolveUser(currentValue, queryContext);
			// One value that maps to no user fails the whole criterion instead of being dropped.
			if (user == null) {
				throw new WrongFieldValueException(cbQLVariable, currentValue);
			}
			userIds.add(user.getId());
		}

		StringBuilder sb = new StringBuilder();
		sb.append(" TASK.modified_by ");
		if (not) {
			sb.append(" NOT ");
		}
		// For example, ids 3 and 7 with the negated operator give " TASK.modified_by  NOT  IN (
		// 3,7)"; the padding spaces keep the pieces apart.
		sb.append(" IN ( ").append(StringUtils.join(userIds, ",")).append(")");
		return new CbQLCriterion(sb.toString());
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		CbQLProjectionWrapper ret = new CbQLProjectionWrapper(cbQLVariable, this);
		// The bare column is projected without looking at groupingFunction, so any grouping
		// function passed in is ignored.
		ret.setProjection(new CbQLCriterion(" TASK.modified_by "));
		return ret;
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		// The grouped column holds user ids, so the value's string form is looked up as a user and
		// the result of resolveUser is returned directly.
		return resolveUser(value.toString(), queryContext);
	}

	/**
	 * Sorts the result by the modified-by order column.
	 */
	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// The order column comes from the same literal id 75 that getFieldId returns; the
		// ascending flag is true only when direction is ASC, so any other value, null included,
		// sorts descending.
		return new Order(TrackerItemRestrictions.getSqlOrderByName(Integer.valueOf(75)), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	/**
	 * If we are contextualizing a CbQL field by tracker id, return with the modified by field of the appropriate tracker.
	 */
	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.Modified by.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(MODIFIED_BY);
		ret.setCbQLOrderByAttributeName(MODIFIED_BY);
		ret.setCbQLGroupByAttributeName(MODIFIED_BY);
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(5));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}

}
