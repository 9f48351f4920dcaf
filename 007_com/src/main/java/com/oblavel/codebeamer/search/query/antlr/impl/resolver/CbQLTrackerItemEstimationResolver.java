/*
 * Turns the effort fields of a tracker item (estimated, accrued, spent, and spent as a percentage
 * of estimated) into SQL fragments for CbQL queries. The Estimation enum holds, per field, its
 * CbQL name, id, a null-safe SQL expression and the raw column. resolve builds WHERE conditions
 * from these, and getProjectionCriteria builds the select expression that resolveOrder reuses for
 * sorting. resolveGroupValue wraps grouped values as duration or number DTOs, and getTrackerField
 * describes a field looked up by name or, when no name is given, by id.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.controller.support.QueryConditionWidgetSupport;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLTrackerLayoutLabelDto;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.stereotype.Component;

@Component
public class CbQLTrackerItemEstimationResolver extends CbQLAbstractResolver {

	/**
	 * Each constant holds the field id, the CbQL variable name, an SQL expression that reads a
	 * NULL column as 0, a label message key, a type key into
	 * QueryConditionWidgetSupport.fieldTypeMap and the raw column used for IS NULL tests;
	 * SpentEstimatedMillis has neither SQL nor column, since resolve derives it from the estimated
	 * and spent columns.
	 */
	enum Estimation {
		EstimatedMillis(10, "estimatedTime",
				"(CASE WHEN TASK.estimated_ms IS NULL THEN 0 ELSE TASK.estimated_ms END)",
				"tracker.field.Estimated Effort.label", 11, "TASK.estimated_ms"),

		AccruedMillis(18, "accruedTime",
				"(CASE WHEN TASK.accrued_ms IS NULL THEN 0 ELSE TASK.accrued_ms END)",
				"tracker.field.Accrued Effort.label", 11, "TASK.accrued_ms"),

		SpentMillis(11, "spentTime", "(CASE WHEN TASK.spent_ms IS NULL THEN 0 ELSE TASK.spent_ms END)",
				"tracker.field.Spent Effort.label", 11, "TASK.spent_ms"),

		SpentEstimatedMillis(12, "spentEstimatedTime", null,
				"tracker.field.% Spent / Plan.label", 2, null);

		private String	fieldName;

		private String	sql;

		private String	messageKey;

		private int		type;

		private int		fieldId;

		private String	column;

		private Estimation(int fieldId, String fieldName, String sql, String messageKey, int type, String column) {
			this.fieldId = fieldId;
			this.fieldName = fieldName;
			this.sql = sql;
			this.messageKey = messageKey;
			this.type = type;
			this.column = column;
		}

		public int getFieldId() {
			return fieldId;
		}

		/**
		 * Linear, case-sensitive scan on the CbQL variable name that returns null for an unknown
		 * name, which resolvable turns into false; findByName below matches the same way.
		 */
		public static Estimation safeValueOf(String fieldName) {
			Estimation ret = null;
			for (Estimation estimation : values()) {
				if (estimation.fieldName.equals(fieldName)) {
					ret = estimation;
					break;
				}
			}
			return ret;
		}

		public static Estimation findById(int id) {
			Estimation ret = null;
			for (Estimation estimation : values()) {
				if (estimation.fieldId == id) {
					ret = estimation;
					break;
				}
			}
			return ret;
		}

		public static Estimation findByName(String name) {
			Estimation ret = null;
			for (Estimation estimation : values()) {
				if (estimation.fieldName.equals(name)) {
					ret = estimation;
					break;
				}
			}
			return ret;
		}
	}

	/**
	 * The three fields stored in milliseconds; resolveGroupValue formats only these as durations,
	 * so the percentage field falls through to the number branch.
	 */
	private static final List<Estimation> DURATION_FIELDS = new ArrayList<Estimation>() {
		{
			add(Estimation.EstimatedMillis);
			add(Estimation.AccruedMillis);
			add(Estimation.SpentMillis);
		}
	};

	/**
	 * Reports all constant names as one string, e.g. "[EstimatedMillis, AccruedMillis,
	 * SpentMillis, SpentEstimatedMillis]".
	 */
	@Override
	protected String getFieldName() {
		return Arrays.asList(Estimation.values())
				.toString();
	}

	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbQLOperator, List<String> cbQLValue) {
		// EQ and NOT_EQ are compared as given, while the other operators are compared after
		// lower-casing. The IS_NULL and IS_NOT_NULL branches below also compare the operator
		// after lower-casing.
		if (!CbQLOperator.EQ.getCbQlOp()
				.equals(cbQLOperator)
				&& !CbQLOperator.NOT_EQ.getCbQlOp()
						.equals(cbQLOperator)
				&& !CbQLOperator.GT.getCbQlOp()
						.equals(cbQLOperator.toLowerCase())
				&& !CbQLOperator.GT_E.getCbQlOp()
						.equals(cbQLOperator.toLowerCase())
				&& !CbQLOperator.LT.getCbQlOp()
						.equals(cbQLOperator.toLowerCase())
				&& !CbQLOperator.LT_E.getCbQlOp()
						.equals(cbQLOperator.toLowerCase())
				&& !CbQLOperator.IS_NULL.getCbQlOp()
						.equals(cbQLOperator.toLowerCase())
				&& !CbQLOperator.IS_NOT_NULL.getCbQlOp()
						.equals(cbQLOperator.toLowerCase())) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbQLOperator);
		}

		// The variable must name one of the constants, which is what resolvable checks. The value
		// list needs at least one entry, because it is read even for the null tests that never use
		// it.
		Estimation estimation = Estimation.safeValueOf(cbQLVariable);

		String value = cbQLValue.get(0);

		StringBuilder sb = new StringBuilder();
		if (estimation != Estimation.SpentEstimatedMillis) {
			if (CbQLOperator.IS_NULL.getCbQlOp()
					.equals(cbQLOperator.toLowerCase())
					|| CbQLOperator.IS_NOT_NULL.getCbQlOp()
							.equals(cbQLOperator.toLowerCase())) {
				// Null tests use the raw column, since the CASE expression is never NULL;
				// spentTime with "is null" gives "TASK.spent_ms is null", and the operator keeps
				// its case as written.
				sb.append(estimation.column)
						.append(" ")
						.append(cbQLOperator);
			} else {
				// Comparisons use the null-as-0 expression, so items without a value compare as 0;
				// spentTime > 3600000 gives "(CASE WHEN TASK.spent_ms IS NULL THEN 0 ELSE
				// TASK.spent_ms END)>3600000".
				sb	.append(estimation.sql)
						.append(cbQLOperator)
						.append(toNumericLiteral(cbQLVariable, value));
			}
		} else {
			if (CbQLOperator.IS_NULL.getCbQlOp()
					.equals(cbQLOperator.toLowerCase())
					|| CbQLOperator.IS_NOT_NULL.getCbQlOp()
							.equals(cbQLOperator.toLowerCase())) {
				// For the percentage field the null test must hold for both underlying columns,
				// joined by AND.
				sb	.append("(")
						.append(Estimation.EstimatedMillis.column)
						.append(" ")
						.append(cbQLOperator)
						.append(" AND ")
						.append(Estimation.SpentMillis.column)
						.append(" ")
						.append(cbQLOperator)
						.append(")");
			} else {
				// percentage of spent vs. estimated effort, 0 when nothing is estimated
				sb	.append("(CASE WHEN ")
						.append(Estimation.EstimatedMillis.sql)
						.append(" = 0 THEN 0 ELSE (");
				// Spent goes through the provider's decimal cast clause and is then divided by
				// estimated. With spent 1800000 and estimated 3600000 this gives 0.5 * 100 = 50,
				// so ">=50" matches. The CASE yields 0 without dividing when the estimate is 0.
				sb	.append(DatabaseProviderFactory.getProvider()
						.getDecimalCastClause(Estimation.SpentMillis.sql))
						.append("/")
						.append(Estimation.EstimatedMillis.sql);

				sb	.append(")*100 END)")
						.append(cbQLOperator)
						.append(toNumericLiteral(cbQLVariable, value));
			}
		}

		return new CbQLCriterion(sb.toString());
	}

	/**
	 * Trims and parses the value with BigDecimal, so only a number reaches the SQL text, and
	 * toPlainString drops exponent form: " 1e3 " becomes "1000". Null (trim returns null,
	 * BigDecimal throws NullPointerException) or non-numeric text becomes
	 * WrongFieldValueException.
	 */
	private static String toNumericLiteral(String cbQLVariable, String value) {
		try {
			return new BigDecimal(StringUtils.trim(value)).toPlainString();
		} catch (NumberFormatException | NullPointerException e) {
			throw new WrongFieldValueException(cbQLVariable, String.valueOf(value));
		}
	}

	@Override
	public boolean resolvable(QueryContext queryContext, String cbQLVariable) {
		return Estimation.safeValueOf(cbQLVariable) != null;
	}

	@Override
	public boolean resolvable(QueryContext queryContext, Integer fieldId) {
		return Estimation.findById(fieldId) != null;
	}

	/**
	 * No single id is reported; resolvable(QueryContext, Integer) above matches against every
	 * constant's id instead.
	 */
	@Override
	protected Integer getFieldId() {
		return null;
	}

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		CbQLProjectionWrapper ret = new CbQLProjectionWrapper(cbQLVariable, this);
		Estimation estimation = Estimation.safeValueOf(cbQLVariable);
		StringBuilder sb = new StringBuilder();
		// Duration fields project their null-as-0 expression directly. The percentage repeats the
		// division from resolve as a simple CASE on the estimated expression, again 0 when the
		// estimate is 0. groupingFunction is not used.
		if (estimation != Estimation.SpentEstimatedMillis) {
			sb.append(estimation.sql);
		} else {
			sb	.append("(CASE ")
					.append(Estimation.EstimatedMillis.sql)
					.append(" WHEN 0 THEN 0 ELSE (");
			sb	.append(DatabaseProviderFactory.getProvider()
					.getDecimalCastClause(Estimation.SpentMillis.sql))
					.append("/")
					.append(Estimation.EstimatedMillis.sql);
			sb.append(")*100 END)");
		}

		ret.setProjection(new CbQLCriterion(sb.toString()));

		return ret;
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		String field = wrapper.getField();
		Estimation estimation = Estimation.findByName(field);

		// Duration values are read from the value's text with NumberUtils.createLong, so text that
		// is not a whole long, such as "12.5", makes createLong throw NumberFormatException. Other
		// fields must arrive as a Number, or WrongFieldValueException is raised.
		if (DURATION_FIELDS.contains(estimation)) {
			Long longValue = NumberUtils.createLong(value.toString());
			return new DurationNamedDto(longValue != null ? longValue.longValue() : 0l);
		}

		if (value instanceof Number) {
			return new NumberNamedDto((Number) value);
		}
		throw new WrongFieldValueException(field, value.toString());
	}

	/**
	 * Sorts on the projection expression; any direction other than ASC, null included, sorts
	 * descending.
	 */
	@Override
	public Order resolveOrder(String cbQLVariable, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		return new Order(getProjectionCriteria(cbQLVariable, null).getProjection()
				.getExpression(),
				CbQLOrderbyResolver.ORDER_DIRECTION.ASC.equals(direction));
	}

	@Override
	public CbQLFieldType getTypeOfValue() {
		return CbQLFieldType.NUMERIC;
	}

	@Override
	public CbQLTrackerLayoutLabelDto getTrackerField(Integer projectId, Integer trackerId, String cbQLVariable, Integer fieldId,
			QueryContext queryContext) {
		// A non-blank variable name wins, otherwise the field id selects the constant, e.g.
		// fieldId 18 gives accruedTime. Its name serves as the attribute, order-by and group-by
		// name, and its type key (11 or 2) picks the type name from fieldTypeMap.
		Estimation estimationField = null;
		if (StringUtils.isNotBlank(cbQLVariable)) {
			estimationField = Estimation.safeValueOf(cbQLVariable);
		} else {
			estimationField = Estimation.findById(fieldId);
		}

		TrackerLayoutLabelDto trackerLayoutField = super.getTrackerField(trackerId, queryContext, estimationField.fieldId,
				estimationField.messageKey);
		CbQLTrackerLayoutLabelDto ret = new CbQLTrackerLayoutLabelDto(trackerLayoutField);
		ret.setCbQLAttributeName(estimationField.fieldName);
		ret.setCbQLOrderByAttributeName(estimationField.fieldName);
		ret.setCbQLGroupByAttributeName(estimationField.fieldName);
		ret.setFieldTypeName(QueryConditionWidgetSupport.fieldTypeMap.get(estimationField.type));
		ret.setCustomField(false);
		ret.setTrackerId(trackerId);
		ret.setProjectId(projectId);
		ret.setDedicatedReferenceField(QueryConditionWidgetSupport.referenceFieldIds.contains(estimationField.getFieldId()));
		ret.setGroupByAble(true);
		ret.setOrderByAble(true);

		return ret;
	}

}
