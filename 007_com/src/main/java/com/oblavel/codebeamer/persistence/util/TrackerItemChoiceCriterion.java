package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProvider;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.utils.TemplateRenderer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;

/**
 * Represents an item filter condition of a Choice Options field
 */
public class TrackerItemChoiceCriterion extends Criterion {

	private static final Logger logger = Logger.getLogger(TrackerItemChoiceCriterion.class);
	/**
	 * Conditions on COD option ID of the label applied for a tracker item.
	 */
	private static final String CHOICE_CRITERIA = "choice";
	/**
	 * Conditions on Tracker ID of Merged Choice Options (MCOD) specific field
	 */
	private static final String MERGED_CRITERIA = "merged";
	/**
	 * Conditions on CV ID of the current item field.
	 */
	private static final String ASSOC_CRITERIA = "assoc";
	/**
	 * Conditions on Modality User ID applied for the reference label.
	 */
	private static final String USER_CRITERIA = "user";
	/**
	 * Conditions on Role ID applied for the reference label.
	 */
	private static final String ROLE_CRITERIA = "role";
	/**
	 * Conditions on Group ID applied for the reference label.
	 */
	private static final String GROUP_CRITERIA = "group";
	/**
	 * The reserved label ID for Merged Choice Options
	 */
	private static final Integer MERGED_LABEL_ID = new Integer(-1);
	/**
	 * Templates and parameters for specific criterion compilation
	 */
	private static Properties config;
	/**
	 * Implements INVERT flag for the condition
	 */
	private boolean negative;
	/**
	 * The current user
	 */
	private UserDto user;
	/**
	 * See {@link #setRoleReplacementMap(Map)}
	 */
	private Map<Integer, Integer> roleMapping;
	/**
	 * A map contains null constrains on each labels and tracker ID
	 */
	private Map<String, Map<Integer, Set<Object>>> nullsPerTypeAndLabel;
	/**
	 * A nested map contains criteria on each labels and tracker id.
	 * {choiceType : {labelId : [values]}} 
	 */
	private Map<String, Map<Integer, Set<Object>>> criteriaPerTypeAndLabel;
	/**
	 * A resolved expression
	 */
	private String expression;

	/**
	 * @return the specified property of the criterion
	 */
	public static String getProperty(String property) {
		// The configuration is loaded lazily on first use and kept for the lifetime of the class.
		// The field is set before loading, so a failed load leaves an empty or partial Properties
		// object and lookups then return null rather than retrying.
		if (config == null) {
			config = new Properties();
			try {
				InputStream input = TrackerItemChoiceCriterion.class.getResourceAsStream("TrackerItemChoiceCriterion.properties");
				if (input != null) {
					// apply specifics
					DatabaseProvider database = DatabaseProviderFactory.getProvider();
					// Without a database provider the raw, unrendered properties file is loaded,
					// so dialect placeholders stay in the templates.
					if (database != null) {
						try {
							// The file is rendered as a Velocity template with the database
							// dialect as context, which lets one properties file carry database
							// specific SQL. ISO-8859-1 matches the encoding
							// Properties.load(InputStream) expects.
							String specific = TemplateRenderer.getInstance().render(new InputStreamReader(input, "ISO-8859-1"),
									new VelocityContext(database.getDialect()),
									new TemplateRenderer.Parameters(null, true));
							// Removes HTML-style comments left in the rendered text. The pattern
							// is non-greedy, so two comments on one line are removed separately
							// rather than together with the text between them.
							specific = specific.replaceAll("<!--(.*?)-->", "");
							input = new ByteArrayInputStream(specific.getBytes("ISO-8859-1"));
						} catch (Throwable ex) {
							// A rendering failure is only logged; the stream may already be partly
							// consumed, so the following load can read an incomplete file.
							logger.error("Could not render " + database.getName() + " specific configuration", ex);
						}

					}
				}
				config.load(input);
			} catch (Throwable ex) {
				logger.error("Loading TrackerItemChoiceCriterion.properties failed", ex);
			}
		}
		return config.getProperty(property);
	}

	/**
	 * @param type type of referenced object 
	 * @param id the referenced ID
	 * @return a validated reference
	 */
	public static ReferenceDto getReference(Integer type, Integer id) {
		ReferenceDto reference = null;
		if (type != null && id != null) {
			reference = new ReferenceDto<>(type, id);
		}
		return reference;
	}
		
	/**
	 * @return a comparable merged choice option
	 */
	protected static TrackerChoiceOptionDto getMergedChoiceOption(Integer trackerId, Integer fieldId, String value) {
		// This anonymous subclass orders options by tracker ID (stored in offset), then label ID,
		// then value, so a TreeSet keeps exactly one entry per tracker, field and value. Anything
		// that is not a TrackerChoiceOptionDto compares as smaller (-1).
		TrackerChoiceOptionDto option = new TrackerChoiceOptionDto() {
			@Override
			public int compareTo(Object obj) {
				int result = -1;
				if (obj == this) {
					result = 0;
				} else if (obj instanceof TrackerChoiceOptionDto) {
					TrackerChoiceOptionDto other = (TrackerChoiceOptionDto) obj;
					if ((result = compareInteger(getOffset(), other.getOffset())) == 0 && (result = compareInteger(getLabelId(), other.getLabelId())) == 0) {
						result = compareString(getName(), other.getName());
					}
				}
				return result;
			}
		};
		// The offset property carries the tracker ID and the name carries the numeric choice
		// value; the writers read them back from these properties.
		option.setOffset(trackerId);
		option.setLabelId(fieldId);
		option.setName(value);
		return option;
	}

	/**
	 * @return TRUE if the string value represents a reference value
	 */
	public static boolean isReference(String strval) {
		// Only checks the shape "(type,id)"; the parts are not validated as numbers here.
		return strval != null && strval.startsWith("(") && strval.endsWith(")") && strval.indexOf(',') != -1;
	}

	/**
	 * @return the type ID from a reference value string
	 */
	public static Integer getRefType(String strval) {
		Integer typeId = null;
		if (strval != null) {
			int endIdx = -1;
			// The comma must be at index 2 or later, so "(,5)" yields no type. Integer.decode also
			// accepts hex such as "(0x10,5)" and throws NumberFormatException on non-numeric text.
			if (strval.startsWith("(") && (endIdx = strval.indexOf(',', 1)) > 1) {
				typeId = Integer.decode(strval.substring(1, endIdx).trim());
			}
		}
		return typeId;
	}

	/**
	 * @return the referenced ID from a reference value string
	 */
	public static Integer getRefId(String strval) {
		Integer id = null;
		if (strval != null) {
			int idIdx = -1;
			// The search for the last comma starts before the closing parenthesis, so "(3,7)"
			// yields 7; a comma at index 1 is rejected, just as in getRefType.
			if (strval.endsWith(")") && (idIdx = strval.lastIndexOf(',', strval.length() - 2)) > 1) {
				id = Integer.decode(strval.substring(idIdx + 1, strval.length() - 1).trim());
			}
		}
		return id;
	}

	/**
	 * @return TRUE if the string represents a null value
	 */
	public static boolean isNullValue(String value) {
		// Blank strings and the literal "null" in any case all count as "no value".
		return value == null || StringUtils.isBlank(value) || "null".equalsIgnoreCase(value);
	}

	/**
	 * @return the numeric literal of a choice value
	 * @throws NumberFormatException if the value is not a number
	 */
	private static String toNumericValue(String value) {
		// Normalises numbers so that equivalent inputs collapse in the TreeSet: " 5.0 " becomes
		// "5.0" and "1E1" becomes "10". The result is concatenated directly into SQL, so only
		// numeric text gets through.
		return new BigDecimal(value.trim()).toPlainString();
	}

	/**
	 * Creates a criterion on field values
	 */
	public TrackerItemChoiceCriterion(UserDto user, boolean not) {
		super(null);
		setUser(user);
		setNot(not);
	}
	
	/**
	 * Creates criterion on field values
	 */
	public TrackerItemChoiceCriterion(boolean not) {
		this(null, not);
	}

	/**
	 * @return the current user
	 */
	public UserDto getUser() {
		return this.user;
	}

	/**
	 * Sets the new user
	 */
	public void setUser(UserDto user) {
		this.user = user;
	}

	/**
	 * @return TRUE if the filter is negated
	 */
	public boolean isNot() {
		return this.negative;
	}

	/**
	 * Sets/enables negation of the filter
	 */
	public void setNot(boolean not) {
		this.negative = not;
		// Negation changes the generated SQL, so the cached expression must be rebuilt.
		this.expression = null;
	}

	/**
	 * Sets a replacement map for role filter references
	 * @param roleMap replacement map or NULL to not replace anything
	 */
	public void setRoleReplacementMap(Map<Integer, Integer> roleMap) {
		this.roleMapping = roleMap;
	}


	/**
	 * @return a map with that should be used for role replacement in this statement
	 */
	public Map<Integer, Integer> getRoleReplacementMap() {
		return this.roleMapping;
	}

	/**
	 * Adds a choice to this criterion
	 * @param labelId ID of the looking (Choice Options) label
	 * @param value the selected choice option (a null value means no choice)
	 */
	public TrackerItemChoiceCriterion addLabelChoiceValue(Integer labelId, String value) {
		if (labelId != null) {
			if (isNullValue(value)) {
				// empty string means no value associated
				getNullValues(CHOICE_CRITERIA, labelId);
			} else {
				// add value to criteria set set
				if (getCriteria(CHOICE_CRITERIA, labelId).add(toNumericValue(value))) {
					this.expression = null;
				}
			}
		}
		return this;
	}

	/**
	 * Adds a choice to this criterion
	 * @param labelId ID of the looking (Choice Options) label
	 * @param values ID collection of selected choice options (empty list means no choice selected)
	 */
	public TrackerItemChoiceCriterion addLabelChoiceValues(Integer labelId, Collection<String> values) {
		if (labelId != null) {
			// A null or empty collection is treated as a filter on "no choice selected", not as
			// "no filter".
			if (values != null && values.size() > 0) {
				for (String value : values) {
					addLabelChoiceValue(labelId, value);
				}
			} else {
				// empty string means no value associated
				getNullValues(CHOICE_CRITERIA, labelId);
			}
		}
		return this;
	}

	/**
	 * @return a well defined modality field reference ID.
	 * Checks and replaces system defined placeholders for user or role fields.
	 */
	public Integer checkAndReplacePlaceholders(Integer typeId, Integer objectId) {
		if (typeId != null && objectId != null) {
			// Negative IDs are system placeholders. A user placeholder resolves to the current
			// user; any other placeholder, or a user placeholder without a current user, is
			// dropped by returning null.
			if (objectId.intValue() < 0) {
				// this is a system modality
				if (EntityCache.USER_TYPE.equals(typeId) && this.user != null) {
					return this.user.getId();
				} else {
					return null;
				}
			} else {
				// check if we need roleId placeholder replacement
				if (EntityCache.ROLE_TYPE.equals(typeId)) {
					// Role IDs found in the replacement map are substituted; IDs not in the map
					// pass through unchanged.
					Map<Integer, Integer> replacements = getRoleReplacementMap();
					if (replacements != null && replacements.containsKey(objectId)) {
						return replacements.get(objectId);
					}
				}
			}
		}

		return objectId;
	}

	/**
	 * Adds a reference label constraint.
	 */
	public TrackerItemChoiceCriterion addLabelReferenceValue(TrackerLayoutLabelDto field, Integer typeId, Integer objectId) {
		if (field != null && field.getId() != null) {
			// check if the field can store this reference type
			if ((typeId = TrackerItemFieldHandler.checkTypeId(typeId, field.getId())) != null && (objectId = checkAndReplacePlaceholders(typeId, objectId)) != null) {
				// Only non-foreign-key fields store the reference in the CV-based assoc criteria.
				// Foreign key user fields rely solely on the user, role or group sets below.
				if (!field.isForeignKey()) {
					if (getCriteria(ASSOC_CRITERIA, field.getId()).add(getReference(typeId, objectId))) {
						this.expression = null;
					}
				}
				if (field.isUserReferenceField()) {
					if (EntityCache.USER_TYPE.equals(typeId)) {
						if (getCriteria(USER_CRITERIA, field.getId()).add(objectId)) {
							this.expression = null;
						}
					} else if (EntityCache.ROLE_TYPE.equals(typeId)) {
						if (getCriteria(ROLE_CRITERIA, field.getId()).add(objectId)) {
							this.expression = null;
						}
					} else if (EntityCache.ARTIFACT_TYPE.equals(typeId)) {
						if (getCriteria(GROUP_CRITERIA, field.getId()).add(objectId)) {
							this.expression = null;
						}
					}
				}
			} else {
				// register invalid value if not found
				getNullValues(ASSOC_CRITERIA, field.getId());
			}
		}
		return this;
	}

	/**
	 * Adds a reference label constraints.
	 * @param field the looking Reference field
	 * @param values a comma separated list with value encodings
	 * @param unsetValue the token that stands for an unset value ("null" if NULL)
	 */
	public TrackerItemChoiceCriterion addLabelReferenceValues(TrackerLayoutLabelDto field, String values, String unsetValue) {
		if (field != null && field.getId() != null) {
			values = StringUtils.trimToNull(values);
			if (values != null) {
				// A string that looks like a single "(type,id)" reference is taken as one value
				// and is not split on its inner comma.
				if (isReference(values)) {
					// parse encoded reference
					addLabelReferenceValue(field, getRefType(values), getRefId(values));
				} else {
					// parse item values
					StringTokenizer parser = new StringTokenizer(values, ",;");
					while (parser.hasMoreTokens()) {
						String token = StringUtils.trimToNull(parser.nextToken());
						if (token == null || (unsetValue != null ? unsetValue : "null").equalsIgnoreCase(token)) {
							// set as null value
							getNullValues(ASSOC_CRITERIA, field.getId());
						} else {
							// decode the field reference from the token
							ReferenceDto ref = TrackerItemFieldHandler.decodeFieldReference(field.getId(), token);
							// Tokens that cannot be decoded are skipped without any null
							// registration.
							if (ref != null) {
								addLabelReferenceValue(field, ref.getTypeId(), ref.getId());
							}
						}
					}
				}
			} else {
				// register null value if not found
				getNullValues(ASSOC_CRITERIA, field.getId());
			}
		}
		return this;
	}

	/**
	 * Adds new reference field criterion.
	 * @param field the looking Reference field
	 * @param values a list of values
	 */
	public TrackerItemChoiceCriterion addLabelReferenceValues(TrackerLayoutLabelDto field, Collection<String> values) {
		if (field != null && field.getId() != null) {
			if (values != null && !values.isEmpty()) {
				for (String value : values) {
					addLabelReferenceValues(field, value, "null");
				}
			} else {
				// register NULL value
				getNullValues(ASSOC_CRITERIA, field.getId());
			}
		}
		return this;
	}

	/**
	 * Adds a filter condition for a Merged Choice Options field
	 * @param trackerId the tracker ID of the named field
	 * @param labelId label ID of the named merged choice field
	 * @param value the choice option ID or a null value for unassigned field values 
	 */
	public TrackerItemChoiceCriterion addMergedChoiceValue(Integer trackerId, Integer labelId, String value) {
		if (trackerId != null && labelId != null) {
			// Foreign key merged fields are stored per label and compared against the task column.
			// All CV-table merged fields share the reserved label -1, so that writeMergedCondition
			// finds them under a single key.
			if (TrackerLayoutLabelDto.isForeignKey(labelId)) {
				// the regular field way
				if (isNullValue(value)) {
					// empty string means no value associated
					getNullValues(CHOICE_CRITERIA, labelId);
				} else {
					// add value to regular criteria set
					if (getCriteria(MERGED_CRITERIA, labelId).add(getMergedChoiceOption(trackerId, labelId, toNumericValue(value)))) {
						this.expression = null;
					}
				}
			} else {
				// the CV table way
				if (isNullValue(value)) {
					// no field value assigned
					if (getNullValues(MERGED_CRITERIA, MERGED_LABEL_ID).add(getMergedChoiceOption(trackerId, labelId, null))) {
						this.expression = null;
					}
				} else if (getCriteria(MERGED_CRITERIA, MERGED_LABEL_ID).add(getMergedChoiceOption(trackerId, labelId, toNumericValue(value)))) {
					this.expression = null;
				}
			}
		}
		return this;
	}

	/**
	 * Retrieves or creates a criteria set on the specified scope
	 */
	protected Set<Object> getCriteria(String type, Integer labelId) {
		Map<Integer, Set<Object>> typeCriteria = null;
		if (this.criteriaPerTypeAndLabel == null) {
			// Insertion order of criteria types is kept, so the generated SQL is stable and the
			// assoc entry keeps its position relative to the others.
			this.criteriaPerTypeAndLabel = new LinkedHashMap<String, Map<Integer, Set<Object>>>(8);
		} else {
			typeCriteria = this.criteriaPerTypeAndLabel.get(type);
		}
		Set<Object> values = null;
		if (typeCriteria == null) {
			this.criteriaPerTypeAndLabel.put(type, typeCriteria = new HashMap<Integer, Set<Object>>(8));
		} else {
			values = typeCriteria.get(labelId);
		}
		if (values == null) {
			// Creating an empty set already counts as a change, because an empty set means "label
			// present without values" in the SQL.
			typeCriteria.put(labelId, values = new TreeSet<Object>());
			this.expression = null;
		}
		return values;
	}

	/**
	 * @return TRUE if this criterion contains common field value filters
	 */
	protected boolean hasCriteria() {
		return this.criteriaPerTypeAndLabel != null && !this.criteriaPerTypeAndLabel.isEmpty();
	}

	/**
	 * @return TRUE if this criterion contains filters of the specified type ID
	 */
	protected boolean hasCriteria(String type) {
		if (type != null && hasCriteria()) {
			Map<Integer, Set<Object>> typeCriteria = this.criteriaPerTypeAndLabel.get(type);
			return typeCriteria != null && !typeCriteria.isEmpty();
		}
		return false;
	}

	/**
	 * @return TRUE if this criterion contains filters of the specified type ID and label ID
	 */
	protected boolean hasCriteria(String type, Integer labelId) {
		if (type != null && labelId != null && hasCriteria()) {
			Map<Integer, Set<Object>> typeCriteria = this.criteriaPerTypeAndLabel.get(type);
			// Uses containsKey, so a label whose value set is still empty counts as present.
			return typeCriteria != null &&  typeCriteria.containsKey(labelId);
		}
		return false;
	}

	/**
	 * @return TRUE if field value is unset for any label
	 */
	protected boolean hasNulls() {
		return this.nullsPerTypeAndLabel != null && !this.nullsPerTypeAndLabel.isEmpty();
	}

	/**
	 * @return TRUE if field value is unset for any label in the specified type scope
	 */
	protected boolean hasNulls(String type) {
		if (type != null && hasNulls()) {
			Map<Integer, Set<Object>> labelsWithNullValue = this.nullsPerTypeAndLabel.get(type);
			return labelsWithNullValue != null && !labelsWithNullValue.isEmpty();
		}
		return false;
	}

	/**
	 * @return TRUE if field value is unset for the specified label ID
	 */
	protected boolean hasNulls(String type, Integer labelId) {
		if (type != null && labelId != null && hasNulls()) {
			Map<Integer, Set<Object>> labelsWithNullValue = this.nullsPerTypeAndLabel.get(type);
			return labelsWithNullValue != null && labelsWithNullValue.containsKey(labelId);
		}
		return false;
	}

	/**
	 * @return the null value set of the specified scope, created if missing, or NULL if type or label is NULL
	 */
	protected Set<Object> getNullValues(String type, Integer labelId) {
		Set<Object> nullValues = null;
		if (type != null && labelId != null) {
			Map<Integer, Set<Object>> labelsWithNullValue = null;
			if (this.nullsPerTypeAndLabel == null) {
				// Unlike getCriteria, a null type or label returns null without creating anything.
				this.nullsPerTypeAndLabel = new HashMap<String, Map<Integer, Set<Object>>>(4);
			} else {
				labelsWithNullValue = this.nullsPerTypeAndLabel.get(type);
			}
			if (labelsWithNullValue == null) {
				this.nullsPerTypeAndLabel.put(type, labelsWithNullValue = new HashMap<Integer, Set<Object>>(4));
			} else {
				nullValues = labelsWithNullValue.get(labelId);
			}
			if (nullValues == null) {
				labelsWithNullValue.put(labelId, nullValues = new TreeSet<Object>());
				this.expression = null;
			}
		}
		return nullValues;
	}

	/**
	 * @return TRUE if empty
	 */
	public boolean isEmpty() {
		return !hasCriteria() && !hasNulls();
	}

	/**
	 * @return TRUE if the criterion map contains foreign key filters
	 */
	protected boolean containsForeignKey(Map<String, Map<Integer, Set<Object>>> map) {
		if (map != null && !map.isEmpty()) {
			for (Map<Integer, Set<Object>> labels : map.values()) {
				if (!labels.isEmpty()) {
					for (Integer label : labels.keySet()) {
						if (TrackerLayoutLabelDto.isForeignKey(label)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	/**
	 * @return TRUE if this filter refers to foreign key fields
	 */
	protected boolean isForeignKeyFilter() {
		return containsForeignKey(this.nullsPerTypeAndLabel) || containsForeignKey(this.criteriaPerTypeAndLabel);
	}

	/**
	 * @see Criterion#getExpression()
	 */
	@Override
	public String getExpression() {
		
		//compile only once
		if (this.expression == null && !isEmpty()) {
			// check if we have to build a field filter
			if (isForeignKeyFilter()) {
				this.expression = getFieldExpression();
			} else {
				this.expression = getChoiceExpression();
			}
		}
		return StringUtils.defaultString(this.expression);
	}

	/**
	 * Returns the syntax for a field condition
	 */
	protected String getFieldExpression() {
		StringBuffer buffer = new StringBuffer(512);
		boolean first = true;
		// The whole expression is bracketed, so its OR/AND joins stay together inside the caller's criteria.
		buffer.append("(");
		if (hasNulls()) {
			// check for direct field conditions
			for (Map<Integer, Set<Object>> labelsWithNullValue : this.nullsPerTypeAndLabel.values()) {
				for (Integer labelId : labelsWithNullValue.keySet()) {
					if (TrackerLayoutLabelDto.isForeignKey(labelId)) {
						String fldName = TrackerItemRestrictions.getSqlColumnName(labelId);
						if (!first) {
							buffer.append(isNot() ? " AND " : " OR ");
						}
						buffer.append(fldName).append(" IS ").append(isNot() ? "NOT " : "").append("NULL");
						first = false;
						// Only the first foreign key label of each type is written, and several
						// null conditions are joined with the same operator as the criteria.
						break;
					}
				}
			}
		}
		if (hasCriteria()) {
			for (Map.Entry<String, Map<Integer, Set<Object>>> entry : this.criteriaPerTypeAndLabel.entrySet()) {
				Map<Integer, Set<Object>> labelValues = entry.getValue();
				// Only types with exactly one label are written; types with several labels are
				// skipped here.
				if (labelValues != null && labelValues.size() == 1) {
					if (first) {
						// Under negation a row whose column is NULL must still match, so "IS NULL
						// OR" comes before the first negated condition.
						if (isNot()) {
							Integer labelId = labelValues.keySet().iterator().next();
							String fldName = TrackerItemRestrictions.getSqlColumnName(labelId);
							buffer.append(fldName).append(" IS NULL OR ");
						}
						first = false;
					} else {
						buffer.append(isNot() ? " AND " : " OR ");
					}
					if (entry.getKey().equals(ROLE_CRITERIA)) {
						// filter for role members
						writeTemplate("usersInRole", labelValues, buffer);
					} else if (entry.getKey().equals(GROUP_CRITERIA)) {
						// filter for group members
						writeTemplate("usersInGroup", labelValues, buffer);
					} else if (entry.getKey().equals(MERGED_CRITERIA)) {
						// filter for merged field
						writeMergedFieldCondition(labelValues, buffer);
					} else {
						// filter for regular fields
						writeTemplate("fieldValues", labelValues, buffer);
					}
				}
			}
		}
		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Returns the syntax for a choice condition
	 */
	protected String getChoiceExpression() {
		StringBuffer buffer = new StringBuffer(512);
		String concat = isNot() ? " AND " : " OR ";
		boolean first = true;
		buffer.append("(");
		if (hasNulls()) {
			for (Map.Entry<String, Map<Integer, Set<Object>>> entry : this.nullsPerTypeAndLabel.entrySet()) {
				Map<Integer, Set<Object>> labelsWithNullValue = entry.getValue();
				if (labelsWithNullValue != null && !labelsWithNullValue.isEmpty()) {
					if (first) {
						first = false;
					} else {
						buffer.append(concat);
					}
					// A null constraint means "no assigned value", so the normal form needs NOT
					// EXISTS, and the negated form flips it to EXISTS.
					if (!isNot()) {
						buffer.append("NOT ");
					}
					buffer.append("EXISTS (");
					if (MERGED_CRITERIA.equals(entry.getKey())) {
						// find Merged Choice Options field without selected options
						writeMergedCondition(false, labelsWithNullValue, buffer);
					} else {
						// find all labels without any selected options
						writeCondition(entry.getKey(), labelsWithNullValue, buffer);
					}
					buffer.append(")");
				}
			}
		}
		if (hasCriteria()) {
			for (Map.Entry<String, Map<Integer, Set<Object>>> entry : this.criteriaPerTypeAndLabel.entrySet()) {
				// User, role and group sets are skipped here because they are only written
				// directly after the assoc EXISTS block. Without an assoc entry they never appear
				// in the choice expression.
				if (!USER_CRITERIA.equals(entry.getKey()) && !ROLE_CRITERIA.equals(entry.getKey()) && !GROUP_CRITERIA.equals(entry.getKey())) {
					// user, role and group filters are written after the assoc condition
					Map<Integer, Set<Object>> labelValues = entry.getValue();
					if (labelValues != null && !labelValues.isEmpty()) {
						if (first) {
							first = false;
						} else {
							buffer.append(concat);
						}
						if (isNot()) {
							buffer.append("NOT ");
						}
						buffer.append("EXISTS (");
						if (MERGED_CRITERIA.equals(entry.getKey())) {
							//filter for merged field values
							writeMergedCondition(true, labelValues, buffer);
						} else {
							if (ASSOC_CRITERIA.equals(entry.getKey())) {
								writeAssocConditions(entry.getKey(), labelValues, buffer);
							} else {
								// filter for regular fields
								writeCondition(entry.getKey(), labelValues, buffer);
							}
						}
						buffer.append(")");
						// The templates are appended right after the closing parenthesis of the
						// assoc EXISTS; their SQL text supplies the joining operator.
						if (ASSOC_CRITERIA.equals(entry.getKey())) {
							if (hasCriteria(USER_CRITERIA)) {
								writeTemplate(USER_CRITERIA, this.criteriaPerTypeAndLabel.get(USER_CRITERIA), buffer);
							}
							if (hasCriteria(GROUP_CRITERIA)) {
								writeTemplate(GROUP_CRITERIA, this.criteriaPerTypeAndLabel.get(GROUP_CRITERIA), buffer);
							}
							if (hasCriteria(ROLE_CRITERIA)) {
								writeTemplate(ROLE_CRITERIA, this.criteriaPerTypeAndLabel.get(ROLE_CRITERIA), buffer);
							}
						}
					}
				}
			}
		}

		buffer.append(")");
		return buffer.toString();
	}

	/**
	 * Generates a query to list items or objects which have selected field values or field references to the specified data objects.
	 * @param prefix a common prefix for SQL sentence property keys
	 * @param criteria nested map contains specific field SQL weight or reference values.
	 */
	protected void writeCondition(String prefix, Map<Integer, Set<Object>> criteria, StringBuffer buffer) {
		String queryPart = getProperty(prefix + "Query");
		String labelColumn = getProperty(prefix + "Label");
		String valueColumn = getProperty(prefix + "Column");
		
		StringBuilder sb = new StringBuilder();
		sb.append(" AND (");
		for (Iterator<Map.Entry<Integer, Set<Object>>> it = criteria.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Set<Object>> entry = it.next();
			// Label IDs and values are concatenated into the SQL without binding; values are
			// normalised numbers or ReferenceDto text.
			sb.append("(").append(labelColumn).append(" = ").append(entry.getKey());
			Set<Object> values = entry.getValue();
			if (values != null && !values.isEmpty()) {
				sb.append(" AND ");
				sb.append(valueColumn).append(" IN (");
				for (Iterator<Object> vit = values.iterator(); vit.hasNext();) {
					sb.append(vit.next());
					if (vit.hasNext()) {
						sb.append(",");
					}
				}
				sb.append(")");
			}
			sb.append(")");
			if (it.hasNext()) {
				sb.append(" OR ");
			}
		}
		sb.append(")");
		buffer.append(queryPart).append(sb.toString());
		
		// For assoc rows, a reference through a deleted association object does not match; rows
		// without an association object still do.
		if ("assoc".equals(prefix)) {
			buffer.append(" AND (CV.assoc_id IS NULL OR ");
			buffer.append(" EXISTS(SELECT 1 FROM object assoco WHERE assoco.id = CV.assoc_id AND assoco.deleted = 0)");
			buffer.append(")");
		}
	}

	
	/**
	 * Generates query templates to select users of the specified modality.
	 * It does not execute the query but only appends the expression to the buffer.
	 * @param prefix a common prefix of the query template property key
	 * @param criteria the filter criteria
	 */
	protected void writeTemplate(String prefix, Map<Integer, Set<Object>> criteria, StringBuffer buffer) {
		// One MessageFormat is reused for every label. Foreign key labels receive {0}=label,
		// {1}=column, {2}=NOT or empty and {3}=IDs; other labels receive {0}=label, {1}=IDs and
		// {2}=the joining operator.
		MessageFormat template = new MessageFormat(getProperty(prefix + "Query"));
		for (Map.Entry<Integer, Set<Object>> entry : criteria.entrySet()) {
			Integer labelId = entry.getKey();
			Set<Object> values = entry.getValue();
			// Labels with an empty value set produce no output at all.
			if (values != null && !values.isEmpty()) {
				// concat all IDs into one line
				StringBuffer vcl = new StringBuffer(values.size() * 10);
				for (Iterator<Object> vit = values.iterator(); vit.hasNext();) {
					vcl.append(vit.next());
					if (vit.hasNext()) {
						vcl.append(",");
					}
				}
				
				// search the owner(s) of the matching field values in tracker items
				if (TrackerLayoutLabelDto.isForeignKey(labelId)) {
					// that labels are direct members of the tracker object table 
					String fldName = TrackerItemRestrictions.getSqlColumnName(labelId);

					// format the filter expression
					Object[] params = new Object[] {labelId.toString(), fldName, isNot() ? "NOT" : "", vcl.toString()};
					template.format(params, buffer, new FieldPosition(0));
				} else {
					// that labels belong to the tracker items in this query
					Object[] params = new Object[] {labelId.toString(), vcl.toString(), isNot() ? " AND NOT" : " OR"};
					template.format(params, buffer, new FieldPosition(0));
				}
			}
		}
	}


	/**
	 * Generates a query to list items or objects which have field references to the specified data objects.
	 * @param prefix a common prefix for SQL sentence property keys
	 * @param labelValues nested map contains the reference values per field.
	 */
	protected void writeAssocConditions(String prefix, Map<Integer, Set<Object>> labelValues, StringBuffer buffer) {
		String queryPart = getProperty(prefix + "Query");
		String labelColumn = getProperty(prefix + "Label");
		
		//fill query with search criteria and parameters
		StringBuilder sb = new StringBuilder();
		sb.append(" AND (");
		for (Iterator<Map.Entry<Integer, Set<Object>>> it = labelValues.entrySet().iterator(); it.hasNext();) {
			Map.Entry<Integer, Set<Object>> entry = it.next();
			sb.append("(").append(labelColumn).append(" = ").append(entry.getKey());
			
			Set<Object> values = entry.getValue();
			if (values != null && !values.isEmpty()) {
				sb.append(" AND ");
				sb.append("(");
				for (Iterator<Object> vit = values.iterator(); vit.hasNext();) {
					// The assoc sets contain only ReferenceDto objects, as added by
					// addLabelReferenceValue; any other element would fail this cast.
					ReferenceDto ref = (ReferenceDto) vit.next();
					sb.append("(CV.to_type_id = ").append(ref.getTypeId()).append(" AND ");
					
					// tracker item references also match the children and grandchildren of the referenced item
					if (EntityCache.TRACKER_ITEM_TYPE.equals(ref.getTypeId())) {
						sb.append(" CV.assoc_id IS NOT NULL AND EXISTS(SELECT 1 FROM object assoco WHERE assoco.id = CV.assoc_id AND assoco.deleted = 0) ");
						sb.append(" AND (CV.to_id = ").append(ref.getId());
						//children
						sb.append(" OR CV.to_id IN (SELECT id FROM task WHERE parent_id = ").append(ref.getId()).append(")");
						//grandchildren
						sb.append(" OR CV.to_id IN (SELECT L2.id FROM task L1 INNER JOIN task L2 ON L2.parent_id = L1.id WHERE L1.parent_id = ").append(ref.getId()).append(")");
						sb.append(")");
					} else {
						sb.append("CV.to_id = ").append(ref.getId());
					}
					sb.append(")");
					if (vit.hasNext()) {
						sb.append(" OR ");
					}
				}
				sb.append(")");
			}
			sb.append(")");
			if (it.hasNext()) {
				sb.append(" OR ");
			}
		}
		sb.append(")");
		buffer.append(queryPart).append(sb.toString());
	}

	
	/**
	 * Generates a query to list all assignments of the named field value.
	 */
	protected void writeMergedCondition(boolean withValue, Map<Integer, Set<Object>> criteria, StringBuffer buffer) {
		// Only entries under the reserved label -1 are read; foreign key merged labels are handled
		// by writeMergedFieldCondition.
		Set<Object> values = criteria.get(MERGED_LABEL_ID);
		if (values != null && !values.isEmpty()) {
			String queryPart = getProperty(MERGED_CRITERIA + "Query");
			buffer.append(queryPart).append(" AND (");
			for (Iterator<Object> vit = values.iterator(); vit.hasNext();) {
				TrackerChoiceOptionDto choice = (TrackerChoiceOptionDto) vit.next();
				buffer.append("(TK.type_id = ").append(choice.getOffset());
				buffer.append(" AND CV.label_id =").append(choice.getLabelId());
				// Without a value (null case) the condition matches any assignment of the field in
				// that tracker, which the caller wraps in NOT EXISTS.
				if (withValue) {
					buffer.append(" AND CV.choice_id =").append(choice.getName());
				}
				buffer.append(")");
				if (vit.hasNext()) {
					buffer.append(" OR ");
				}
			}
			buffer.append(")");
		}
	}


	/**
	 * Generates a query to list of items with selected configuration of Merged Choice Options field.
	 */
	protected void writeMergedFieldCondition(Map<Integer, Set<Object>> criteria, StringBuffer buffer) {
		for (Map.Entry<Integer, Set<Object>> entry : criteria.entrySet()) {
			Integer labelId = entry.getKey();
			String fldName = TrackerItemRestrictions.getSqlColumnName(labelId);
			Set<Object> values = entry.getValue();
			if (values != null && !values.isEmpty()) {
				buffer.append("(");
				 
				for (Iterator<Object> vit = values.iterator(); vit.hasNext();) {
					TrackerChoiceOptionDto choice = (TrackerChoiceOptionDto) vit.next();
					// The negated form follows De Morgan's law. With tracker 5 and value 3 it
					// becomes "(TASK.type_id != 5 OR col != 3)", and several options are joined
					// with AND.
					if (isNot()) {
						buffer.append("(TASK.type_id != ").append(choice.getOffset()).append(" OR ");
						buffer.append(fldName).append(" != ").append(choice.getName()).append(")");
						if (vit.hasNext()) {
							buffer.append(" AND ");
						}
					} else {
						buffer.append("(TASK.type_id = ").append(choice.getOffset()).append(" AND ");
						buffer.append(fldName).append(" = ").append(choice.getName()).append(")");
						if (vit.hasNext()) {
							buffer.append(" OR ");
						}
					}
				}
				buffer.append(")");
			}
		}
	}
	
}
