/*
 * Turns CbQL conditions, projections, orderings and HAVING filters on tracker item story points
 * into SQL fragments. resolve checks the operator and the numeric values, then hands them to
 * TrackerItemFieldCriterion under field id 19. Projection and ordering both read TASK.points
 * through COALESCE, so items without points count as 0. buildHavingClause reuses resolve and swaps
 * the plain column in its expression for the aggregated alias, so both depend on the column name
 * TrackerItemRestrictions gives for id 19.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * This resolver handles the story points of tracker items.
 */
@Component
public class CbQLTrackerItemStoryPointsField extends CbQLAbstractResolver {
	
	private static String STORY_POINTS = "storyPoints";
	
	@Override
	protected Integer getFieldId() {		
		// The same id is hard-coded again in resolve and buildHavingClause, so a change here must
		// be made there too.
		return 19; 
	}

	@Override
	protected String getFieldName() {		
		return STORY_POINTS;
	}
	
	/**
	 * Depending on the operator this resolver creates certain type of criteria. For example if the operator is 
	 * '=' or '!=' and more than one value is given then the values will be wrapped by an in / not in clause.
	 */
	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// EQ, NOT_EQ and the two null checks are matched exactly, while the comparison operators
		// are matched against the lowercased input; any other operator is rejected before any SQL
		// is built.
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.GT.getCbQlOp().equals(cbQLOperator.toLowerCase())
				&& !CbQLOperator.GT_E.getCbQlOp().equals(cbQLOperator.toLowerCase())				
				&& !CbQLOperator.LT.getCbQlOp().equals(cbQLOperator.toLowerCase())
				&& !CbQLOperator.LT_E.getCbQlOp().equals(cbQLOperator.toLowerCase())
				&& !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator)) {
			
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}
		
		// A bare layout field is built from the id and input type alone; the query context is not
		// consulted.
		TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(19);
		field.setInputType(1);

		if (!CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator) 
				&& !CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator)) {

			// Each value must pass StringUtils.isNumeric, which accepts digits only, so values
			// such as "-1" or "2.5" raise WrongFieldValueException.
			for (String currentStoryPoint : cbQLValue) {
				if (!StringUtils.isNumeric(currentStoryPoint)) {
					throw new WrongFieldValueException(cbQLVariable, currentStoryPoint);
				}
			}

			String ormOp = null;

			// Several values are accepted only for equality: storyPoints = (3, 5) becomes "in"
			// with "3,5" and != becomes "not in", while > with two values throws. A single value
			// keeps the CbQL operator as the ORM operator.
			if (cbQLValue.size() > 1) {
				if (CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)) {
					ormOp = "in";
				}
				if (CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)) {
					ormOp = "not in";
				}

				if (ormOp == null) {
					throw new WrongFieldValueException(cbQLVariable, StringUtils.join(cbQLValue, ","));
				}

			} else {
				ormOp = cbQLOperator;
			}

			return new CbQLCriterion(new TrackerItemFieldCriterion(field, ormOp, StringUtils.join(cbQLValue, ",")).getExpression());
		} else {
			// The null checks carry no value: IS NOT NULL maps to "!=" with null and IS NULL maps
			// to "=" with null.
			return new CbQLCriterion(new TrackerItemFieldCriterion(field, CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator) ? "!=" : "=", null).getExpression());
		}
		
	}
	
	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		
		CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
		
		//The aggregated fields are null-safe
		wrapper.setProjection(new CbQLCriterion(" COALESCE(TASK.points, 0) "));
		return wrapper;
	}
	
	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		// Grouped values must arrive as Number instances; any other type raises
		// WrongFieldValueException naming the grouped field.
		if (value instanceof Number) {
			return new CbQLAbstractResolver.NumberNamedDto((Number) value);
		} else {
			throw new WrongFieldValueException(wrapper.getField(), value.toString());
		}
	}
	
	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Sorting uses the same COALESCE as the projection, so items without points sort together
		// with explicit zeros; only ASC sorts ascending, and any other direction sorts descending.
		return new Order("COALESCE(TASK.points, 0)", CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLFieldType getTypeOfValue() {
		return CbQLFieldType.NUMERIC;
	}
	
	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId, QueryContext queryContext) {		

		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(), "tracker.field.Story Points.label");

		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(getFieldName());
		ret.setCbQLOrderByAttributeName(getFieldName());
		ret.setCbQLGroupByAttributeName(getFieldName());

		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(1));
		ret.setCustomField(false);

		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		// The dedicated-reference flag is set only if id 19 is in the shared reference id set.
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));

		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		
		return ret;
	}
	
	@Override
	public CbQLCriterion buildHavingClause(QueryContext queryContext, String alias, String originalCbQLVariable, String cbQLOperator, List<String> cbQLValues, CbQLFunctionDto function) {
		// Only a named grouping function that does not resolve to COUNT is accepted; a null
		// function, a blank name or COUNT raises UnsupportedGroupingFunction.
		if (function != null && !StringUtils.isBlank(function.getFunctionName()) && CbQLGroupingFunction.safeValueOf(function.getFunctionName()) != CbQLGroupingFunction.COUNT) {
			String sqlColumn = TrackerItemRestrictions.getSqlColumnName(19);
			CbQLCriterion criterion = resolve(queryContext, originalCbQLVariable, cbQLOperator, cbQLValues);
			
			String replace = " " + function.getFunctionName() + "(" + alias + ") ";
			// This is a plain text replacement. With function SUM and alias a1, every occurrence
			// of the id 19 column in resolve's expression becomes " SUM(a1) ", so the operator and
			// values that resolve checked now apply to the aggregate.
			return new CbQLCriterion(criterion.getExpression().replace(sqlColumn, replace));
		}
		
		throw new UnsupportedGroupingFunction(originalCbQLVariable, function == null ? null : function.getFunctionName());
	}
}
