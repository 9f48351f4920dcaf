/*
 * Describes one field of a tracker layout and maps field IDs to item values: fixed IDs for
 * standard fields, 1000–9999 for choice lists, 10000 and up for custom fields. Static helpers
 * classify IDs, read and write a TrackerItemDto's value by ID, and decode strings into typed
 * values. Instance methods combine those helpers with the field's own settings such as type,
 * formula, editability and aggregation rules. Reads go through getValue(item), which either runs
 * the compiled formula under a per-thread recursion guard or fetches the stored value and decodes
 * strings by getInputType. Writes decode strings first and then dispatch to the static setValue,
 * while date parsing and custom-field date formatting share GMT formats: one per thread for
 * date-time and one synchronized instance for date-only.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.utils.DateChoice;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * The field's identity is the inherited ID, and the class adds layout, validation and formula
 * settings on top of it. With a null ID, the ID-based checks such as isChoiceField, isForeignKey
 * and isUserReferenceField return false, and the style getters return null.
 */
public class TrackerLayoutLabelDto extends IdentifiableDto {

    /**
     * Value type codes used by getInputType, getValueClass, the style getters and decodeString; a
     * stored type of null or below 1 reads back as TEXT.
     */
    public static final int TEXT = 0;

    public static final int INTEGER = 1;

    public static final int DECIMAL = 2;

    public static final int DATE = 3;

    public static final int BOOLEAN = 4;

    public static final int PRINCIPAL = 5;

    //----------------------------------------------------------------------------------
    //  Items' standard field IDs specific to labels
    //----------------------------------------------------------------------------------

    public static final int ID_LABEL_ID = 0;

    /**
     * Fixed standard IDs fall in 0–17, 29–32 and 72–81, while IDs 1000–9999 address choice lists
     * and IDs from 10000 up address custom fields, as the index helpers below compute.
     */
    public static final int TYPE_LABEL_ID = 1;

    public static final int PRIORITY_LABEL_ID = 2;

    public static final int NAME_LABEL_ID = 3;

    public static final int SUBMITTED_AT_LABEL_ID = 4;

    public static final int ASSIGNED_TO_LABEL_ID = 5;

    public static final int SUBMITTED_BY_LABEL_ID = 6;

    public static final int STATUS_LABEL_ID = 7;

    public static final int START_DATE_LABEL_ID = 8;

    public static final int END_DATE_LABEL_ID = 9;

    public static final int ESTIMATED_H_LABEL_ID = 10;

    public static final int SPENT_H_LABEL_ID = 11;

    public static final int SPENT_ESTIMATED_H_LABEL_ID = 12;

    public static final int CATEGORY_LABEL_ID = 13;

    public static final int SEVERITY_LABEL_ID = 14;

    public static final int RESOLUTION_LABEL_ID = 15;

    public static final int PLATFORM_LABEL_ID = 16;

    public static final int OP_SYS_LABEL_ID = 17;

    public static final int ASSIGNED_AT_LABEL_ID = 29;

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

    public static final int CLOSED_AT_LABEL_ID = 81;

    // ---------------------------------------------------------------------------------
    //  Date/time formats decorated with time zone setting
    // ---------------------------------------------------------------------------------

    public static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm";

    /**
     * Both patterns are applied in GMT0: the date-time one through a per-thread instance, the
     * date-only one through a single shared instance.
     */
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";

	/**
	 * @return the GMT date/time format of the current thread
	 */
	public static DateFormat getGMTDateTimeFormat() {
        // Each thread gets its own SimpleDateFormat, so callers may use the result without locking
        // as long as it stays on the calling thread.
        return GMTDateTimeFormat.get();
    }

	/**
	 * Per-thread GMT date/time formats
	 */
    private static final ThreadLocal<DateFormat> GMTDateTimeFormat = new ThreadLocal<DateFormat>() {
        @Override
        protected DateFormat initialValue() {
            // Created lazily on a thread's first get; by then the static block below has set
            // GMTDateFormat to GMT0, so copying its time zone yields GMT as well.
            final DateFormat format = new SimpleDateFormat(DEFAULT_DATETIME_FORMAT);
    		format.setTimeZone(GMTDateFormat.getTimeZone());
            return format;
        }
    };
    /**
     * Shared across threads; decodeString locks on this instance around parse because
     * SimpleDateFormat keeps mutable parse state.
     */
    private static final DateFormat GMTDateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
    static {
    	GMTDateFormat.setTimeZone(TimeZone.getTimeZone("GMT0"));
    }

    /**
	 * @return false if the field cannot be edited at all
	 */
	public static boolean isEditableAtAll(final Integer id) {
		// Example: isEditableAtAll(4) is false because SUBMITTED_AT is listed, while
		// isEditableAtAll(3) is true; a null ID is absent from the set and yields true.
		return !notEditableFields.contains(id);
	}

    /**
     * IDs of the computed fields whose formulas are being evaluated on the current thread.
     */
    private static final ThreadLocal<Set<Integer>> ActiveFormulas = new ThreadLocal<Set<Integer>>() {
		// getValue(item) adds a field ID here before evaluating its formula and removes it
		// afterwards, so a formula that asks for its own field again on the same thread is
		// detected.
		@Override
		protected Set<Integer> initialValue() {
			return new HashSet<Integer>(8);
		}
	};

    /**
	 * Fields that can never be edited
	 */
	private static Set<Integer> notEditableFields = new HashSet<Integer>();
	static {
		// Lists the standard IDs that isEditableAtAll rejects; three of them (12, 72, 73) are also
		// ignored by the static setValue. The reverse loop order has no effect on the set.
		final int[] fields = {TrackerLayoutLabelDto.ID_LABEL_ID,
				TrackerLayoutLabelDto.TYPE_LABEL_ID,
				TrackerLayoutLabelDto.SUBMITTED_AT_LABEL_ID,
				TrackerLayoutLabelDto.SUBMITTED_BY_LABEL_ID,
				TrackerLayoutLabelDto.SPENT_ESTIMATED_H_LABEL_ID,
				TrackerLayoutLabelDto.ASSIGNED_AT_LABEL_ID,
				TrackerLayoutLabelDto.PROJECT_NAME_LABEL_ID,
				TrackerLayoutLabelDto.TRACKER_KEY_NAME_LABEL_ID,
				TrackerLayoutLabelDto.MODIFIED_AT_LABEL_ID,
				TrackerLayoutLabelDto.MODIFIED_BY_LABEL_ID,
				TrackerLayoutLabelDto.CLOSED_AT_LABEL_ID
		};

		for (int i = fields.length -1; i >= 0; --i)
			notEditableFields.add(fields[i]);
	}

    private TrackerDto tracker;

    private String label;

    private String title;

    /**
     * Position in the layout; OffsetComparator sorts fields by it.
     */
    private Integer offset;

    /**
     * Raw stored value type where null stands for TEXT; getInputType overrides it for several
     * standard IDs, so getValueType is the accessor for the raw setting.
     */
    private Integer inputType;

    private String minValue;

    private String maxValue;

    /**
     * Formula source text; when non-null, getEditable reports FALSE whatever the editable flag
     * holds.
     */
    private String formula;

    private Integer rows;

    private Integer cols;

    private Integer colspan;

    private Boolean breakRow;

    /**
     * A non-null value makes a reference-configurable choice field count as a dynamic choice in
     * isDynamicChoice.
     */
    private Integer assocTypeId;

    private Boolean multipleSelection;

    private Boolean listable;

    private Number selectionSize;

    private Integer statusId;

    private Integer roleId;

    private Boolean visible;

    private Boolean editable;

    private Boolean required;

    private String defaultValue;

    /**
     * With this set and distributionRuleId null, isAccessible allows writing only on leaf items.
     */
    private Integer aggregationRuleId;

    private Integer distributionRuleId;

    /**
     * Transient, so Java serialization drops it and a deserialized copy holds null here until
     * setCompiledFormula is called again; getValue(item) then falls back to the stored value.
     */
    private transient CompiledFormula compiledFormula;

    public TrackerLayoutLabelDto() {
        super();
    }

    public TrackerLayoutLabelDto(final int id) {
        super(Integer.valueOf(id));

        // Only IDs 72 and 73 get a default label (Project and Key); any other ID leaves the label
        // null, which toString renders as an empty name.
        String lbl = null;
        switch (id) {
            case TrackerLayoutLabelDto.PROJECT_NAME_LABEL_ID:
                lbl = "Project";
                break;
            case TrackerLayoutLabelDto.TRACKER_KEY_NAME_LABEL_ID:
                lbl = "Key";
                break;
        }
        setLabel(lbl);
    }

    public TrackerLayoutLabelDto(final TrackerLayoutLabelDto field) {
        super(field);

        // A null source skips all copying. The tracker and compiledFormula references end up
        // shared with the source rather than duplicated.
        if (field != null) {
	        this.aggregationRuleId = field.getAggregationRuleId();
	        this.distributionRuleId = field.getDistributionRuleId();
	        this.assocTypeId = field.getAssocTypeId();
	        this.tracker = field.getTracker();
	        this.breakRow = field.getBreakRow();
	        this.cols = field.getCols();
	        this.colspan = field.getColspan();
	        this.defaultValue = field.getDefaultValue();
	        // Copied through getEditable, so a source with a formula yields editable FALSE here
	        // even if its raw flag was TRUE.
	        this.editable = field.getEditable();
	        this.formula = field.getFormula();
	        this.compiledFormula = field.getCompiledFormula();
	        // Uses the raw getValueType rather than getInputType, so ID-based type overrides are
	        // not baked into the copy.
	        this.inputType = field.getValueType();
	        this.label = field.getLabel();
	        this.listable = field.getListable();
	        this.maxValue = field.getMaxValue();
	        this.minValue = field.getMinValue();
	        this.multipleSelection = field.getMultipleSelection();
	        this.offset = field.getOffset();
	        this.required = field.getRequired();
	        this.roleId = field.getRoleId();
	        this.rows = field.getRows();
	        this.selectionSize = field.getSelectionSize();
	        this.title = field.getTitle();
	        this.visible = field.getVisible();
	        this.statusId = field.getStatusId();
        }
    }

    @Override
	public boolean equals(final Object obj) {
        if (obj == this)
            return true;

        // Any other TrackerLayoutLabelDto is compared by the two-argument equals inherited from
        // the base class; objects of other types are never equal.
        if (obj instanceof TrackerLayoutLabelDto)
            return equals(this, (TrackerLayoutLabelDto) obj);
        return false;
    }

    @Override
	public String toString() {
        final String lbl = getLabel();
		// Example: label Project with ID 72 prints Project [72]; a null label prints [72] with a
		// leading space.
		return (lbl == null ? "" : lbl) + " [" + getId() + ']';
    }

    /**
     * Converts an HTML-marked label to plain text, and a null label yields an empty string.
     * Example: A<BR>B becomes A B, and A&nbsp;B with no <BR> also becomes A B.
     */
    public String getLabelWithoutBR() {
    	String lbl = getLabel();
    	if (lbl == null)
    		return "";

    	int oldLength = lbl.length();
    	lbl = StringUtils.replace(lbl, "<BR>", " ");

    	// When no "<BR>" was replaced, "&nbsp;" becomes a space. When at least one was replaced,
    	// "&nbsp;" is removed, so that "A<BR>&nbsp;B" gives "A B" instead of "A  B".
    	String replaceWith = (oldLength == lbl.length()) ? " " : "";
    	lbl = StringUtils.replace(lbl, "&nbsp;", replaceWith);

    	return lbl;
    }

    public Boolean getBreakRow() {
        return breakRow;
    }

    public void setBreakRow(final Boolean value) {
        this.breakRow = value;
    }

    public Integer getCols() {
        return cols;
    }

    public void setCols(final Integer cols) {
        this.cols = cols;
    }

    public Integer getColspan() {
        return colspan;
    }

    public void setColspan(final Integer colspan) {
        this.colspan = colspan;
    }

    public Boolean getEditable() {
    	//	The field is not editable anymore if formula is set
        return (getFormula() != null) ? Boolean.FALSE : editable;
    }

    public void setEditable(final Boolean value) {
        this.editable = value;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(final String label) {
        this.label = label;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        // Whitespace-only titles are stored as null and other titles are trimmed; the min and max
        // value setters below follow the same rule.
        this.title = StringUtils.trimToNull(title);
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(final String value) {
        this.maxValue = StringUtils.trimToNull(value);
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(final String value) {
        this.minValue = StringUtils.trimToNull(value);
    }

    public Boolean getRequired() {
        return required;
    }

    public void setRequired(final Boolean value) {
        this.required = value;
    }

    public Integer getRows() {
        return rows;
    }

    public void setRows(final Integer rows) {
        this.rows = rows;
    }

    public Boolean getVisible() {
        return visible;
    }

    public void setVisible(final Boolean value) {
        this.visible = value;
    }

    public Boolean getListable() {
        return listable;
    }

    public void setListable(final Boolean listable) {
        this.listable = listable;
    }

    public void setInputType(final int inputType) {
        // Codes of 0 or below are stored as null; since getInputType maps null to TEXT, both
        // setInputType(TEXT) and setInputType(-3) read back as 0.
        setValueType(inputType > 0 ? new Integer(inputType) : null);
    }

    public int getInputType() {
    	final Integer valueType = getValueType();
    	// Starts from the stored type with negatives clamped to 0, then lets the field ID override
    	// it. For instance, ID 8 reports DATE even if INTEGER was stored, and ID 0 reports INTEGER
    	// whatever is stored; choice and custom IDs keep the stored type.
    	int input_type = (valueType == null) ? 0 : Math.max(0, valueType.intValue());
    	if (getId() != null)
    		switch (getId().intValue()) {
	    		case ID_LABEL_ID:
	    			input_type = INTEGER;
	    			break;
	    		case ESTIMATED_H_LABEL_ID:
	    		case SPENT_H_LABEL_ID:
	    		case SPENT_ESTIMATED_H_LABEL_ID:
	    			input_type = DECIMAL;
	    			break;
	    		case SUBMITTED_AT_LABEL_ID:
	    		case CLOSED_AT_LABEL_ID:
	    		case ASSIGNED_AT_LABEL_ID:
	    		case MODIFIED_AT_LABEL_ID:
	    		case START_DATE_LABEL_ID:
	    		case END_DATE_LABEL_ID:
	    			input_type = DATE;
	    			break;
	    		case SUBMITTED_BY_LABEL_ID:
	    		case MODIFIED_BY_LABEL_ID:
	    		case ASSIGNED_TO_LABEL_ID:
	    		case SUPERVISOR_LABEL_ID:
	    			input_type = PRINCIPAL;
	    			break;
	    	}
    	return input_type;
    }

    public Integer getValueType() {
    	return inputType;
    }

    public void setValueType(final Integer type) {
    	inputType = type;
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public void setDefaultValue(final String defaultValue) {
        // Trims, turns blank into null and keeps at most the first 255 characters;
        // StringUtils.substring passes null through.
        this.defaultValue = StringUtils.substring(StringUtils.trimToNull(defaultValue), 0, 255);
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(final Integer offset) {
        this.offset = offset;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public void setStatusId(final Integer statusId) {
        this.statusId = statusId;
    }

    public boolean isChoiceField() {
        // A field without an ID is never treated as a choice field or as user-defined.
        return (getId() != null) ? isChoiceField(getId().intValue()) : false;
    }

    public boolean isUserDefined() {
        return (getId() != null) ? isUserDefined(getId().intValue()) : false;
    }

    public static int getChoiceFieldIndex(final int fld_id) {
        // Choice list IDs 1000–9999 map to indexes 0–8999, e.g. 1005 gives 5; anything else gives
        // -1, which the static getValue and setValue treat as "not a choice list".
        return (fld_id >= 1000 && fld_id < 10000) ? fld_id - 1000 : -1;
    }

    public static int getChoiceFieldId(final int fld_idx) {
        // Inverse of getChoiceFieldIndex: index 5 gives 1005, while 9000 or a negative index gives
        // -1.
        return (fld_idx >=0 && fld_idx < 9000) ? fld_idx + 1000 : -1;
    }

    public static boolean isChoiceField(final int lbl_id) {
		// Eleven standard IDs are choice fields by definition; any other ID qualifies only inside
		// the choice list range 1000–9999.
		switch (lbl_id) {
			case PRIORITY_LABEL_ID:
			case STATUS_LABEL_ID:
			case CATEGORY_LABEL_ID:
			case SEVERITY_LABEL_ID:
			case RESOLUTION_LABEL_ID:
			case PLATFORM_LABEL_ID:
			case OP_SYS_LABEL_ID:
			case ASSIGNED_TO_LABEL_ID:
			case VERSION_LABEL_ID:
			case MILESTONES_LABEL_ID:
			case SUPERVISOR_LABEL_ID:
				return true;
			default:
				return lbl_id >= 1000 && lbl_id < 10000;
		}
    }

    public static boolean isUserDefined(final int fld_id) {
        // IDs from 10000 up are custom fields; getCustomFieldIndex turns 10003 into 3 and
        // getCustomFieldId(3) turns it back into 10003.
        return fld_id >= 10000;
    }

    public static int getCustomFieldIndex(final int fld_id) {
        // A result of -1 marks an ID or index outside the custom range.
        return (fld_id >= 10000) ? fld_id - 10000 : -1;
    }

    public static int getCustomFieldId(final int fld_idx) {
        return (fld_idx >= 0) ? fld_idx + 10000 : -1;
    }

    public boolean isReferenceFieldConfigurationAllowed() {
        // Example: CATEGORY (13) qualifies; PRIORITY (2) is a foreign key and ASSIGNED_TO (5) a
        // user reference, so neither does.
        return isChoiceField() && !isForeignKey() && !isUserReferenceField();
    }

    public boolean isDynamicChoice() {
        // Needs both an association type and a choice field that passes
        // isReferenceFieldConfigurationAllowed.
        return (getAssocTypeId() != null) && isReferenceFieldConfigurationAllowed();
    }

    public boolean isMemberChoice() {
    	// ASSIGNED_TO (5) and SUPERVISOR (32) are member choices, while SUBMITTED_BY (6) and
    	// MODIFIED_BY (75) are excluded as foreign keys; a non-foreign-key choice field of input
    	// type PRINCIPAL also qualifies.
    	return isUserReferenceField() && !isForeignKey();
    }

    public boolean isUserReferenceField() {
    	// Besides the four fixed user IDs, a non-foreign-key choice field counts when its input
    	// type is PRINCIPAL, e.g. choice list 1002 stored as type 5.
    	return (getId() != null) && (isUserReferenceField(getId().intValue()) || (getInputType() == PRINCIPAL && isChoiceField(getId().intValue()) && !isForeignKey(getId().intValue())));
    }

    public static boolean isUserReferenceField(final int fldId) {
		switch (fldId) {
			case SUBMITTED_BY_LABEL_ID:
			case ASSIGNED_TO_LABEL_ID:
			case SUPERVISOR_LABEL_ID:
			case MODIFIED_BY_LABEL_ID:
				return true;
			default:
				return false;
		}
    }

    public static boolean isForeignKey(final int fldId) {
    	// These are the IDs whose values the static setValue takes as a single NamedDto or UserDto
    	// rather than a list; getValueClass tests for them before any other rule.
    	switch (fldId) {
    		case SUBMITTED_BY_LABEL_ID:
    		case PRIORITY_LABEL_ID:
    		case STATUS_LABEL_ID:
    		case MODIFIED_BY_LABEL_ID:
    			return true;
    		default:
    			return false;
    	}
    }

    public boolean isForeignKey() {
    	return (getId() != null) && isForeignKey(getId().intValue());
    }

    public boolean isBooleanField() {
    	// Relies on getInputType, so BOOLEAN stored on a standard ID that getInputType overrides,
    	// such as ID 0, is not reported as boolean.
    	return (getInputType() == BOOLEAN);
    }

    public Integer getRoleId() {
        return roleId;
    }

    public void setRoleId(final Integer roleId) {
        this.roleId = roleId;
    }

    public Integer getAssocTypeId() {
        return assocTypeId;
    }

    public void setAssocTypeId(final Integer assocTypeId) {
        this.assocTypeId = assocTypeId;
    }

    public Boolean getMultipleSelection() {
        return multipleSelection;
    }

    public void setMultipleSelection(final Boolean multipleSelection) {
		this.multipleSelection = multipleSelection;
    }

    public Number getSelectionSize() {
        return selectionSize;
    }

    public void setSelectionSize(final Number selectionSize) {
        this.selectionSize = selectionSize;
    }

    public Integer getAggregationRuleId() {
        return aggregationRuleId;
    }

    public void setAggregationRuleId(final Integer aggregationRuleId) {
        this.aggregationRuleId = aggregationRuleId;
    }

    public Integer getDistributionRuleId() {
        return distributionRuleId;
    }

    public void setDistributionRuleId(final Integer distributionRuleId) {
        this.distributionRuleId = distributionRuleId;
    }

    public String getProperty() {
    	// The ID-to-property mapping lives in the shared TrackerItemPropertyLabelIdTranslator
    	// instance; getSortProperty builds on this result.
    	return TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(getId());
    }

    public String getSortProperty() {
    	// IDs 80, 73, 10 and 11 sort by their plain property, and any other ID gets a sort prefix,
    	// e.g. name becomes sortName; without an ID the plain property is returned.
    	String property = getProperty();
    	if (getId() != null) {
	    	switch (getId().intValue()) {
		    	case DESCRIPTION_LABEL_ID:
		    	case TRACKER_KEY_NAME_LABEL_ID:
		    	case ESTIMATED_H_LABEL_ID:
		    	case SPENT_H_LABEL_ID:
			    	break;
		    	default:
		    		property = "sort" + StringUtils.capitalize(property);
	    	}
    	}
    	return property;
    }

    public Class<?> getValueClass() {
    	// Tests run in order: foreign keys give NamedDto, other choice fields give List, and only
    	// then does the input type decide. Example: PRIORITY gives NamedDto, CATEGORY gives List,
    	// and custom field 10001 of type DATE gives Date.
    	if (isForeignKey()) {
    		return NamedDto.class;
    	} else if (isChoiceField())
    		return List.class;
    	switch (getInputType()) {
    		case INTEGER:
    			return Integer.class;
    		case DECIMAL:
    			return Double.class;
    		case BOOLEAN:
    			return Boolean.class;
    		case DATE:
    			return Date.class;
    		default:	//	TEXT, PRINCIPAL, etc.
    			return String.class;
    	}
    }

    public String getHeaderStyleClass() {
        // Returns null without an ID. The key-name column has its own class; integer, decimal and
        // boolean types share numberData, dates get dateData and every other type gets textData.
        String styleClass = null;
        if (getId() != null) {
            switch (getId().intValue()) {
            	case TRACKER_KEY_NAME_LABEL_ID:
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

    public String getStyleClass() {
        // Differs from getHeaderStyleClass in the NAME and ASSIGNED_TO special cases and in using
        // textDataWrap instead of textData as the fallback.
        String styleClass = null;
        if (getId() != null) {
            switch (getId().intValue()) {
	            case NAME_LABEL_ID:
	                styleClass = "textSummaryData";
	                break;
            	case ASSIGNED_TO_LABEL_ID:
            		styleClass = "textDataWrap";
            		break;
            	case TRACKER_KEY_NAME_LABEL_ID:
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
            }
        }
        return styleClass;
    }

	/**
	 * @return tracker where the field is defined
	 */
	public TrackerDto getTracker() {
		return tracker;
	}

	/**
	 * @param tracker the tracker where the field is defined
	 */
	public void setTracker(final TrackerDto tracker) {
		this.tracker = tracker;
	}

	public Integer getTrackerId() {
		// Null when no tracker is set.
		return tracker != null ? tracker.getId() : null;
	}

	/**
	 * @return the formula or null
	 */
	public String getFormula() {
		return formula;
	}

	public void setFormula(final String formula) {
		// Blank formula text is stored as null, which also makes getEditable return the editable
		// flag again.
		this.formula = StringUtils.trimToNull(formula);
	}

	/**
	 * @return compiled formula or null if there is no formula assigned to the field
	 */
	public CompiledFormula getCompiledFormula() {
		return compiledFormula;
	}

	public void setCompiledFormula(final CompiledFormula compiledFormula) {
		this.compiledFormula = compiledFormula;
	}

	/**
	 * @param item where the field belongs to
	 * @param writable means "edit" operation
	 *
	 * @return true if the field is visible/editable (depending on the requested operation)
	 */
	public boolean isAccessible(final TrackerItemDto item, final boolean writable) {
		// Write access starts from getEditable, so a field with a formula is never writable here.
		boolean canWrite = Boolean.TRUE.equals(getEditable());
		if (canWrite && getAggregationRuleId() != null)	//	Aggregator accessible only for leaf nodes!
			if (getDistributionRuleId() == null)	//	Aggregation of dependencies...
				canWrite = item == null || item.getId() == null || item.getChildren() == null || item.getChildren().isEmpty();		//	...modifiable only in leaf nodes!
		// Reading is allowed when writing is, or when visible is TRUE. Example: an editable
		// aggregated field with no distribution rule on a saved item with two children cannot be
		// written, so reading depends on visible alone.
		return writable ? canWrite : canWrite || Boolean.TRUE.equals(getVisible());
	}

	/**
	 * @param field to check compatibility with the current one
	 *
	 * @return true if it is possible to substitute the current field for the passed one for whatever item or other source
	 */
	public boolean isCompatible(final TrackerLayoutLabelDto field) {
		// A null argument or a missing ID on either side means incompatible.
		if (getId() == null || field == null || field.getId() == null)
			return false;
		// The listed standard fields match only a field with the same ID.
		switch (getId().intValue()) {
			case ID_LABEL_ID:
			case TYPE_LABEL_ID:
			case PRIORITY_LABEL_ID:
			case SUBMITTED_AT_LABEL_ID:
			case ASSIGNED_TO_LABEL_ID:
			case SUBMITTED_BY_LABEL_ID:
			case STATUS_LABEL_ID:
			case NAME_LABEL_ID:
			case SPENT_ESTIMATED_H_LABEL_ID:
			case ASSIGNED_AT_LABEL_ID:
			case SUPERVISOR_LABEL_ID:
			case PROJECT_NAME_LABEL_ID:
			case TRACKER_KEY_NAME_LABEL_ID:
			case MODIFIED_AT_LABEL_ID:
			case MODIFIED_BY_LABEL_ID:
			case PARENT_LABEL_ID:
			case DEPENDENCY_LABEL_ID:
			case REFERERS_LABEL_ID:
			case CHILDREN_LABEL_ID:
			case DESCRIPTION_LABEL_ID:
			case CLOSED_AT_LABEL_ID:
				return (getId().intValue() == field.getId().intValue());
		default:
			// Other fields match on input type and choice-ness alone: custom field 10001 of type
			// DATE and START_DATE (8) are compatible, since both report DATE and neither is a
			// choice field.
			return ((field.getInputType() == getInputType()) && (field.isChoiceField() == isChoiceField()));
		}
	}

	/**
     * Returns value of the specified item's field.
     *
     * @param item item being processed
     * @param fldId code of the field to be processed
     *
     * @return value of the corresponding item's field
     */
    public static Object getValue(final TrackerItemDto item, final int fldId) {
    	// A null item, or an ID outside every branch such as 20, yields null.
    	if (item != null)
	        switch (fldId) {
	            case ID_LABEL_ID:
	                return item.getId();
	            case TYPE_LABEL_ID:
	            	return item.getTracker();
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
	                return item.getCategories();
	            case SEVERITY_LABEL_ID:
	                return item.getSeverities();
	            case RESOLUTION_LABEL_ID:
	                return item.getResolutions();
	            case PLATFORM_LABEL_ID:
	                return item.getPlatforms();
	            case OP_SYS_LABEL_ID:
	                return item.getOses();
	            case ASSIGNED_AT_LABEL_ID:
	            	return item.getAssignedAt();
	            case MILESTONES_LABEL_ID:
	                return item.getMilestones();
	            case VERSION_LABEL_ID:
	                return item.getVersions();
	            case SUPERVISOR_LABEL_ID:
	                return item.getSupervisors();
			    case PROJECT_NAME_LABEL_ID:
					return item.getProject();
				case TRACKER_KEY_NAME_LABEL_ID:
					// The key name is read from the item's tracker and is null when the item has
					// none.
					return (item.getTracker() != null) ? item.getTracker().getKeyName() : null;
				case MODIFIED_AT_LABEL_ID:
					return item.getModifiedAt();
				case MODIFIED_BY_LABEL_ID:
					return item.getModifier();
				case PARENT_LABEL_ID:
					return item.getParent();
				case DEPENDENCY_LABEL_ID:
					return item.getDependency();
				case REFERERS_LABEL_ID:
					return item.getReferers();
				case CHILDREN_LABEL_ID:
					return item.getChildren();
				case DESCRIPTION_LABEL_ID:
					return item.getDescription();
		 	 	case CLOSED_AT_LABEL_ID:
		 	 		return item.getClosedAt();
	        	default: {
	        		// Remaining IDs are tried first as a choice list index and then as a custom
	        		// field index; getChoiceFieldIndex(10005) is -1, so 10005 reaches the custom
	        		// branch as index 5.
	        		int idx = getChoiceFieldIndex(fldId);
	        		if (idx != -1)
	        			return item.getChoiceList(idx);
	                if ((idx = getCustomFieldIndex(fldId)) != -1)
	                	return item.getCustomField(idx);
	            }
	        }
        return null;
    }

	/**
     * Sets new value for the specified item's field.
     *
     * @param item item being processed
     * @param fldId identifier of the field to be modified
     * @param value new value for the corresponding item's field
     */
    @SuppressWarnings("unchecked")
	public static void setValue(final TrackerItemDto item, final int fldId, final Object value) {
    	// Values are cast to the type each setter expects, so a value of the wrong class raises
    	// ClassCastException; a null item changes nothing.
    	if (item != null)
	        switch (fldId) {
	            case ID_LABEL_ID:
	            	item.setId((Integer) value);
	                break;
	            case TYPE_LABEL_ID:
	            	item.setTracker((TrackerDto) value);
	            	break;
	            case PRIORITY_LABEL_ID:
	                item.setNamedPriority((NamedDto) value);
	                break;
	            case NAME_LABEL_ID:
	                // Any object is accepted for the name and stored through toString.
	                item.setName((value != null) ? value.toString() : null);
	                break;
	            case SUBMITTED_AT_LABEL_ID:
	            	item.setSubmittedAt((Date) value);
	                break;
	            case ASSIGNED_TO_LABEL_ID:
	                item.setAssignedTo((List<UserDto>) value);
	                break;
	            case SUBMITTED_BY_LABEL_ID:
	                item.setSubmitter((UserDto) value);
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
	            	item.setEstimatedHours((Double) value);
	            	break;
	            case SPENT_H_LABEL_ID:
	            	item.setSpentHours((Double) value);
	            	break;
	            case SPENT_ESTIMATED_H_LABEL_ID:
	            // These IDs have no setter here and are silently ignored.
	            case PROJECT_NAME_LABEL_ID:
	            case TRACKER_KEY_NAME_LABEL_ID:
	                break;
	            case CATEGORY_LABEL_ID:
	                item.setCategories((List<NamedDto>) value);
	                break;
	            case SEVERITY_LABEL_ID:
	                item.setSeverities((List<NamedDto>) value);
	                break;
	            case RESOLUTION_LABEL_ID:
	                item.setResolutions((List<NamedDto>) value);
	                break;
	            case PLATFORM_LABEL_ID:
	                item.setPlatforms((List<NamedDto>) value);
	                break;
	            case OP_SYS_LABEL_ID:
	                item.setOses((List<NamedDto>) value);
	                break;
	            case ASSIGNED_AT_LABEL_ID:
	            	item.setAssignedAt((Date) value);
	                break;
	            case MILESTONES_LABEL_ID:
	                item.setMilestones((List<NamedDto>) value);
	                break;
	            case VERSION_LABEL_ID:
	                item.setVersions((List<NamedDto>) value);
	                break;
	            case SUPERVISOR_LABEL_ID:
	                item.setSupervisors((List<UserDto>) value);
	                break;
	            case MODIFIED_AT_LABEL_ID:
	            	item.setModifiedAt((Date) value);
	            	break;
	            case MODIFIED_BY_LABEL_ID:
	                item.setModifier((UserDto) value);
	                break;
	            case PARENT_LABEL_ID:
	                item.setParent((IdentifiableDto) value);
	                break;
	            case DEPENDENCY_LABEL_ID:
		    		item.setDependency((List<IdentifiableDto>) value);
	            	break;
	            case REFERERS_LABEL_ID:
		    		item.setReferers((List<TrackerItemDto>) value);
	            	break;
				case CHILDREN_LABEL_ID:
					item.setChildren((List<TrackerItemDto>) value);
					break;
	            case DESCRIPTION_LABEL_ID:
	                item.setDescription((value != null) ? value.toString() : null);
	                break;
	            case CLOSED_AT_LABEL_ID:
	            	item.setClosedAt((Date) value);
					break;
	            default: {
	            	// The break leaves the switch once a choice list is set; otherwise a custom
	            	// field index is tried, and IDs in neither range change nothing.
	            	int idx = getChoiceFieldIndex(fldId);
	            	if (idx != -1) {
	            		item.setChoiceList(idx, (List<NamedDto>) value);
	            		break;
	                } else if ((idx = getCustomFieldIndex(fldId)) != -1)
	                	item.setCustomField(idx, (value instanceof Date) ? getGMTDateTimeFormat().format((Date) value) : (value != null) ? value.toString() : null);
	            }
	        }
	}

	/**
     * Decodes a string to Comparable by the input type.
     *
     * @param strval String to decode
     * @param valueType type of the value
     *
     * @return Returns the decoded comparable value
     * @throws ParseException if a date value cannot be parsed
     */
    public static Comparable decodeString(final String strval, final int valueType) throws ParseException {
        // Null, empty or blank input is returned as is, without conversion.
        Comparable value = strval;
        if (StringUtils.isNotBlank(strval))
	        switch (valueType) {
	            case INTEGER:
	            	// Parsed as a double and truncated toward zero, so 3.7 gives 3 and -3.7 gives
	            	// -3; non-numeric text throws NumberFormatException.
	            	value = Double.valueOf(strval).intValue();
	                break;
	            case DATE: {
	            	// A string that DateChoice recognizes takes precedence. Otherwise, text longer
	            	// than 10 characters uses the per-thread date-time pattern, and text of 10 or
	            	// fewer characters uses the shared date-only one.
	            	final DateChoice choice = DateChoice.findDefinition(strval);
	            	if (choice != null)
	            		value = choice.getDate();
	            	else if (strval.length() > 10)
	                    value = getGMTDateTimeFormat().parse(strval);
	            	else synchronized (GMTDateFormat) {
	            		value = GMTDateFormat.parse(strval);
	            	}
		            break;
	            }
	            case DECIMAL:
	            	value = Double.valueOf(strval);
	                break;
	            case BOOLEAN:
	                // Only true, in any letter case, gives TRUE; any other text gives FALSE.
	                value = Boolean.valueOf(strval);
	                break;
	            // TEXT, PRINCIPAL and unknown types keep the string.
	            default:
	                break;
	        }
        return value;
    }

    /**
     * Returns calculated or stored value depending on whatever the field is computable or not.
     *
     * @param item item being processed
     *
     * @return value of the corresponding item's field
     */
    public Object getValue(final TrackerItemDto item) {
    	Object value = null;
		final CompiledFormula computed = getCompiledFormula();
		if (computed != null) {
			// If this field is already marked, its formula has asked for the field again, directly
			// or through other formulas on this thread, and the call fails instead of recursing
			// without end.
			final Set<Integer> activeFormulas = ActiveFormulas.get();
			if (activeFormulas.contains(getId()))
				throw new ConcurrentModificationException("Computed field value of '" + this + "' is requested recurrently from within field value formula !");
			activeFormulas.add(getId());
			try {
				value = computed.getValue(item);
			} finally {
				// Removed in finally so that a formula throwing an exception does not leave the ID
				// marked and block later evaluations on this thread.
				activeFormulas.remove(getId());
			}
		} else if (getId() != null) {
    		// Non-string values are returned as stored, while stored strings are decoded by input
    		// type; e.g. 2.5 in a DECIMAL custom field becomes a Double.
    		value = getValue(item, getId().intValue());
    		if (value instanceof String)
	    		try {
	    			value = decodeString((String) value, getInputType());
	    		} catch (Throwable e) {/* values that cannot be decoded are treated as missing */
	    			value = null;
	    		}
		}
        return value;
    }

    /**
     * Sets a new item's field value. If the field is not settable then the operation is ignored.
     *
     * @param item item being processed
     * @param value new field value
     * @throws ParseException if a date value cannot be parsed
     */
    public void setValue(final TrackerItemDto item, final Object value) throws ParseException {
    	// Does nothing without an ID or an item.
    	if (getId() == null || item == null)
    		return;
    	// Strings are decoded first so the typed setters receive typed values. A bad date surfaces
    	// as ParseException and a bad number as NumberFormatException.
    	final Object valueObject = (value instanceof String) ? decodeString((String) value, getInputType()) : value;
    	setValue(item, getId().intValue(), valueObject);
    }

	/**
	 * Contract for the compiled form held in the transient compiledFormula field; getValue(item)
	 * calls it inside the recursion guard.
	 */
	public static interface CompiledFormula extends TrackerItemCompiledExpression<Object> {
		/**
	     * @param item to calculate the result for
	     *
	     * @return result of the formula applied to the specified item...
	     */
		public Object getValue(final TrackerItemDto item);
	}

    /**
     * Orders fields by their layout offset, using IdentifiableDto.compareInteger on the two
     * offsets.
     */
    public static class OffsetComparator implements Comparator<TrackerLayoutLabelDto> {
    	@Override
		public int compare(final TrackerLayoutLabelDto fld1, final TrackerLayoutLabelDto fld2) {
    		return IdentifiableDto.compareInteger(fld1.getOffset(), fld2.getOffset());
    	}
    };
}
