/*
 * Turns the four query variables parentId, parentName, childId and childName (matched
 * case-insensitively) into SQL fragments that refer to the outer TASK alias. resolve checks the
 * operator, rejects any function peeked from the context and requires values for the equality
 * operators. It then builds either an IN list on TASK.parent_id or an EXISTS subquery over task
 * rows aliased poct. getProjectionCriteria joins task again as pita (parent) or cita (children)
 * for grouping, and resolveGroupValue turns the grouped id back into an item. getTrackerField,
 * resolveOrder and getGroupPredefinedComparator treat the parent variables and field id 76 apart
 * from the child variables and field id 79.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLPredefinedComparator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldNameException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFunctionNameException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

/**
 * Parent / Child field resolver.
 *
 */

@Component
public class CbQLTrackerItemChildParentField extends CbQLAbstractResolver {
	/**
	 * The four accepted variable names; resolve, resolvable and the projection all compare them
	 * with equalsIgnoreCase, so "ParentId" matches too.
	 */
	private static final String CHILD_NAME = "childName";
	private static final String CHILD_ID = "childId";
	private static final String PARENT_ID = "parentId";
	private static final String PARENT_NAME = "parentName";

	@Override
	public CbQLCriterion resolve(final QueryContext queryContext, final String cbQLVariable, final String cbQLOperator, final List<String> cbQLValue) {
		// Only EQ, NOT_EQ, IS NULL and IS NOT NULL pass. The test is exact string equality with
		// getCbQlOp, so the operator text must match that spelling.
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator) &&
				!CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator) &&
				!CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator) &&
				!CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}
		// A function peeked from the context cannot wrap these fields, so it is rejected by its
		// function name.
		final CbQLFunctionDto function = queryContext.peekCbQLFunction();
		if (function != null) {
			throw new WrongFunctionNameException(function.getFunctionName());
		}
		// Equality operators need at least one value; a null or empty list raises
		// WrongFieldValueException with an empty value.
		if (!CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator) &&
				!CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator) &&
				(cbQLValue == null || cbQLValue.isEmpty())) {
			throw new WrongFieldValueException(cbQLVariable, "");
		}
		final StringBuilder sb = new StringBuilder();
		// NOT_EQ and IS NULL count as negated. For example, childId IS NULL gives NOT EXISTS(any
		// child), that is, items with no children. The parent branches append IS NULL directly to
		// the column and ignore this flag.
		final boolean not = CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator) || CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator);
		if (PARENT_ID.equalsIgnoreCase(cbQLVariable)) {
			sb.append(" TASK.parent_id ");
			if (!CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator)) {
				for (final String currentValue : cbQLValue) {
					// Values go into the SQL unquoted, so each one must pass
					// StringUtils.isNumeric. For example, NOT_EQ with ["12","15"] gives "
					// TASK.parent_id  NOT  IN (12 , 15)".
					if (!StringUtils.isNumeric(currentValue)) {
						throw new WrongFieldValueException(cbQLVariable, currentValue);
					}
				}
				if (not) {
					sb.append(" NOT ");
				}
				sb.append(" IN (").append(StringUtils.join(cbQLValue, " , ")).append(")");
			} else {
				// For null checks, the operator text itself follows the column.
				sb.append(cbQLOperator);
			}
		} else if (PARENT_NAME.equalsIgnoreCase(cbQLVariable)) {
			if (!CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator)) {
				final List<String> values = new ArrayList<>(cbQLValue.size());
				for (final String currentValue : cbQLValue) {
					// Each name is escaped and upper-cased, then compared against
					// UPPER(poct.summary) of the parent row, so name matching ignores case. The
					// subquery also applies a check_bits test on the parent's flags.
					values.add(CbQLStringUtil.dbEscapeLiteral(currentValue).toUpperCase());
				}
				if (not) {
					sb.append(" NOT ");
				}
				sb.append(" EXISTS ( SELECT 1 FROM task poct WHERE poct.id = TASK.parent_id  AND check_bits(poct.flags, 1) = 0 AND UPPER(poct.summary) IN ('")
				.append(StringUtils.join(values, "' , '")).append("')");
				sb.append(" ) ");
			} else {
				// Null checks on parentName test the parent_id column, exactly as they do for
				// parentId.
				sb.append(" TASK.parent_id ").append(cbQLOperator);
			}
		} else if (CHILD_ID.equalsIgnoreCase(cbQLVariable)) {
			// Negation wraps the whole EXISTS. So NOT_EQ with ids [3,4] means "no qualifying child
			// has id 3 or 4", not "some child has another id".
			if (not) {
				sb.append(" NOT ");
			}
			// Candidate children are tasks whose parent_id is this item, restricted by their task
			// type's desc_id and a check_bits test on flags.
			sb.append(" EXISTS ( SELECT 1 FROM task poct INNER JOIN task_type poctt ON poctt.id = poct.type_id AND poctt.desc_id NOT IN (8) "
							+ "WHERE poct.parent_id = TASK.id  AND check_bits(poct.flags, 1) = 0 ");
			// For IS NULL or IS NOT NULL no id filter is added, so the subquery only tests whether
			// any qualifying child exists.
			if (!CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator)) {
				for (final String currentValue : cbQLValue) {
					if (!StringUtils.isNumeric(currentValue)) {
						throw new WrongFieldValueException(cbQLVariable, currentValue);
					}
				}
				sb.append("AND poct.id IN (").append(StringUtils.join(cbQLValue, ",")).append(")");
			}
			sb.append(" ) ");
		} else if (CHILD_NAME.equalsIgnoreCase(cbQLVariable)) {
			// Unlike the other branches, values are read here for every operator; for IS NULL /
			// IS NOT NULL a null list leaves them empty.
			final List<String> values = new ArrayList<>(cbQLValue == null ? 0 : cbQLValue.size());
			if (cbQLValue != null) {
				for (final String currentValue : cbQLValue) {
					values.add(CbQLStringUtil.dbEscapeLiteral(currentValue).toUpperCase());
				}
			}
			if (not) {
				sb.append(" NOT ");
			}
			sb.append(" EXISTS ( SELECT 1 FROM task poct INNER JOIN task_type poctt ON poctt.id = poct.type_id AND poctt.desc_id NOT IN (8) "
							+ "WHERE poct.parent_id = TASK.id AND check_bits(poct.flags, 1) = 0 ");
			if (!CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator) && !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator)) {
				// The name list is added only for equality operators. For null checks the values
				// read above are unused.
				sb.append(" AND UPPER(poct.summary) IN ('").append(StringUtils.join(values, "' , '")).append("')");
			}
			sb.append(" ) ");
		} else {
			// Any other variable name is rejected here, although resolvable normally filters such
			// names first.
			throw new WrongFieldNameException(cbQLVariable);
		}
		return new CbQLCriterion(sb.toString());
	}

	@Override
	public boolean resolvable(final QueryContext queryContext, final String cbQLVariable) {
		return PARENT_ID.equalsIgnoreCase(cbQLVariable) || PARENT_NAME.equalsIgnoreCase(cbQLVariable) || CHILD_ID.equalsIgnoreCase(cbQLVariable)
				|| CHILD_NAME.equalsIgnoreCase(cbQLVariable);
	}

	@Override
	public boolean resolvable(final QueryContext queryContext, final Integer fieldId) {
		// Matches by field id, using the same two ids that getTrackerField pairs with the parent
		// and children labels.
		return Integer.valueOf(76).equals(fieldId) || Integer.valueOf(79).equals(fieldId);
	}

	@Override
	protected Integer getFieldId() {
		// There is no single field id, because one resolver covers two ids. Id matching is done by
		// resolvable(queryContext, fieldId) instead.
		return null;
	}

	@Override
	protected String getFieldName() {
		// Joins all four names into one string: "parentIdparentNamechildIdchildName".
		return PARENT_ID + PARENT_NAME + CHILD_ID + CHILD_NAME;
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(final String cbQLVariable, final String groupingFunction) {
		// Id and name variables project the same joined id; the display name comes later from
		// resolveGroupValue. The INNER JOIN drops items with no parent or child, and a child join
		// yields one row per child.
		final CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
		final StringBuilder sb = new StringBuilder(" INNER JOIN task ");
		String projection;
		if (PARENT_ID.equalsIgnoreCase(cbQLVariable)) {
			sb.append(" pita ON pita.id = TASK.parent_id ");
			projection = " pita.id ";
		} else if (PARENT_NAME.equalsIgnoreCase(cbQLVariable)) {
			sb.append(" pita ON pita.id = TASK.parent_id ");
			projection = " pita.id ";
		} else if (CHILD_ID.equalsIgnoreCase(cbQLVariable)) {
			sb.append(" cita ON cita.parent_id = TASK.id ");
			projection = " cita.id ";
		} else if (CHILD_NAME.equalsIgnoreCase(cbQLVariable)) {
			sb.append(" cita ON cita.parent_id = TASK.id ");
			projection = " cita.id ";
		} else {
			throw new WrongFieldNameException(cbQLVariable);
		}
		wrapper.setProjection(new CbQLCriterion(projection));
		wrapper.setJoinCriterion(new CbQLCriterion(sb.toString()));
		return wrapper;
	}

	@Override
	public NamedDto resolveGroupValue(final QueryContext queryContext, final CbQLProjectionWrapper wrapper, final Serializable value) {
		// The grouped value is parsed as an Integer from its toString form and looked up as a
		// tracker item for the context's user. A non-numeric value throws NumberFormatException.
		return resolveTrackerItemGroupValue(queryContext, (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER), Integer.valueOf(value.toString()));
	}

	@Override
	public Order resolveOrder(final String cbQLVariable, final QueryContext queryContext, final CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Only parent variables can be ordered, using the order-by name of field 76. Child
		// variables return null, which matches setOrderByAble(false) below.
		if (PARENT_ID.equalsIgnoreCase(cbQLVariable) || PARENT_NAME.equalsIgnoreCase(cbQLVariable)) {
			return new Order(TrackerItemRestrictions.getSqlOrderByName(76), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
		}
		return null;
	}

	@Override
	public CbQLFieldType getTypeOfValue() {
		return CbQLFieldType.TRACKER_ITEM;
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(final Integer projectId, final Integer trackerId, final String cbQLVariable, final Integer fieldId, final QueryContext queryContext) {
		final CbQLTrackerLayoutLabelDto ret;
		// The parent branch is taken when the variable names a parent variable or fieldId is 76.
		// Every other case, including a null variable with a null fieldId, falls into the children
		// branch.
		if ((StringUtils.isNotBlank(cbQLVariable) && (PARENT_ID.equalsIgnoreCase(cbQLVariable) || PARENT_NAME.equalsIgnoreCase(cbQLVariable))) ||
				(fieldId != null && fieldId.intValue() == 76)) {//parent
			final TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, 76, "tracker.field.Parent.label");
			ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
			ret.setCbQLIdAttributeName(PARENT_ID);
			ret.setCbQLNameAttributeName(PARENT_NAME);
			ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(76));
			ret.setOrderByAble(true);  // Sorting by parent is enabled
			ret.setCbQLOrderByAttributeName(PARENT_ID);
			ret.setCbQLGroupByAttributeName(PARENT_ID);
		} else {//children
			final TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, 79, "tracker.field.Children.label");
			ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
			ret.setCbQLIdAttributeName(CHILD_ID);
			ret.setCbQLNameAttributeName(CHILD_NAME);
			ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(79));
			ret.setOrderByAble(false);  // Sorting by children is disabled
			ret.setCbQLGroupByAttributeName(CHILD_ID);
		}
		// Settings shared by both branches.
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(7));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setGroupByAble(true);  // Enable grouping by parent/children
		return ret;
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public CbQLPredefinedComparator getGroupPredefinedComparator(final CbQLProjectionWrapper cbQLVariable, final QueryContext queryContext, final String groupAlias, final Set<CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER> specialOrderByFields) {
		
		// Only parent variables get a predefined group order; child groupings return null.
		if (!PARENT_ID.equalsIgnoreCase(cbQLVariable.getField()) && !PARENT_NAME.equalsIgnoreCase(cbQLVariable.getField())) {
			return null;
		}
				
		// The predefined order is stored under the key "76" and is used only when it is a
		// Collection; any other value gives null.
		final Object predefinedOrderData = queryContext.getPredefinedOrder(String.valueOf(76));
		
		if (predefinedOrderData != null && predefinedOrderData instanceof Collection){
			return getDefaultReferenceComparator(queryContext, cbQLVariable, groupAlias, (Collection) predefinedOrderData);
		}
		
		return null;
	}
}
