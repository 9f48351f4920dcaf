package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A simple DTO holding a tracker item field value condition.
 */
public class TrackerItemFieldValueExpression implements Serializable, Cloneable, BaseDto {

	/** The prefix of dynamic choice value expression (the bracket character: '['). */
	public final static String DYNAMIC_CHOICE_VALUE_START = "[";

	/** The suffix of dynamic choice value expression (the bracket character: ']'). */
	public final static String DYNAMIC_CHOICE_VALUE_END = "]";

	/** To represent null value in item field value expression. */
	public final static String UNSET_VALUE = "NULL";

	// -
	// Operators
	// -

	/** Equals operator : 'e'. */
	public final static char VC_EQUALS = 'e';

	/** Starts with operator : 's'. */
	public final static char VC_STARTS_WITH = 's';

	/** Ends with operator : 'x'. */
	public final static char VC_ENDS_WITH = 'x';

	/** Contains operator : 'c'. */
	public final static char VC_CONTAINS = 'c';

	/** Less than operator : 'l'. */
	public final static char VC_LESS_THAN = 'l';

	/** Greater than operator : 'g'. */
	public final static char VC_GREATER_THAN = 'g';

	/** Less than or equal operator : 'm'. */
	public final static char VC_LESS_OR_EQUAL = 'm';

	/** Greater than or equal operator : 'h'. */
	public final static char VC_GREATER_OR_EQUAL = 'h';

	/** Is null operator : 'u'. */
	public final static char VC_NULL = 'u';

	/** Is in operator : 'i'. */
	public final static char VC_IN = 'i';
	
	/** Changed operator : 'd'. */
	public final static char VC_CHANGED = 'd';

	
	// -
	// Obsolete operators - for compatibility
	// -

	/** "Not equals" operator (obsolete) - for compatibility. */
	private final static char VC_NOT_EQUALS = 'n';

	/** "Not contains" operator (obsolete) - for compatibility. */
	private final static char VC_NOT_CONTAINS = 'k';

	/** "Not null" operator (obsolete) - for compatibility. */
	private final static char VC_NOT_NULL = 't';


	/** An alias expression specified by the user. */
	private String variable;

	/** The tracker item field to query for. */
	private TrackerLayoutLabelDto field;

	/** Negates the operator. */
	private boolean isNot;

	/** The value comparison operator. */
	private String operator;

	/** Field value. */
	private String value;

	public TrackerItemFieldValueExpression(TrackerItemFieldValueExpression other) {
		if (other != null) {
			this.variable = other.variable;
			this.field = other.field;
			this.isNot = other.isNot;
			this.operator = other.operator;
			this.value = other.value;
		}
	}

	/**
	 * Constructor.
	 * 
	 * @param variable
	 * @param field
	 * @param isNot
	 * @param operator
	 * @param value
	 */
	public TrackerItemFieldValueExpression(String variable, TrackerLayoutLabelDto field, boolean isNot, String operator, String value) {
		super();
		this.variable = variable;
		this.field = field;
		this.isNot = isNot;
		this.operator = operator;
		this.value = value;
	}

	/**
	 * Constructor decoding the specified expression.
	 *
	 * @param tracker to get tracker item fields by ID
	 * @param expression the encoded expression string
	 */
	public TrackerItemFieldValueExpression(TrackerLayoutDto tracker, final String expression) {
		super();
		setEncoded(tracker, expression);
	}


	/*
	 * @see java.lang.Object#clone()
	 */
	@Override
	public TrackerItemFieldValueExpression clone() {
		TrackerItemFieldValueExpression clone = null;
		try {
			// super.clone copies the fields one by one, so the field DTO is shared between the
			// original and the clone.
			clone = (TrackerItemFieldValueExpression) super.clone();
		}
		catch (CloneNotSupportedException e) {
			// The copy constructor is the fallback here. This class implements Cloneable, so the
			// fallback is not expected to run.
			clone = new TrackerItemFieldValueExpression(this);
		}
		return clone;
	}

	public String getVariable() {
		return variable;
	}

	public void setVariable(final String variable) {
		this.variable = variable;
	}

	public TrackerLayoutLabelDto getField() {
		return field;
	}

	public void setField(final TrackerLayoutLabelDto field) {
		this.field = field;
	}

	public boolean isNot() {
		return isNot;
	}

	public void setNot(final boolean isNot) {
		this.isNot = isNot;
	}

	public String getOperator() {
		return operator;
	}

	public void setOperator(final String operator) {
		this.operator = operator;
	}

	public String getValue() {
		return value;
	}

	public void setValue(final String value) {
		this.value = value;
	}


	/*
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		return ((variable != null ? variable.hashCode() : 0)
			^ (field != null ? field.hashCode() : 0)
			^ (Boolean.valueOf(isNot).hashCode())
			^ (operator != null ? operator.hashCode() : 0)
			^ (value != null ? value.hashCode() : 0));
	}


	/*
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}
		if (obj instanceof TrackerItemFieldValueExpression) {
			final TrackerItemFieldValueExpression expression = (TrackerItemFieldValueExpression) obj;
			// Fields are compared with IdentifiableDto.equals, while hashCode uses field.hashCode;
			// the two must agree for a DTO to be usable as a map key.
			return (StringUtils.equals(this.variable, expression.getVariable())
					&& IdentifiableDto.equals(this.field, expression.getField())
				    && this.isNot == expression.isNot()
					&& StringUtils.equals(this.operator, expression.getOperator())
					&& StringUtils.equals(this.value, expression.getValue()));
		}
		return false;
	}

	/*
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		return encode(variable, field, operator, isNot, value);
	}

	public TrackerItemFieldValueExpression clear() {
		this.variable = null;
		this.field = null;
		this.isNot = false;
		this.operator = null;
		this.value = null;
		return this;
	}

	/**
	 * Decode method - for persistence.
	 *
	 * @param tracker to get tracker item fields by ID
	 * @param expression the encoded expression string
	 */
	public void setEncoded(final TrackerLayoutDto tracker, final String expression) {
		// Any earlier state is discarded first, so a blank, short or unknown-field expression
		// leaves an all-null object.
		clear();
		if (StringUtils.isNotBlank(expression)) {
			// Format read here: "[variable,]fieldId[,operator[,value]]". The string is split on
			// every comma, so a value holding commas arrives split, and only the part up to the
			// next comma is kept as the value.
			final String[] parts = expression.split(",");
			if (parts != null && parts.length >= 2) {
				int idx = 0;
				// The first part is taken as the alias only if it is a Java identifier. A purely
				// numeric first part fails that check, so it is read as the field id instead.
				if (isIdentifier(parts[idx])) {
					this.variable = StringUtils.trimToNull(parts[idx++]);
				}
				// A field id that does not parse becomes -1 and then goes to tracker.getField. The
				// tracker must be non-null for every id except 86.
				int fieldId = NumberUtils.toInt(parts[idx++].trim(), -1);
				// field 86 is not a tracker field, so it is created on the fly
				if (fieldId == 86) {
					this.field = new TrackerLayoutLabelDto(fieldId);
				} else {
					this.field = tracker.getField(fieldId);
				}
				if (this.field != null) { // otherwise: unknown field, expression is ignored
					// operator
					if (parts.length > idx) {
						this.operator = StringUtils.trimToNull(parts[idx++]);
					}

					// value
					if (parts.length > idx) {
						this.value = StringUtils.trimToNull(parts[idx++]);
					}

					// A leading "!" on the value sets isNot. It is stripped before the obsolete
					// operators are converted, so "n,!x" flips isNot twice and ends up as plain
					// equals 'x'.
					if (StringUtils.startsWith(this.value, "!")) {
						this.isNot = true;
						this.value = StringUtils.trimToNull(this.value.substring(1));
					}

					if (StringUtils.isNotEmpty(operator)) {
						// convert obsolete operator (i.e. not equals, not contains)
						switch (operator.charAt(0)) {
						case VC_NOT_EQUALS:
							this.operator = String.valueOf(VC_EQUALS);
							this.isNot = !this.isNot;
							break;

						case VC_NOT_NULL:
							this.operator = String.valueOf(VC_NULL);
							this.isNot = !this.isNot;
							break;

						case VC_NOT_CONTAINS:
							this.operator = String.valueOf(VC_CONTAINS);
							this.isNot = !this.isNot;
							break;

						default:
							break;
						}
					}

					// Values are converted from the stored separators into the in-memory form. For
					// field 86 the value is kept exactly as stored.
					if ((this.value != null) && (fieldId != 86)) {
						if (TrackerItemFieldHandler.fieldIsReference(this.field)) {
							String encodedValue = null;
							if (isDynamicChoiceValue(this.value)) {
								// A bracketed value such as "[a|b]" loses its brackets and becomes
								// "a,b".
								encodedValue = encodeCSV(this.value.substring(1, this.value.length() - 1), '|', ',');
							} else {
								// An unbracketed reference value such as "5:NULL" becomes
								// "<USER_TYPE>-5,NULL", with each id prefixed by the user entity
								// type.
								encodedValue = convertIdsToReferencesOfType(EntityCache.USER_TYPE, this.value.split(":"));
							}
							this.value = encodedValue;
						} else if (field.isChoiceField()) {
							// Choice values stay colon-separated; this call only trims them and
							// drops blank entries.
							this.value = encodeCSV(this.value, ':', ':');
						} else {
							this.value = encodeCSV(this.value, '|', ',');
						}
					}

				}
			}
		}
	}

	/**
	 * Static constructor -> decode method.
	 */
	public static TrackerItemFieldValueExpression decode(final TrackerLayoutDto tracker, final String encoded) { 
		// A blank input returns null rather than an empty expression.
		return (StringUtils.isNotBlank(encoded) ? new TrackerItemFieldValueExpression(tracker, encoded) : null);
	}

	/**
	 * Encode method - for persistence.
	 */
	public static String encode(final String variable,
			final TrackerLayoutLabelDto field,
			final String operator,
			final boolean isNot,
			final String value) {

		String encoded = null;

		// The result is null when there is no field or the field has no id. When the expression
		// cannot be written (unsupported operator, or a blank value that the operator cannot
		// accept), the result may be just "variable," or "".
		if (field != null && field.getId() != null) {
			char fieldDelimiter = ',';
			final boolean hasVar = isIdentifier(variable);
			final StringBuilder sb = new StringBuilder((hasVar ? (variable.length() + 1) : 0) + 16 + StringUtils.length(value));
			if (hasVar) {
				sb.append(variable).append(fieldDelimiter);
			}

			if (field.getId().intValue() == 86) {
				if (StringUtils.isNotBlank(value)) {
					// operator of field 86 is always "in"
					sb.append(field.getId()).append(fieldDelimiter).append("in").append(fieldDelimiter);
					if (isNot) {
						sb.append("!");
					}
					sb.append(value);
				}
			} else
				if (TrackerItemFieldHandler.fieldIsReference(field)) {

				// Reference and choice-like fields never drop the expression for an unsupported
				// operator; the operator falls back to "in" instead.
				String safeOperator = operator;
				if (!isSupported(field, safeOperator)) {
					// replace unsupported operator with a safe one
					safeOperator = "in";
				}

				if (StringUtils.isNotBlank(value) || allowsNullValue(safeOperator)) {
					sb.append(field.getId()).append(fieldDelimiter).append(safeOperator).append(fieldDelimiter);
					if (isNot && allowsNot(safeOperator)) {
						sb.append("!");
					}
					// The brackets mark the value as a dynamic choice list, so setEncoded strips
					// them and turns '|' back into ','. The brackets are written even when the
					// value is blank.
					sb.append(DYNAMIC_CHOICE_VALUE_START).append(encodeCSV(value, ',', '|')).append(DYNAMIC_CHOICE_VALUE_END);
				}
			} else {
				if (field.isChoiceField() || field.isLanguageField() || field.isCountryField()) {
					String safeOperator = operator;
					if (!isSupported(field, safeOperator)) {
						// replace unsupported operator with a safe one
						safeOperator = "in";
					}

					if (StringUtils.isNotBlank(value) || allowsNullValue(safeOperator)) {
						sb.append(field.getId()).append(fieldDelimiter).append(safeOperator).append(fieldDelimiter);
						if (isNot && allowsNot(safeOperator)) {
							sb.append("!");
						}
						// Choice values are stored as "a:b"; language and country values are
						// stored as "a|b". Decoding only converts ':' back for choice fields, so
						// language and country values come back with ','.
						sb.append(encodeCSV(value, ',', field.isChoiceField() ? ':' : '|'));
					}
				}
				else {
					// For other fields, an unsupported operator produces no condition at all.
					if (isSupported(field, operator)) {
						if (StringUtils.isNotBlank(value) || allowsNullValue(operator)) {
							sb.append(field.getId()).append(fieldDelimiter).append(operator).append(fieldDelimiter);
							if (isNot && allowsNot(operator)) {
								sb.append("!");
							}
							sb.append(encodeCSV(value, ',', '|'));
						}
					}
				}
			}
			encoded = sb.toString();
		}

		return encoded;
	}


	/**
	 * Exchange the separator of the separated values, dropping blank values.
	 */
	public static String encodeCSV(final String value, char from, char to) {
		// The result is an empty string, never null. For example, ("a, ,b", ',', '|') gives "a|b",
		// and an input holding only separators or blanks gives "".
		String encoded = "";
		if (value != null) {
			List<String> values = new ArrayList<String>();
			StringTokenizer st = new StringTokenizer(value, String.valueOf(from));
			while (st.hasMoreTokens()) {
				final String token = StringUtils.trimToNull(st.nextToken());
				if (token != null) {
					values.add(token);
				}
			}
			if (values.size() == 1) {
				encoded = values.get(0);
			} else
				if (values.size() > 1) {
				encoded = StringUtils.join(values, to);
			}
		}
		return encoded;
	}


	/**
	 * Convert ids into comma separated references of the specified entity type ("type-id").<br>
	 * The unset value is kept as is.<br>
	 */
	public static String convertIdsToReferencesOfType(final int entityType, final String[] values) {

		// The values must be non-null; a null array throws. The initial capacity is only a sizing
		// guess.
		final StringBuilder buf = new StringBuilder(values.length * 12);
		for (int i = 0; i < values.length; i++) {
			final String value = values[i];
			if (i > 0) {
				buf.append(",");
			}
			// "NULL" is kept without the type prefix, so an unset value survives as-is next to
			// real ids.
			if (TrackerItemFieldValueExpression.UNSET_VALUE.equals(value)) {
				buf.append(TrackerItemFieldValueExpression.UNSET_VALUE);
			} else {
				buf.append(entityType).append("-").append(value);
			}
		}
		return buf.toString();
	}

	/**
	 * Check if the specified value is a dynamic choice option list.
	 * Compare the first and last characters with the dynamic choice
	 * brackets.
	 */
	public static boolean isDynamicChoiceValue(final String value) {
		return !StringUtils.isEmpty(value) && value.startsWith(DYNAMIC_CHOICE_VALUE_START) && value.endsWith(DYNAMIC_CHOICE_VALUE_END); 
	}

	/**
	 * Check if the operator is supported for the specified field.
	 */
	public static boolean isSupported(final TrackerLayoutLabelDto field, final String operator) {
		boolean supported = false;
		// A blank operator or a null field is never supported.
		if (field != null && StringUtils.isNotBlank(operator)) {
			switch (operator.charAt(0)) {
			case TrackerItemFieldValueExpression.VC_GREATER_OR_EQUAL:
			case TrackerItemFieldValueExpression.VC_LESS_OR_EQUAL:
			case TrackerItemFieldValueExpression.VC_GREATER_THAN:
			case TrackerItemFieldValueExpression.VC_LESS_THAN:
				// Ordering operators are allowed only on fields that cannot be configured as
				// references.
				supported = !field.isReferenceFieldConfigurationAllowed();
				break;
			case TrackerItemFieldValueExpression.VC_CONTAINS:
			case TrackerItemFieldValueExpression.VC_STARTS_WITH:
			case TrackerItemFieldValueExpression.VC_ENDS_WITH:
				supported = field.isTextField();
				break;
			case TrackerItemFieldValueExpression.VC_CHANGED:
			case TrackerItemFieldValueExpression.VC_EQUALS:
			case TrackerItemFieldValueExpression.VC_IN:
			case TrackerItemFieldValueExpression.VC_NULL:
				supported = true;
				break;
			default:
				break;
			}
		}
		return supported;
	}

	/**
	 * Returns true if the operator has null value semantics.
	 */
	public static boolean allowsNullValue(final String operator) {
		// These operators may be written with a blank value, so a blank value still produces a
		// condition for them.
		if (StringUtils.isNotBlank(operator)) {
			switch (operator.charAt(0)) {
			case TrackerItemFieldValueExpression.VC_EQUALS:
			case TrackerItemFieldValueExpression.VC_NULL:
			case TrackerItemFieldValueExpression.VC_CHANGED:
				return true;
			}
		}
		return false;
	}

	/**
	 * Return true if the operator can be negated.
	 */
	public static boolean allowsNot(final String operator) {
		boolean allowsNot = false;
		if (StringUtils.isNotBlank(operator)) {
			allowsNot = true;
			// The obsolete negated operators cannot take another "!", and neither can "changed".
			// Any other non-blank operator can be negated, even an unknown one.
			switch (operator.charAt(0)) {
			case TrackerItemFieldValueExpression.VC_NOT_EQUALS:
			case TrackerItemFieldValueExpression.VC_NOT_NULL:
			case TrackerItemFieldValueExpression.VC_NOT_CONTAINS:
			case TrackerItemFieldValueExpression.VC_CHANGED:
				allowsNot = false;
				break;
			}
		}
		return allowsNot;
	}

	/**
	 * Check if the string is a valid Java identifier.
	 */
	public static boolean isIdentifier(String alias) {
		// StringUtils.length returns 0 for null, so both null and "" are rejected.
		final int max = StringUtils.length(alias);
		if (max > 0) {
			for (int i = 0; i < max; i++) {
				char c = alias.charAt(i);
				if (i == 0) {
					if (!Character.isJavaIdentifierStart(c)) {
						return false;
					}
				} else {
					if (!Character.isJavaIdentifierPart(c)) {
						return false;
					}
				}
			}
			return true;
		}
		return false;
	}
}
