/*
 * Turns a tracker field, an operator or operator alias, and a raw filter value into an SQL
 * condition string, which becomes this Criterion's expression. The constructor parses the input
 * into an Operation, and getExpression then picks one of two builders. Built-in fields compare a
 * TASK column directly, while user-defined fields are tested through EXISTS subqueries on
 * task_field_value. Both builders share value writers that quote, escape, cast or format values by
 * the field's input type, and that turn a single date-period token into a BETWEEN range.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.utils.AnchoredPeriod;
import com.oblavel.codebeamer.utils.DateChoice;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;

public class TrackerItemFieldCriterion extends Criterion {

	/**
	 * OPERATORS, INVERSEOP and ALIASES are parallel arrays, so they must keep the same length and
	 * order. For example, "ge" is at index 5, which gives ">=", or "<" when inverted.
	 */
	public final static String[] OPERATORS = {
		"=", "!=", "<", "<=", ">", ">=", "IN", "NOT IN", "LIKE", "NOT LIKE"
	};

	public final static String[] INVERSEOP = {
		"!=", "=", ">=", ">", "<=", "<", "NOT IN", "IN", "NOT LIKE", "LIKE"
	};

	public final static String[] ALIASES = {
		"eq", "ne", "lt", "le", "gt", "ge", "in", "not in", "like", "not like"
	};

	/**
	 * Values used with these operators are wrapped in % wildcards unless they already contain '_'
	 * or '%'.
	 */
	public final static String[] STRINGOPS = {
		"like", "not like"
	};

	/**
	 * The prefix ends with "label_id = ". Callers must append the field id, followed either by ")"
	 * or by " AND " and further conditions.
	 */
	public final static String CUSTOM_FIELD_QUERY =
			"SELECT 1 FROM task_field_value TFV WHERE TFV.task_id = TASK.id AND TFV.label_id = ";

	/**
	 * Evaluated once, when the class loads. On Oracle and Derby only the first 1000 characters of
	 * the stored value are compared, as a plain string.
	 */
	public final static String VALUE_COLUMN_NAME = DatabaseProviderFactory.isOracleProvider() ?
		"DBMS_LOB.SUBSTR( TFV.field_value, 1000, 1 )" :
			DatabaseProviderFactory.isDerbyProvider() ? "CAST(SUBSTR(TFV.field_value, 1, 1000) AS VARCHAR(1000))" : "TFV.field_value";

	/**
	 * Internal class to keep the parsed informations.
	 */
	static class Operation {

		/**
		 * Set for "!=", "NOT IN" and "NOT LIKE".
		 */
		boolean not;

		String op;

		/**
		 * Set when the value is empty or the word null, or when an IN list contains a null token.
		 */
		boolean isNull;

		/**
		 * Null when only NULL is tested. For IN lists it holds the remaining tokens joined with ",
		 * ", and it may be empty.
		 */
		String value;

		boolean multiple;

		public Operation(String op, String value) {
			// Aliases are resolved first, so "ne", "NE" and "!=" all become "!=". Anything not
			// then found in OPERATORS is rejected.
			this.op = getOperator(op, false);
			if (!ArrayUtils.contains(OPERATORS, this.op.toUpperCase())) {
				throw new IllegalArgumentException("Unsupported operator: " + op);
			}
			this.op = this.op.toUpperCase();
			this.not = this.op.startsWith("!") || this.op.startsWith("NOT ");
			this.value = StringUtils.trimToNull(value);
			if (this.value == null || this.value.equalsIgnoreCase("null")) {
				isNull = true; this.value = null;
			} else if ("in".equalsIgnoreCase(op) || "not in".equalsIgnoreCase(op)) {
				// For example, "1, null, ,3" yields value "1, 3", isNull true and multiple true. A
				// list with a single token is still marked multiple.
				StringBuilder buffer = new StringBuilder(value.length());
				StringTokenizer parser = new StringTokenizer(value, ",");
				while (parser.hasMoreTokens()) {
					String token = parser.nextToken().trim();
					if (StringUtils.isNotBlank(token)) {
						if (token.equalsIgnoreCase("null")) isNull = true;
						else {
							if (buffer.length() > 0) buffer.append(", ");
							buffer.append(token);
						}
					}
				}
				this.value = buffer.toString(); multiple = true;
			} else if (ArrayUtils.contains(STRINGOPS, op.toLowerCase())
				&& ! StringUtils.contains(value, '_') && !StringUtils.contains(value, '%') ) {
					// Gives a substring match: "abc" becomes "%abc%".
					this.value = "%" + value + "%";
			} else {
					this.value = value;
			}
		}
	}

	/**
	 * A null field or field id gives a null expression. An unsupported operator throws
	 * IllegalArgumentException from Operation.
	 */
	public TrackerItemFieldCriterion(TrackerLayoutLabelDto field, String op, String value) {
		super(getExpression(field, op, value));
	}

	/**
	 * Returns the compatible operator string (e.g. for database query).
	 *
	 * @param alias	this may be a valid operator (e.g. '=') or an alias (e.g. 'like')
	 * @param inverse	inverts the operator (e.g. '>=' => '<')
	 *
	 * @return the valid operator if the given string mapped to one.
	 * 		other inputs are returned without conversion...
	 */
	public static String getOperator(String alias, boolean inverse) {
		// A null or blank alias defaults to "=". Unknown strings are returned trimmed but
		// otherwise unchanged, so callers must check them, as Operation does.
		if ((alias = StringUtils.trimToNull(alias)) != null) {
			for (int i = 0; i < ALIASES.length; ++i) {
				if (ALIASES[i].equalsIgnoreCase(alias)) {
					return inverse ? INVERSEOP[i] : OPERATORS[i];
				}
			}
			return alias;
		}
		return OPERATORS[0];
	}

	public static String getExpression(TrackerLayoutLabelDto field, String op, String value) {
		if (field == null || field.getId() == null) {
			return null;
		} else {
			return field.isUserDefined() ?
				getCustomFieldExpression(field, new Operation(op, value)) :
					getTrackerFieldExpression(field, new Operation(op, value));
		}
	}

	protected static String getTrackerFieldExpression(TrackerLayoutLabelDto field, Operation operation) {
		// Returns null when the field id has no mapped column. It returns an empty string when
		// there is neither a value nor a null test, such as an IN list made only of commas.
		String column = TrackerItemRestrictions.getSqlColumnName(field.getId());
		if (column != null) {
			StringBuilder buf = new StringBuilder(64);
			// This case arises only for IN lists containing null. For a numeric field, IN with "1,
			// null" gives "(col IS NULL OR col IN (1))".
			if (operation.isNull && StringUtils.isNotBlank(operation.value)) {
				//	column operator value OR column IS NULL
				if (operation.not) {
					//	column IS NOT NULL AND column operator value
					buf.append(column).append(" IS NOT NULL AND ");
					appendColumnOperation(field, column, operation, buf);
				} else {
					//	(column IS NULL OR column operator value)
					buf.append("(").append(column).append(" IS NULL OR ");
					appendColumnOperation(field, column, operation, buf);
					buf.append(")");
				}
			} else if (operation.isNull) {
				buf.append(column).append(operation.not ? " IS NOT NULL" : " IS NULL");
			} else if (StringUtils.isNotBlank(operation.value)) {
				// NULL columns are also accepted here, because in SQL a NULL compared with != or
				// NOT IN is never true.
				if (operation.not) {
					//	NOT column operator value => column IS NULL OR NOT (column operator value)
					buf.append("(").append(column).append(" IS NULL OR ");
					appendColumnOperation(field, column, operation, buf);
					buf.append(")");
				} else {
					appendColumnOperation(field, column, operation, buf);
				}
			}
			return buf.toString();
		} else {
			return null;
		}
	}

	/**
	 * Build query for user defined fields.
	 *
	 * @param field	the custom field
	 * @param operation	the operation descriptor
	 *
	 * @return the query	for custom field data stored in task_field_value table.
	 * 		EXISTS (subselect),	NOT EXISTS (subselect) or an empty string if there is nothing to compare.
	 */
	protected static String getCustomFieldExpression(TrackerLayoutLabelDto field, Operation operation) {
		StringBuilder buf = new StringBuilder(255);
		// The Operation is changed in place: "!=" keeps "=" after its first character, and "NOT
		// IN" keeps "IN" after its first four. The not flag stays true so that
		// appendCustomOperation can emit NOT EXISTS.
		if (operation.not) {
			// strip the negation from the operator, it is applied on the EXISTS subquery instead
			operation.op = getOperator(operation.op.substring(operation.op.startsWith("!") ? 1 : 4), false);
		}
		// For a text field, NOT IN with "a, null" gives "EXISTS (sub) AND NOT EXISTS (sub AND
		// value IN ('a'))". That means the field has a value and none of its values equals a.
		if (operation.isNull && StringUtils.isNotBlank(operation.value)) {
			//	EXISTS subquery AND (value operator)
			if (operation.not) {
				//	EXISTS subquery AND value operator
				buf.append("EXISTS (").append(CUSTOM_FIELD_QUERY).append(field.getId()).append(") AND ");
				appendCustomOperation(field, operation, buf);
			} else {
				//	NOT EXISTS OR value operator
				buf.append("(NOT EXISTS (").append(CUSTOM_FIELD_QUERY).append(field.getId()).append(") OR ");
				appendCustomOperation(field, operation, buf);
				buf.append(")");
			}
		} else if (operation.isNull) {
			//	EXISTS conditions
			if (! operation.not) buf.append("NOT ");
			buf.append("EXISTS (").append(CUSTOM_FIELD_QUERY).append(field.getId()).append(")");
		} else if (StringUtils.isNotBlank(operation.value)) {
			//	EXISTS subquery AND (value operator)
			appendCustomOperation(field, operation, buf);
		}
		return buf.toString();
	}

	/**
	 * Builds the column expression and the value constants.
	 */
	protected static void appendColumnOperation(TrackerLayoutLabelDto field, String column, Operation operation, StringBuilder out) {
		DatabaseProvider db = DatabaseProviderFactory.getProvider();
		// A date period replaces the whole comparison and returns before any parenthesis is
		// written.
		if (appendDatePeriod(db, field, column, operation, out)) {
			return;
		}
		out.append(column).append(" ").append(operation.op).append(" ");
		if (operation.multiple) out.append("(");
		// Input types 0, 4 and 10 are quoted as text and 3 is decoded as a date. All other types
		// are written bare when they parse as numbers.
		switch (field.getInputType()) {
		case 0:
		case 4:
		case 10:
			appendTextValue(db != null ? db.escapeString(operation.value) : operation.value, operation.multiple, out);
			break;
		case 3:
			appendDateValue(db, db != null ? db.escapeString(operation.value) : operation.value, operation.multiple, out);
			break;
		default:
			appendNumberValue(db, operation.value, operation.multiple, out);
			break;
		}
		if (operation.multiple) out.append(")");
	}

	/**
	 * Builds the custom field expression and the value constants.
	 */
	protected static void appendCustomOperation(TrackerLayoutLabelDto field, Operation operation, StringBuilder out) {
		DatabaseProvider db = DatabaseProviderFactory.getProvider();
		if (operation.not) out.append("NOT ");
		// The result has the form "[NOT ]EXISTS (SELECT 1 ... label_id = <id> AND <condition>)",
		// and the final ")" is appended after every branch.
		out.append("EXISTS (").append(CUSTOM_FIELD_QUERY).append(field.getId()).append(" AND ");
		// A null provider is passed here, so period edges are always written as quoted GMT
		// strings.
		if (! appendDatePeriod(null, field, VALUE_COLUMN_NAME, operation, out)) {
			// Membership is tested with FIND_IN_SET, which treats the stored value as a
			// comma-separated list, and operation.op is not written in this branch. For example,
			// "de, en" gives "(FIND_IN_SET('de', col) > 0 OR FIND_IN_SET('en', col) > 0)".
			if (field.isLanguageField() || field.isCountryField()) {
				if (operation.multiple) {
					out.append("(");
					StringTokenizer parser = new StringTokenizer(operation.value, ",");
					while(parser.hasMoreTokens()) {
						String token = StringUtils.trimToNull(parser.nextToken());
						if (token != null) {
							out.append("FIND_IN_SET(");
							appendTextValue(db != null ? db.escapeString(token) : token, false, out);
							out.append(", ").append(VALUE_COLUMN_NAME).append(") > 0");
							if (parser.hasMoreTokens()) out.append(" OR ");
						}
					}
					out.append(")");
				} else {
					out.append("FIND_IN_SET(");
					appendTextValue(db != null ? db.escapeString(operation.value) : operation.value, operation.multiple, out);
					out.append(", ").append(VALUE_COLUMN_NAME).append(") > 0");
				}
			} else {
				// The stored text is cast to integer for types 1 and 11 and to decimal for type 2,
				// so the comparison is numeric rather than textual.
				switch (field.getInputType()) {
				case 1:
				case 11:
					out.append(db != null ? db.getIntegerCastClause(VALUE_COLUMN_NAME) : VALUE_COLUMN_NAME);
					break;
				case 2:
					out.append(db != null ? db.getDecimalCastClause(VALUE_COLUMN_NAME) : VALUE_COLUMN_NAME);
					break;
				default:
					out.append(VALUE_COLUMN_NAME);
					break;
				}
				out.append(" ").append(operation.op).append(" ");
				if (operation.multiple) out.append("(");
				switch (field.getInputType()) {
				case 0:
				case 4:
				case 10:
					appendTextValue(db != null ? db.escapeString(operation.value) : operation.value, operation.multiple, out);
					break;
				case 1:
				case 2:
				case 11:
					if (db != null) appendNumberValue(db, operation.value, operation.multiple, out);
					else appendTextValue(operation.value, operation.multiple, out);
					break;
				case 3:
					appendDateValue(null, db != null ? db.escapeString(operation.value) : operation.value, operation.multiple, out);
					break;
				default:
					appendTextValue(db != null ? db.escapeString(operation.value) : operation.value, operation.multiple, out);
					break;
				}
				if (operation.multiple) out.append(")");
			}
		}
		out.append(")");
	}

	/**
	 * Numeric tokens are written bare, and everything else is escaped and quoted, so "1, x" yields
	 * "1, 'x'".
	 */
	private static void appendNumberValue(DatabaseProvider db, String value, boolean multiple, StringBuilder out) {
		if (multiple) {
			StringTokenizer parser = new StringTokenizer(value, ",");
			while(parser.hasMoreTokens()) {
				appendNumberValue(db, parser.nextToken().trim(), false, out);
				if (parser.hasMoreTokens()) out.append(", ");
			}
		} else if (NumberUtils.isNumber(value)) {
			out.append(value);
		} else {
			appendTextValue(db != null ? db.escapeString(value) : value, false, out);
		}
	}

	/**
	 * This method only adds quotes. Callers escape values beforehand whenever a provider exists,
	 * and "a, b" becomes "'a', 'b'".
	 */
	protected static void appendTextValue(String value, boolean multiple, StringBuilder out) {
		if (multiple) {
			StringTokenizer parser = new StringTokenizer(value, ",");
			while(parser.hasMoreTokens()) {
				appendTextValue(parser.nextToken().trim(), false, out);
				if (parser.hasMoreTokens()) out.append(", ");
			}
		} else {
			out.append("'").append(value).append("'");
		}
	}

	protected static boolean appendDatePeriod(DatabaseProvider db, TrackerLayoutLabelDto field, String column, Operation operation, StringBuilder out) {
		// Applies only to date fields with IN or NOT IN and a single token, since a comma means an
		// explicit list of dates.
		if (field.getInputType() == 3 && operation.multiple && ! StringUtils.contains(operation.value, ',')) {
			//	operation is one of the period selector like last month, current year...
			AnchoredPeriod period = null;
			DateChoice choice = DateChoice.findDefinition(operation.value);
			// A DateChoice without an anchor, or a token that fails to decode, yields no period
			// and falls back to normal date handling.
			if (choice != null) period = choice.getAnchor() != null ? choice.getAnchor().getPeriod() : null;
			else {
				try {
					period = AnchoredPeriod.decode(operation.value);
				} catch (Throwable ex) { period = null; }
			}
			if (period != null) {
				SessionCache cache = SessionCache.getInstance();
				UserDto user = cache != null ? cache.getUser() : null;
				// Edges use the session user's time zone, or a null zone when there is no user.
				Date[] edge = period.getEdges(null, user != null ? user.getTimeZone() : null);
				// "IN" becomes "BETWEEN" and "NOT IN" becomes "NOT BETWEEN". Returning true tells
				// callers the comparison is already complete.
				out.append(column).append(" ").append(operation.op.replace("IN", "BETWEEN")).append(" ");
				appendDateValue(db, edge[0], out); out.append(" AND "); appendDateValue(db, edge[1], out);
				return true;
			}
		}
		return false;
	}

	protected static void appendDateValue(DatabaseProvider db, String value, boolean multiple, StringBuilder out) {
		if (multiple) {
			StringTokenizer parser = new StringTokenizer(value, ",");
			while(parser.hasMoreTokens()) {
				appendDateValue(db, parser.nextToken().trim(), false, out);
				if (parser.hasMoreTokens()) out.append(", ");
			}
		} else {
			// Any exception falls back to the raw quoted value, including a decoded result that is
			// not a Date.
			try {
				SessionCache cache = SessionCache.getInstance();
				Date date = (Date)TrackerLayoutLabelDto.decodeString(cache != null ? cache.getUser() : null, value, 3);
				appendDateValue(db, date, out);
			} catch(Exception ex) {
				//	value contains special characters like '*', ','
				//	does not match any of previous rules
				//	use it as is ...
				out.append("'").append(value).append("'");
			}
		}
	}

	protected static void appendDateValue(DatabaseProvider db, Date date, StringBuilder out) {
		if (db != null) {
			out.append(db.databaseString(date));
		} else {
			out.append("'").append(TrackerLayoutLabelDto.getGMTDateTimeFormat().format(date)).append("'");
		}
	}

	public static List<Criterion> getPatternCriterions(String pattern) {
		List<Criterion> criterions = Collections.emptyList();
		// A blank pattern, a lone "%" or a lone "*" yields an empty immutable list instead of
		// criteria.
		if ((pattern = StringUtils.trimToNull(pattern)) != null && ! pattern.equals("%") && !pattern.equals("*")) {
			criterions = new ArrayList<Criterion>(4);
			// The criteria cover the summary, the details, any response body, and any attachment
			// description or filename, and combining them is left to the caller.
			criterions.add(Restrictions.like("TASK.summary", pattern, 1));
			criterions.add(Restrictions.like("TASK.details", pattern, 1));
			criterions.add(new Criterion("EXISTS (SELECT 1 FROM task_response TR WHERE TR.task_id = TASK.id "
					+ Restrictions.like("TR.body", pattern, 1) + ")"));
			criterions.add(new Criterion("EXISTS (SELECT 1 FROM task_attachment TA WHERE TA.task_id = TASK.id AND ("
					+ Restrictions.like("TA.description", pattern, 1).getExpression() + " OR "
					+ Restrictions.like("TA.filename", pattern, 1).getExpression() + "))"));
		}
		return criterions;
	}
}
