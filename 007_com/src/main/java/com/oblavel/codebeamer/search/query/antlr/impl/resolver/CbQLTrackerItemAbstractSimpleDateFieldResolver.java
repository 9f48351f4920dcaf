/*
 * Turns CbQL conditions, groupings and HAVING filters on a single date column into SQL fragments,
 * with each concrete subclass supplying the column through getResolvedField. resolve builds a
 * WHERE expression by parsing each literal with CbQLDateUtil and letting the database provider
 * render it, and buildHavingClause reuses resolve and then swaps the column for an aggregate over
 * a group alias. Grouping goes through setDateFieldProjection, which maps a function name to one
 * of the two nested enums and asks the provider for a truncation or date-part expression. Group
 * values read back from the database become DateNamedDto or NumberNamedDto, depending on the
 * runtime type the driver returned.
 */
package com.oblavel.codebeamer.search.query.antlr.impl.resolver;

import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriterion;
import com.oblavel.codebeamer.search.query.antlr.CbQLProjectionWrapper;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLDateUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLOperator;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedCbQLOperationException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.UnsupportedGroupingFunction;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFieldValueException;
import com.oblavel.codebeamer.search.query.antlr.impl.exception.WrongFunctionNameException;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLFunctionDto;

import java.io.Serializable;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import oracle.sql.TIMESTAMP;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract date field resolver CbQL class
 */
public abstract class CbQLTrackerItemAbstractSimpleDateFieldResolver extends CbQLAbstractResolver {

	/**
	 * Date truncation function enum
	 */
	public enum DateTruncateFunction {

		TO_DAY(Calendar.DAY_OF_MONTH, "today", "to_day"),
		TO_WEEK(Calendar.WEEK_OF_MONTH, "toweek", "to_week"),
		TO_MONTH(Calendar.MONTH, "tomonth", "to_month"),
		/**
		 * Calendar has no quarter constant, so Integer.MIN_VALUE is handed to the provider's
		 * truncateDate in its place.
		 */
		TO_QUARTER(Integer.MIN_VALUE, "toquarter","to_quarter"),
		TO_YEAR(Calendar.YEAR, "toyear", "to_year");

		/**
		 * available function names
		 */
		private String[] names;
		private int calendarField;

		DateTruncateFunction(int calendarField, String...names) {
			this.names = names;
			this.calendarField = calendarField;
		}

		public String[] getNames() {
			return names;
		}

		public int getCalendarField() {
			return calendarField;
		}

		/**
		 * Find {@link DateTruncateFunction} by function name
		 * @param dateFunction
		 * @return
		 */
		public static DateTruncateFunction findDateFunction(String dateFunction) {
			// Matching ignores case across every alias, so "ToMonth" and "TO_MONTH" both give
			// TO_MONTH; an unknown name, or null, leaves the result null.
			DateTruncateFunction ret = null;
			for (DateTruncateFunction function : values()) {
				for (String currentName : function.getNames()) {
					if (currentName.equalsIgnoreCase(dateFunction)) {
						ret = function;
						break;
					}
				}
			}
			return ret;
		}
	}

	/**
	 * Get date part enumeration
	 */
	public enum DatePartEnum {

		GET_DAY(Calendar.DAY_OF_MONTH, "getday", "get_day"),
		GET_WEEK(Calendar.WEEK_OF_MONTH, "getweek", "get_week"),
		GET_MONTH(Calendar.MONTH, "getmonth", "get_month"),
		GET_QUARTER(Integer.MIN_VALUE, "getquarter", "get_quarter"),
		GET_YEAR(Calendar.YEAR, "getyear", "get_year");

		/**
		 * available function names
		 */
		private String[] names;
		/**
		 * Calendar constant given to the provider's getDatePart; GET_QUARTER carries
		 * Integer.MIN_VALUE because Calendar has no quarter field.
		 */
		private int calendarField;

		DatePartEnum(int calendarField, String...names) {
			this.names = names;
			this.calendarField = calendarField;
		}

		public String[] getNames() {
			return names;
		}

		public int getCalendarField() {
			return calendarField;
		}

		/**
		 * Find {@link DatePartEnum} by function name
		 * @param dateFunction
		 * @return
		 */
		public static DatePartEnum findDateFunction(String dateFunction) {
			// Same case-insensitive lookup as DateTruncateFunction, but over the date-part names
			// only, so "toweek" returns null here.
			DatePartEnum ret = null;
			for (DatePartEnum function : values()) {
				for (String currentName : function.getNames()) {
					if (currentName.equalsIgnoreCase(dateFunction)) {
						ret = function;
						break;
					}
				}
			}
			return ret;
		}
	}


	@Override
	public CbQLCriterion resolve(QueryContext queryContext, String cbQLVariable, String cbqlOperator, List<String> cbQLValue) {
		// LIKE and NOT LIKE are rejected before any SQL is built.
		if (CbQLOperator.NOT_LIKE.getCbQlOp().equals(cbqlOperator) || CbQLOperator.LIKE.getCbQlOp().equals(cbqlOperator)) {
			throw new UnsupportedCbQLOperationException(cbQLVariable, cbqlOperator);
		}

		StringBuilder sb = new StringBuilder();
		// Null checks need no value, so the value list is not read and the column is not wrapped
		// for MySQL.
		if (CbQLOperator.IS_NOT_NULL.getCbQlOp().equals(cbqlOperator) || CbQLOperator.IS_NULL.getCbQlOp().equals(cbqlOperator)) {
			sb.append(getResolvedField()).append(" ").append(cbqlOperator);
		} else {
			// On MySQL the column is wrapped in TIMESTAMP(...) before being compared with the
			// rendered literal.
			if(DatabaseProviderFactory.isMySqlProvider()) {
				sb.append("TIMESTAMP("+getResolvedField()+")");
			} else {
				sb.append(getResolvedField());
			}
			sb.append(" ").append(cbqlOperator).append(" ");
			// BETWEEN reads the first two values and every other operator reads only the first, so
			// the list must hold that many entries; for column TASK.assigned_at with BETWEEN and
			// values a, b the result is "TASK.assigned_at BETWEEN <a> AND <b>", each bound
			// rendered by resolveDateValue.
			if (CbQLOperator.BETWEEN.getCbQlOp().equalsIgnoreCase(cbqlOperator)) {
				sb.append(resolveDateValue(queryContext, cbQLVariable, cbQLValue.get(0)));
				sb.append(" AND ");
				sb.append(resolveDateValue(queryContext, cbQLVariable, cbQLValue.get(1)));
			} else {
				sb.append(resolveDateValue(queryContext, cbQLVariable, cbQLValue.get(0)));
			}
		}

		return new CbQLCriterion(sb.toString());
	}

	private String resolveDateValue(QueryContext queryContext, String cbQLVariable, String cbQLValue) {
		try {
			String value = cbQLValue;
			if (value.startsWith("'")) {
				// if the value is a quoted string, trim the quotes first before parsing it
				value = CbQLStringUtil.trimLiteral(value);
			}
			return DatabaseProviderFactory.getProvider().databaseString(CbQLDateUtil.parse(value));
		} catch (ParseException e) {
			// When parsing fails, the raw value, quotes included, is passed through only if the
			// context's RESOLVED_DATE parameter is TRUE; a missing or false flag turns the value
			// into a WrongFieldValueException.
			Boolean isResolvedDate = (Boolean) queryContext.getParameter(QueryContext.PARAM_TYPE.RESOLVED_DATE);

			if (isResolvedDate == null || isResolvedDate != true) {
				throw new WrongFieldValueException(cbQLVariable, cbQLValue);
			}

			return cbQLValue;
		}
	}

	/**
	 * Need to override if we want to use column names dynamically
	 * @return the DB field name
	 */
	protected abstract String getResolvedField();

	@Override
	public CbQLProjectionWrapper getProjectionCriteria(String cbQLVariable, String groupingFunction) {
		// Only names that CbQLGroupingFunction recognizes are rejected here; a blank or other name
		// goes on to setDateFieldProjection, where any non-null name that is not a date function,
		// an empty string included, ends in WrongFunctionNameException.
		if (!StringUtils.isBlank(groupingFunction) && CbQLGroupingFunction.safeValueOf(groupingFunction) != null) {
			throw new UnsupportedGroupingFunction(cbQLVariable, groupingFunction);
		}

		CbQLProjectionWrapper wrapper = new CbQLProjectionWrapper(cbQLVariable, this);

		setDateFieldProjection(groupingFunction, wrapper, getResolvedField());

		return wrapper;
	}

	/**
	 * Set the value and alias for the field for grouping
	 * with date truncation
	 *
	 * @param groupingFunction
	 * @param wrapper
	 * 			The wrapper to be fill.
	 * @param field
	 * 			The field name to truncate on
	 */
	public static void setDateFieldProjection(String groupingFunction, CbQLProjectionWrapper wrapper, String field) {
		// Only null selects the default; a non-null name is checked against the truncation enum
		// first, then the date-part enum. For example, "getMonth" finds no truncation, matches
		// GET_MONTH and projects getDatePart(field, Calendar.MONTH).
		if(groupingFunction != null) {
			CbQLTrackerItemAbstractSimpleDateFieldResolver.DateTruncateFunction dateTruncateFunction = CbQLTrackerItemAbstractSimpleDateFieldResolver.DateTruncateFunction.findDateFunction(groupingFunction);
			CbQLTrackerItemAbstractSimpleDateFieldResolver.DatePartEnum datePartEnum = CbQLTrackerItemAbstractSimpleDateFieldResolver.DatePartEnum.findDateFunction(groupingFunction);

			// depends on the given function in the query
			if(dateTruncateFunction != null) {
				wrapper.setProjection(new CbQLCriterion(" " + DatabaseProviderFactory.getProvider().truncateDate(field, dateTruncateFunction.getCalendarField()) + " "));
			} else if (datePartEnum != null) {
				wrapper.setProjection(new CbQLCriterion(" " + DatabaseProviderFactory.getProvider().getDatePart(field, datePartEnum.getCalendarField()) + " "));
			} else {
				throw new WrongFunctionNameException(groupingFunction);
			}
		} else {
			// Without a function the column is grouped by day, the same as an explicit toDay.
			wrapper.setProjection(new CbQLCriterion(" " + DatabaseProviderFactory.getProvider().truncateDate(field, Calendar.DAY_OF_MONTH) + " "));
		}
	}

	@Override
	public NamedDto resolveGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		return resolveDateRelatedGroupValue(queryContext, wrapper, value);
	}

	/**
	 * Support DATE and DATETIME field value in group by clause.
	 *
	 * @param queryContext
	 * @param wrapper
	 * @param value
	 * @return
	 */
	public static NamedDto resolveDateRelatedGroupValue(QueryContext queryContext, CbQLProjectionWrapper wrapper, Serializable value) {
		// the type of the value depends on the database provider

		NamedDto ret;
		// Timestamp and java.sql.Date both extend java.util.Date, so they must be tested before
		// the plain Date branch; each is copied into a plain Date through its millisecond value.
		if (value instanceof Timestamp) {
			ret = new DateNamedDto(new Date(((Timestamp) value).getTime()), (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER));
		} else if (value instanceof java.sql.Date) {
			ret = new DateNamedDto(new Date(((java.sql.Date) value).getTime()), (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER));
		} else if (value instanceof Date) {
			ret = new DateNamedDto((Date) value, (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER));
		} else if (value instanceof TIMESTAMP) {
			try {
				ret = new DateNamedDto(new Date(((TIMESTAMP) value).dateValue().getTime()), (UserDto) queryContext.getParameter(QueryContext.PARAM_TYPE.USER));
			} catch (SQLException e) {
				throw new WrongFieldValueException(wrapper.getField(), value.toString());
			}
		} else if (value instanceof Number) {
			ret = new NumberNamedDto((Number) value);
		} else {
			throw new WrongFieldValueException(wrapper.getField(), value.toString());
		}
		return ret;
	}

	@Override
	public Order resolveOrderByAlias(CbQLProjectionWrapper groupByWrapper, QueryContext queryContext, CbQLOrderbyResolver.ORDER_DIRECTION direction) {
		// Grouped results are sorted by the projection alias, ascending only for ASC; any other
		// direction, null included, sorts descending.
		return new Order(groupByWrapper.getAlias(), direction == CbQLOrderbyResolver.ORDER_DIRECTION.ASC);
	}

	@Override
	public CbQLFieldType getTypeOfValue() {
		return CbQLFieldType.DATETIME;
	}

	@Override
	public boolean isDateField(String field, QueryContext queryContext) {
		return true;
	}

	@Override
	public CbQLCriterion buildHavingClause(QueryContext queryContext, String alias, String originalCbQLVariable, String operator, List<String> cbQLValues, CbQLFunctionDto function) {
		// a COUNT result cannot be compared with a date value
		if (function == null || StringUtils.isBlank(function.getFunctionName()) || CbQLGroupingFunction.safeValueOf(function.getFunctionName()) == CbQLGroupingFunction.COUNT) {
			// A missing function or a blank function name is rejected as well, since there would
			// be no aggregate to wrap the alias in.
			throw new UnsupportedGroupingFunction(originalCbQLVariable, function == null ? null : function.getFunctionName());
		}

		CbQLCriterion criterion = resolve(queryContext, originalCbQLVariable, operator, cbQLValues);

		// Every occurrence of the column text in the resolved expression is replaced: with
		// function MAX, alias a1 and column TASK.assigned_at, "TASK.assigned_at > x" becomes "
		// MAX(a1)  > x", and on MySQL "TIMESTAMP( MAX(a1) ) > x".
		String replace = " " + function.getFunctionName() + "(" + alias + ") ";
		return new CbQLCriterion(criterion.getExpression().replace(getResolvedField(), replace));
	}
}
