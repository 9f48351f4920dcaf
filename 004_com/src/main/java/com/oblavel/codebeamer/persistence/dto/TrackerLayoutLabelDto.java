/*
 * Describes one field of a tracker layout: its display, validation and type settings, plus static
 * tables and helpers for tracker item field IDs. Built-in fields use fixed small IDs, choice
 * fields use 1000 to 9999 and custom fields use 10000 and up; the static classifiers sort any ID
 * into these groups and derive its data type. The static getValue and setValue map an ID onto the
 * matching TrackerItemDto property, and decodeString turns stored strings into typed values using
 * GMT date formats. Formula fields are evaluated through a CompiledFormula, with a per-thread set
 * of active field IDs that stops a formula from reading its own field recursively.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.utils.DateChoice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * The field identity is the inherited id; every classifier below switches on it, so a field with a
 * null id is treated as plain text with no style, no value and no compatibility.
 */
public class TrackerLayoutLabelDto extends IdentifiableDto {
	/**
	 * The Text Field label data type ID.
	 */
	public static final int TEXT = 0;

	/**
	 * The Number Field label data type ID.
	 */
	public static final int INTEGER = TEXT + 1;

	/**
	 * The Decimal Number Field label data type ID.
	 */
	public static final int DECIMAL = TEXT + 2;

	/**
	 * The Date Field label data type ID.
	 */
	public static final int DATE = TEXT + 3;

	/**
	 * The Boolean Field label data type ID.
	 */
	public static final int BOOLEAN = TEXT + 4;

	/**
	 * The user reference field data type ID.
	 */
	public static final int PRINCIPAL = TEXT + 5;

	/**
	 * The Choice Field label data type ID.
	 */
	public static final int CHOICE = TEXT + 6;

	/**
	 * The Reference Field label data type ID.
	 */
	public static final int REFERENCE = TEXT + 7;

	/**
	 * The Language Field label data type ID.
	 */
	public static final int LANGUAGE = TEXT + 8;

	/**
	 * The Country Field label data type ID.
	 */
	public static final int COUNTRY = TEXT + 9;

	// ======================== Label IDs Overview ============================
	public static final int ID_LABEL_ID = TEXT;

	/**
	 * Built-in label IDs reuse the data type constants only as numbers: TYPE is 1, PRIORITY 2,
	 * NAME 3, SUBMITTED_AT 4, ASSIGNED_TO 5, SUBMITTED_BY 6 and STATUS 7, so an ID's value says
	 * nothing about its data type, which getInputType works out separately.
	 */
	public static final int TYPE_LABEL_ID = INTEGER;

	public static final int PRIORITY_LABEL_ID = DECIMAL;

	public static final int NAME_LABEL_ID = DATE;

	public static final int SUBMITTED_AT_LABEL_ID = BOOLEAN;

	public static final int SUBMITTED_BY_LABEL_ID = CHOICE;

	public static final int ASSIGNED_AT_LABEL_ID = 29;

	public static final int ASSIGNED_TO_LABEL_ID = PRINCIPAL;

	public static final int STATUS_LABEL_ID = REFERENCE;

	public static final int START_DATE_LABEL_ID = LANGUAGE;

	public static final int END_DATE_LABEL_ID = COUNTRY;

	/**
	 * CHOICE is 6, so the hour fields get IDs 10, 11 and 12.
	 */
	public static final int ESTIMATED_H_LABEL_ID = CHOICE + 4;

	public static final int SPENT_H_LABEL_ID = CHOICE + 5;

	public static final int SPENT_ESTIMATED_H_LABEL_ID = CHOICE + 6;

	/**
	 * These literal IDs (13 to 17 and 30 to 32) are all listed in isChoiceField as built-in choice
	 * fields.
	 */
	public static final int CATEGORY_LABEL_ID = 13;

	public static final int SEVERITY_LABEL_ID = 14;

	public static final int RESOLUTION_LABEL_ID = 15;

	public static final int PLATFORM_LABEL_ID = 16;

	public static final int SUBJECT_LABEL_ID = 17;

	public static final int OP_SYS_LABEL_ID = 17;

	public static final int MILESTONES_LABEL_ID = 30;

	public static final int VERSION_LABEL_ID = 31;

	public static final int SUPERVISOR_LABEL_ID = 32;

	// = Global Fields
	public static final int PROJECT_NAME_LABEL_ID = TEXT + 72;

	/**
	 * Global field IDs are built by offset from TEXT (0) and INTEGER (1): PROJECT_NAME is 72,
	 * TRACKER_KEY_NAME 73, MODIFIED_AT 74, MODIFIED_BY 75, PARENT 76, DEPENDENCY 77, REFERERS 78
	 * and CHILDREN 79.
	 */
	public static final int TRACKER_KEY_NAME_LABEL_ID = INTEGER + 72;

	public static final int MODIFIED_AT_LABEL_ID = TEXT + 74;

	public static final int MODIFIED_BY_LABEL_ID = INTEGER + 74;

	public static final int PARENT_LABEL_ID = TEXT + 76;

	public static final int DEPENDENCY_LABEL_ID = INTEGER + 76;

	public static final int REFERERS_LABEL_ID = TEXT + 78;

	public static final int CHILDREN_LABEL_ID = INTEGER + 78;

	public static final int DESCRIPTION_LABEL_ID = TEXT + 80;

	/**
	 * Resolves to 84, placed between STAFF (83) and FLAGS (85) rather than next to DESCRIPTION
	 * (80).
	 */
	public static final int DESCRIPTION_FORMAT_ID = TEXT + 84;

	/**
	 * A literal 81, sitting between DESCRIPTION (80) and TEMPLATE (82).
	 */
	public static final int CLOSED_AT_LABEL_ID = 81;

	public static final int TEMPLATE_LABEL_ID = TEXT + 82;

	public static final int STAFF_LABEL_ID = TEXT + 83;

	public static final int FLAGS_LABEL_ID = TEXT + 85;

	public static final int REFERRING_ISSUES_ID = TEXT + 86;

	public static final int REVISION_LABEL_ID = TEXT + 87;

	public static final int ATTACHMENTS_LABEL_ID = TEXT + 88;

	public static final int BODY_LABEL_ID = TEXT + 99;

	// ========================================================================
	/**
	 * Fields whose value cannot be edited on a tracker item.
	 */
	public static final Set<Integer> notEditableFields = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
		ID_LABEL_ID,
		TYPE_LABEL_ID,
		PROJECT_NAME_LABEL_ID,
		TRACKER_KEY_NAME_LABEL_ID,
		SUBMITTED_AT_LABEL_ID,
		SUBMITTED_BY_LABEL_ID,
		MODIFIED_AT_LABEL_ID,
		MODIFIED_BY_LABEL_ID,
		ASSIGNED_AT_LABEL_ID,
		CLOSED_AT_LABEL_ID,
		SPENT_ESTIMATED_H_LABEL_ID,
		TEMPLATE_LABEL_ID,
		FLAGS_LABEL_ID,
		REFERRING_ISSUES_ID,
		REVISION_LABEL_ID)));

	/**
	 * Fields that can only be mapped onto the same field,
	 * even if another field has a compatible type.
	 */
	public static final Set<Integer> notMapableFields = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
		ID_LABEL_ID,
		TYPE_LABEL_ID,
		PROJECT_NAME_LABEL_ID,
		TRACKER_KEY_NAME_LABEL_ID,
		PARENT_LABEL_ID,
		SUBMITTED_AT_LABEL_ID,
		SUBMITTED_BY_LABEL_ID,
		MODIFIED_AT_LABEL_ID,
		MODIFIED_BY_LABEL_ID,
		STATUS_LABEL_ID,
		PRIORITY_LABEL_ID,
		NAME_LABEL_ID,
		DESCRIPTION_LABEL_ID,
		DESCRIPTION_FORMAT_ID,
		SUPERVISOR_LABEL_ID,
		ASSIGNED_TO_LABEL_ID,
		ASSIGNED_AT_LABEL_ID,
		DEPENDENCY_LABEL_ID,
		CHILDREN_LABEL_ID,
		REFERERS_LABEL_ID,
		SPENT_ESTIMATED_H_LABEL_ID,
		TEMPLATE_LABEL_ID,
		STAFF_LABEL_ID,
		FLAGS_LABEL_ID,
		REFERRING_ISSUES_ID,
		REVISION_LABEL_ID,
		ATTACHMENTS_LABEL_ID)));

	/**
	 * Holds the key name (73), staff (83) and referring issues (86) IDs; like the two sets above
	 * it is unmodifiable, so callers wanting to extend it must copy it first.
	 */
	public static final Set<Integer> pseudoFields = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
		TRACKER_KEY_NAME_LABEL_ID,
		STAFF_LABEL_ID,
		REFERRING_ISSUES_ID)));

	/**
	 * Item flag bits associated with choice fields, by field ID
	 */
	public static final Map<Integer, Integer> choiceFieldFlags = buildChoiceFieldFlags();

	/**
	 * Formats to 16 characters, while DEFAULT_DATE_FORMAT formats to exactly 10; decodeString uses
	 * that difference in length to choose which parser to apply.
	 */
	public static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm";

	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * The common GMT DateTime format
	 */
	private static final ThreadLocal<DateFormat> GMTDateTimeFormat = new ThreadLocal<DateFormat>() {
		@Override
		protected DateFormat initialValue() {
			// Each thread gets its own SimpleDateFormat because that class keeps mutable state
			// during format and parse. The time zone is read from GMTDateFormat lazily, on the
			// first get() after class initialisation, so it is already set to GMT0 by then.
			SimpleDateFormat format = new SimpleDateFormat(DEFAULT_DATETIME_FORMAT);
			format.setTimeZone(GMTDateFormat.getTimeZone());
			return format;
		}
	};

	/**
	 * The common GMT Date format
	 * Please make sure {@link GMTDateFormat} always contains GMT0 timezone !
	 */
	private static final DateFormat GMTDateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
	static {
		// Static initialisers run in textual order, so this runs right after GMTDateFormat is
		// created and before any method can parse with it.
		GMTDateFormat.setTimeZone(TimeZone.getTimeZone("GMT0"));
	}

	/**
	 * Returns the calling thread's own instance; it must not be handed to another thread.
	 */
	public static DateFormat getGMTDateTimeFormat() {
		return GMTDateTimeFormat.get();
	}

	/**
	 * A null id is not in the set, so it counts as editable.
	 */
	public static boolean isEditableAtAll(Integer id) {
		return !notEditableFields.contains(id);
	}

	/**
	 * Orders layout fields by their offset; null handling is left to
	 * IdentifiableDto.compareInteger.
	 */
	public static class OffsetComparator implements Comparator<TrackerLayoutLabelDto> {
		@Override
		public int compare(TrackerLayoutLabelDto fld1, TrackerLayoutLabelDto fld2) {
			return IdentifiableDto.compareInteger(fld1.getOffset(), fld2.getOffset());
		}
	}

	/**
	 * Represents a pre-compiled formula.
	 */
	public interface CompiledFormula extends TrackerItemCompiledExpression<Object> {

		/**
		 * Evaluate formula and returns it's value.
		 */
		public Object getValue(TrackerItemDto item);
	}

	/**
	 * Shared reference to the owning tracker; getTrackerId reads its id and returns null when no
	 * tracker is set.
	 */
	private TrackerDto tracker;

	private String label;

	private String title;

	private Integer offset;

	/**
	 * Raw stored value type, null when unset; getValueType returns it as is, while getInputType
	 * applies ID-based rules on top of it.
	 */
	private Integer inputType;

	private String minValue;

	private String maxValue;

	private String formula;

	private Integer rows;

	private Integer cols;

	private Integer colspan;

	private Boolean breakRow;

	private Boolean multipleSelection;

	private Boolean listable;

	/**
	 * Kept as a Number, so callers choose the numeric type they read from it.
	 */
	private Number selectionSize;

	private Integer statusId;

	private Boolean required;

	private String defaultValue;

	private String filter;

	/**
	 * Copied by the copy constructor but not read by any logic in this class.
	 */
	private Integer flags;

	private Integer aggregationRuleId;

	private Integer distributionRuleId;

	private Collection<? extends AccessPermissionDto> accessPermissions;

	private Collection<? extends ReferenceFilterDto> referenceFilters;

	/**
	 * Transient, so a deserialised copy has no compiled formula and getValue falls back to reading
	 * the item property until one is set again.
	 */
	private transient CompiledFormula compiledFormula;

	public TrackerLayoutLabelDto() {
		super();
	}

	/**
	 * Gives the two global fields a default label: new TrackerLayoutLabelDto(72) gets "Project"
	 * and 73 gets "Key"; every other ID starts with a null label.
	 */
	public TrackerLayoutLabelDto(int id) {
		super(id);
		String lbl = null;
		switch (id) {
			case PROJECT_NAME_LABEL_ID:
				lbl = "Project";
				break;
			case TRACKER_KEY_NAME_LABEL_ID:
				lbl = "Key";
				break;
			default:
				break;
		}
		setLabel(lbl);
	}

	/**
	 * Copies by reference: the tracker, both collections and the compiled formula are shared with
	 * the source, so changing a collection's contents affects both fields. The raw value type is
	 * copied through getValueType, not getInputType, so the copy still derives its type from its
	 * own id.
	 */
	public TrackerLayoutLabelDto(TrackerLayoutLabelDto field) {
		super(field);
		// With a null source only the superclass constructor sees it, and every field here stays
		// null.
		if (field != null) {
			accessPermissions = field.getAccessPermissions();
			referenceFilters = field.getReferenceFilters();
			aggregationRuleId = field.getAggregationRuleId();
			distributionRuleId = field.getDistributionRuleId();
			tracker = field.getTracker();
			breakRow = field.getBreakRow();
			cols = field.getCols();
			colspan = field.getColspan();
			defaultValue = field.getDefaultValue();
			formula = field.getFormula();
			compiledFormula = field.getCompiledFormula();
			inputType = field.getValueType();
			label = field.getLabel();
			listable = field.getListable();
			maxValue = field.getMaxValue();
			minValue = field.getMinValue();
			multipleSelection = field.getMultipleSelection();
			offset = field.getOffset();
			required = field.getRequired();
			rows = field.getRows();
			selectionSize = field.getSelectionSize();
			title = field.getTitle();
			statusId = field.getStatusId();
			filter = field.getFilter();
			flags = field.getFlags();
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		// Any two layout fields are compared by the two-argument equals inherited from
		// IdentifiableDto, not field by field here.
		if (obj instanceof TrackerLayoutLabelDto) {
			return equals(this, (TrackerLayoutLabelDto) obj);
		}
		return false;
	}

	@Override
	public String toString() {
		String lbl = getLabel();
		// A null label gives an empty prefix: a field with id 72 and label "Project" prints
		// "Project [72]", one with no label prints " [72]".
		return (lbl == null ? "" : lbl) + " [" + getId() + ']';
	}

	/**
	 * Replaces &lt;BR&gt; tags with spaces and removes or replaces &amp;nbsp; entities
	 */
	public String getLabelWithoutBR() {
		String lbl = getLabel();
		if (lbl == null) {
			return "";
		}
		// The length is kept because replacing a 4-character "<BR>" with one space always shortens
		// the string, which tells the next step whether any break was replaced.
		int oldLength = lbl.length();
		lbl = StringUtils.replace(lbl, "<BR>", " ");
		// remove &nbsp;, but avoid blanks when replacing brs with spaces
		String replaceWith = (oldLength == lbl.length() ? " " : "");
		// If breaks were replaced, &nbsp; is dropped so no double blanks appear: "A<BR>B&nbsp;C"
		// becomes "A BC", while "A&nbsp;B" becomes "A B". Both replacements are case-sensitive, so
		// "<br>" is left untouched.
		lbl = StringUtils.replace(lbl, "&nbsp;", replaceWith);
		return lbl;
	}

	public Boolean getBreakRow() {
		return breakRow;
	}

	public void setBreakRow(Boolean value) {
		breakRow = value;
	}

	public Integer getCols() {
		return this.cols;
	}

	public void setCols(Integer cols) {
		this.cols = cols;
	}

	public Integer getColspan() {
		return this.colspan;
	}

	public void setColspan(Integer colspan) {
		this.colspan = colspan;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		// Blank or whitespace-only titles are stored as null, and surrounding spaces are removed.
		this.title = StringUtils.trimToNull(title);
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public Integer getFlags() {
		return flags;
	}

	public void setFlags(Integer flags) {
		this.flags = flags;
	}

	public String getMaxValue() {
		return this.maxValue;
	}

	public void setMaxValue(String value) {
		// Trimmed, with a blank bound stored as null, so a null bound means no limit was entered.
		maxValue = StringUtils.trimToNull(value);
	}

	public String getMinValue() {
		return this.minValue;
	}

	public void setMinValue(String value) {
		minValue = StringUtils.trimToNull(value);
	}

	public Boolean getRequired() {
		return this.required;
	}

	public void setRequired(Boolean value) {
		required = value;
	}

	public Integer getRows() {
		return this.rows;
	}

	public void setRows(Integer rows) {
		this.rows = rows;
	}

	public Boolean getListable() {
		return listable;
	}

	public void setListable(Boolean listable) {
		this.listable = listable;
	}

	/**
	 * Sets the value type of the field; a non-positive type clears it.
	 */
	public void setInputType(int inputType) {
		// TEXT is 0 and so also clears the stored type; for a choice field such as 1005 this makes
		// getInputType report CHOICE (6), or REFERENCE if reference filters are present.
		setValueType(inputType > 0 ? inputType : null);
	}

	/**
	 * Returns the data type of the field, derived from the field ID for built-in fields
	 * and from the stored value type otherwise.
	 */
	public int getInputType() {
		Integer valueType = getValueType();

		// A null type becomes TEXT and Math.max lifts any negative stored type to TEXT (0).
		int input_type = (valueType == null ? TEXT : Math.max(TEXT, valueType));
		// For built-in IDs the switch overrides whatever type is stored: ID, FLAGS and REVISION
		// are always INTEGER, for example, whatever setValueType was given.
		if (getId() != null) {
			switch (getId()) {
				case ID_LABEL_ID:
				case FLAGS_LABEL_ID:
				case REVISION_LABEL_ID:
					input_type = INTEGER;
					break;
				case TYPE_LABEL_ID:
				case PROJECT_NAME_LABEL_ID:
				case PARENT_LABEL_ID:
				case DEPENDENCY_LABEL_ID:
				case REFERERS_LABEL_ID:
				case CHILDREN_LABEL_ID:
				case TEMPLATE_LABEL_ID:
				case REFERRING_ISSUES_ID:
				case ATTACHMENTS_LABEL_ID:
					input_type = REFERENCE;
					break;
				case SUBMITTED_AT_LABEL_ID:
				case START_DATE_LABEL_ID:
				case END_DATE_LABEL_ID:
				case ASSIGNED_AT_LABEL_ID:
				case MODIFIED_AT_LABEL_ID:
				case CLOSED_AT_LABEL_ID:
					input_type = DATE;
					break;
				case ASSIGNED_TO_LABEL_ID:
				case SUBMITTED_BY_LABEL_ID:
				case SUPERVISOR_LABEL_ID:
				case MODIFIED_BY_LABEL_ID:
					input_type = PRINCIPAL;
					break;
				case ESTIMATED_H_LABEL_ID:
				case SPENT_H_LABEL_ID:
				case SPENT_ESTIMATED_H_LABEL_ID:
					input_type = DECIMAL;
					break;
				// Only IDs not listed above reach here, and the stored type wins unless it is
				// null. A choice field with no stored type becomes REFERENCE when it has at least
				// one reference filter, otherwise CHOICE: field 1003 with two filters gives 7,
				// with none gives 6, and custom field 10002 stays TEXT.
				default:
					if (valueType == null) {
						if (isChoiceField(getId())) {
							Collection<?> references = getReferenceFilters();
							if (references != null && references.size() > 0) {
								input_type = REFERENCE;
							}
							else {
								input_type = CHOICE;
							}
						}
					}
			}

		}

		return input_type;
	}

	public Integer getValueType() {
		return inputType;
	}

	public void setValueType(Integer type) {
		this.inputType = type;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		// Trimmed, blank stored as null, and cut to the first 255 characters;
		// StringUtils.substring passes a null through unchanged.
		this.defaultValue = StringUtils.substring(StringUtils.trimToNull(defaultValue), 0, 255);
	}

	public Integer getOffset() {
		return this.offset;
	}

	public void setOffset(Integer offset) {
		this.offset = offset;
	}

	public Integer getStatusId() {
		return this.statusId;
	}

	public void setStatusId(Integer statusId) {
		this.statusId = statusId;
	}

	public boolean isChoiceField() {
		// A field without an id is never a choice field.
		return getId() != null ? isChoiceField(getId()) : false;
	}

	public boolean isUserDefined() {
		return getId() != null ? isUserDefined(getId()) : false;
	}

	/**
	 * Maps the choice ID range 1000 to 9999 onto indexes 0 to 8999: 1005 gives 5, while 999 or
	 * 10000 give -1.
	 */
	public static int getChoiceFieldIndex(int fld_id) {
		if (fld_id < 1000 || fld_id >= 10000) {
			return -1;
		}
		return fld_id - 1000;
	}

	/**
	 * Inverse of getChoiceFieldIndex: index 5 gives 1005; negative indexes and 9000 or above give
	 * -1.
	 */
	public static int getChoiceFieldId(int fld_idx) {
		if (fld_idx < 0 || fld_idx >= 9000) {
			return -1;
		}
		return fld_idx + 1000;
	}

	/**
	 * Built-in choice fields are listed by ID; every other ID counts only if it lies in the range
	 * 1000 to 9999, so custom fields (10000 and up) are never choice fields.
	 */
	public static boolean isChoiceField(int lbl_id) {
		switch (lbl_id) {
			case PRIORITY_LABEL_ID:
			case ASSIGNED_TO_LABEL_ID:
			case STATUS_LABEL_ID:
			case CATEGORY_LABEL_ID:
			case SEVERITY_LABEL_ID:
			case RESOLUTION_LABEL_ID:
			case PLATFORM_LABEL_ID:
			case SUBJECT_LABEL_ID:
			case MILESTONES_LABEL_ID:
			case VERSION_LABEL_ID:
			case SUPERVISOR_LABEL_ID:
				return true;
		}
		return (1000 <= lbl_id && lbl_id < 10000);
	}

	/**
	 * Fields without an entry, including a null id, yield 0. STATUS yields the Resolved and Closed
	 * bits combined.
	 */
	public static int getChoiceFieldFlags(Integer choiceFieldId) {
		Integer flags = choiceFieldFlags.get(choiceFieldId);
		return flags != null ? flags : 0;
	}

	public int getChoiceFieldFlags() {
		return getChoiceFieldFlags(getId());
	}

	/**
	 * Custom fields start at 10000, above the choice field range.
	 */
	public static boolean isUserDefined(int fld_id) {
		return fld_id >= 10000;
	}

	/**
	 * 10003 gives index 3; any ID below 10000 gives -1.
	 */
	public static int getCustomFieldIndex(int fld_id) {
		return (fld_id < 10000 ? -1 : fld_id - 10000);
	}

	/**
	 * Index 3 gives 10003; negative indexes give -1.
	 */
	public static int getCustomFieldId(int fld_idx) {
		return (fld_idx < 0 ? -1 : fld_idx + 10000);
	}

	/**
	 * Holds for choice fields that are neither foreign keys nor user references: CATEGORY (13)
	 * qualifies, STATUS (7) is a foreign key and ASSIGNED_TO (5) is a user reference, so both
	 * fail.
	 */
	public boolean isReferenceFieldConfigurationAllowed() {
		return isChoiceField()
			&& !isForeignKey()
			&& !isUserReferenceField();
	}

	/**
	 * Requires a non-empty reference filter collection; an empty or null one is never dynamic.
	 */
	public boolean isDynamicChoice() {
		Collection<?> references = getReferenceFilters();
		return references != null && references.size() > 0 && isReferenceFieldConfigurationAllowed();
	}

	/**
	 * ASSIGNED_TO and SUPERVISOR are true here; SUBMITTED_BY and MODIFIED_BY are user references
	 * but also foreign keys, so they are false.
	 */
	public boolean isMemberChoice() {
		return isUserReferenceField() && !isForeignKey();
	}

	public boolean isUserReferenceField() {
		// Besides the four fixed user fields, any choice field whose input type is PRINCIPAL
		// counts, for example field 1002 with stored type 5. This calls getInputType, so the
		// result depends on reference filters and stored type as well.
		return getId() != null && (isUserReferenceField(getId()) || getInputType() == PRINCIPAL && isChoiceField(getId()) && !isForeignKey(getId()));
	}

	public static boolean isUserReferenceField(int fldId) {
		switch (fldId) {
			case SUBMITTED_BY_LABEL_ID:
			case ASSIGNED_TO_LABEL_ID:
			case MODIFIED_BY_LABEL_ID:
			case SUPERVISOR_LABEL_ID:
				return true;
		}
		return false;
	}

	/**
	 * Fields whose value is a single referenced entity rather than a list; getValueClass reports
	 * NamedDto for all of them.
	 */
	public static boolean isForeignKey(int fldId) {
		switch (fldId) {
			case STATUS_LABEL_ID:
			case PRIORITY_LABEL_ID:
			case PARENT_LABEL_ID:
			case SUBMITTED_BY_LABEL_ID:
			case TEMPLATE_LABEL_ID:
			case MODIFIED_BY_LABEL_ID:
			case PROJECT_NAME_LABEL_ID:
			case TYPE_LABEL_ID:
				return true;
		}
		return false;
	}

	public boolean isForeignKey() {
		return getId() != null && isForeignKey(getId());
	}

	public boolean isBooleanField() {
		return getInputType() == BOOLEAN;
	}

	public boolean isLanguageField() {
		return getInputType() == LANGUAGE;
	}

	public boolean isCountryField() {
		return getInputType() == COUNTRY;
	}

	public Collection<? extends AccessPermissionDto> getAccessPermissions() {
		return this.accessPermissions;
	}

	public void setAccessPermissions(Collection<? extends AccessPermissionDto> accessPermissions) {
		this.accessPermissions = accessPermissions;
	}

	public Collection<? extends ReferenceFilterDto> getReferenceFilters() {
		return this.referenceFilters;
	}

	public void setReferenceFilters(Collection<? extends ReferenceFilterDto> referenceFilters) {
		this.referenceFilters = referenceFilters;
	}

	public Boolean getMultipleSelection() {
		return this.multipleSelection;
	}

	public void setMultipleSelection(Boolean multipleSelection) {
		this.multipleSelection = multipleSelection;
	}

	public Number getSelectionSize() {
		return this.selectionSize;
	}

	public void setSelectionSize(Number selectionSize) {
		this.selectionSize = selectionSize;
	}

	public Integer getAggregationRuleId() {
		return this.aggregationRuleId;
	}

	public void setAggregationRuleId(Integer aggregationRuleId) {
		this.aggregationRuleId = aggregationRuleId;
	}

	public Integer getDistributionRuleId() {
		return this.distributionRuleId;
	}

	public void setDistributionRuleId(Integer distributionRuleId) {
		this.distributionRuleId = distributionRuleId;
	}

	/**
	 * The property name comes from the translator singleton and may be null, which getSortProperty
	 * passes through.
	 */
	public String getProperty() {
		return TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(getId());
	}

	public String getSortProperty() {
		String property = getProperty();
		// With a null id or null property the property is returned unchanged.
		if (getId() != null && property != null)
			switch (getId()) {
				case ESTIMATED_H_LABEL_ID:
				case SPENT_H_LABEL_ID:
				case TRACKER_KEY_NAME_LABEL_ID:
				case DESCRIPTION_LABEL_ID:
				case DESCRIPTION_FORMAT_ID:
				case FLAGS_LABEL_ID:
				case REFERRING_ISSUES_ID:
				case ATTACHMENTS_LABEL_ID:
					break;
				default:
					// Only the first letter is capitalised: property "name" becomes "sortName".
					// The IDs listed above keep their plain property name.
					property = "sort" + StringUtils.capitalize(property);
			}
		return property;
	}

	/**
	 * Return java class of attribute value.
	 */
	public Class<?> getValueClass() {
		// The foreign key test comes first, so STATUS, which is both a foreign key and a choice
		// field, gives NamedDto, and TYPE gives NamedDto even though its input type is REFERENCE.
		if (isForeignKey()) {
			return NamedDto.class;
		}
		if (isChoiceField()) {
			return List.class;
		}
		switch (getInputType()) {
			case INTEGER:
				return Integer.class;
			case DECIMAL:
				return Double.class;
			case DATE:
				return Date.class;
			case BOOLEAN:
				return Boolean.class;
			case REFERENCE:
			case CHOICE:
				return List.class;
			// TEXT, PRINCIPAL, LANGUAGE and COUNTRY all fall through to String.
			default:
				return String.class;
		}
	}

	public String getHeaderStyleClass() {
		String styleClass = null;
		// A field with a null id gets no style class at all.
		if (getId() != null) {
			switch (getId()) {
				case TRACKER_KEY_NAME_LABEL_ID:
				case FLAGS_LABEL_ID:
					styleClass = "keyNameTextData";
					break;
				default:
					switch (getInputType()) {
						case INTEGER:
						case DECIMAL:
						case BOOLEAN:
							styleClass = "numberData";
							break;
						case DATE:
							styleClass = "dateData";
							break;
						default:
							styleClass = "textData";
					}
			}
		}
		return styleClass;
	}

	/**
	 * Differs from the header style: NAME and REFERRING_ISSUES get a summary style, ASSIGNED_TO
	 * wraps, and other text wraps instead of using "textData".
	 */
	public String getStyleClass() {
		String styleClass = null;
		if (getId() != null) {
			switch (getId()) {
				case NAME_LABEL_ID:
				case REFERRING_ISSUES_ID:
					styleClass = "textSummaryData";
					break;
				case ASSIGNED_TO_LABEL_ID:
					styleClass = "textDataWrap";
					break;
				case TRACKER_KEY_NAME_LABEL_ID:
				case FLAGS_LABEL_ID:
					styleClass = "keyNameTextData";
					break;
				default:
					switch (getInputType()) {
						case INTEGER:
						case DECIMAL:
						case BOOLEAN:
							styleClass = "numberData";
							break;
						case DATE:
							styleClass = "dateData";
							break;
						default:
							styleClass = "textDataWrap";
					}
					break;
			}
		}
		return styleClass;
	}

	public TrackerDto getTracker() {
		return tracker;
	}

	public void setTracker(TrackerDto tracker) {
		this.tracker = tracker;
	}

	public Integer getTrackerId() {
		return (tracker != null ? tracker.getId() : null);
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(String formula) {
		// Blank formulas are stored as null; setting one does not update compiledFormula, which
		// must be set separately.
		this.formula = StringUtils.trimToNull(formula);
	}

	public CompiledFormula getCompiledFormula() {
		return compiledFormula;
	}

	public void setCompiledFormula(CompiledFormula compiledFormula) {
		this.compiledFormula = compiledFormula;
	}

	/**
	 * Asymmetric, since only this field's id is checked against notMapableFields:
	 * START_DATE.isCompatible(SUBMITTED_AT) is true as both are DATE non-choice fields, but
	 * SUBMITTED_AT.isCompatible(START_DATE) is false because SUBMITTED_AT maps only onto itself.
	 */
	public boolean isCompatible(TrackerLayoutLabelDto field) {
		if (getId() == null || field == null || field.getId() == null) {
			return false;
		}
		if (notMapableFields.contains(getId())) {
			return getId().equals(field.getId());
		}
		return field.getInputType() == getInputType() && field.isChoiceField() == isChoiceField();
	}

	/**
	 * Reads the item property for a field ID; a null item, or an ID with no property case that is
	 * outside both the choice and custom ranges (such as STAFF 83 or BODY 99), yields null.
	 */
	public static Object getValue(TrackerItemDto item, int fieldId) {
		if (item != null) {
			switch (fieldId) {
				case ID_LABEL_ID:
					return item.getId();
				case TYPE_LABEL_ID:
					return item.getTracker(); //NOSONAR
				case PRIORITY_LABEL_ID:
					return item.getNamedPriority();
				case NAME_LABEL_ID:
					return item.getName();
				case SUBMITTED_AT_LABEL_ID:
					return item.getSubmittedAt();
				case ASSIGNED_TO_LABEL_ID:
					return item.getAssignedTo();
				case SUBMITTED_BY_LABEL_ID:
					return item.getSubmitter();
				case STATUS_LABEL_ID:
					return item.getStatus();
				case START_DATE_LABEL_ID:
					return item.getStartDate();
				case END_DATE_LABEL_ID:
					return item.getEndDate();
				case ESTIMATED_H_LABEL_ID:
					return item.getEstimatedHours();
				case SPENT_H_LABEL_ID:
					return item.getSpentHours();
				case SPENT_ESTIMATED_H_LABEL_ID:
					return item.getSpentEstimatedHours();
				case CATEGORY_LABEL_ID:
					return item.getCategories(); //NOSONAR
				case SEVERITY_LABEL_ID:
					return item.getSeverities(); //NOSONAR
				case RESOLUTION_LABEL_ID:
					return item.getResolutions(); //NOSONAR
				case PLATFORM_LABEL_ID:
					return item.getPlatforms(); //NOSONAR
				case SUBJECT_LABEL_ID:
					return item.getSubjects(); //NOSONAR
				case ASSIGNED_AT_LABEL_ID:
					return item.getAssignedAt();
				case MILESTONES_LABEL_ID:
					return item.getMilestones(); //NOSONAR
				case VERSION_LABEL_ID:
					return item.getVersions(); //NOSONAR
				case SUPERVISOR_LABEL_ID:
					return item.getSupervisors(); //NOSONAR
				case PROJECT_NAME_LABEL_ID:
					return item.getProject(); //NOSONAR
				case TRACKER_KEY_NAME_LABEL_ID:
					// The key name is derived from the item's tracker and is null when the item
					// has none.
					return item.getTracker() != null ? item.getTracker().getKeyName() : null;
				case MODIFIED_AT_LABEL_ID:
					return item.getModifiedAt();
				case MODIFIED_BY_LABEL_ID:
					return item.getModifier(); //NOSONAR
				case PARENT_LABEL_ID:
					return item.getParent();
				case DEPENDENCY_LABEL_ID:
					return item.getDependency();
				case REFERERS_LABEL_ID:
					return item.getReferers(); //NOSONAR
				case CHILDREN_LABEL_ID:
					return item.getChildren(); //NOSONAR
				case DESCRIPTION_LABEL_ID:
					return item.getDescription();
				case DESCRIPTION_FORMAT_ID:
					return item.getDescriptionFormat();
				case CLOSED_AT_LABEL_ID:
					return item.getClosedAt();
				case TEMPLATE_LABEL_ID:
					return item.getTemplate();
				case FLAGS_LABEL_ID:
					return item.getFlags();
				case REVISION_LABEL_ID:
					return item.getVersion();
				case ATTACHMENTS_LABEL_ID:
					return item.getAttachments();
				default: {
					// The choice range (1000 to 9999) and the custom range (10000 and up) do not
					// overlap, so at most one of these lookups applies.
					int idx = getChoiceFieldIndex(fieldId);
					if (idx != -1) {
						return item.getChoiceList(idx); //NOSONAR
					}
					if ((idx = getCustomFieldIndex(fieldId)) != -1) {
						return item.getCustomField(idx); //NOSONAR
					}
				}
			}
		}
		return null;
	}

	/**
	 * The value must already have the type the property expects, as getValueClass reports; a
	 * mismatched type fails the cast with ClassCastException. Unknown IDs and a null item are
	 * ignored.
	 */
	public static void setValue(TrackerItemDto item, int fieldId, Object value) {
		if (item != null) {
			switch (fieldId) {
				case ID_LABEL_ID:
					item.setId((Integer) value); //NOSONAR
					break;
				case TYPE_LABEL_ID:
					item.setTracker((TrackerDto) value); //NOSONAR
					break;
				case PRIORITY_LABEL_ID:
					item.setNamedPriority((NamedDto) value);
					break;
				case NAME_LABEL_ID:
					item.setName(value != null ? value.toString() : null);
					break;
				case SUBMITTED_AT_LABEL_ID:
					item.setSubmittedAt((Date) value);
					break;
				case ASSIGNED_TO_LABEL_ID:
					item.setAssignedTo((List) value); //NOSONAR
					break;
				case SUBMITTED_BY_LABEL_ID:
					item.setSubmitter((UserDto) value); //NOSONAR
					break;
				case STATUS_LABEL_ID:
					item.setStatus((NamedDto) value);
					break;
				case START_DATE_LABEL_ID:
					item.setStartDate((Date) value);
					break;
				case END_DATE_LABEL_ID:
					item.setEndDate((Date) value);
					break;
				case ESTIMATED_H_LABEL_ID:
					item.setEstimatedHours((Double) value); //NOSONAR
					break;
				case SPENT_H_LABEL_ID:
					item.setSpentHours((Double) value); //NOSONAR
					break;
				case CATEGORY_LABEL_ID:
					item.setCategories((List) value); //NOSONAR
					break;
				case SEVERITY_LABEL_ID:
					item.setSeverities((List) value); //NOSONAR
					break;
				case RESOLUTION_LABEL_ID:
					item.setResolutions((List) value); //NOSONAR
					break;
				case PLATFORM_LABEL_ID:
					item.setPlatforms((List) value); //NOSONAR
					break;
				case SUBJECT_LABEL_ID:
					item.setSubjects((List) value); //NOSONAR
					break;
				case ASSIGNED_AT_LABEL_ID:
					item.setAssignedAt((Date) value); //NOSONAR
					break;
				case MILESTONES_LABEL_ID:
					item.setMilestones((List) value); //NOSONAR
					break;
				case VERSION_LABEL_ID:
					item.setVersions((List) value); //NOSONAR
					break;
				case SUPERVISOR_LABEL_ID:
					item.setSupervisors((List) value); //NOSONAR
					break;
				case SPENT_ESTIMATED_H_LABEL_ID:
				case PROJECT_NAME_LABEL_ID:
				case TRACKER_KEY_NAME_LABEL_ID:
					// These three are derived values, so writes to them are accepted and dropped.
					break;
				case MODIFIED_AT_LABEL_ID:
					item.setModifiedAt((Date) value); //NOSONAR
					break;
				case MODIFIED_BY_LABEL_ID:
					item.setModifier((UserDto) value); //NOSONAR
					break;
				case PARENT_LABEL_ID:
					item.setParent((IdentifiableDto) value); //NOSONAR
					break;
				case DEPENDENCY_LABEL_ID:
					item.setDependency((List) value); //NOSONAR
					break;
				case REFERERS_LABEL_ID:
					item.setReferers((List) value); //NOSONAR
					break;
				case CHILDREN_LABEL_ID:
					item.setChildren((List) value); //NOSONAR
					break;
				case DESCRIPTION_LABEL_ID:
					item.setDescription(value != null ? value.toString() : null);
					break;
				case CLOSED_AT_LABEL_ID:
					item.setClosedAt((Date) value); //NOSONAR
					break;
				case TEMPLATE_LABEL_ID:
					item.setTemplate((IdentifiableDto) value); //NOSONAR
					break;
				case DESCRIPTION_FORMAT_ID:
					item.setDescriptionFormat(value != null ? value.toString() : null);
					break;
				case FLAGS_LABEL_ID:
					// Accepts any Number and keeps its int value, so a null value throws
					// NullPointerException here.
					item.setFlags(((Number) value).intValue()); //NOSONAR
					break;
				case REVISION_LABEL_ID:
					item.setVersion((Integer) value); //NOSONAR
					break;
				case ATTACHMENTS_LABEL_ID:
					item.setAttachments((List) value); //NOSONAR
					break;
				default: {
					int idx = getChoiceFieldIndex(fieldId);
					if (idx != -1) {
						item.setChoiceList(idx, (List) value); //NOSONAR
					}
					else if ((idx = getCustomFieldIndex(fieldId)) != -1) {
						// Custom fields are stored as strings; a Date is formatted in GMT with
						// minute precision, so seconds are dropped, and other values use
						// toString().
						item.setCustomField(idx, value instanceof Date ? getGMTDateTimeFormat().format((Date) value) : (value != null ? value.toString() : null));
					}
				}
			}
		}
	}

	/**
	 * Blank or null input comes back unchanged, as do types with no case here such as TEXT, CHOICE
	 * or PRINCIPAL. Malformed numbers throw NumberFormatException, malformed dates ParseException.
	 */
	public static Comparable decodeString(UserDto user, String strval, int valueType) throws ParseException {
		Comparable value = strval;
		if (StringUtils.isNotBlank(strval)) {
			switch (valueType) {
				case INTEGER:
					// Parsed as a double and then truncated, so "3.9" gives 3 and "-2.5" gives -2.
					value = Double.valueOf(strval).intValue();
					break;
				case DECIMAL:
					value = Double.valueOf(strval);
					break;
				case DATE: {
					// A named relative date is tried first and resolved in the user's time zone,
					// or with a null zone when there is no user.
					DateChoice choice = DateChoice.findDefinition(strval);
					if (choice != null) {
						value = choice.getDate(user != null ? user.getTimeZone() : null);
					}
					else if (strval.length() > 10) {
						value = getGMTDateTimeFormat().parse(strval);
					}
					else { // just in case it's invoked from multiple threads
						// GMTDateFormat is a single shared instance, so parsing is serialised on
						// it.
						synchronized (GMTDateFormat) {
							value = GMTDateFormat.parse(strval);
						}
					}
				}
					break;
				case BOOLEAN:
					// Yields true only for "true" in any letter case; every other text gives
					// false.
					value = Boolean.valueOf(strval);
					break;
			}
		}
		return value;
	}

	/**
	 * Formula fields are computed; other fields read the item property and decode string values by
	 * input type.
	 */
	public Object getValue(TrackerItemDto item) {
		Object value = null;
		CompiledFormula computed = getCompiledFormula();
		if (computed != null) {
			Set<Integer> activeFormulas = ActiveFormulas.get();
			// If this field's formula is already running on this thread, the formula reads its own
			// field, directly or through other fields: field 10001 whose formula reads 10001 fails
			// here instead of recursing without end.
			if (activeFormulas.contains(getId())) {
				throw new StackOverflowError("Computed field value of '" + this + "' is requested recurrently from within field value formula !");
			}
			activeFormulas.add(getId());
			try {
				value = computed.getValue(item); //NOSONAR
			}
			finally {
				// Runs even when the formula throws, so a failed evaluation does not leave the ID
				// marked as active on this thread.
				activeFormulas.remove(getId());
			}
		}
		else if (getId() != null) {
			value = getValue(item, getId());
			if (value instanceof String) {
				try {
					value = decodeString(null, (String) value, getInputType());
				}
				catch (Throwable ex) {
					value = null;
				}
			}
		}
		return value;
	}

	/**
	 * Unlike getValue, decoding errors propagate to the caller. For a custom INTEGER field "12.7"
	 * is decoded to 12 and stored back as "12"; a custom DATE field given a date-only string is
	 * parsed at GMT midnight and stored with "00:00" appended.
	 */
	public void setValue(TrackerItemDto item, Object value) throws ParseException {
		if (getId() != null && item != null) {
			if (value instanceof String) {
				value = decodeString(null, (String) value, getInputType());
			}
			setValue(item, getId(), value);
		}
	}

	/**
	 * Per-thread set of field IDs whose formulas are being evaluated, used by getValue to detect
	 * recursion; each thread starts with an empty set.
	 */
	private static final ThreadLocal<Set<Integer>> ActiveFormulas = new ThreadLocal<Set<Integer>>() {
		@Override
		protected Set<Integer> initialValue() {
			return new HashSet<Integer>(8);
		}
	};

	/**
	 * Returns the first non-null set itself after adding the others into it, so that set is
	 * changed and must be mutable; join(a, null, b) returns a holding b's elements too. With no
	 * sets, or only null ones, the result is null.
	 */
	public static final <T> Set<T> join(Set<T> ... sets) {
		Set<T> result = null;
		if (sets != null && sets.length > 0) {
			for (Set<T> set : sets) {
				if (set != null) {
					if (result == null) {
						result = set;
					}
					else {
						result.addAll(set);
					}
				}
			}
		}
		return result;
	}


	/**
	 * Runs during static initialisation; it uses only constants and TrackerItemDto.Flag bits, so
	 * field order within the class does not matter. STATUS maps to Resolved and Closed, RESOLUTION
	 * to Successful.
	 */
	private static final Map<Integer, Integer> buildChoiceFieldFlags() {
		Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>(4);
		map.put(STATUS_LABEL_ID, TrackerItemDto.Flag.Resolved.bit() | TrackerItemDto.Flag.Closed.bit());
		map.put(RESOLUTION_LABEL_ID, TrackerItemDto.Flag.Successful.bit());
		return Collections.unmodifiableMap(map);
	}
}
