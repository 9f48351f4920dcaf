/*
 * Resolves the tracker item summary text field for CbQL queries by building SQL fragments
 * directly. resolve compares the lowercased summary column against lowercased, escaped literals
 * for equality, inequality and LIKE forms, while null checks append the operator to the raw
 * column. getProjectionCriteria, resolveGroupValue and resolveOrder let results be grouped by the
 * summary text and sorted case-insensitively. getTrackerField describes the summary as a
 * non-custom string field for query widgets.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemSummaryField extends CbQLAbstractResolver {

	/**
	 * Returned by getFieldName and used as the CbQL, order-by and group-by attribute name in
	 * getTrackerField.
	 */
	private static String SUMMARY = "summary";


	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// LIKE and NOT LIKE are compared against the lowercased operator, so "LIKE" and "like"
		// both pass; the other four must match exactly or an exception is thrown.
		if (!CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.NOT_EQ.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.LIKE.getCbQlOp().equals(cbQLOperator.toLowerCase())
				&& !CbQLOperator.NOT_LIKE.getCbQlOp().equals(cbQLOperator.toLowerCase())
				&& !CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbQLOperator)
				&& !CbQLOperator.IS_NULL.getCbQlOp().equals(cbQLOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}
		StringBuilder sb;
		// Null checks use the column as is; every other operator compares lowercased text on both
		// sides, which makes matching case-insensitive.
		if ( !CbQLOperator.IS_NOT_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator) && !CbQLOperator.IS_NULL.getCbQlOp().equalsIgnoreCase(cbQLOperator)) {
			sb = new StringBuilder(" LOWER(TASK.summary) ");
			// LIKE and NOT LIKE read only the first value, so the list must not be empty and extra
			// values are ignored; the pattern is escaped first, then lowercased.
			if (CbQLOperator.LIKE.getCbQlOp().equals(cbQLOperator.toLowerCase())) {
				sb.append(" LIKE '").append(CbQLStringUtil.dbEscapeLiteral(cbQLValue.get(0))
						.toLowerCase()).append("' ");
			} else if (CbQLOperator.NOT_LIKE.getCbQlOp().equals(cbQLOperator.toLowerCase())) {
				sb.append(" NOT LIKE '").append(CbQLStringUtil.dbEscapeLiteral(cbQLValue.get(0))
						.toLowerCase()).append("' ");
			} else {
				// Here the operator is equals or not-equals, so anything other than equals means
				// NOT IN.
				boolean eq = CbQLOperator.EQ.getCbQlOp().equals(cbQLOperator);
				if (!eq) {
					sb.append(" NOT ");
				}
				// For not-equals with plain values Foo and Bar this yields " LOWER(TASK.summary)
				// NOT  IN ('foo' , 'bar') "; an empty list would yield IN ('').
				List<String> values = new ArrayList<String>(cbQLValue.size());
				for (String currentValue: cbQLValue) {
					// each value is escaped on its own so the list separators stay intact
					values.add(CbQLStringUtil.dbEscapeLiteral(currentValue.toLowerCase()));
				}
				sb.append(" IN (").append("'").append(StringUtils.join(values, "' , '")).append("') ");
			}
		} else {
			// The operator text is appended verbatim after the column, without an added space.
			sb = new StringBuilder(" TASK.summary ").append(cbQLOperator);
		}

		return new CbQLCriterion(sb.toString());
	}


	@Override
	protected Integer getFieldId() {
		// Fixed field id, passed to the label lookup and the reference-field check in
		// getTrackerField; resolveOrder passes the literal 3 separately.
		return 3;
	};

	@Override
	protected String getFieldName() {
		return SUMMARY;
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		if (!StringUtils.isBlank(groupingFunction)) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}
		CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);
		// Projects the trimmed summary column for grouping.
		wrapper.setProjection(new CbQLCriterion(CbQLStringUtil.trimToNull(" TASK.summary ")));
		return wrapper;
	}


	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		// Group values need no lookup: the summary text itself becomes the named value, and
		// toString requires a non-null value.
		return new StringNamedDto(value.toString());
	}

	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// The boolean passed to Order is true only for ASC, and the column expression is wrapped
		// by the provider's case-insensitive sort.
		return new Order(DatabaseProviderFactory.getProvider().caseInsensitiveSort(TrackerItemRestrictions.getSqlOrderByName(3)), CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLFieldType getTypeOfValue() {
		// Marks summary values as strings.
		return CbQLFieldType.STRING;
	}


	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable,
			Integer fieldId, QueryContext queryContext) {
		// The base class loads the tracker's layout label by this field id, given the message key
		// for the label.
		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, getFieldId(),
				"tracker.field.Summary.label");
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(SUMMARY);
		// Summary has no meaning or role attribute, so both are set to null explicitly.
		ret.setCbQLMeaningAttributeName(null);
		ret.setCbQLRoleAttributeName(null);
		ret.setCbQLOrderByAttributeName(SUMMARY);
		ret.setCbQLGroupByAttributeName(SUMMARY);
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(0));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		// Marked as a dedicated reference field only if the field id is listed among the reference
		// field ids.
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(getFieldId()));
		// Both flags match what getProjectionCriteria and resolveOrder accept.
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);
		return ret;
	}
}
