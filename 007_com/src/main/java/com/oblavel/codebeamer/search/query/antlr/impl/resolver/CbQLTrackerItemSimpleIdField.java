/*
 * Translates CbQL conditions on the project, tracker and item id fields into SQL fragments,
 * projections, orderings and having clauses. The nested enum is the one lookup table that ties
 * each field's CbQL variable, numeric field id, message key and SQL columns together; every
 * resolver method first maps its input to a constant through a safeValueOf method. resolve also
 * writes into the shared QueryContext: tracker filters record the used tracker ids and can set the
 * branch-item and hidden-tracker flags that later query steps read.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.QueryContext.PARAM_TYPE;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLOrderbyResolver.ORDER_DIRECTION;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto.CbQLExtraField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.springframework.stereotype.Component;

/**
 * Processes the simple id fields PROJECT_ID, TRACKER_ID, ITEM_ID.
 */
@Component
public class CbQLTrackerItemSimpleIdField extends CbQLAbstractResolver {

	/**
	 * Accepted in place of a number only for PROJECT_ID, compared ignoring case, and replaced by
	 * the id of the current project.
	 */
	private static final String CURRENT_PROJECT_PLACEHOLDER = "current project";

	/**
	 * Each constant holds, in constructor order: field id, message key, SQL column for conditions
	 * and projections, CbQL variable name, and the column used to order aggregate queries. Only
	 * PROJECT_ID has two different columns (TRACKER.proj_id and TASK.project_id).
	 */
	public enum SimpleIdField {
		PROJECT_ID(CbQLExtraField.PROJECT_ID.getId(), "tracker.field.Project.label", "TRACKER.proj_id", "project.id", "TASK.project_id"),
		TRACKER_ID(CbQLExtraField.TRACKER_ID.getId(), "tracker.field.Tracker.label", "TASK.type_id", "tracker.id", "TASK.type_id"),
		ITEM_ID(CbQLExtraField.ITEM_ID.getId(), "query.condition.widget.order.by.item.id", "TASK.id", "item.id", "TASK.id"),
		;

		private String sqlColumn;
		private int fieldId;
		private String messageKey;
		private String cbQlVariable;

		/**
		 * Column used instead of sqlColumn in the order by clause of aggregate queries
		 */
		private String aggregateSqlColumnOrder;

		private SimpleIdField(int fieldId, String messageKey, String sqlColumn, String cbQlVariable,
								String aggregateSqlColumnOrder) {
			this.fieldId = fieldId;
			this.messageKey = messageKey;
			this.sqlColumn = sqlColumn;
			this.cbQlVariable =  cbQlVariable;
			this.aggregateSqlColumnOrder = aggregateSqlColumnOrder;
		}

		/**
		 * Matches the CbQL variable ignoring case, so "Project.ID" finds PROJECT_ID; an unknown or
		 * null name returns null rather than throwing as valueOf would.
		 */
		public static SimpleIdField safeValueOf(String field) {
			SimpleIdField ret = null;
			for(SimpleIdField simpleIdField: SimpleIdField.values()){
				if (simpleIdField.cbQlVariable.equalsIgnoreCase(field)){
					ret = simpleIdField;
					break;
				}
			}
			return ret;
		}

		/**
		 * Matches by numeric field id; a null or unknown id gives null.
		 */
		public static SimpleIdField safeValueOf(Integer field) {
			SimpleIdField ret = null;
			for(SimpleIdField simpleIdField: SimpleIdField.values()){
				if (Integer.valueOf(simpleIdField.fieldId).equals(field)){
					ret = simpleIdField;
					break;
				}
			}
			return ret;
		}

		public String getCbQlVariable() {
			return cbQlVariable;
		}
	}

	@Override
	public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
		return SimpleIdField.safeValueOf(cbQLVariable) != null;
	}

	@Override
	public boolean resolvable(QueryContext queryContext, Integer fieldId) {
		return SimpleIdField.safeValueOf(fieldId) != null;
	}

	/**
	 * No single id or name fits, because this one resolver serves three fields, so the per-field
	 * values come from the enum instead.
	 */
	@Override
	protected Integer getFieldId() {
		return null;
	}

	@Override
	protected String getFieldName() {
		return null;
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator,
									List<String> cbQLValue) {
		// Only the EQ, NOT_EQ and NOT_LIKE operators get past this check. Each is compared to the
		// lower-cased operator text, so the incoming operator must already be lower case to match.
		if (!(CbQLOperator.NOT_EQ.getCbQlOp().toLowerCase().equals(cbQLOperator) || CbQLOperator.NOT_LIKE.getCbQlOp().toLowerCase().equals(cbQLOperator) || CbQLOperator.EQ.getCbQlOp().toLowerCase().equals(cbQLOperator) || CbQLOperator.NOT_EQ.getCbQlOp().toLowerCase().equals(cbQLOperator))) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}
		// The list is sized to the value count because each value adds exactly one id or throws.
		SimpleIdField field = SimpleIdField.safeValueOf(cbQLVariable);
		List<Integer> idList = new ArrayList<Integer>(cbQLValue.size());
		for (String currentIdValue : cbQLValue) {
			// A leading minus sign makes a value non-numeric, so "-1" is rejected with
			// WrongFieldValueException. A digit string beyond the int range passes this test but
			// makes Integer.valueOf throw NumberFormatException.
			if (!StringUtils.isNumeric(currentIdValue)) {
				if (SimpleIdField.PROJECT_ID.equals(field) && CURRENT_PROJECT_PLACEHOLDER.equalsIgnoreCase(currentIdValue)) {
					// The current project comes from the context parameter first and from the
					// servlet request only when that parameter is absent. If neither yields a
					// project, the placeholder is reported as a wrong value.
					ProjectDto currentProject = (ProjectDto) queryContext.getParameter(PARAM_TYPE.CURRENT_PROJECT);
					if (currentProject == null) {
						HttpServletRequest request = (HttpServletRequest) queryContext.getParameter(PARAM_TYPE.SERVLET_REQUEST);
						if (request != null) {
							currentProject = ControllerUtils.getCurrentProject(request);
						}
					}
					if (currentProject != null) {
						idList.add(currentProject.getId());
					} else {
						throw new WrongFieldValueException(cbQLVariable, currentIdValue);
					}
				} else {
					throw new WrongFieldValueException(cbQLVariable, currentIdValue);
				}
			} else {
				idList.add(Integer.valueOf(currentIdValue));
			}
		}

		StringBuilder sb = new StringBuilder(field.sqlColumn);
		sb.append(" ");

		boolean not = false;
	    // NOT_EQ and NOT_LIKE both negate the condition; with several ids the negation becomes NOT
	    // IN.
	    if (CbQLOperator.NOT_EQ.getCbQlOp().toLowerCase().equals(cbQLOperator) || CbQLOperator.NOT_LIKE.getCbQlOp().toLowerCase().equals(cbQLOperator)) {
			not = true;
		}
		// Several ids become an IN list: TRACKER_ID with ["10","20"] and a negated operator gives
		// "TASK.type_id  NOT  IN (10,20)". One id keeps the CbQL operator text as the SQL
		// operator, for example "TASK.type_id <op> 5". An empty value list reaches idList.get(0),
		// which throws IndexOutOfBoundsException.
		if (idList.size() > 1) {
			if (not) {
				sb.append(" NOT ");
			}
			sb.append(" IN (");
			sb.append(StringUtils.join(idList, ","));
			sb.append(")");
		} else {
			sb.append(cbQLOperator).append(" ").append(idList.get(0));
		}
		CbQLCriterion ret = new CbQLCriterion(sb.toString());
		// Ids are recorded on the criterion only for positive filters, because a negated filter
		// does not limit the result to those trackers or projects.
		if(!not && field == SimpleIdField.TRACKER_ID){
			ret.setUsedTrackerIds(new HashSet<Integer>(idList));

			// All listed trackers are loaded into the user's EntityCache in one call, so the
			// per-id getTracker lookups below use that cache.
			EntityCache cache = EntityCache.getInstance((UserDto)queryContext.getParameter(PARAM_TYPE.USER));
			cache.load(EntityCache.TRACKER_TYPE, idList);
			for(Integer currentTrackerId: idList){
				TrackerDto currentTracker = cache.getTracker(currentTrackerId);
				// If any listed tracker matches the type check or is marked not visible, the
				// matching context flag is set to TRUE. Nothing here sets it back to false.
				if (currentTracker != null && currentTracker.isA(new int[]{36})){
					queryContext.addParameter(PARAM_TYPE.SHOW_BRANCH_ITEMS, Boolean.TRUE);
				}
				if (currentTracker != null && currentTracker.getVisible() != null && !currentTracker.getVisible()){
					queryContext.addParameter(PARAM_TYPE.HIDDEN_TRACKERS, Boolean.TRUE);
				}
			}

			// The result tracker id collection is created once and stored in the context. Later
			// tracker criteria in the same query then add to that same set instead of replacing
			// it.
			Collection<Integer> resultTrackerIds = (Collection<Integer>) queryContext.getParameter(PARAM_TYPE.RESULT_TRACKER_IDS);
			if (resultTrackerIds == null){
				resultTrackerIds = new HashSet<Integer>();
				queryContext.addParameter(PARAM_TYPE.RESULT_TRACKER_IDS, resultTrackerIds);
			}
			resultTrackerIds.addAll(idList);
		}else if(!not && field == SimpleIdField.PROJECT_ID){
			ret.setUsedProjectIds(new HashSet<Integer>(idList));
		}

		return ret;
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// A blank grouping function or COUNT is allowed. Any other function, or a name that
		// safeValueOf does not recognise, is rejected.
		if(StringUtils.isNotBlank(groupingFunction) && CbQLGroupingFunction.safeValueOf(groupingFunction) != CbQLGroupingFunction.COUNT) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}
		// The variable must be one of the three enum names; otherwise field is null and reading
		// its column fails.
		SimpleIdField field = SimpleIdField.safeValueOf(cbQLVariable);
		CbQLProjectionWrapper ret = new CbQLProjectionWrapper(cbQLVariable, this);
		// The raw column is padded with spaces so it can be concatenated directly into the select
		// list.
		ret.setProjection(new CbQLCriterion(" " + field.sqlColumn + " "));
		return ret;
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		NamedDto result;
		SimpleIdField field = SimpleIdField.safeValueOf(wrapper.getField());
		switch (field) {
		case ITEM_ID:
			result = resolveTrackerItemGroupValue(queryContext,
						(UserDto) queryContext.getParameter(PARAM_TYPE.USER),
						Integer.valueOf(value.toString()));
			break;

		case PROJECT_ID:
			result = projectDao.findById(
					(UserDto) queryContext.getParameter(PARAM_TYPE.USER),
					Integer.valueOf(value.toString()));
			break;

		case TRACKER_ID:
			result = trackerDao.findById(
					(UserDto) queryContext.getParameter(PARAM_TYPE.USER),
					Integer.valueOf(value.toString()));
			break;

		default:
			result = new StringNamedDto(value.toString());
			break;
		}
		return result;
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, ORDER_DIRECTION direction) {
		SimpleIdField field = SimpleIdField.safeValueOf(cbQLVariable);
		// When the AGGREGATE_ORDER parameter is present, the aggregate column is used. For
		// example, PROJECT_ID orders by TASK.project_id instead of TRACKER.proj_id. Any direction
		// other than ASC sorts descending.
		if(queryContext.getParameter(PARAM_TYPE.AGGREGATE_ORDER) == null){
			return new Order(" " + field.sqlColumn + " ", ORDER_DIRECTION.ASC.equals(direction));
		}
		return new Order(" " + field.aggregateSqlColumnOrder + " ", ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLFieldType getTypeOfValue() {
		return null;
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId,
			QueryContext queryContext) {
		SimpleIdField simpleIdField = null;
		// A non-blank variable name takes precedence over fieldId. If neither identifies one of
		// the three fields, null is returned.
		if (StringUtils.isNotBlank(cbQLVariable)) {
			simpleIdField = SimpleIdField.safeValueOf(cbQLVariable);
		} else if (fieldId != null) {
			simpleIdField = SimpleIdField.safeValueOf(fieldId);
		}
		if (simpleIdField == null) {
			return null;
		}

		// The label is looked up with a null tracker id, so it does not depend on a tracker. The
		// given tracker and project ids are attached to the result only afterwards.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(null, queryContext, simpleIdField.fieldId, simpleIdField.messageKey);
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(simpleIdField.cbQlVariable);
		ret.setCbQLOrderByAttributeName(simpleIdField.cbQlVariable);
		ret.setCbQLGroupByAttributeName(simpleIdField.cbQlVariable);
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(7));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(simpleIdField.fieldId));
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}

	@Override
	public CbQLCriterion buildHavingClause(QueryContext queryContext, String alias, String originalCbQLVariable,
			String cbQLOperator, List<String> cbQLValues, CbQLFunctionDto function) {
		CbQLCriterion ret;
		// Only COUNT is valid here. A missing function, a blank name or another function throws
		// UnsupportedGroupingFunction.
		if (function != null && !StringUtils.isBlank(function.getFunctionName())
				&& CbQLGroupingFunction.safeValueOf(function.getFunctionName()) == CbQLGroupingFunction.COUNT) {
			// Comparison operators are also allowed, because the count is a number.
			if (!(CbQLOperator.NOT_EQ.getCbQlOp().toLowerCase().equals(cbQLOperator) || CbQLOperator.NOT_LIKE.getCbQlOp().toLowerCase().equals(cbQLOperator) || CbQLOperator.EQ.getCbQlOp().toLowerCase().equals(cbQLOperator) || CbQLOperator.NOT_EQ.getCbQlOp().toLowerCase().equals(cbQLOperator) || CbQLOperator.GT.getCbQlOp().toLowerCase().equals(cbQLOperator) || CbQLOperator.GT_E.getCbQlOp().toLowerCase().equals(cbQLOperator)
					|| CbQLOperator.LT.getCbQlOp().toLowerCase().equals(cbQLOperator) || CbQLOperator.LT_E.getCbQlOp().toLowerCase().equals(cbQLOperator))) {
				throw new UnsupportedCbQLOperationException(originalCbQLVariable, cbQLOperator);
			}
			// Exactly one value parsable by NumberUtils.isNumber is needed. COUNT with alias "a",
			// operator ">" and value "3" gives " COUNT(a) >3", with the function name kept exactly
			// as supplied.
			if (cbQLValues.size() == 1 && NumberUtils.isNumber(cbQLValues.get(0))) {
				ret = new CbQLCriterion(" " + function.getFunctionName() + "(" + alias + ") "+cbQLOperator+cbQLValues.get(0));
			} else {
				throw new WrongFieldValueException(originalCbQLVariable, StringUtils.join(cbQLValues, ","));
			}
		} else {
			throw new UnsupportedGroupingFunction(originalCbQLVariable, function == null ? null : function.getFunctionName());
		}
		return ret;
	}

	/**
	 * Builds CbQL text, not SQL, because it uses the CbQL variable. PROJECT_ID with ids [1,2]
	 * gives "project.id IN (1,2 ) ", and with not set it gives "project.id NOT  IN (1,2 ) ".
	 */
	public String buildSimpleIdExpression(SimpleIdField type, Collection<Integer> ids, boolean not) {
		StringBuilder sb = new StringBuilder(type.cbQlVariable);
		if (not) {
			sb.append(" NOT ");
		}
		sb.append(" IN (");
		sb.append(StringUtils.join(ids, ","));
		sb.append(" ) ");
		return sb.toString();
	}
}
