package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.Arrays;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.text.StrTokenizer;

/**
 * Utility class to encode/decode TrackerItemsFilter.
 */
public class TrackerItemFilterExpression {
	/** variable condition is: */
	public static final char VC_EQUALS = 'e';

	/** variable condition starts with: */
	public static final char VC_STARTS_WITH = 's';

	/** variable condition ends with: */
	public static final char VC_ENDS_WITH = 'x';

	/** variable condition contains: */
	public static final char VC_CONTAINS = 'c';

	/** variable condition is less than: */
	public static final char VC_LESS_THAN = 'l';

	/** variable condition is greater than: */
	public static final char VC_GREATER_THAN = 'g';

	/** variable condition is less or equal: */
	public static final char VC_LESS_OR_EQUAL = 'm';

	/** variable condition is greater or equal: */
	public static final char VC_GREATER_OR_EQUAL = 'h';

	/** variable condition is NULL: */
	public static final char VC_NULL = 'u';

	/** variable condition is in: */
	public static final char VC_IN = 'i';

	/**
	 * Brackets mark an encoded reference value, so parse() can tell it apart from a
	 * colon-separated list of plain IDs.
	 */
	public static final String DYNAMIC_CHOICE_VALUE_START = "[";

	public static final String DYNAMIC_CHOICE_VALUE_END = "]";

	public static final String UNSET_VALUE = "NULL";

	/** variable condition is not NULL: */
	private static final char VC_NOT_NULL = 't';

	/** variable condition is not equals: */
	private static final char VC_NOT_EQUALS = 'n';

	/** variable condition does not contain: */
	private static final char VC_NOT_CONTAINS = 'k';

	/**
	 * Callback for parse(). It gets one call per well-formed condition, with the "not" operators
	 * already folded into the negation flag.
	 */
	public interface ParseHandler {
		/**
		 * Called when a filter condition was parsed.
		 *
		 * @param label - the field we check.
		 * @param  not  - true if this is a negation
		 * @param operator - the operator.
		 * @param value - the value to check the field with.
		 */
		public void addCondition(TrackerLayoutLabelDto label, boolean not, String operator, String value);
	}

	/**
	 * Returns <code>true</code> if the label supports filter expression.
	 */
	public static boolean isSupported(TrackerLayoutLabelDto label, String condition) {
		// Only the first character of the condition decides the operator, so "e" and "equals" are
		// treated the same.
		if (label != null && StringUtils.isNotBlank(condition)) {
			switch (condition.charAt(0)) {
				case VC_EQUALS:
				case VC_NULL:
				case VC_IN:
					return true;
				case VC_STARTS_WITH:
				case VC_ENDS_WITH:
				case VC_CONTAINS:
					// Text-matching operators are allowed only for labels whose input type is 0.
					return (label.getInputType() == 0);
				case VC_LESS_THAN:
				case VC_GREATER_THAN:
				case VC_LESS_OR_EQUAL:
				case VC_GREATER_OR_EQUAL:
					// Ordering comparisons are refused on fields that allow a reference
					// configuration.
					return (!label.isReferenceFieldConfigurationAllowed());
			}
		}
		return false;
	}

	/**
	 * Returns <code>true</code> if the label/operator pair supports NULL value.
	 */
	public static boolean allowsNullValue(String condition) {
		if (StringUtils.isNotBlank(condition)) {
			// Only the first character of the condition is checked; a blank condition gives false.
			switch (condition.charAt(0))
			{
				case VC_EQUALS:
				case VC_NULL:
					return true;
				default:
					break;
			}
		}
		return false;
	}

	public static boolean isDynamicChoiceValue(String value) {
		return (!StringUtils.isEmpty(value) && value.startsWith(DYNAMIC_CHOICE_VALUE_START) && value.endsWith(DYNAMIC_CHOICE_VALUE_END));
	}

	/**
	 * Append the given filter expression to the buffer.
	 *
	 *
	 * @param condition
	 *            - the value of the label.
	 * @param value
	 *            - the value to filter with.
	 * @param buf
	 *            - the buffer to append to.
	 * @return - the <code>buf</code> or the new buffer.
	 */
	public static StringBuilder encode(TrackerLayoutLabelDto label, String condition, boolean negation, String value, StringBuilder buf) {
		// A null label, a null label ID or a null buffer leaves buf unchanged.
		if (label != null && label.getId() != null && buf != null)
		{
			if (TrackerItemFieldHandler.fieldIsReference(label))
			{
				if (StringUtils.isNotBlank(value))
				{
					if (buf.length() > 0)
					{
						buf.append(";");
					}

					// Reference fields are always encoded with the "in" operator, whatever
					// condition was passed. Commas become '|' so they do not split the condition;
					// for example "1-5,1-7" is written as "[1-5|1-7]".
					buf.append(label.getId()).append(",in,");
					if (negation) {
						buf.append("!");
					}
					buf.append(DYNAMIC_CHOICE_VALUE_START).append(value.replace(',', '|')).append(DYNAMIC_CHOICE_VALUE_END);
				}
			} 
			else if (label.isChoiceField()) {
				if (StringUtils.isNotBlank(value)) {
					if (buf.length() > 0) {
						buf.append(";");
					}
	
					buf.append(label.getId()).append(",in,");
					if (negation) {
						buf.append("!");
					}
					// Choice values are appended as they are; the handler later splits them on
					// ':'.
					buf.append(value);
				}
			} 
			else if (StringUtils.isNotBlank(condition)) {
				if (buf.length() > 0) {
					buf.append(";");
				}

				// append attribute and operator (e.g. summary,s,Hello)
				buf.append(label.getId()).append(",").append(condition).append(",");
				if (negation) {
					buf.append("!");
				}
				// A null value is appended by StringBuilder as the text "null".
				buf.append(value != null ? value.replace(',', '|') : null);
				// have to replace the separators in the value in order to parse it correctly in parse()
			}
		}
		return buf;
	}

	/**
	 * Parse the filter expression exp and call back the handler for each parsed part. The
	 * grammar of the expression is as follows:
	 *
	 * FILTER -> CONDITION [;CONDITION]
	 * CONDITION -> LABEL,OPERATOR,[!]VALUE
	 *
	 * Parsed Condition example : - summary,s,Hello
	 *
	 * @param layout
	 *            - the tracker layout providing the fields.
	 * @param exp
	 *            - the filter expression to parse.
	 * @param handler
	 *            - the callback object to call with each parse piece of information.
	 */
	public static void parse(TrackerLayoutDto layout, String exp, ParseHandler handler) {
		if (layout != null && handler != null && !StringUtils.isBlank(exp)) {
			// find all conditions: condition1;condition2;condition3
			for (StringTokenizer st = new StringTokenizer(exp, ";", false); st.hasMoreTokens();) {
				String crit = st.nextToken().trim();
				if (StringUtils.isBlank(crit)) {
					continue;
				}

				// parse one condition
				final StrTokenizer st1 = new StrTokenizer(crit, ',');
				// Empty tokens are kept, so "5,e," still has three tokens with an empty value. A
				// condition with any other token count is dropped without notice.
				st1.setIgnoreEmptyTokens(false);
				if (st1.size() != 3) {
					continue; // error, invalid format
				}

				// get the Label ID, or external IDs such as project
				String labelId = st1.nextToken().trim();

				// get the condition
				String condId = st1.nextToken().trim();

				// get the value
				String value = st1.nextToken().trim();

				TrackerLayoutLabelDto label = layout.getField(labelId);
				if (label == null || StringUtils.isBlank(condId))
					continue;

				boolean negation = false;
				// A leading '!' on the value marks negation and is stripped before the value is
				// used.
				if (value.startsWith("!")) {
					negation = true;
					value = value.substring(1);
				}

				// The "not" operators become their positive form with the negation flipped, so "n"
				// with "!" ends up as a plain, un-negated equals.
				switch (condId.charAt(0)) {
					case VC_NOT_NULL:
						condId = String.valueOf(VC_NULL);
						negation = !negation;
						break;
					case VC_NOT_EQUALS:
						condId = String.valueOf(VC_EQUALS);
						negation = !negation;
						break;
					case VC_NOT_CONTAINS:
						condId = String.valueOf(VC_CONTAINS);
						negation = !negation;
						break;
					default:
						break;
				}

				if (TrackerItemFieldHandler.fieldIsReference(label)) {
					final String dynChoiceValue;
					if (isDynamicChoiceValue(value)) {
						// Strip the brackets and restore the commas; "[1-5|1-7]" becomes
						// "1-5,1-7".
						dynChoiceValue = value.substring(1, value.length() - 1).replace('|', ',');
					} else {
						// support explicit dynamic choice IDs as well
						dynChoiceValue = convertIdsToReferencesOfType(1, value.split(":"));
					}
					value = dynChoiceValue;
				} else if (!label.isChoiceField()) {
					// Choice values keep their separators as they are, because they use ':' rather
					// than '|'.
					value = value.replace('|', ',');
				}

				handler.addCondition(label, negation, condId, value);
			}
		}
	}

	/**
	 * Converts a String[] array of IDs to comma separated list of references of a given reference type
	 *
	 * @param entityType
	 * @param ids
	 * @return comma separated "entityType-id" pairs as a String
	 */
	private static String convertIdsToReferencesOfType(int entityType, String[] ids) {
		// The capacity is only an estimate of about 12 characters per reference.
		final StringBuilder buf = new StringBuilder(ids.length * 12);
		for (int i=0; i<ids.length; ++i) {
			final String id = ids[i];
			if (i > 0) {
				buf.append(",");
			}
			// The unset marker is passed through without an entity-type prefix.
			if (UNSET_VALUE.equals(id)) {
				buf.append(UNSET_VALUE);
			} else {
				buf.append(entityType).append("-").append(id);
			}
		}
		return buf.toString();
	}


	public static class CriteriaParseHandler implements ParseHandler {
		private UserDto user;
		private Criteria criteria;
		
		public CriteriaParseHandler(UserDto user, Criteria criteria) {
			this.user = user;
			this.criteria = criteria;
		}

		/**
		 * Implementation of the ParseHandler interface.
		 * <p/>
		 * Builds a criteria from the parse result.
		 *
		 * @see ParseHandler#addCondition(com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto, boolean, java.lang.String, java.lang.String)
		 */
		public void addCondition(TrackerLayoutLabelDto label, boolean negation, String condition, String value) {
			if (TrackerItemFieldHandler.fieldIsReference(label)) {
				criteria.add(
					new TrackerItemChoiceCriterion(user, negation).addLabelReferenceValues(label, value, UNSET_VALUE)
				);
	
			} else if (label.isChoiceField()) {
				criteria.add(
					new TrackerItemChoiceCriterion(user, negation)
						.addLabelChoiceValues(label.getId(), Arrays.asList(value.split(":")))
				);
	
			} else if (!StringUtils.isBlank(condition)) {
	
				// translate condition and value
				switch (condition.charAt(0)) {
					case TrackerItemFilterExpression.VC_EQUALS:
						// Negation is folded into the SQL operator, so the criterion itself
						// carries no separate not flag.
						condition = (negation ? "!=" : "=");
						break;
		
					case TrackerItemFilterExpression.VC_STARTS_WITH:
						condition = (negation ? "not like" : "like");
						if (value != null) {
							value = value + "%";
						}
						break;
		
					case TrackerItemFilterExpression.VC_ENDS_WITH:
						condition = (negation ? "not like" : "like");
						if (value != null) {
							value = "%" + value;
						}
						break;
		
					case TrackerItemFilterExpression.VC_CONTAINS:
						condition = (negation ? "not like" : "like");
						if (value != null) {
							value = "%" + value + "%";
						}
						break;
		
					case TrackerItemFilterExpression.VC_LESS_THAN:
						// A negated "less than" becomes ">=", the complement of "<".
						condition = (negation ? ">=" : "<");
						break;
		
					case TrackerItemFilterExpression.VC_GREATER_THAN:
						condition = (negation ? "<=" : ">");
						break;
		
					case TrackerItemFilterExpression.VC_LESS_OR_EQUAL:
						condition = (negation ? ">" : "<=");
						break;
		
					case TrackerItemFilterExpression.VC_GREATER_OR_EQUAL:
						condition = (negation ? "<" : ">=");
						break;
		
					case TrackerItemFilterExpression.VC_NULL:
						condition = (negation ? "!=" : "=");
						// A NULL test ignores the parsed value; the comparison is made against
						// null.
						value = null;
						break;
		
					case TrackerItemFilterExpression.VC_IN:
						condition = (negation ? "not" + " in" : "in");
						break;
				}
				
				// An unrecognised operator character is passed through to the criterion unchanged.
				criteria.add(new TrackerItemFieldCriterion(label, condition, value));
			}
		}
	}
}
