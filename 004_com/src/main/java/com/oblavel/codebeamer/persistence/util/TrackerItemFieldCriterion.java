/*
 * Builds SQL WHERE-clause fragments that filter tracker items by one field, an operator and a
 * textual value, and wraps them as a Criterion. The constructor hands field, operator and value to
 * getExpression, which parses them into an Operation (canonical operator, negation flag, null
 * test, list flag). Built-in fields are then compared through a mapped TASK column, while user
 * defined fields are tested with correlated EXISTS subqueries over task_field_value rows. Values
 * are escaped through the current DatabaseProvider when there is one, and written as quoted text,
 * bare numbers or dates according to the field's input type. A separate static helper builds
 * free-text search criteria over summary, details, comments and attachments.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.security.acl.Acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a field criterion for tracker items.
 */
public class TrackerItemFieldCriterion extends Criterion {

	/**
	 * OPERATORS, INVERSEOP and ALIASES are parallel arrays: one index gives an alias, its SQL
	 * operator and that operator's logical opposite, so a new entry must go into all three at the
	 * same position.
	 */
	public static final String[] OPERATORS = {"=", "!=", "<", "<=", ">", ">=", "IN", "NOT IN", "LIKE", "NOT LIKE"};
	public static final String[] INVERSEOP = {"!=", "=", ">=", ">", "<=", "<", "NOT IN", "IN", "NOT LIKE", "LIKE"};
	public static final String[] ALIASES   = {"eq", "ne", "lt", "le", "gt", "ge", "in", "not in", "like", "not like"};
	public static final String[] STRINGOPS = {"like", "not like"};
	/**
	 * Correlated subquery that needs an outer TASK alias; it ends with "label_id = ", so callers
	 * append the field id right after it and may add further " AND ..." conditions before closing
	 * the parenthesis.
	 */
	public static final String CUSTOM_FIELD_QUERY = "SELECT 1 FROM task_field_value TFV WHERE TFV.task_id = TASK.id AND TFV.label_id = ";

	public static final String VALUE_COLUMN_NAME = "TFV.field_value";

	/** Matches a number or a comma separated list of numbers. */
	private static final Pattern NUMBERS = Pattern.compile("\\s*[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?\\s*(,\\s*[-+]?[0-9]*\\.?[0-9]+([eE][-+]?[0-9]+)?\\s*)*");

	/**
	 * Parsed operator and value. op always holds a canonical OPERATORS entry, not marks a negated
	 * operator, isNull marks a requested null match (alone or among IN items), and multiple marks
	 * an IN or NOT IN list.
	 */
	static class Operation {
		boolean not; String op, value; boolean isNull, multiple;

		public Operation(String op, String value) {
			this.op = getOperator(op, false);
			this.not = this.op.startsWith("!") || this.op.startsWith("NOT ");
			this.value = StringUtils.trimToNull(value);
			// A blank value or the literal "null" in any case means a pure null test, so the value
			// is cleared.
			if (this.value == null || this.value.equalsIgnoreCase("null")) {
				this.isNull = true;
				this.value = null;
			} else if ("in".equalsIgnoreCase(op) || "not in".equalsIgnoreCase(op)) {
				// step over the values for nulls
				StringBuilder buffer = new StringBuilder(value.length());
				// Example: "in" with "3, null, ,5" gives isNull true, value "3, 5" and multiple
				// true; "in" with just "null" takes the branch above instead.
				StringTokenizer parser = new StringTokenizer(value, ",");
				while (parser.hasMoreTokens()) {
					String token = parser.nextToken().trim();
					if (StringUtils.isNotBlank(token)) {
						if (token.equalsIgnoreCase("null")) {
							isNull = true;
						} else {
							if (buffer.length() > 0) {
								buffer.append(", ");
							}
							buffer.append(token);
						}
					}
				}
				this.value = buffer.toString();
				this.multiple = true;
			} else {
				// Non-list operators keep the value untrimmed.
				this.value = value;
			}
		}
	}

	/**
	 * A null field or one without an id gives a null expression to the superclass.
	 */
	public TrackerItemFieldCriterion(TrackerLayoutLabelDto field, String op, String value) {
		super(getExpression(field, op, value));
	}

	/**
	 * Converts an operator alias to system operator.
	 * Returns the matching system operator if the given operator is not an alias.
	 *
	 * @param alias searched alias
	 * @return the operator
	 * @throws IllegalArgumentException if the operator is neither an alias nor a system operator
	 */
	public static String getOperator(String alias, boolean inverse) {
		// Aliases are checked first and only they honour inverse; a system operator such as "<"
		// comes back in canonical upper-case form even when inverse is true, and null or blank
		// input falls back to "=". Example: getOperator("lt", true) returns ">=".
		if ((alias = StringUtils.trimToNull(alias)) != null) {
			for (int i = 0; i < ALIASES.length; i++) {
				if (ALIASES[i].equalsIgnoreCase(alias)) {
					return inverse ? INVERSEOP[i] : OPERATORS[i];
				}
			}
			for (int i = 0; i < OPERATORS.length; i++) {
				if (OPERATORS[i].equalsIgnoreCase(alias)) {
					return OPERATORS[i];
				}
			}
			throw new IllegalArgumentException("Unsupported operator: " + alias);
		}
		return OPERATORS[0];
	}

	/**
	 * Returns a criterion expression.
	 *
	 * @param field the field.
	 * @param op the operator.
	 * @param value the value.
	 * @return the expression.
	 */
	public static String getExpression(TrackerLayoutLabelDto field, String op, String value) {

		if (field == null || field.getId() == null) {
			return null;
		}
		// User defined values live in task_field_value rows, the others in TASK columns, so the
		// two need different SQL.
		return field.isUserDefined() ? getCustomFieldExpression(field, new Operation(op, value))
																 : getTrackerFieldExpression(field, new Operation(op, value));
	}

	/**
	 * Returns a criterion expression for the specified tracker field.
	 *
	 * @param field the field.
	 * @param param the parameter descriptor.
	 * @return a criterion expression.
	 */
	protected static String getTrackerFieldExpression(TrackerLayoutLabelDto field, Operation param) {
		// get the column name
		String column = TrackerItemRestrictions.getSqlColumnName(field.getId());
		// A field with no mapped column gives null, and an operation with neither a null test nor
		// a value gives an empty string.
		if (column != null) {
			StringBuilder buf = new StringBuilder(64);
			// A list mixing null and values: IN matches rows that are null or match the list, NOT
			// IN needs a non-null value outside the list.
			if (param.isNull && StringUtils.isNotBlank(param.value)) {
				if (param.not) {
					// (f1 is not null and f1 <> 'value')
					buf.append(column).append(" IS NOT NULL AND ");
					appendColumnOperation(field, column, param, buf);
				} else {
					// (f1 is null or f1 = 'value')
					buf.append("(").append(column).append(" IS NULL OR ");
					appendColumnOperation(field, column, param, buf);
					buf.append(")");
				}
			} else if (param.isNull) {
				// not in (null) : not null ; in (null) : is null
				buf.append(column).append(param.not ? " IS NOT NULL" : " IS NULL");
			} else if (StringUtils.isNotBlank(param.value)) {
				// Negated comparisons are OR'ed with IS NULL because an SQL comparison against
				// NULL is never true, so empty rows would otherwise drop out of "not equal"
				// results.
				if (param.not) {
					// (f1 is null or not(f1 = 'value'))
					buf.append("(").append(column).append(" IS NULL OR ");
					appendColumnOperation(field, column, param, buf);
					buf.append(")");
				} else {
					// f1 = 'value'
					appendColumnOperation(field, column, param, buf);
				}
			}
			return buf.toString();
		}
		return null;
	}

	/**
	 * Returns a criterion expression for a user defined field.
	 *
	 * @param field the field descriptor.
	 * @param param the parameters.
	 * @return the expression.
	 */
	protected static String getCustomFieldExpression(TrackerLayoutLabelDto field, Operation param) {
		StringBuilder buf = new StringBuilder(255);
		if (param.not) {
			// invert the operation
			param.op = getOperator(param.op.substring(param.op.startsWith("!") ? 1 : 4), false);
		}
		if (param.isNull && StringUtils.isNotBlank(param.value)) {
			if (param.not) {
				// exists && value != #
				buf.append("EXISTS (").append(CUSTOM_FIELD_QUERY).append(field.getId()).append(") AND ");
				appendCustomOperation(field, param, buf);
			} else {
				// not exists || value = #
				buf.append("(NOT EXISTS (").append(CUSTOM_FIELD_QUERY).append(field.getId()).append(") OR ");
				appendCustomOperation(field, param, buf);
				buf.append(")");
			}
		} else if (param.isNull) {
			// not in (null) : not null ; in (null) : is null
			if (!param.not) {
				buf.append("NOT ");
			}
			buf.append("EXISTS (").append(CUSTOM_FIELD_QUERY).append(field.getId()).append(")");
		} else if (StringUtils.isNotBlank(param.value)) {
			appendCustomOperation(field, param, buf);
		}
		return buf.toString();
	}

	/**
	 * Appends a conventional (non-user defined) field operation to the output buffer.
	 *
	 * @param field the field descriptor.
	 * @param column the column name.
	 * @param param the operation description.
	 * @param out the output buffer.
	 */
	protected static void appendColumnOperation(TrackerLayoutLabelDto field, String column, Operation param, StringBuilder out) {
		// With no provider, values are written unescaped and dates fall back to GMT text.
		DatabaseProvider db = DatabaseProviderFactory.getProvider();
		out.append(column).append(" ").append(param.op).append(" ");
		if (param.multiple) {
			out.append("(");
		}
		// Input types 0 and 4 are written as quoted text, 1 and 2 as numbers, 3 as dates.
		switch (field.getInputType()) {
			case 0:
			case 4:
				appendTextValue(db != null ? db.escapeString(param.value) : param.value, param.multiple, out);
				break;
			// pass number types as is
			case 1:
			case 2:
				// Values matching NUMBERS, such as "1, 2.5, -3e2", are written bare; anything
				// else, such as "12abc", is escaped and quoted like text.
				if (NUMBERS.matcher(param.value).matches()) {
					out.append(param.value);
				} else {
					appendTextValue(db != null ? db.escapeString(param.value) : param.value, param.multiple, out);
				}
				break;
			case 3:
				appendDateValue(db, db != null ? db.escapeString(param.value) : param.value, param.multiple, out);
				break;
		}
		if (param.multiple) {
			out.append(")");
		}
	}

	/**
	 * Appends a custom field operation to the output buffer.
	 *
	 * @param field the custom field descriptor.
	 * @param param the operation parameters.
	 * @param out the output buffer.
	 */
	protected static void appendCustomOperation(TrackerLayoutLabelDto field, Operation param, StringBuilder out) {
		DatabaseProvider db = DatabaseProviderFactory.getProvider();
		if (param.not) {
			out.append("NOT ");
		}
		out.append("EXISTS (").append(CUSTOM_FIELD_QUERY).append(field.getId()).append(" AND ");
		if (field.isLanguageField() || field.isCountryField()) {
			// language and country fields hold comma separated values, matched with FIND_IN_SET
			if (param.multiple) {
				out.append("(");
				// Each non-blank item becomes its own FIND_IN_SET test, OR'ed inside parentheses,
				// so the list matches when any item is in the stored comma separated set.
				StringTokenizer parser = new StringTokenizer(param.value, ",");
				while (parser.hasMoreTokens()) {
					String token = StringUtils.trimToNull(parser.nextToken());
					if (token != null) {
						out.append("FIND_IN_SET(");
						appendTextValue(db != null ? db.escapeString(token) : token, false, out);
						out.append(", ").append("TFV.field_value").append(") > 0");
						if (parser.hasMoreTokens()) {
							out.append(" OR ");
						}
					}
				}
				out.append(")");
			} else {
				out.append("FIND_IN_SET(");
				appendTextValue(db != null ? db.escapeString(param.value) : param.value, param.multiple, out);
				out.append(", ").append("TFV.field_value").append(") > 0");
			}
		} else {
			// handle the value for comparison as number if numeric
			switch (field.getInputType()) {
				// The stored text is cast through the provider so that comparison with numeric
				// literals is numeric; without a provider the raw column is compared.
				case 1:
					out.append(db !=  null ? db.getIntegerCastClause("TFV.field_value") : "TFV.field_value");
					break;
				case 2:
					out.append(db !=  null ? db.getDecimalCastClause("TFV.field_value") : "TFV.field_value");
					break;
				default:
					out.append("TFV.field_value");
					break;
			}
			out.append(" ").append(param.op).append(" ");
			if (param.multiple) {
				out.append("(");
			}
			switch (field.getInputType()) {
				case 0:
				case 4:
					appendTextValue(db != null ? db.escapeString(param.value) : param.value, param.multiple, out);
					break;
				// pass number types as is
				case 1:
				case 2:
					// Unlike appendColumnOperation, numbers are quoted as text when there is no
					// provider, even if they match NUMBERS.
					if (db != null) {
						if (NUMBERS.matcher(param.value).matches()) {
							out.append(param.value);
						} else {
							appendTextValue(db.escapeString(param.value), param.multiple, out);
						}
					} else {
						appendTextValue(param.value, param.multiple, out);
					}
					break;
				case 3:
					// A null provider is passed, so dates here are always written as quoted
					// GMT-formatted strings, never through databaseString.
					appendDateValue(null, db != null ? db.escapeString(param.value) : param.value, param.multiple, out);
					break;
			}
			if (param.multiple) {
				out.append(")");
			}
		}
		// Closes the EXISTS subquery opened above.
		out.append(")");
	}

	/**
	 * Appends the value of a text-like (string or text) field to the SQL string.
	 *
	 * @param value the value to be escaped
	 * @param multiple tells whether the value is a comma separated list of values.
	 * @param out the target buffer.
	 */
	protected static void appendTextValue(String value, boolean multiple, StringBuilder out) {
		// Escaping was applied to the whole list before splitting, and each item is trimmed and
		// quoted on its own: "a, b" becomes 'a', 'b'.
		if (multiple) {
			StringTokenizer parser = new StringTokenizer(value, ",");
			while (parser.hasMoreTokens()) {
				appendTextValue(parser.nextToken().trim(), false, out);
				if (parser.hasMoreTokens()) {
					out.append(", ");
				}
			}
		} else {
			out.append("'").append(value).append("'");
		}
	}

	/**
	 * A single value is decoded as a type 3 value for the active user; with a provider the
	 * database's own date literal is written, otherwise the date is reformatted in GMT and quoted.
	 * If decoding or formatting throws, the original text is quoted unchanged. Lists are split on
	 * commas and each item is handled recursively.
	 */
	protected static void appendDateValue(DatabaseProvider db, String value, boolean multiple, StringBuilder out) {
		if (!multiple) {
			try {

				Date date = (Date) TrackerLayoutLabelDto.decodeString(Acl.getActiveUser(), value, 3);
				if (db != null) {
					// use database date format
					out.append(db.databaseString(date));
					return;
				} else {
					value = TrackerLayoutLabelDto.getGMTDateTimeFormat().format(date);
				}
			} catch (Exception e) {
				// keep the value as is if it cannot be decoded
			}
			out.append("'").append(value).append("'");
		} else {
			StringTokenizer parser = new StringTokenizer(value, ",");
			while (parser.hasMoreTokens()) {
				appendDateValue(db, parser.nextToken().trim(), false, out);
				if (parser.hasMoreTokens()) {
					out.append(", ");
				}
			}
		}
	}

	/**
	 * Returns the criterions for a tracker item pattern search.
	 *
	 * @param pattern the pattern to search for
	 * @return the criterions.
	 */
	public static List<Criterion> getPatternCriterions(String pattern) {
		// A blank pattern or a bare "%" or "*" wildcard yields the immutable empty list, meaning
		// no restriction, so callers must not add to it.
		List<Criterion> criterions = Collections.<Criterion>emptyList();
		if ((pattern = StringUtils.trimToNull(pattern)) != null && !pattern.equals("%") && !pattern.equals("*")) {
			criterions = new ArrayList<Criterion>(4);
			// Four criteria follow: summary, details, any comment body, and any attachment
			// description or file name.
			criterions.add(Restrictions.like("TASK.summary", pattern, 1));
			criterions.add(Restrictions.like("TASK.details", pattern, 1));
			// search comments
			criterions.add(new Criterion("EXISTS (SELECT 1 FROM task_response TR WHERE TR.task_id = TASK.id " + Restrictions.like("TR.body", pattern, 1) + ")"));
			// search attachments
			criterions.add(new Criterion("EXISTS (SELECT 1 FROM task_attachment TA WHERE TA.task_id = TASK.id AND (" + Restrictions.like("TA.description", pattern, 1).getExpression() + " OR " + Restrictions.like("TA.filename", pattern, 1).getExpression() + "))"));
		}
		return criterions;
	}
}
