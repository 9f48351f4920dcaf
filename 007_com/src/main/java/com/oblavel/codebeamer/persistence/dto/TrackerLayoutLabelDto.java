/*
 * Describes one field of a tracker layout: its display settings, value type, bounds, default,
 * formula, access settings and, for tables, its columns. The numeric id encodes the field's kind:
 * ids below 1000 are built-in fields, 1000 to 9999 choice lists, 10000 to 19999 user-defined
 * fields, and ids from one million up pack a table index plus optional row and column parts.
 * Static helpers convert between these ids and indexes, and the static getValue and setValue route
 * an id to the matching getter or setter on a tracker item. Text values are converted with
 * encodeString and decodeString according to getInputType, which fixes the type of built-in fields
 * and derives CHOICE or REFERENCE from the reference filters. Computed fields run a compiled
 * formula, and a per-thread set of active field ids stops a formula that asks for its own value.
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
import java.util.ArrayList;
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
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;

public class TrackerLayoutLabelDto extends IdentifiableDto {
	/**
	 * Type names indexed by the type constants below, so fieldTypeName[DATE] is "date";
	 * getTypeName falls back to the first entry for any index outside the array.
	 */
	public static final String[]
		fieldTypeName =
			new String[] {
				"text",
				"integer",
				"decimal",
				"date",
				"bool",
				"member",
				"choice",
				"references",
				"language",
				"country",
				"wikitext",
				"duration",
				"table",
				"color"
	};

	/**
	 * Value type codes kept in inputType and returned by getInputType; each equals its position in
	 * fieldTypeName, so a new type needs a constant and a name appended in the same order.
	 */
	public static final int TEXT = 0;

	public static final int INTEGER = 1;

	public static final int DECIMAL = 2;

	public static final int DATE = 3;

	public static final int BOOLEAN = 4;

	public static final int PRINCIPAL = 5;

	public static final int CHOICE = 6;

	public static final int REFERENCE = 7;

	public static final int LANGUAGE = 8;

	public static final int COUNTRY = 9;

	public static final int WIKITEXT = 10;

	public static final int DURATION = 11;

	public static final int TABLE = 12;

	public static final int COLOR = 13;

	/**
	 * Built-in field ids sit below 1000, because the helpers further down read 1000 to 9999 as
	 * choice-list ids, 10000 to 19999 as user-defined ids and one million and up as table, row,
	 * column and cell ids.
	 */
	public static final int ID_LABEL_ID = 0;

	public static final int TYPE_LABEL_ID = 1;

	public static final int PRIORITY_LABEL_ID = 2;

	public static final int NAME_LABEL_ID = 3;

	public static final int SUBMITTED_AT_LABEL_ID = 4;

	public static final int SUBMITTED_BY_LABEL_ID = 6;

	public static final int ASSIGNED_AT_LABEL_ID = 29;

	public static final int ASSIGNED_TO_LABEL_ID = 5;

	public static final int STATUS_LABEL_ID = 7;

	public static final int START_DATE_LABEL_ID = 8;

	public static final int END_DATE_LABEL_ID = 9;

	public static final int ESTIMATED_H_LABEL_ID = 10;
	
	public static final int STORY_POINTS_LABEL_ID = 19;	

	public static final int ACCRUED_H_LABEL_ID = 18;

	public static final int SPENT_H_LABEL_ID = 11;

	public static final int SPENT_ESTIMATED_H_LABEL_ID = 12;

	public static final int CATEGORY_LABEL_ID = 13;

	public static final int SEVERITY_LABEL_ID = 14;

	public static final int RESOLUTION_LABEL_ID = 15;

	public static final int PLATFORM_LABEL_ID = 16;

	public static final int SUBJECT_LABEL_ID = 17;

	public static final int OP_SYS_LABEL_ID = 17;

	public static final int MILESTONES_LABEL_ID = 30;

	public static final int VERSION_LABEL_ID = 31;

	public static final int SUPERVISOR_LABEL_ID = 32;

	public static final int PROJECT_NAME_LABEL_ID = 72;

	public static final int TRACKER_KEY_NAME_LABEL_ID = 73;

	public static final int MODIFIED_AT_LABEL_ID = 74;

	public static final int MODIFIED_BY_LABEL_ID = 75;

	public static final int PARENT_LABEL_ID = 76;

	public static final int DEPENDENCY_LABEL_ID = 77;

	public static final int REFERERS_LABEL_ID = 78;

	public static final int CHILDREN_LABEL_ID = 79;

	public static final int DESCRIPTION_LABEL_ID = 80;

	public static final int DESCRIPTION_FORMAT_ID = 84;

	public static final int CLOSED_AT_LABEL_ID = 81;

	public static final int TEMPLATE_LABEL_ID = 82;

	public static final int STAFF_LABEL_ID = 83;

	public static final int FLAGS_LABEL_ID = 85;

	public static final int REFERRING_ISSUES_ID = 86;
	
	public static final int REVISION_LABEL_ID = 87;

	public static final int ATTACHMENTS_LABEL_ID = 88;

	public static final int BODY_LABEL_ID = 99;

	/**
	 * Access control isn't used
	 */
	public static final int ACL_NONE = 0;

	public static final int ACL_SINGLE = 1;

	public static final int ACL_PER_STATUS = 2;

	/**
	 * Ids that isEditableAtAll reports as not editable; the set is unmodifiable, so adding to it
	 * at run time throws UnsupportedOperationException.
	 */
	public static final Set<Integer> notEditableFields =
		Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(new Integer[] {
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
				ACCRUED_H_LABEL_ID,
				FLAGS_LABEL_ID,
				REFERRING_ISSUES_ID,
				REVISION_LABEL_ID,
		})));

	/**
	 * For these ids isCompatible accepts only a field with the same id, whatever the types of the
	 * two fields.
	 */
	public static final Set<Integer> notMapableFields =
		Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(new Integer[] {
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
				ESTIMATED_H_LABEL_ID,
				SPENT_H_LABEL_ID,
				ACCRUED_H_LABEL_ID,
				SPENT_ESTIMATED_H_LABEL_ID,
				TEMPLATE_LABEL_ID,
				STAFF_LABEL_ID,
				FLAGS_LABEL_ID,
				REFERRING_ISSUES_ID,
				REVISION_LABEL_ID,
				ATTACHMENTS_LABEL_ID,
				STORY_POINTS_LABEL_ID,
		})));

	public static final Set<Integer> pseudoFields =
		Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(new Integer[] {
				TRACKER_KEY_NAME_LABEL_ID,
				STAFF_LABEL_ID,
				REFERRING_ISSUES_ID,
		})));

	/**
	 * Flag bits per choice field id, built once during class initialisation; getChoiceFieldFlags
	 * reads it and yields 0 for ids without an entry.
	 */
	public static final Map<Integer, Integer>
		choiceFieldFlags =
			buildChoiceFieldFlags();

	public static final ReadOnlyAccessPermissionDto
		DEFAULT_PERMS =
			new ReadOnlyAccessPermissionDto(null,
				LinkedLayoutLabelDto.NULL_RULE,
				3);

	public static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm";

	public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

	// YYYY-MM-DD HH:MM:SS GMT
	private static final ThreadLocal<DateFormat>
		GMTDateTimeFormat =
			new ThreadLocal<DateFormat>() {
				// Runs lazily on each thread's first get, after static initialisation has set
				// GMTDateFormat's zone, so reading that later-declared field is safe here and
				// every thread gets its own formatter with the GMT zone.
				@Override
				protected DateFormat initialValue() {
					DateFormat
						format =
							new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

					format.setTimeZone(GMTDateFormat.getTimeZone());

					return format;
				}
			};

	/**
	 * Returns the calling thread's "yyyy-MM-dd HH:mm:ss" GMT formatter; every caller on that
	 * thread shares the instance, so none may change its pattern or zone.
	 */
	public static DateFormat getGMTDateTimeFormat() {
		return GMTDateTimeFormat.get();
	}

	// YYYY-MM-DD GMT
	private static final DateFormat
		GMTDateFormat =
			new SimpleDateFormat("yyyy-MM-dd");

	static {
		// The date-only formatter is one instance shared by all threads, which is why decodeString
		// parses with it inside a synchronized block on the object.
		GMTDateFormat.setTimeZone(TimeZone.getTimeZone("GMT0"));
	}

	/**
	 * True for any id outside notEditableFields, including null and every choice, user-defined and
	 * table id.
	 */
	public static boolean isEditableAtAll(final Integer id) {
		return !notEditableFields.contains(id);
	}

	private TrackerDto tracker;

	/** Label for the issue details */
	private String label;

	private String title;

	/** Field description text for item entry */
	private String description;

	/** Display position for issue details */
	private Integer offset;

	/**
	 * Field type
	 */
	private Integer inputType;

	/** lower boundary for the field value */
	private String minValue;

	/** upper boundary for the field value */
	private String maxValue;

	/**
	 * Formula text, kept trimmed or null by setFormula; getValue evaluates compiledFormula, not
	 * this text.
	 */
	private String formula;

	private Integer rows;

	private Integer cols;

	private Integer colspan;

	/** If field is to be followed by a row-break */
	private Boolean breakRow;

	/**
	 * If the field selection allows multiple values.
	 */
	private Boolean multipleSelection;

	private Boolean listable;

	private Number selectionSize;

	/** the status this field is associated with */
	private Integer statusId;

	/** if the field is required */
	private Boolean required;

	/**
	 * Default value of the field.
	 */
	private String defaultValue;

	private String filter;


	/**
	 * Arbitrary bit flags assigned to the label.
	 *
	 * @see TrackerItemDto.Flag
	 */
	private Integer flags;

	private Integer aggregationRuleId;

	private Integer distributionRuleId;

	private Integer accessCtrl;

	private Collection<? extends AccessPermissionDto>
		accessPermissions;

	private Collection<? extends ReferenceFilterDto>
		referenceFilters;

	private List<TrackerLayoutLabelDto>
		tableColumns;

	private ArtifactDto
		adminInfo;

	/**
	 * Compiled field formula type
	 */
	public static interface CompiledFormula extends
		TrackerItemCompiledExpression<Object> {

		public Object getValue(TrackerItemDto issue);

	}

	/**
	 * Transient, so Java serialization leaves it null in a deserialized object; the copy
	 * constructor shares the same instance with the source.
	 */
	private transient CompiledFormula
		compiledFormula;

	public ArtifactDto getAdminInfo() {
		return adminInfo;
	}

	public void setAdminInfo(ArtifactDto adminInfo) {
		this.adminInfo = adminInfo;
	}

	/**
	 * Gives the project-name and key ids default labels "Project" and "Key"; any other id starts
	 * with a null label.
	 */
	public TrackerLayoutLabelDto(final int id) {
		super(id);

		switch (id) {
			case TrackerLayoutLabelDto.PROJECT_NAME_LABEL_ID:
				this.setLabel("Project");
				break;
			case TrackerLayoutLabelDto.TRACKER_KEY_NAME_LABEL_ID:
				this.setLabel("Key");
				break;
		}
	}

	public TrackerLayoutLabelDto(final int id, final String label) {
		super(id);
		this.setLabel(label);
	}

	/**
	 * Goes through the id constructor first, so the project-name and key ids still get their
	 * default labels.
	 */
	public TrackerLayoutLabelDto(final TrackerDto tracker, final int id) {
		this(id);
		this.tracker = tracker;
	}

	public TrackerLayoutLabelDto() {
	}

	/**
	 * Shallow copy: tracker, admin info, column list, permission and filter collections and the
	 * compiled formula are shared with the source. inputType is taken from the stored
	 * getValueType, not the derived getInputType, so the copy keeps the same raw type. With a null
	 * source only the superclass constructor runs.
	 */
	public TrackerLayoutLabelDto(final TrackerLayoutLabelDto field) {
		super(field);

		if (field != null) {
			this.adminInfo = field.getAdminInfo();
			this.tableColumns = field.getTableColumns();
			this.accessCtrl = field.getAccessCtrl();
			this.accessPermissions = field.getAccessPermissions();
			this.referenceFilters = field.getReferenceFilters();
			this.aggregationRuleId = field.getAggregationRuleId();
			this.distributionRuleId = field.getDistributionRuleId();
			this.tracker = field.getTracker();

			this.breakRow = field.getBreakRow();
			this.cols = field.getCols();
			this.colspan = field.getColspan();
			this.description = field.getDescription();
			this.defaultValue = field.getDefaultValue();
			this.formula = field.getFormula();
			this.compiledFormula = field.getCompiledFormula();
			this.inputType = field.getValueType();
			this.label = field.getLabel();
			this.listable = field.getListable();
			this.maxValue = field.getMaxValue();
			this.minValue = field.getMinValue();
			this.multipleSelection = field.getMultipleSelection();
			this.offset = field.getOffset();
			this.required = field.getRequired();
			this.rows = field.getRows();
			this.selectionSize = field.getSelectionSize();
			this.title = field.getTitle();
			this.statusId = field.getStatusId();
			this.filter = field.getFilter();
			this.flags = field.getFlags();
		}
	}

	/**
	 * Any two instances of this class are compared by IdentifiableDto.equals; objects of other
	 * classes never equal this one.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (obj == this) {
			return true;
		}

		if (obj instanceof TrackerLayoutLabelDto) {
			return IdentifiableDto.equals(this,
					(TrackerLayoutLabelDto) obj);
		}

		return false;
	}

	/**
	 * Label then id in brackets: label "Status" with id 7 gives "Status [7]", and a null label
	 * gives " [7]".
	 */
	@Override
	public String toString() {
		final String
			lbl =
				this.getLabel();

		return (lbl == null ?
			""
			:
			lbl) + " [" +
				this.getId() +
				']';
	}

	/**
	 * Turns "<BR>" into a space. If at least one was replaced, "&nbsp;" is removed; otherwise each
	 * one becomes a space. For example, "Est.<BR>Hours&nbsp;" becomes "Est. Hours".
	 */
	public String getLabelWithoutBR() {
		String
			lbl =
				this.getLabel();

		if (lbl == null) {
			return "";
		}

		// The length check is how a replacement is detected: each "<BR>" turned into a space
		// shortens the string by three characters. StringUtils.replace is case-sensitive, so
		// "<br>" stays as it is.
		final int
			oldLength =
				lbl.length();

		lbl =
			StringUtils.replace(lbl, "<BR>", " ");

		final String
			replaceWith =
				oldLength == lbl.length() ?
					" "
					:
					"";

		lbl =
			StringUtils.replace(lbl, "&nbsp;", replaceWith);

		return lbl;
	}

	public Boolean getBreakRow() {
		return this.breakRow;
	}

	public void setBreakRow(final Boolean value) {
		this.breakRow = value;
	}

	public Integer getCols() {
		return this.cols;
	}

	public void setCols(final Integer cols) {
		this.cols = cols;
	}

	public Integer getColspan() {
		return this.colspan;
	}

	public void setColspan(final Integer colspan) {
		this.colspan = colspan;
	}

	public String getLabel() {
		return this.label;
	}

	public void setLabel(final String label) {
		this.label = label;
	}

	public String getTitle() {
		return this.title;
	}

	/**
	 * Blank titles are stored as null, so getTitle never returns an empty or whitespace-only
	 * string.
	 */
	public void setTitle(final String title) {
		this.title =
			StringUtils.trimToNull(title);
	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(final String description) {
		this.description = description;
	}

	public String getFilter() {
		return this.filter;
	}

	public void setFilter(final String filter) {
		this.filter = filter;
	}

	/**
	 * Arbitrary bit flags assigned to the label.
	 *
	 * @see TrackerItemDto.Flag
	 */
	public Integer getFlags() {
		return flags;
	}

	public void setFlags(final Integer flags) {
		this.flags =
			flags;
	}

	public String getMaxValue() {
		return this.maxValue;
	}

	/**
	 * Trimmed, with blank input stored as null; setMinValue behaves the same way.
	 */
	public void setMaxValue(final String value) {
		this.maxValue =
			StringUtils.trimToNull(value);
	}

	public String getMinValue() {
		return this.minValue;
	}

	public void setMinValue(final String value) {
		this.minValue =
			StringUtils.trimToNull(value);
	}

	public Boolean getRequired() {
		return this.required;
	}

	public void setRequired(final Boolean value) {
		this.required = value;
	}

	public Integer getRows() {
		return this.rows;
	}

	public void setRows(final Integer rows) {
		this.rows = rows;
	}

	public Boolean getListable() {
		return listable;
	}

	public void setListable(final Boolean listable) {
		this.listable =
			listable;
	}

	/**
	 * Stores the raw type: zero or negative becomes null and REFERENCE is stored as CHOICE, since
	 * getInputType derives REFERENCE from the reference filters. For example setInputType(7)
	 * stores 6, and a field with id 1003 then reads back 7 only while it has at least one
	 * reference filter.
	 */
	public void setInputType(final int inputType) {
		this.setValueType(inputType > 0 ?
			(inputType == REFERENCE ?
				CHOICE
				:
				inputType)
			:
			null);
	}

	/**
	 * Effective value type of the field, fixed for the built-in fields.
	 */
	public int getInputType() {
		final Integer
			valueType =
				this.getValueType();

		// A null or negative stored type counts as TEXT.
		int
			input_type =
				valueType == null ? 0 : Math.max(0, valueType);

		// Built-in ids ignore the stored type: the id field always reports INTEGER and the
		// assigned-to field always PRINCIPAL, whatever setValueType was given.
		if (this.getId() != null) {
			switch (this.getId()) {
				case ID_LABEL_ID:
				case FLAGS_LABEL_ID:
				case REVISION_LABEL_ID:
				case STORY_POINTS_LABEL_ID:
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
				case MODIFIED_AT_LABEL_ID:
				case START_DATE_LABEL_ID:
				case END_DATE_LABEL_ID:
				case ASSIGNED_AT_LABEL_ID:
				case CLOSED_AT_LABEL_ID:
					input_type = DATE;
					break;

				case SUBMITTED_BY_LABEL_ID:
				case MODIFIED_BY_LABEL_ID:
				case ASSIGNED_TO_LABEL_ID:
				case SUPERVISOR_LABEL_ID:
				case STAFF_LABEL_ID:
					input_type = PRINCIPAL;
					break;

				case ESTIMATED_H_LABEL_ID:
				case SPENT_H_LABEL_ID:
				case ACCRUED_H_LABEL_ID:
					input_type = DURATION;
					break;

				case SPENT_ESTIMATED_H_LABEL_ID:
					input_type = DECIMAL;
					break;

				case DESCRIPTION_LABEL_ID:
					input_type = WIKITEXT;
					break;

				default:
					// Choice fields become REFERENCE with at least one reference filter, else
					// CHOICE. The isChoiceField test applies only when nothing is stored, so id
					// 1005 with a stored INTEGER stays INTEGER, while with nothing stored it
					// becomes CHOICE.
					if (input_type == CHOICE
							|| valueType == null
								&& TrackerLayoutLabelDto.isChoiceField(this.getId())) {
						final Collection<?>
							references =
								this.getReferenceFilters();

						if (references != null
								&& references.size() > 0) {
							input_type = REFERENCE;
						} else {
							input_type = CHOICE;
						}
					}
					break;
			}
		}

		return input_type;
	}

	public static String getTypeName(final int type) {
		return type >= 0 && type < fieldTypeName.length ?
			fieldTypeName[type]
			:
			fieldTypeName[0];
	}

	/**
	 * Tables report "table" whatever their stored type; other fields use the derived input type,
	 * so a choice field with reference filters reports "references".
	 */
	public String getTypeName() {
		return getTypeName(this.isTable() ? TABLE : getInputType());
	}

	public Integer getValueType() {
		return this.inputType;
	}

	public void setValueType(final Integer type) {
		this.inputType = type;
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		defaultValue =
			StringUtils.trimToNull(defaultValue);

		// Blank input was already turned into null and StringUtils.substring passes null through;
		// longer text keeps its first 255 characters.
		this.defaultValue =
			StringUtils.substring(defaultValue, 0, 255);
	}

	public Integer getOffset() {
		return this.offset;
	}

	public void setOffset(final Integer offset) {
		this.offset = offset;
	}

	public Integer getStatusId() {
		return this.statusId;
	}

	public void setStatusId(final Integer statusId) {
		this.statusId = statusId;
	}

	/** tells whether the field holds selectable choices */
	public boolean isChoiceField() {
		// True for the fixed built-in choice ids, for the whole 1000 to 9999 range, and for table
		// columns whose stored type is CHOICE; it reads getValueType, so a REFERENCE derived from
		// filters plays no part. A null id gives false.
		return this.getId() != null ?
			(TrackerLayoutLabelDto.isChoiceField(this.getId())
					|| TrackerLayoutLabelDto.isTableColumn(this.getId())
							&& this.getValueType() != null
							&& this.getValueType() == CHOICE)
			: false;
	}

	public boolean isUserDefined() {
		return this.getId() != null ? isUserDefined(this.getId()) : false;
	}

	/**
	 * Maps choice-list ids 1000 to 9999 to indexes 0 to 8999, e.g. 1005 to 5, and anything else to
	 * -1; getChoiceFieldId is the inverse.
	 */
	public static int getChoiceFieldIndex(final int fld_id) {
		return (fld_id >= 1000
				&& fld_id < 10000)
			? fld_id - 1000
			: -1;
	}

	public static int getChoiceFieldId(final int fld_idx) {
		return (fld_idx >= 0
				&& fld_idx < 9000)
			? fld_idx + 1000
			: -1;
	}

	/**
	 * Besides the fixed built-in ids, every id from 1000 to 9999 counts as a choice field.
	 */
	public static boolean isChoiceField(final int lbl_id) {
		switch (lbl_id) {
			case PRIORITY_LABEL_ID:
			case SUPERVISOR_LABEL_ID:
			case ASSIGNED_TO_LABEL_ID:
			case STATUS_LABEL_ID:
			case CATEGORY_LABEL_ID:
			case SEVERITY_LABEL_ID:
			case RESOLUTION_LABEL_ID:
			case PLATFORM_LABEL_ID:
			case SUBJECT_LABEL_ID:
			case MILESTONES_LABEL_ID:
			case VERSION_LABEL_ID:
			case TEMPLATE_LABEL_ID:
				return true;
			default:
				return lbl_id >= 1000
						&& lbl_id < 10000;
		}
	}

	/**
	 * Returns the mapped flag bits, or 0 for ids without an entry, including null.
	 */
	public static int getChoiceFieldFlags(final Integer choiceFieldId) {
		final Integer
			flags =
				choiceFieldFlags.get(choiceFieldId);

		return flags != null ? flags : 0;
	}

	public int getChoiceFieldFlags() {
		return getChoiceFieldFlags(this.getId());
	}

	/**
	 * User-defined ids run from 10000 to 19999; getCustomFieldIndex subtracts 10000, so 10002
	 * gives index 2, and getCustomFieldId(2) gives 10002.
	 */
	public static boolean isUserDefined(final int fld_id) {
		return fld_id >= 10000
				&& fld_id < 20000;
	}

	public static int getCustomFieldIndex(final int fld_id) {
		return fld_id >= 10000 ? fld_id - 10000 : -1;
	}

	public static int getCustomFieldId(final int fld_idx) {
		return fld_idx >= 0 ? fld_idx + 10000 : -1;
	}

	/**
	 * Choice fields allow reference configuration unless they are foreign keys or user references;
	 * the template field is a foreign key but is allowed anyway. CATEGORY qualifies, STATUS
	 * (foreign key) and ASSIGNED_TO (user reference) do not.
	 */
	public boolean isReferenceFieldConfigurationAllowed() {
		return this.isChoiceField()
				&& (this.getId() == TEMPLATE_LABEL_ID
						|| !isForeignKey()
								&& !isUserReferenceField());
	}

	/**
	 * Additionally requires at least one reference filter to be present.
	 */
	public boolean isDynamicChoice() {
		final Collection<?>
			references =
				getReferenceFilters();

		return references != null
				&& references.size() > 0
				&& this.isReferenceFieldConfigurationAllowed();
	}

	/**
	 * ASSIGNED_TO and SUPERVISOR qualify; SUBMITTED_BY and MODIFIED_BY are user references but
	 * also foreign keys, so they do not.
	 */
	public boolean isMemberChoice() {
		return this.isUserReferenceField()
				&& !this.isForeignKey();
	}

	/**
	 * Beyond the four fixed ids, a PRINCIPAL-typed field counts only as a table column or a
	 * non-foreign-key choice id; STAFF_LABEL_ID reports PRINCIPAL but is neither, so it is not a
	 * user reference field.
	 */
	public boolean isUserReferenceField() {
		return this.getId() != null
				&& (isUserReferenceField(this.getId())
						|| this.getInputType() == PRINCIPAL
								&& (TrackerLayoutLabelDto.isTableColumn(this.getId())
										|| TrackerLayoutLabelDto.isChoiceField(this.getId())
												&& !TrackerLayoutLabelDto.isForeignKey(this.getId())));
	}

	public static boolean isUserReferenceField(final int fldId) {
		switch (fldId) {
			case ASSIGNED_TO_LABEL_ID:
			case SUBMITTED_BY_LABEL_ID:
			case MODIFIED_BY_LABEL_ID:
			case SUPERVISOR_LABEL_ID:
				return true;

			default:
				return false;
		}
	}

	/**
	 * getValueClass reports NamedDto for these ids before any other rule applies.
	 */
	public static boolean isForeignKey(final int fldId) {
		switch (fldId) {
			case PROJECT_NAME_LABEL_ID:
			case PARENT_LABEL_ID:
			case TYPE_LABEL_ID:
			case STATUS_LABEL_ID:
			case PRIORITY_LABEL_ID:
			case SUBMITTED_BY_LABEL_ID:
			case MODIFIED_BY_LABEL_ID:
			case TEMPLATE_LABEL_ID:
				return true;

			default:
				return false;
		}
	}

	public boolean isForeignKey() {
		return this.getId() != null && isForeignKey(this.getId());
	}

	public boolean isBooleanField() {
		return this.getInputType() == BOOLEAN;
	}

	public boolean isLanguageField() {
		return this.getInputType() == LANGUAGE;
	}

	public boolean isCountryField() {
		return this.getInputType() == COUNTRY;
	}

	public boolean isNumericField() {
		return this.getInputType() == INTEGER
				|| this.getInputType() == DECIMAL;
	}

	public boolean isWikiTextField() {
		return this.getInputType() == WIKITEXT;
	}

	public boolean isColorField() {
		return this.getInputType() == COLOR;
	}

	public boolean isTextField() {
		return this.getInputType() == TEXT
				|| this.getInputType() == WIKITEXT;
	}

	/** A table field can contain one or more fields in the tracker layout. */
	public boolean isTable() {
		return this.getId() != null && isTable(this.getId());
	}

	/**
	 * Table ids are exact multiples of one million from 1000000 up: table index 0 is 1000000,
	 * index 1 is 2000000. Row, column and cell ids add to that base and so are not tables.
	 */
	public static boolean isTable(final int fld_id) {
		return fld_id >= 1000000 && fld_id % 1000000 == 0;
	}

	public int getTableIndex() {
		return this.getId() == null
			? -1
			: getTableIndex(this.getId());
	}

	/**
	 * Integer division drops the row and column parts, so 2000304 and 2000000 both give table
	 * index 1.
	 */
	public static int getTableIndex(final int fld_id) {
		return fld_id >= 1000000
			? fld_id / 1000000 - 1
			: -1;
	}

	/**
	 * Table index i maps to (i + 1) * 1000000; indexes outside 0 to 9998 throw
	 * IllegalArgumentException.
	 */
	public static int getTableId(final int tbl_idx) {
		if (tbl_idx >= 0
				&& tbl_idx < 9999) {
			return (tbl_idx + 1) * 1000000;
		} else {
			throw new IllegalArgumentException("Custom table field index (" +
				tbl_idx +
				") out of range [0 .. 9998]");
		}
	}

	/**
	 * Column ids are a table id plus 1 to 99 with no row part, e.g. 1000004 is column 3 of table
	 * 0; any row part makes the remainder 100 or more and fails the test. The assignment inside
	 * the condition runs only for ids of at least 1000000.
	 */
	public static boolean isTableColumn(final int fld_id) {
		int
			rowCol =
				0;

		return fld_id >= 1000000
				&& (rowCol = fld_id % 1000000) > 0
				&& rowCol < 100;
	}
	
	/**
	 * The column index of the field inside a table.
	 * @return The column index or <code>-1</code> if the field isn't a table column
	 */
	public int getTableColumnIndex() {
		// The isTableColumn check stops cell ids, whose last two digits also hold a column, from
		// reporting a column index here.
		if (!this.isTableColumn()) {
			return -1;
		} else {
			return this.getId() == null
				? -1
				:getTableColumnIndex(this.getId());
		}
	}

	/**
	 * Reads only the last two digits minus one, so it also yields the column of a cell id: 1000304
	 * gives 3, while a table or row id ending in 00 gives -1.
	 */
	public static int getTableColumnIndex(final int col_id) {
		return col_id >= 1000000
			? col_id % 100 - 1
			: -1;
	}

	/**
	 * Column c of table t is getTableId(t) + c + 1; c must be 0 to 98.
	 */
	public static int getTableColumnId(final int tbl_idx, final int col_idx) {
		if (col_idx >= 0
				&& col_idx < 99) {
			return getTableId(tbl_idx) + col_idx + 1;
		} else {
			throw new IllegalArgumentException("Custom table column index (" +
				col_idx +
				") out of range [0 .. 98]");
		}
	}

	public boolean isTableColumn() {
		return this.getId() != null ? isTableColumn(this.getId()) : false;
	}

	/**
	 * A row id has a row part and zero column digits, e.g. 1000100 is row 0 of table 0.
	 */
	public static boolean isTableRow(final int row_id) {
		return getTableRowIndex(row_id) >= 0
				&& getTableColumnIndex(row_id) < 0;
	}

	/**
	 * The digits from the hundreds up, below one million, hold row index plus one: 1000304 gives
	 * 304 / 100 - 1 = 2, while a bare table or column id gives -1.
	 */
	public static int getTableRowIndex(final int row_id) {
		return row_id > 1000000
			? row_id % 1000000 / 100 - 1
			: -1;
	}

	/**
	 * Row r of table t is getTableId(t) + (r + 1) * 100, so row 0 of table 0 is 1000100; r must be
	 * 0 to 9998, which keeps the row part below one million.
	 */
	public static int getTableRowId(final int tbl_idx, final int row_idx) {
		if (row_idx >= 0 && row_idx < 9999) {
			return getTableId(tbl_idx) + (row_idx + 1) * 100;
		} else {
			throw new IllegalArgumentException("Custom table row index (" +
				row_idx +
				") out of range [0 .. 9998]");
		}
	}

	/**
	 * A cell id has both a row part and a column part.
	 */
	public static boolean isTableCell(final int cell_id) {
		return getTableRowIndex(cell_id) >= 0
				&& getTableColumnIndex(cell_id) >= 0;
	}

	public boolean isTableCell() {
		return this.getId() != null ? isTableCell(this.getId()) : false;
	}

	/**
	 * Adds column index plus one to the row id: getTableCellId(0, 2, 3) is 1000000 + 300 + 4 =
	 * 1000304, which getTableIndex, getTableRowIndex and getTableColumnIndex decode back to 0, 2
	 * and 3.
	 */
	public static int getTableCellId(final int tbl_idx, final int row_idx, final int col_idx) {
		if (col_idx >= 0
				&& col_idx < 99) {
			return getTableRowId(tbl_idx, row_idx) + col_idx + 1;
		} else {
			throw new IllegalArgumentException("Custom table column index (" +
				col_idx +
				") out of range [0 .. 98]");
		}
	}

	public Integer getAccessCtrl() {
		return this.accessCtrl;
	}

	public void setAccessCtrl(final Integer accessCtrl) {
		this.accessCtrl = accessCtrl;
	}

	public Collection<? extends AccessPermissionDto> getAccessPermissions() {
		return this.accessPermissions;
	}

	public void setAccessPermissions(
			final Collection<? extends AccessPermissionDto>
				accessPermissions) {
		this.accessPermissions =
			accessPermissions;
	}

	public Collection<? extends ReferenceFilterDto> getReferenceFilters() {
		return this.referenceFilters;
	}

	public void setReferenceFilters(final Collection<? extends ReferenceFilterDto> referenceFilters) {
		this.referenceFilters = referenceFilters;
	}

	/**
	 * Returns the type id of the first filter, in iteration order, whose type id is positive,
	 * skipping null filters. Without one, the template field falls back to 9 and every other field
	 * gets null.
	 */
	public Integer getReferenceType() {
		final Collection<? extends ReferenceFilterDto>
			refFilters =
				this.getReferenceFilters();

		if (refFilters != null
				&& refFilters.size() > 0) {
			for (final ReferenceFilterDto referenceFilter : refFilters) {
				if (referenceFilter != null
						&& referenceFilter.getTypeId() != null
						&& referenceFilter.getTypeId() > 0) {
					return referenceFilter.getTypeId();
				}
			}
		}

		return this.getId() != null
				&& this.getId() == TEMPLATE_LABEL_ID ?
			Integer.valueOf(9)
			:
			null;
	}

	public List<TrackerLayoutLabelDto> getTableColumns() {
		return this.tableColumns;
	}

	/**
	 * Finds the first column whose label equals name ignoring case; a blank name, a null or empty
	 * column list, or no match gives null, and a column with a null label never matches.
	 */
	public TrackerLayoutLabelDto getTableColumn(final String name) {
		final List<TrackerLayoutLabelDto>
			columns =
				this.getTableColumns();

		if (columns != null
				&& columns.size() > 0
				&& StringUtils.isNotBlank(name)) {
			for (final TrackerLayoutLabelDto column : columns) {
				if (name.equalsIgnoreCase(column.getLabel())) {
					return column;
				}
			}
		}

		return null;
	}

	public void setTableColumns(final List<TrackerLayoutLabelDto> tableColumns) {
		this.tableColumns = tableColumns;
	}

	public Boolean getMultipleSelection() {
		return this.multipleSelection;
	}

	public void setMultipleSelection(final Boolean multipleSelection) {
		this.multipleSelection = multipleSelection;
	}

	public Number getSelectionSize() {
		return this.selectionSize;
	}

	public void setSelectionSize(final Number selectionSize) {
		this.selectionSize = selectionSize;
	}

	public Integer getAggregationRuleId() {
		return this.aggregationRuleId;
	}

	public void setAggregationRuleId(final Integer aggregationRuleId) {
		this.aggregationRuleId = aggregationRuleId;
	}

	public Integer getDistributionRuleId() {
		return this.distributionRuleId;
	}

	public void setDistributionRuleId(final Integer distributionRuleId) {
		this.distributionRuleId = distributionRuleId;
	}

	public String getProperty() {
		return TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(this.getId());
	}

	/**
	 * Keeps the plain property for the listed ids and turns any other into "sort" plus the
	 * property with a capitalised first letter, so "abc" becomes "sortAbc". A null property or
	 * null id is returned unchanged.
	 */
	public String getSortProperty() {
		String
			property =
				this.getProperty();

		if (this.getId() != null && property != null) {
			switch (this.getId()) {
				case ESTIMATED_H_LABEL_ID:
				case SPENT_H_LABEL_ID:
				case ACCRUED_H_LABEL_ID:
				case TRACKER_KEY_NAME_LABEL_ID:
				case DESCRIPTION_LABEL_ID:
				case DESCRIPTION_FORMAT_ID:
				case FLAGS_LABEL_ID:
				case REFERRING_ISSUES_ID:
				case REVISION_LABEL_ID:
				case ATTACHMENTS_LABEL_ID:
					break;
				default:
					property =
						"sort" +
							StringUtils.capitalize(property);

					break;
			}
		}

		return property;
	}

	/**
	 * CHOICE and REFERENCE values are lists, DURATION is a Long of milliseconds, and TEXT,
	 * WIKITEXT and unknown codes are strings.
	 */
	public static Class<?> getValueClass(final int type) {
		switch (type) {
			case INTEGER:
				return Integer.class;
			case DECIMAL:
				return Double.class;
			case DATE:
				return Date.class;
			case BOOLEAN:
				return Boolean.class;
			case CHOICE:
			case REFERENCE:
				return List.class;
			case DURATION:
				return Long.class;
			default:
				return String.class;
		}
	}

	/**
	 * Checks run in order: foreign keys report NamedDto even when they are also choice fields, as
	 * STATUS and PRIORITY are; then choice, table and column fields report List; only the rest go
	 * by input type.
	 */
	public Class<?> getValueClass() {
		if (this.isForeignKey()) {
			return NamedDto.class;
		} else if (this.isChoiceField()
						|| this.isTable()
						|| this.isTableColumn()) {
			return List.class;
		} else {
			return getValueClass(this.getInputType());
		}
	}

	/**
	 * Key and flags columns get a fixed class; other fields choose by input type, with booleans
	 * styled like numbers. A null id gives null.
	 */
	public String getHeaderStyleClass() {
		String styleClass = null;

		if (this.getId() != null) {
			switch (this.getId()) {
				case TRACKER_KEY_NAME_LABEL_ID:
				case FLAGS_LABEL_ID:
					styleClass = "keyNameTextData";
					break;
				default:
					switch (this.getInputType()) {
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
							break;
					}

					break;
			}
		}

		return styleClass;
	}

	/**
	 * Same scheme as getHeaderStyleClass, but name and referring-issue fields get a summary style,
	 * assigned-to always wraps, and the text fallback is the wrapping class.
	 */
	public String getStyleClass() {
		String styleClass = null;

		if (this.getId() != null) {
			switch (this.getId()) {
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
					switch (this.getInputType()) {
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
							break;
					}

					break;
			}
		}

		return styleClass;
	}

	public TrackerDto getTracker() {
		return tracker;
	}

	public void setTracker(final TrackerDto tracker) {
		this.tracker =
			tracker;
	}

	/**
	 * Null when no tracker is attached.
	 */
	public Integer getTrackerId() {
		return this.tracker != null
				? this.tracker.getId()
				: null;
	}

	public String getFormula() {
		return formula;
	}

	public void setFormula(final String formula) {
		this.formula =
			StringUtils.trimToNull(formula);
	}

	public CompiledFormula getCompiledFormula() {
		return compiledFormula;
	}

	public void setCompiledFormula(final CompiledFormula compiledFormula) {
		this.compiledFormula =
			compiledFormula;
	}

	/**
	 * Fields in notMapableFields match only a field with the same id. Any other pair is compatible
	 * when both agree on being a table, being a table column, derived input type and being a
	 * choice field, so two user-defined text fields with different ids match. A null id on either
	 * side or a null argument gives false.
	 */
	public boolean isCompatible(
			final TrackerLayoutLabelDto field) {
		if (this.getId() != null
				&& field != null
				&& field.getId() != null) {
			return notMapableFields.contains(this.getId()) ?
				this.getId().equals(field.getId())
				:
				field.isTable() == this.isTable()
						&& field.isTableColumn() == this.isTableColumn()
						&& field.getInputType() == this.getInputType()
						&& field.isChoiceField() == this.isChoiceField();
		}

		return false;
	}

	/**
	 * Returns cols for the priority field and for fields that allow reference configuration,
	 * member choices, and country, language and boolean fields; every other field yields null
	 * whatever cols holds.
	 */
	public Integer getDependsOn() {
		return this.getId() != null
						&& this.getId() == PRIORITY_LABEL_ID
						|| this.isReferenceFieldConfigurationAllowed()
							|| this.isMemberChoice()
							|| this.isCountryField()
							|| this.isLanguageField()
							|| this.isBooleanField() ?
			this.getCols()
			:
			null;
	}

	/**
	 * Reads a field of an item by id; built-in ids map to their item getter, and a null item gives
	 * null.
	 */
	public static Object getValue(
			final TrackerItemDto item,
			final int fieldId) {
		if (item != null) {
			switch (fieldId) {
				case TRACKER_KEY_NAME_LABEL_ID:
					return item.getTracker() != null ? item.getTracker().getKeyName() : null;
				case TYPE_LABEL_ID:
					return item.getTracker();
				case PROJECT_NAME_LABEL_ID:
					return item.getProject();
				case PARENT_LABEL_ID:
					return item.getParent();
				case ID_LABEL_ID:
					return item.getId();
				case DEPENDENCY_LABEL_ID:
					return item.getDependency();
				case REFERERS_LABEL_ID:
					return item.getReferers();
				case CHILDREN_LABEL_ID:
					return item.getChildren();
				case SUBMITTED_AT_LABEL_ID:
					return item.getSubmittedAt();
				case MODIFIED_AT_LABEL_ID:
					return item.getModifiedAt();
				case NAME_LABEL_ID:
					return item.getName();
				case DESCRIPTION_LABEL_ID:
					return item.getDescription();
				case DESCRIPTION_FORMAT_ID:
					return item.getDescriptionFormat();
				case SUBMITTED_BY_LABEL_ID:
					return item.getSubmitter();
				case MODIFIED_BY_LABEL_ID:
					return item.getModifier();
				case PRIORITY_LABEL_ID:
					return item.getNamedPriority();
				case STATUS_LABEL_ID:
					return item.getStatus();
				case FLAGS_LABEL_ID:
					return item.getFlags();
				case CATEGORY_LABEL_ID:
					return item.getCategories();
				case SUPERVISOR_LABEL_ID:
					return item.getSupervisors();
				case TEMPLATE_LABEL_ID:
					return item.getTemplate();
				case RESOLUTION_LABEL_ID:
					return item.getResolutions();
				case PLATFORM_LABEL_ID:
					return item.getPlatforms();
				case SUBJECT_LABEL_ID:
					return item.getSubjects();
				case ASSIGNED_TO_LABEL_ID:
					return item.getAssignedTo();
				case SEVERITY_LABEL_ID:
					return item.getSeverities();
				case START_DATE_LABEL_ID:
					return item.getStartDate();
				case END_DATE_LABEL_ID:
					return item.getEndDate();
				case ESTIMATED_H_LABEL_ID:
					return item.getEstimatedMillis();
				case SPENT_H_LABEL_ID:
					return item.getSpentMillis();
				case ACCRUED_H_LABEL_ID:
					return item.getAccruedMillis();
				case STORY_POINTS_LABEL_ID:
					return item.getStoryPoints();
				case SPENT_ESTIMATED_H_LABEL_ID:
					return item.getSpentEstimatedHours();
				case VERSION_LABEL_ID:
					return item.getVersions();
				case MILESTONES_LABEL_ID:
					return item.getMilestones();
				case ASSIGNED_AT_LABEL_ID:
					return item.getAssignedAt();
				case CLOSED_AT_LABEL_ID:
					return item.getClosedAt();
				case REVISION_LABEL_ID:
					return item.getVersion();
				case ATTACHMENTS_LABEL_ID:
					return item.getAttachments();

				// Built-in ids with no case, such as STAFF_LABEL_ID, lie below 1000 and fall
				// through to null. Ids 1000 to 9999 read choice lists and 10000 to 19999
				// user-defined fields; from one million up the id is split into table, row and
				// column, so 1000304 reads cell (0, 2, 3), 1000100 row 0, 1000004 column 3 and
				// 1000000 the whole table.
				default:
					final int
						idx =
							TrackerLayoutLabelDto.getChoiceFieldIndex(fieldId);

					if (idx != -1) {
						return item.getChoiceList(idx);
					} else {
						if (isUserDefined(fieldId)) {
							return item.getCustomField(TrackerLayoutLabelDto.getCustomFieldIndex(fieldId));
						} else {
							int
								idx2 =
									getTableIndex(fieldId);

							if (idx2 != -1) {
								final int
									row =
										getTableRowIndex(fieldId),
									col =
										getTableColumnIndex(fieldId);

								if (row >= 0) {
									if (col >= 0) {
										return item.getTableCell(idx2, row, col);
									} else {
										return item.getTableRow(idx2, row);
									}
								} else if (col >= 0) {
									return item.getTableColumn(idx2, col);
								} else {
									return item.getTable(idx2);
								}
							}
						}
					}

					break;
			}
		}

		return null;
	}

	/**
	 * Each case casts to the type its setter takes, so a value of the wrong class throws
	 * ClassCastException, and a null value for FLAGS_LABEL_ID throws NullPointerException on
	 * unboxing. Project name, key, staff and referring-issue ids are accepted and ignored.
	 */
	public static void setValue(
			final TrackerItemDto item,
			final int fieldId,
			final Object value) {
		if (item != null) {
			switch (fieldId) {
				case ID_LABEL_ID:
					item.setId((Integer) value);
					break;

				case TYPE_LABEL_ID:
					item.setTracker((TrackerDto) value);
					break;

				case PROJECT_NAME_LABEL_ID:
				case TRACKER_KEY_NAME_LABEL_ID:
					break;

				case PARENT_LABEL_ID:
					item.setParent((IdentifiableDto) value);
					break;

				case PRIORITY_LABEL_ID:
					item.setNamedPriority((NamedDto) value);
					break;

				case STATUS_LABEL_ID:
					item.setStatus((NamedDto) value);
					break;

				case NAME_LABEL_ID:
					item.setName(value != null ? value.toString() : null);
					break;

				case DESCRIPTION_LABEL_ID:
					item.setDescription(value != null ? value.toString() : null);
					break;

				case DESCRIPTION_FORMAT_ID:
					item.setDescriptionFormat(value != null ? value.toString() : null);
					break;

				case SUBMITTED_BY_LABEL_ID:
					item.setSubmitter((UserDto) value);
					break;

				case MODIFIED_BY_LABEL_ID:
					item.setModifier((UserDto) value);
					break;

				case SUBMITTED_AT_LABEL_ID:
					item.setSubmittedAt((Date) value);
					break;

				case MODIFIED_AT_LABEL_ID:
					item.setModifiedAt((Date) value);
					break;

				case ASSIGNED_TO_LABEL_ID:
					item.setAssignedTo((List) value);
					break;

				case ASSIGNED_AT_LABEL_ID:
					item.setAssignedAt((Date) value);
					break;

				case TEMPLATE_LABEL_ID:
					item.setTemplate((IdentifiableDto) value);
					break;

				case FLAGS_LABEL_ID:
					item.setFlags(((Number) value).intValue());
					break;

				case CATEGORY_LABEL_ID:
					item.setCategories((List) value);
					break;

				case RESOLUTION_LABEL_ID:
					item.setResolutions((List) value);
					break;

				case PLATFORM_LABEL_ID:
					item.setPlatforms((List) value);
					break;

				case SUBJECT_LABEL_ID:
					item.setSubjects((List) value);
					break;

				case SEVERITY_LABEL_ID:
					item.setSeverities((List) value);
					break;

				case START_DATE_LABEL_ID:
					item.setStartDate((Date) value);
					break;

				case END_DATE_LABEL_ID:
					item.setEndDate((Date) value);
					break;

				case ESTIMATED_H_LABEL_ID:
					item.setEstimatedMillis((Long) value);
					break;

				case SPENT_H_LABEL_ID:
					item.setSpentMillis((Long) value);
					break;

				case ACCRUED_H_LABEL_ID:
					item.setAccruedMillis((Long) value);
					break;
				
				case STORY_POINTS_LABEL_ID:
					item.setStoryPoints((Integer) value);
					break;

				case SUPERVISOR_LABEL_ID:
					item.setSupervisors((List) value);
					break;

				case VERSION_LABEL_ID:
					item.setVersions((List) value);
					break;

				case MILESTONES_LABEL_ID:
					item.setMilestones((List) value);
					break;

				case DEPENDENCY_LABEL_ID:
					item.setDependency((List) value);
					break;

				case REFERERS_LABEL_ID:
					item.setReferers((List) value);
					break;

				case CHILDREN_LABEL_ID:
					item.setChildren((List) value);
					break;

				case STAFF_LABEL_ID:
					break;

				case REFERRING_ISSUES_ID:
					break;

				case REVISION_LABEL_ID:
					item.setVersion((Integer) value);
					break;

				case ATTACHMENTS_LABEL_ID:
					item.setAttachments((List) value);
					break;

				// Ids outside the built-in cases are routed as in getValue. User-defined fields
				// and table cells are stored as text through encodeString, so a Date becomes a GMT
				// timestamp; a whole row must be a Map and a whole table a List.
				default:
					final int
						idx =
							TrackerLayoutLabelDto.getChoiceFieldIndex(fieldId);

					if (idx != -1) {
						item.setChoiceList(idx, (List) value);
					} else {
						if (isUserDefined(fieldId)) {
							item.setCustomField(TrackerLayoutLabelDto.getCustomFieldIndex(fieldId), encodeString(value));
						} else {
							int
								idx2 =
									getTableIndex(fieldId);

							if (idx2 != -1) {
								final int
									row =
										getTableRowIndex(fieldId),
									col =
										getTableColumnIndex(fieldId);

								if (row >= 0) {
									if (col >= 0) {
										item.setTableCell(idx2, row, col, encodeString(value));
									} else {
										item.setTableRow(idx2, row, (Map) value);
									}
								} else if (col >= 0) {
									// A column value must be a List; each element is encoded to
									// text, and a null or empty list stores an empty immutable
									// list.
									List<String>
										strval =
											Collections.emptyList();
									List<?>
										values =
											(List<?>) value;

									if (values != null && values.size() > 0) {
										strval =
											new ArrayList<>(values.size());

										for (final Object valobj : values) {
											strval.add(encodeString(valobj));
										}
									}

									item.setTableColumn(idx2, col, strval);
								} else {
									item.setTable(idx2, (List) value);
								}
							}
						}
					}

					break;
			}
		}
	}

	/**
	 * Dates become "yyyy-MM-dd HH:mm:ss" text in GMT through the calling thread's formatter, null
	 * stays null, and anything else uses toString.
	 */
	public static String encodeString(final Object value) {
		return value instanceof Date ? getGMTDateTimeFormat().format((Date) value) : value != null ? value.toString() : null;
	}

	/**
	 * Blank or null input is returned exactly as passed, untrimmed; otherwise the trimmed text is
	 * parsed. Types without a case, such as TEXT, CHOICE or COLOR, also return the original
	 * untrimmed string. Malformed numbers throw NumberFormatException and malformed dates
	 * ParseException.
	 */
	public static Comparable decodeString(final UserDto user, String strval, final int valueType) throws ParseException {
		Comparable
			value =
				strval;

		if ((strval = StringUtils.trimToNull(strval)) != null) {
			switch (valueType) {
				case INTEGER:
					// Parsed as a double and truncated toward zero, so "3.7" gives 3 and "1e3"
					// gives 1000.
					value = Double.valueOf(strval).intValue();
					break;
				case DECIMAL:
					value = Double.valueOf(strval);
					break;
				case DATE:
					// DateChoice.findDefinition is tried first, with the user's time zone or null
					// when no user is given. Otherwise length picks the format: over 16 characters
					// parse as "yyyy-MM-dd HH:mm:ss", 11 to 16 characters, as in "yyyy-MM-dd
					// HH:mm", get ":00" appended, and 10 or fewer use the date-only format.
					final DateChoice
						choice =
							DateChoice.findDefinition(strval);

					if (choice != null) {
						value = choice.getDate(user != null ? user.getTimeZone() : null);
					} else if (strval.length() > 16) {
						value = getGMTDateTimeFormat().parse(strval);
					} else if (strval.length() > 10) {
						value = getGMTDateTimeFormat().parse(strval + ":00");
					} else {
						synchronized (GMTDateFormat) {
							value = GMTDateFormat.parse(strval);
						}
					}

					break;

				case BOOLEAN:
					// True only for "true" in any letter case; any other text gives false.
					value = Boolean.valueOf(strval);
					break;
				case DURATION:
					// With a dot after the first character the text is read as a decimal: below
					// 60000 it is scaled by 3600000, so "1.5" becomes 5400000, while 60000 or more
					// is only rounded. Text without such a dot, including ".5", goes to
					// Long.valueOf, which accepts only whole numbers.
					if (strval.indexOf('.') > 0) {
						// old data format in hours, convert to milliseconds
						final double
							oldHours =
								Double.parseDouble(strval);
						if (oldHours < 60000) {
							value = new Long(Math.round(oldHours * 3600000));
						} else {
							// already in milliseconds
							value = new Long(Math.round(oldHours));
						}
					} else {
						value = Long.valueOf(strval);
					}

					break;
				default:
					break;
			}
		}

		return value;
	}

	/**
	 * Per-thread set of field ids whose compiled formulas are being evaluated, so getValue can
	 * spot a formula that reads its own field, directly or through other computed fields.
	 */
	private static final ThreadLocal<Set<Integer>>
		ActiveFormulas =
			new ThreadLocal<Set<Integer>>() {
				@Override
				protected Set<Integer> initialValue() {
					return new HashSet<Integer>(8);
				}
			};

	/**
	 * Three sources are tried in order: the compiled formula, then decoding of table rows, then
	 * the static getValue by id.
	 */
	public Object getValue(final TrackerItemDto item) {
		Object value = null;
		final CompiledFormula
			computed =
				this.getCompiledFormula();

		if (computed != null) {
			final Set<Integer>
				activeFormulas =
					ActiveFormulas.get();

			// Re-entering the same field on one thread means the formula depends on itself;
			// throwing StackOverflowError here stops the loop early, with the field named in the
			// message.
			if (activeFormulas.contains(this.getId())) {
				throw new StackOverflowError("Computed field value of '" +
					this +
					"' is requested recurrently from within field value formula !");
			}

			activeFormulas.add(this.getId());

			// The finally block unmarks the field even when the formula throws, so one failed
			// evaluation does not make later calls look recursive.
			try {
				value = computed.getValue(item);
			} finally {
				activeFormulas.remove(this.getId());
			}
		} else if (isTable()) {
			if (item != null) {
				// Each stored row maps a 0-based column index to text, as setValue writes it. Rows
				// become arrays as long as the column list, so columns must be set whenever the
				// table has rows; a cell that fails to decode stays null. A null item leaves the
				// value null, and no rows give an empty list.
				final List<Map<Integer, String>> tableRows = item.getTable(getTableIndex(getId()));

				if (tableRows != null && tableRows.size() > 0) {
					final List<TrackerLayoutLabelDto>
						columns =
							getTableColumns();
					final List<Object[]>
						result =
							new ArrayList<>(tableRows.size());

					for (final Map<Integer, String> tableRow : tableRows) {
						final Object[]
							resultRow =
								new Object[columns.size()];

						for (int colIdx = 0;
									colIdx < columns
												.size();
									colIdx++) {
							final String
								colVal =
									tableRow.get(colIdx);

							try {
								resultRow[colIdx] =
									decodeString(null, colVal, columns.get(colIdx).getInputType());
							} catch (final Throwable ex) {
								// input data error
							}
						}

						result.add(resultRow);
					}

					value =
						result;
				} else {
					value =
						Collections.EMPTY_LIST;
				}
			}
		} else if (this.getId() != null) {
			value =
				getValue(item, this.getId());

			// String values are decoded by input type; if decoding fails the value becomes null
			// rather than the raw text.
			if (value instanceof String) {
				try {
					value = decodeString(null, (String) value, getInputType());
				} catch (final Throwable ex) {
					// input data error
					value =
						null;
				}
			}
		}

		return value;
	}

	/**
	 * Does nothing for a null id or null item.
	 */
	public void setValue(final TrackerItemDto item, Object value) throws ParseException {
		if (this.getId() != null && item != null) {
			if (isTable()) {
				// For tables, value must be a list of row arrays. Null or empty rows are skipped,
				// values past the number of defined columns are dropped, Dates are stored as GMT
				// timestamp text and null cells are left out of the row map. A null or empty list
				// stores a null table.
				final List<Object[]>
					values =
						(List<Object[]>) value;
				List<Map<Integer, String>>
					tableRows =
						null;

				if (values != null && values.size() > 0) {
					final List<TrackerLayoutLabelDto>
						columns =
							getTableColumns();

					tableRows =
						new ArrayList<>(values.size());

					for (final Object[] colVals : values) {
						if (colVals != null
									&& colVals.length > 0) {
							final int
								cols =
									Math.min(colVals.length, columns.size());
							final Map<Integer, String>
								tableRow =
									new TreeMap<Integer, String>();

							for (int col = 0;
										col < cols;
										col++) {
								if (colVals[col] instanceof Date) {
									tableRow.put(col, getGMTDateTimeFormat().format((Date) colVals[col]));
								} else if (colVals[col] != null) {
									tableRow.put(col, colVals[col].toString());
								}
							}

							tableRows.add(tableRow);
						}
					}
				}

				item.setTable(getTableIndex(this.getId()), tableRows);
			} else {
				// Strings are decoded by input type first, so bad text throws ParseException or
				// NumberFormatException to the caller, unlike in getValue.
				if (value instanceof String) {
					value = decodeString(null, (String) value, getInputType());
				}

				setValue(item, this.getId(), value);
			}
		}
	}

	/**
	 * Orders fields by display offset through IdentifiableDto.compareInteger.
	 */
	public static class OffsetComparator implements Comparator<TrackerLayoutLabelDto> {
		@Override
		public int compare(
				final TrackerLayoutLabelDto fld1,
				final TrackerLayoutLabelDto fld2) {
			return IdentifiableDto.compareInteger(fld1.getOffset(), fld2.getOffset());
		}
	}

	/**
	 * Merges into the first non-null set and returns that same set, so it is changed in place;
	 * null sets are skipped and no non-null input gives null. An unmodifiable set such as
	 * notEditableFields passed first makes addAll throw UnsupportedOperationException once another
	 * non-null set follows.
	 */
	public static final <T> Set<T> join(final Set<T>... sets) {
		Set<T>
			result =
				null;

		if (sets != null && sets.length > 0) {
			for (final Set<T> set : sets) {
				if (set != null) {
					if (result == null) {
						result = set;
					} else {
						result.addAll(set);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Status gets the in-progress, resolved and closed bits, resolution the successful bit and
	 * category the folder bit; the map keeps insertion order and is wrapped unmodifiable.
	 */
	private static final Map<Integer, Integer> buildChoiceFieldFlags() {
		final Map<Integer, Integer> map = new LinkedHashMap<>(4);

		map.put(Integer.valueOf(STATUS_LABEL_ID),
			Integer.valueOf(TrackerItemDto.Flag.InProgress.bit()
					| TrackerItemDto.Flag.Resolved.bit()
					| TrackerItemDto.Flag.Closed.bit()));

		map.put(Integer.valueOf(RESOLUTION_LABEL_ID),
			Integer.valueOf(TrackerItemDto.Flag.Successful.bit()));


		map.put(Integer.valueOf(CATEGORY_LABEL_ID),
			Integer.valueOf(TrackerItemDto.Flag.Folder.bit()));

		return Collections.unmodifiableMap(map);
	}
}
