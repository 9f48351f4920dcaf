/*
 * Encodes and decodes tracker item filter strings made of criteria separated by semicolons, each
 * written as fieldId,operator,value. encode appends one criterion to a caller's StringBuilder and
 * escapes commas inside the value, so that parse can still split each criterion into exactly three
 * tokens. parse splits the string and folds the negative operators into a positive operator plus a
 * negation flag. It also undoes the value escaping and hands each criterion to a ParseHandler.
 * CriteriaParseHandler is the handler that turns those criteria into comparison strings and
 * criterion objects added to a Criteria.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang.text.StrTokenizer;

public class TrackerItemFilterExpression {

	/**
	 * Operators are matched by their first character only. The negative codes are private because
	 * parse rewrites them into their positive counterpart with the negation flag flipped, so
	 * callers outside this class express negation through that flag.
	 */
	public final static char VC_EQUALS = 'e';
	private final static char VC_NOT_EQUALS = 'n';
	public final static char VC_STARTS_WITH = 's';
	public final static char VC_ENDS_WITH = 'x';
	public final static char VC_CONTAINS = 'c';
	private final static char VC_NOT_CONTAINS = 'k';
	public final static char VC_LESS_THAN = 'l';
	public final static char VC_GREATER_THAN = 'g';
	public final static char VC_LESS_OR_EQUAL = 'm';
	public final static char VC_GREATER_OR_EQUAL = 'h';
	public final static char VC_NULL = 'u';
	private final static char VC_NOT_NULL = 't';
	public final static char VC_IN = 'i';

	/**
	 * A value wrapped in these brackets is a list of references already in reference form; parse
	 * strips the brackets instead of converting plain ids.
	 */
	public final static String DYNAMIC_CHOICE_VALUE_START = "[";
	public final static String DYNAMIC_CHOICE_VALUE_END = "]";

	/**
	 * Passed to the reference criterion as the marker for an unset value;
	 * convertIdsToReferencesOfType also copies the literal NULL through without a type prefix.
	 */
	public final static String UNSET_VALUE = "NULL";

	/**
	 * Text matching operators are allowed only for fields with input type 0, the ordering
	 * operators only for fields that do not allow reference configuration, and null, in and equals
	 * for every field. Negative codes and unknown codes give false.
	 */
	public static boolean isSupported(final TrackerLayoutLabelDto field, final String operator) {
		if (field == null || StringUtils.isBlank(operator)) {
			return false;
		}

		switch (operator.charAt(0)) {
			case TrackerItemFilterExpression.VC_CONTAINS:
			case TrackerItemFilterExpression.VC_STARTS_WITH:
			case TrackerItemFilterExpression.VC_ENDS_WITH:
				return (field.getInputType() == 0);
			case TrackerItemFilterExpression.VC_NULL:
			case TrackerItemFilterExpression.VC_IN:
			case TrackerItemFilterExpression.VC_EQUALS:
				return true;
			case TrackerItemFilterExpression.VC_LESS_OR_EQUAL:
			case TrackerItemFilterExpression.VC_LESS_THAN:
			case TrackerItemFilterExpression.VC_GREATER_OR_EQUAL:
			case TrackerItemFilterExpression.VC_GREATER_THAN:
				return !field.isReferenceFieldConfigurationAllowed();
		}

		return false;
	}

	/**
	 * Only the null and equals operators accept a null value; a blank operator gives false.
	 */
	public static boolean allowsNullValue(String operator) {
		if (StringUtils.isNotBlank(operator)) {
			switch (operator.charAt(0)) {
				case TrackerItemFilterExpression.VC_NULL:
				case TrackerItemFilterExpression.VC_EQUALS:
					return true;
			}
		}

		return false;
	}

	/**
	 * For example "[1-5|1-7]" is dynamic, while "1-5" and "[1-5" are not.
	 */
	public static boolean isDynamicChoiceValue(String value) {
		return !StringUtils.isEmpty(value) && value.startsWith(DYNAMIC_CHOICE_VALUE_START) && value.endsWith(DYNAMIC_CHOICE_VALUE_END);
	}

	/**
	 * Appends one criterion, preceded by ";" if the builder already holds text. For example, a
	 * reference field with id 12, value "1-5,1-7" and negation set gives "12,in,![1-5|1-7]".
	 * Reference, choice and field 86 values are always written with the in operator whatever
	 * operator is passed, and a blank value adds nothing.
	 */
	public static StringBuilder encode(final TrackerLayoutLabelDto _field, String operator, final boolean negateOperator, String value, final StringBuilder builder) {
		if (_field == null || _field.getId() == null || builder == null) {
			return builder;
		}

		final int fldId = _field.getId().intValue();

		if (fldId == 86) { // the value is passed on unchanged
			if (StringUtils.isNotBlank(value)) {
				if (builder.length() > 0) {
					builder.append(";");
				}

				builder.append(_field.getId()).append(",in,");
				if (negateOperator) {
					builder.append("!");
				}

				builder.append(value);
			}
		} else if (TrackerItemFieldHandler.fieldIsReference(_field)) {
			if (StringUtils.isNotBlank(value)) {
				if (builder.length() > 0) {
					builder.append(";");
				}

				builder.append(_field.getId()).append(",in,");
				if (negateOperator) {
					builder.append("!");
				}

				builder.append(DYNAMIC_CHOICE_VALUE_START).append(value.replace(',', '|')).append(DYNAMIC_CHOICE_VALUE_END);
			}
		} else if (_field.isChoiceField() || _field.isLanguageField() || _field.isCountryField()) {
			if (StringUtils.isNotBlank(value)) {
				if (builder.length() > 0) {
					builder.append(";");
				}

				builder.append(_field.getId()).append(",in,");
				if (negateOperator) {
					builder.append("!");
				}

				// Choice values are joined with ':' because the parse side splits them on ':'.
				// Language and country values use '|', which parse turns back into commas for
				// fields that are not choice fields.
				builder.append(value.replace(',', _field.isChoiceField() ? ':' : '|'));
			}
		} else if (StringUtils.isNotBlank(operator)) {
			if (builder.length() > 0) {
				builder.append(";");
			}

			builder.append(_field.getId()).append(",").append(operator).append(",");
			if (negateOperator) {
				builder.append("!");
			}

			builder.append(value != null ? value.replace(',', '|') : null);
		}

		return builder;
	}

	/**
	 * Nothing happens for a null layout, a null handler or a blank filter. For example,
	 * "12,n,!abc" is decoded as the equals operator with negation off, because the "!" prefix and
	 * the not-equals code cancel out.
	 */
	public static void parse(TrackerLayoutDto trackerLayout, String tagsFilter, ParseHandler handler) {
		if (trackerLayout == null || handler == null || StringUtils.isNotBlank(tagsFilter) == false) {
			return;
		}

		final StringTokenizer st = new StringTokenizer(tagsFilter, ";", false);
		while (st.hasMoreTokens()) {
			String crit = st.nextToken().trim();
			if (StringUtils.isBlank(crit)) {
				continue;
			}
			final StrTokenizer st1 = new StrTokenizer(crit, ',');
			// Empty tokens are kept, so "12,e," still yields three tokens with an empty value
			// instead of being rejected.
			st1.setIgnoreEmptyTokens(false);
			if (st1.size() != 3) {
				// incorrect tag
				continue;
			}

			// A non-numeric field id becomes -1.
			int fieldId = NumberUtils.toInt(st1.nextToken().trim(), -1);
			String condId = st1.nextToken().trim();
			String value = st1.nextToken().trim();

			// Field 86 is not looked up in the layout; a label is built from the id alone, so it
			// is never skipped as unknown.
			final TrackerLayoutLabelDto field = (fieldId == 86 ? new TrackerLayoutLabelDto(fieldId) : trackerLayout.getField(fieldId));
			if (field == null || StringUtils.isBlank(condId)) {
				continue;
			}

			boolean isNot = false;

			if (value.startsWith("!")) {
				isNot = true;
				value = value.substring(1);
			}

			// After this switch the handler only ever sees positive operator codes, with negation
			// carried in isNot.
			switch (condId.charAt(0)) {
				case VC_NOT_EQUALS:
					condId = String.valueOf(VC_EQUALS);
					isNot = !isNot;
					break;
				case VC_NOT_CONTAINS:
					condId = String.valueOf(VC_CONTAINS);
					isNot = !isNot;
					break;
				case VC_NOT_NULL:
					condId = String.valueOf(VC_NULL);
					isNot = !isNot;
					break;
			}

			// For reference fields, a bracketed value is unwrapped and its '|' separators become
			// commas, while plain ':'-separated ids become references of type 1; for example "5:7"
			// gives "1-5,1-7". Choice values keep their ':' for the handler to split.
			if (fieldId != 86) {
				if (TrackerItemFieldHandler.fieldIsReference(field)) {
					String dynChoiceValue;

					if (isDynamicChoiceValue(value)) {
						dynChoiceValue = value.substring(1, value.length() - 1).replace('|', ',');
					} else {
						dynChoiceValue = convertIdsToReferencesOfType(1, value.split(":"));
					}
					value = dynChoiceValue;
				} else if (!field.isChoiceField()) {
					value = value.replace('|', ',');
				}
			}

			handler.addCondition(field, isNot, condId, value);
		}
	}

	/**
	 * Joins the ids with commas and prefixes each with the entity type and a dash, except the
	 * literal NULL; for example (1, ["5","NULL"]) gives "1-5,NULL".
	 */
	public static String convertIdsToReferencesOfType(int entityType, String[] ids) {
		final StringBuilder buf = new StringBuilder(ids.length * 12);

		for (int i = 0; i < ids.length; i++) {
			String id = ids[i];

			if (i > 0) {
				buf.append(",");
			}

			if (StringUtils.equals("NULL", id)) {
				buf.append("NULL");
			} else {
				buf.append(entityType).append("-").append(id);
			}
		}

		return buf.toString();
	}

	/**
	 * Receives each decoded criterion from parse, with the operator already in its positive form.
	 */
	public interface ParseHandler {

		void addCondition(TrackerLayoutLabelDto field, boolean negateOperator, String condId, String value);

	}

	/**
	 * Adds one criterion per decoded condition to the given Criteria, and passes the user to the
	 * choice criteria it builds.
	 */
	public static class CriteriaParseHandler implements ParseHandler {

		private UserDto user;
		private Criteria criteria;

		public CriteriaParseHandler(UserDto user, Criteria criteria) {
			this.user = user;
			this.criteria = criteria;
		}

		@Override
		public void addCondition(TrackerLayoutLabelDto field, boolean negateOperator, String condId, String value) {
			if (field.getId().intValue() == 86) {
				Integer trackerId = null;
				String filter = value;
				int sepIdx = -1;

				// A value such as "#12#rest" yields tracker id 12 and filter "rest". Without a
				// closing '#' after at least one character, the whole value is the filter and the
				// tracker id stays null.
				if (value != null && value.startsWith("#") && (sepIdx = value.indexOf('#', 1)) > 1) {
					trackerId = NumberUtils.createInteger(value.substring(1, sepIdx));
					filter = value.substring(sepIdx + 1);
				}

				criteria.add(new TrackerItemReferencesCriterion(!negateOperator, trackerId, filter));
			} else if (TrackerItemFieldHandler.fieldIsReference(field)) {
				// Reference and choice fields ignore the operator; negation is handed to the
				// choice criterion itself.
				criteria.add(new TrackerItemChoiceCriterion(user, negateOperator).addLabelReferenceValues(field, value, UNSET_VALUE));
			} else if (field.isChoiceField()) {
				criteria.add(new TrackerItemChoiceCriterion(user, negateOperator).addLabelChoiceValues(field.getId(), Arrays.asList(value.split(":"))));
			} else if (StringUtils.isNotBlank(condId)) {
				// Negation is folded into the comparison itself, for example "less than" negated
				// becomes ">=". Text matching becomes a like pattern with '%' wildcards, and the
				// null test clears the value so it compares with null. An unmatched code is passed
				// on unchanged.
				switch (condId.charAt(0)) {
					case TrackerItemFilterExpression.VC_STARTS_WITH:
						condId = negateOperator ? "not like" : "like";
						if (value != null) {
							value = value + "%";
						}
						break;

					case TrackerItemFilterExpression.VC_ENDS_WITH:
						condId = negateOperator ? "not like" : "like";
						if (value != null) {
							value = "%" + value;
						}
						break;

					case TrackerItemFilterExpression.VC_CONTAINS:
						condId = negateOperator ? "not like" : "like";
						if (value != null) {
							value = "%" + value + "%";
						}
						break;

					case TrackerItemFilterExpression.VC_IN:
						condId = negateOperator ? "not in" : "in";
						break;

					case TrackerItemFilterExpression.VC_EQUALS:
						condId = negateOperator ? "!=" : "=";
						break;

					case TrackerItemFilterExpression.VC_NULL:
						condId = negateOperator ? "!=" : "=";
						value = null;
						break;

					case TrackerItemFilterExpression.VC_LESS_THAN:
						condId = negateOperator ? ">=" : "<";
						break;

					case TrackerItemFilterExpression.VC_LESS_OR_EQUAL:
						condId = negateOperator ? ">" : "<=";
						break;

					case TrackerItemFilterExpression.VC_GREATER_THAN:
						condId = negateOperator ? "<=" : ">";
						break;

					case TrackerItemFilterExpression.VC_GREATER_OR_EQUAL:
						condId = negateOperator ? "<" : ">=";
						break;
				}

				criteria.add(new TrackerItemFieldCriterion(field, condId, value));
			}
		}

	}

}
