/*
 * Describes one tracker field (its id, stored value type, layout hints, access control, reference
 * filters, formula and table columns) and maps field ids to the values they hold on a
 * TrackerItemDto. The numeric id encodes the field's kind: fixed built-in ids, choice fields from
 * 1000, user-defined fields from 10000, and table, row, column and cell ids built on multiples of
 * TABLE_SPACE, which the static helpers decode. getInputType derives the effective type from the
 * id, the stored type and the reference filters, and most is*Field checks and style lookups build
 * on it. Values move between items and fields through the static getValue/setValue switches, with
 * encodeString and decodeString converting stored text to typed values and writing dates in GMT.
 * The instance getValue adds formula evaluation, guarded by a per-thread recursion set, and
 * decodes tables by column type.
 */
package com.oblavel.codebeamer.persistence.dto;

import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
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
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;

/**
 * Tracker layout/field labels.
 */
@SuppressWarnings( {
		  "unchecked" ,
		  "rawtypes" ,
		  "serial" } )
public class TrackerLayoutLabelDto extends AttributedDto
{
    // Names of the value types, indexed by the type constants below; the order must stay in step
    // with TEXT (0) through URL (14), because getTypeName reads this array by constant value.
    public static final String fieldTypeName[] =
        { "text", "integer", "decimal", "date", "bool", "member",
          "choice", "references", "language", "country", "wikitext", "duration", "table", "color", "url" };

	// Value type constants; they are indices into fieldTypeName and are what getType and
	// getInputType return.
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
	public static final int URL = 14;

    // Fixed ids of the built-in fields, declared out of numeric order and with gaps; getType,
    // isChoiceField, isForeignKey and the getValue/setValue switches key on these exact values.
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
    public static final int SUBSCRIBED_BY_LABEL_ID = 20; // pseudo-field
    public static final int TEAM_LABEL_ID = 21;
    
    // Still handled as a choice field and by the static getValue/setValue switches.
    @Deprecated
    public static final int MILESTONES_LABEL_ID = 30;
    public static final int VERSION_LABEL_ID = 31;
    public static final int SUPERVISOR_LABEL_ID = 32;
    public static final int RELEASE_METHOD_LABEL_ID = 33;
    public static final int BRANCH_ORIGINAL_ITEM_LABEL_ID = 34;
    public static final int BRANCH_MASTER_ITEM_LABEL_ID = 35;
    public static final int BRANCH_MERGE_CHAIN_LABEL_ID = 36;
    public static final int MERGE_INFORMATION_LABEL_ID = 37;
    
    public static final int PROJECT_NAME_LABEL_ID = 72;
    public static final int TRACKER_KEY_NAME_LABEL_ID = 73;
    public static final int MODIFIED_AT_LABEL_ID = 74;
    public static final int MODIFIED_BY_LABEL_ID = 75;
    public static final int PARENT_LABEL_ID = 76;
    public static final int REFERERS_LABEL_ID = 78;
    public static final int CHILDREN_LABEL_ID = 79;
    public static final int DESCRIPTION_LABEL_ID = 80;
    public static final int DESCRIPTION_FORMAT_ID = 84;
    public static final int CLOSED_AT_LABEL_ID = 81;
    public static final int TEMPLATE_LABEL_ID = 82;
    public static final int STAFF_LABEL_ID = 83;
    public static final int FLAGS_LABEL_ID = 85;
    public static final int REFERRING_ISSUES_ID = 86; // pseudo-field
    public static final int REVISION_LABEL_ID = 87;
    public static final int COMMENTS_LABEL_ID = 90;

    public static final int ATTACHMENTS_LABEL_ID = 88;
    public static final int REVIEWS_LABEL_ID = 89; // pseudo-field

    public static final int BODY_LABEL_ID = 99;

    // access control rules
    public static final int ACL_NONE = 0x0;
    // Values of accessCtrl; ACL_SAME_AS is the one interpreted here, by getSameAccessAsField and
    // setSameAccessAsField.
    public static final int ACL_SINGLE = 0x1;
    public static final int ACL_PER_STATUS = 0x2;
    public static final int ACL_SAME_AS = 0x3;

    // member field rules
    public static final int MEMBER_2_MAN_RULE = 0x1;

	// member flags of field UI
	public static final int MEMBER_TYPE_USER = 0x2;
	// Bit values combined in a member field's flags; getMemberType ORs ROLE, GROUP and USER to 14
	// for multi-select fields, and MEMBER_2_MAN_RULE (0x1) lives in the same bitmask, where
	// allowsMemberType treats it as admitting users.
	public static final int MEMBER_TYPE_GROUP = 0x4;
	public static final int MEMBER_TYPE_ROLE = 0x8;
	public static final int MEMBER_TYPE_FIELD = 0x10;

    // fields with any user rights not editable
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
    	ACCRUED_H_LABEL_ID,
    	FLAGS_LABEL_ID,
    	REFERRING_ISSUES_ID,
    	REVISION_LABEL_ID,
        MERGE_INFORMATION_LABEL_ID
    )));

    // fields not mapable to another tracker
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
			SUBSCRIBED_BY_LABEL_ID,
			CHILDREN_LABEL_ID,
	    	REFERERS_LABEL_ID,
    		ESTIMATED_H_LABEL_ID,
    		SPENT_H_LABEL_ID,
    		ACCRUED_H_LABEL_ID,
    		SPENT_ESTIMATED_H_LABEL_ID,
            TEMPLATE_LABEL_ID,
            STAFF_LABEL_ID,
            FLAGS_LABEL_ID,
            VERSION_LABEL_ID,
            REVISION_LABEL_ID,
            COMMENTS_LABEL_ID,
            ATTACHMENTS_LABEL_ID,
            REFERRING_ISSUES_ID,
            STORY_POINTS_LABEL_ID,
            RELEASE_METHOD_LABEL_ID,
            BRANCH_ORIGINAL_ITEM_LABEL_ID,
            BRANCH_MASTER_ITEM_LABEL_ID,
            BRANCH_MERGE_CHAIN_LABEL_ID,
            MERGE_INFORMATION_LABEL_ID
		)));

    // Of these, only the key name gets a value from the static getValue, taken from the item's
    // tracker; the other four ids yield null there.
    public static final Set<Integer> pseudoFields = Collections.unmodifiableSet(new HashSet<Integer>(Arrays.asList(
			TRACKER_KEY_NAME_LABEL_ID,
			SUBSCRIBED_BY_LABEL_ID,
			STAFF_LABEL_ID,
	    	REFERRING_ISSUES_ID,
	    	REVIEWS_LABEL_ID
    	)));

    // Permitted TrackerItemDto.Flag bits per built-in choice field, built once by
    // buildChoiceFieldFlags; fields absent from the map get 0 from getChoiceFieldFlags.
    public static final Map<Integer, Integer> choiceFieldFlags = buildChoiceFieldFlags();

    public static final ReadOnlyAccessPermissionDto DEFAULT_PERMS = new ReadOnlyAccessPermissionDto(null, LinkedLayoutLabelDto.NULL_RULE, 3);

    // Pattern for stored date-times; the thread-local formatter appends ':ss', so encodeString
    // writes seconds and decodeString appends ':00' to minute-precision input before parsing.
    public static final String DEFAULT_DATETIME_FORMAT = "yyyy-MM-dd HH:mm";
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd";
    // allow multiple threads to read this field simultaneously, each thread will have its own instance of the DateFormat
    private static final ThreadLocal<DateFormat> GMTDateTimeFormat = new ThreadLocal<DateFormat>() {
	    @Override
		protected DateFormat initialValue() {
	        // SimpleDateFormat keeps parse state and is not thread-safe, so each thread builds its
	        // own; the zone is copied from GMTDateFormat, which works because initialValue runs
	        // only on the first get(), after the static block has set GMT.
	        DateFormat format = new SimpleDateFormat(DEFAULT_DATETIME_FORMAT + ":ss");
	        format.setTimeZone(GMTDateFormat.getTimeZone());
			return format;
	    }
	};

	// Date-only formatter shared by all threads; decodeString synchronizes on it for that reason.
	private static final DateFormat GMTDateFormat = new SimpleDateFormat(DEFAULT_DATE_FORMAT);

	// Id layout for tables: table index t has id (t+1)*TABLE_SPACE, row r adds (r+1)*100, column c
	// adds c+1. Example: table 2, row 3, column 4 gives 3000000 + 400 + 5 = 3000405, which
	// getTableIndex, getTableRowIndex and getTableColumnIndex decode back to 2, 3 and 4.
	public static final int TABLE_SPACE = 1000000;

	public static enum DefaultReferenceVersionType {
		NONE, HEAD;

		/**
		 * Unlike valueOf, returns null instead of throwing for a null or unknown name; the match
		 * is exact and case-sensitive, so 'head' yields null.
		 */
		public static DefaultReferenceVersionType safeValueOf(String defaultReferenceVersionType) {
			DefaultReferenceVersionType ret = null;
			for (DefaultReferenceVersionType current : DefaultReferenceVersionType.values()) {
				if (current.name().equals(defaultReferenceVersionType)) {
					ret = current;
					break;
				}
			}
			return ret;
		}

	}

	// design date should be stored in GMT
	static {
		// Set here rather than in the declaration; every thread's date-time formatter copies this
		// zone.
		GMTDateFormat.setTimeZone(TimeZone.getTimeZone("GMT0"));
	}
	// Returns the current thread's 'yyyy-MM-dd HH:mm:ss' GMT formatter; callers use it without
	// locking and must not pass it to another thread.
	public static DateFormat getGMTDateTimeFormat() {
		return GMTDateTimeFormat.get();
	}

	// Looks only at the id being in notEditableFields, not at user rights or field settings.
	public static boolean isEditableAtAll(Integer id) {
		return !notEditableFields.contains(id);
	}

	// item/field references of the formulas being computed in the current thread, to detect endless recursion
	private static final ThreadLocal<Set<ReferenceDto>> ActiveFormulas = new ThreadLocal<Set<ReferenceDto>>() {
        @Override
		protected Set<ReferenceDto> initialValue() {
            return new HashSet<ReferenceDto>(8);
        }
    };

    // Owning tracker; getTrackerId returns null while it is unset.
    private TrackerDto tracker;

   /**
    * Title of the field.
    */
    private String title;

    /**
     * Used to sort the fields.
     */
    private Integer offset;

   /**
    * The value type of the field, see the type constants in this class.
    */
    private Integer inputType;

   /**
    * The minimum value.
    */
    private String minValue;

   /**
    * The maximum value.
    */
    private String maxValue;

   /**
    * Formula of computed fields.
    */
    private String formula;

   /**
    * The number of the rows.
    */
    private Integer rows;

   /**
    * The number of the columns.
    */
    private Integer cols;

   /**
    * The column span of the field.
    */
    private Integer colspan;

   /**
    * Whether the field should start at a new row in the dialog.
    */
    private Boolean breakRow;

   /**
    * Whether multiple values can be selected.
    */
    private Boolean multipleSelection;

   /**
    * Can be used to specify the maximum number of elements in multi valued fields and the maximun size of a WikiTextArea.
    */
    private Number selectionSize;

     private Integer statusId;


   /**
    * Whether a field is required or not.
    */
    private Boolean required;

    /**
     * Determines whether or not field supposed to be listed (for tracker item list view config etc.) 
     */
   private Boolean listable;
    

   /**
    * The default value.
    */
    private String defaultValue;

    /*
     * Filter query.
     */
    private String filter;

    /**
     * Enable/Disable feature bits for choice fields.
     * @see com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag
     */
    private Integer flags;

    /**
     * Rule for aggregating the value of the field among multiple items.
     */
    private Integer aggregationRuleId;

    /**
     * Rule for distributing the value of the field among multiple items and time intervals.
     */
    private Integer distributionRuleId;

   /**
    * The access control way of the field, see the ACL_* constants.
    */
    private Integer accessCtrl;

    /**
     * The access permissions of the field.
     */
    private Collection<? extends AccessPermissionDto> accessPermissions;

   /**
    * The filters of the entries at the choice fields, e.g. if it is a reference field only for the type of the items.
    */
    private Collection<? extends ReferenceFilterDto> referenceFilters;

    /**
     * The columns of the table in table fields.
     */
    private List<TrackerLayoutLabelDto> tableColumns;

    /**
     * Administration info.
     */
    private ArtifactDto adminInfo;

	/**
	 * True, if this label should be hidden on the UI.
	 */
	private Boolean hidden;

	// Transient, so Java serialization drops it; whenever it is null, getValue reads the stored
	// item value instead of evaluating a formula.
	private transient CompiledFormula compiledFormula;

	/**
	 * Whether the directed suspect link should propagated against the desired direction of the reference(s).
	 */
	private Boolean propagateSuspected;

	/**
	 * Information the previous direction should be reversed (it only affects if propagateSuspected or bidirectionalSuspect is true)
	 */
	private Boolean reversedSuspect;

	/**
	 * Whether the directed suspect link should propagated in both direction.
	 */
	private Boolean bidirectionalSuspect;

	private Boolean propagateDependencies;

	private DefaultReferenceVersionType defaultReferenceVersionType;
	
	private Boolean omitSuspectedChange;

	private Boolean omitMerge;

	/**
	 * Whether this system field can be written.
	 */
    public boolean writeableSystemField() {
    	// Only the three branch fields count as writable system fields; getId() is unboxed, so the
    	// id must be set.
    	switch (getId()) {
			case BRANCH_ORIGINAL_ITEM_LABEL_ID:
			case BRANCH_MASTER_ITEM_LABEL_ID:
			case BRANCH_MERGE_CHAIN_LABEL_ID:
				return true;
			default:
				return false;
		}
	}

    public TrackerLayoutLabelDto() {}

	/**
     * Calculates the field type base on the field id.
     * @param id Identifier of the field that is defined in TrackerLayoutLabelDto.
     * @param type Type of the field.
     * @return Type of the field.
     */
    public static int getType(Integer id, Integer type, Collection<?> references) {
        // Starts from the stored type, with null or negative clamped to TEXT. The ids listed below
        // then override it, so a stored type on them is ignored, except for FLAGS, which keeps
        // BOOLEAN and otherwise becomes INTEGER.
        int result = (type == null) ? TEXT : Math.max(TEXT, type.intValue());
        if (id != null) {
            switch (id.intValue()) {
                case TYPE_LABEL_ID:
                case PARENT_LABEL_ID:
                case REFERERS_LABEL_ID:
                case CHILDREN_LABEL_ID:
                case TEMPLATE_LABEL_ID:
                case ATTACHMENTS_LABEL_ID:
                case PROJECT_NAME_LABEL_ID:
                case COMMENTS_LABEL_ID:
                case REFERRING_ISSUES_ID:
                	result = REFERENCE;
                	break;

                case SUBMITTED_AT_LABEL_ID:
                case ASSIGNED_AT_LABEL_ID:
                case START_DATE_LABEL_ID:
                case END_DATE_LABEL_ID:
                case MODIFIED_AT_LABEL_ID:
                case CLOSED_AT_LABEL_ID:
                	result = DATE;
                	break;

                case ESTIMATED_H_LABEL_ID:
                case SPENT_H_LABEL_ID:
                case ACCRUED_H_LABEL_ID:
                	result = DURATION;
                	break;

                case SPENT_ESTIMATED_H_LABEL_ID:
                	result = DECIMAL;
                	break;
				case ID_LABEL_ID:
				case STORY_POINTS_LABEL_ID:
				case REVISION_LABEL_ID:
					result = INTEGER;
					break;

				case SUBMITTED_BY_LABEL_ID:
                case SUPERVISOR_LABEL_ID:
                case ASSIGNED_TO_LABEL_ID:
                case MODIFIED_BY_LABEL_ID:
                case STAFF_LABEL_ID:
                	result = PRINCIPAL;
                	break;

				case DESCRIPTION_LABEL_ID:
					result = WIKITEXT;
					break;

                case FLAGS_LABEL_ID:
                	if (result != BOOLEAN)
                		result = INTEGER;
                	break;

                default:
                    // Table ids become TABLE. A stored CHOICE, or an unset type on a choice id,
                    // becomes REFERENCE when reference filters exist and CHOICE otherwise: id 1005
                    // with type null and one filter gives REFERENCE, and with no filters gives
                    // CHOICE. Any other stored type is kept.
                    if (isTable(id.intValue())) {
                       	result = TABLE;
                    } else if (result == CHOICE || (type == null && isChoiceField(id.intValue()))) {
                        if (references != null && references.size() > 0)
                            result = REFERENCE;
                        else
                            result = CHOICE;
                    }
                    break;
            }
        } else if (result == CHOICE && references != null && references.size() > 0) {
        	result = REFERENCE;
        }
        return result;
    }

    /**
     * Returns the name of given field type, see constants in this class.
     * @param type Type of the field.
     * @return Name of given field type.
     */
    public static String getTypeName(int type) {
        // Out-of-range types fall back to the first name, 'text', instead of failing.
        return (type >= 0 && type < fieldTypeName.length) ? fieldTypeName[type] : fieldTypeName[0];
    }

    public String getTypeName() {
        return getTypeName(getInputType());
    }
    
	public void setInputType(int inputType) {
		// Stores null when the type is TEXT or lower, or equals what the id alone implies, so
		// getInputType keeps deriving it from the id; a TEXT setting therefore cannot be stored.
		// REFERENCE is stored as CHOICE because getType turns CHOICE into REFERENCE once filters
		// exist. Example: STATUS_LABEL_ID with CHOICE stores null, since getType(7, null, null)
		// already gives CHOICE.
		setValueType(((inputType <= 0) || (inputType == getType(getId(), null, null)))
		            ? null : Integer.valueOf(inputType == REFERENCE ? CHOICE : inputType));
    }
    
    /**
     * Returns the type of the field. See the type constants in this class.
     * @return Type of the field.
     */
    public int getInputType() {
		// Effective type, recomputed on every call from id, stored type and reference filters;
		// getValueType returns the raw stored value.
		return getType(getId(), getValueType(), getReferenceFilters());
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
        // Blank defaults are stored as null.
        this.defaultValue = StringUtils.trimToNull(defaultValue);
    }

    public Integer getOffset() {
        return offset;
    }

    public void setOffset(Integer offset) {
        this.offset = offset;
    }

    public Integer getStatusId() {
        return statusId;
    }

    public void setStatusId(Integer statusId) {
        this.statusId = statusId;
    }

    public boolean isChoiceField() {
		// Built-in and 1000..9999 choice ids count, plus table columns whose stored type is
		// CHOICE; without an id the result is false.
		return (getId() != null)
				? (isChoiceField(getId().intValue())
				   || (isTableColumn(getId().intValue()) && (getValueType() != null) && (getValueType().intValue() == CHOICE)))
				: false;
    }

    public boolean isUserDefined() {
        return (getId() != null) ? isUserDefined(getId().intValue()) : false;
    }

    public boolean isUserDefinedChoiceField() {
        return (getId() != null) ? isUserDefinedChoiceField(getId().intValue()) : false;
    }

    public static int getChoiceFieldIndex(int fld_id) {
        // Choice ids 1000..9999 map to indices 0..8999, e.g. 1003 -> 3; any other id gives -1,
        // which the static getValue/setValue use to skip the choice branch.
        return (fld_id >= 1000 && fld_id < 10000) ? (fld_id - 1000) : -1;
    }

    public static int getChoiceFieldId(int fld_idx) {
        // Inverse of getChoiceFieldIndex: 3 -> 1003; indices outside 0..8999 give -1.
        return (fld_idx >= 0 && fld_idx < 9000) ? (fld_idx + 1000) : -1;
    }

    public static boolean isChoiceField(int lbl_id) {
        switch (lbl_id) {
            // choice fields
        	case PRIORITY_LABEL_ID:
            case ASSIGNED_TO_LABEL_ID:
            case STATUS_LABEL_ID:
            case CATEGORY_LABEL_ID:
            case SEVERITY_LABEL_ID:
            case RESOLUTION_LABEL_ID:
            case PLATFORM_LABEL_ID:
            case SUBJECT_LABEL_ID:
            case TEAM_LABEL_ID:
            case MILESTONES_LABEL_ID:
            case VERSION_LABEL_ID:
            case SUPERVISOR_LABEL_ID:
            case RELEASE_METHOD_LABEL_ID:
            case BRANCH_ORIGINAL_ITEM_LABEL_ID:
            case BRANCH_MASTER_ITEM_LABEL_ID:
            case BRANCH_MERGE_CHAIN_LABEL_ID:
            case MERGE_INFORMATION_LABEL_ID:
            case TEMPLATE_LABEL_ID:
                return true;

            default:
                // Besides the listed built-ins, every id in the user choice range 1000..9999 is a
                // choice field.
                return (lbl_id >= 1000 && lbl_id < 10000);
        }
    }

	/**
     * Returns the field value flags.
     * @return Integer containing the bits for a field.
     */
    public static int getChoiceFieldFlags(Integer choiceFieldId) {
    	// Ids absent from choiceFieldFlags give 0, meaning no permitted flag bits.
    	final Integer flags = choiceFieldFlags.get(choiceFieldId);
        return (flags != null) ? flags.intValue() : 0;
    }

    /**
     * Returns the field value flags.
     * @return Integer containing the bits for a field.
     */
    public int getChoiceFieldFlags() {
        return getChoiceFieldFlags(getId());
    }

    public static boolean isUserDefined(int fld_id) {
        // Custom fields occupy 10000..19999; table ids start at TABLE_SPACE and are excluded.
        return (fld_id >= 10000 && fld_id < 20000);
    }
    
    public static boolean isUserDefinedChoiceField(int fld_id) {
    	return (fld_id >= 1000 && fld_id < 10000);
    }

   /**
    * Converts a user defined field id to index. Note, it cannot be used for table fields!
    *
    * @param fld_id Id of the field.
    * @return Index.
    */
    public static int getCustomFieldIndex(int fld_id) {
		// Any id from 10000 up is accepted, e.g. 10005 -> 5; lower ids give -1.
		return (fld_id >= 10000) ? (fld_id - 10000) : -1;
    }

    public static int getCustomFieldId(int fld_idx) {
		// Inverse: 5 -> 10005; negative indices give -1.
		return (fld_idx >= 0) ? (fld_idx + 10000) : -1;
    }

    public boolean isReferenceFieldConfigurationAllowed() {
    	// Filters may be configured on choice fields that are the template field or are neither
    	// foreign keys nor user-reference fields; getId() is unboxed only after isChoiceField()
    	// has confirmed it is non-null.
    	return isChoiceField() && (getId().intValue() == TEMPLATE_LABEL_ID || !(isForeignKey() || isUserReferenceField()));
    }
    
    public boolean isDynamicChoice() {
        // Dynamic only when at least one reference filter exists and
        // isReferenceFieldConfigurationAllowed agrees.
        Collection<?> references = getReferenceFilters();
        return (references != null) && (references.size() > 0)
        		&& isReferenceFieldConfigurationAllowed();
    }

    public boolean isMemberChoice() {
    	// User-reference fields that do not hold a single foreign key; setMemberType stores flags
    	// only for these.
    	return isUserReferenceField() && !isForeignKey();
    }

    public boolean isUserReferenceField() {
    	// Without an id the effective type decides. With an id, the built-in user fields qualify,
    	// as do PRINCIPAL-typed table columns and PRINCIPAL-typed choice fields that are not
    	// foreign keys; e.g. field 1005 with stored type PRINCIPAL qualifies through the choice
    	// branch.
    	int type = getInputType();
    	return getId() == null
    				? (type == PRINCIPAL)
    	       		: (isUserReferenceField(getId().intValue())
					   || (type == PRINCIPAL && (isTableColumn(getId().intValue())
                                                 || (isChoiceField(getId().intValue()) && !isForeignKey(getId().intValue())))));
    }

    public static boolean isUserReferenceField(int fldId) {
        switch (fldId) {
			case SUBMITTED_BY_LABEL_ID:
			case ASSIGNED_TO_LABEL_ID:
			case SUPERVISOR_LABEL_ID:
			case MODIFIED_BY_LABEL_ID:
			case STAFF_LABEL_ID:
				return true;

			default:
                return false;
        }
    }

    public static boolean isForeignKey(int fldId) {
       	// Fields holding a single referenced object rather than a list; getValueClass reports
       	// NamedDto for them and getMemberType fixes their member type to USER.
       	switch (fldId) {
			case TYPE_LABEL_ID:
			case PRIORITY_LABEL_ID:
			case SUBMITTED_BY_LABEL_ID:
			case STATUS_LABEL_ID:
			case RELEASE_METHOD_LABEL_ID:
			case PROJECT_NAME_LABEL_ID:
			case MODIFIED_BY_LABEL_ID:
			case PARENT_LABEL_ID:
			case TEMPLATE_LABEL_ID:
				return true;
			default:
				return false;
    	}
    }
    public boolean isForeignKey() {
    	return getId() != null && isForeignKey(getId().intValue());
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

    public boolean isNumericField() {
        return isIntegerField() || isDecimalField();
    }

    public boolean isIntegerField() {
        return getInputType() == INTEGER;
    }

    public boolean isDecimalField() {
        return getInputType() == DECIMAL;
    }

	public boolean isWikiTextField() {
		return getInputType() == WIKITEXT;
    }

	public boolean isSubjectField() {
		// Unboxes getId(), so the id must be set.
		return getId().intValue() == SUBJECT_LABEL_ID;
    }

	public boolean isColorField() {
		return getInputType() == COLOR;
    }

	public boolean isUrlField() {
		return getInputType() == URL;
    }

	public boolean isDateField() {
		return getInputType() == DATE;
    }

	public boolean isDurationField() {
		return getInputType() == DURATION;
    }

	/**
	 * True, if the field is a plain text field, e.g. TEXT or WIKITEXT.
	 */
	public boolean isTextField() {
		return getInputType() == TEXT || getInputType() == WIKITEXT;
	}

	/**
     * Returns true, if the field contains a table.
     * @return True, if the field contains a table.
     */
    public boolean isTable() {
        return (getId() != null) ? isTable(getId().intValue()) : false;
    }

    public static boolean isTable(int fld_id) {
        // Tables are exact multiples of TABLE_SPACE from TABLE_SPACE up, e.g. 1000000 or 3000000;
        // ids with a row or column part are not tables.
        return (fld_id >= TABLE_SPACE && fld_id % TABLE_SPACE == 0);
    }

    public int getTableIndex() {
        return (getId() == null) ? -1 : getTableIndex(getId().intValue());
    }

    public static int getTableIndex(int fld_id) {
        // Integer division drops the row and column parts: 3000405 -> 3 - 1 = 2. Ids below
        // TABLE_SPACE give -1.
        return (fld_id >= TABLE_SPACE) ? ((fld_id / TABLE_SPACE) - 1) : -1;
    }

    // note: tbl_idx range is [0..9998]
    public static int getTableId(int tbl_idx) {
        // Valid indices are 0..9998; index 0 maps to 1000000.
        if (tbl_idx < 0 || tbl_idx >= 9999)
            throw new IllegalArgumentException("Custom table field index (" + tbl_idx + ") out of range [0 .. 9998]");
        return ((tbl_idx + 1) * TABLE_SPACE);
    }

    public static boolean isTableColumn(int fld_id) {
        int rowCol = 0;
        // A column has a remainder of 1..99 and no row part: 1000001 (table 0, column 0)
        // qualifies, a cell such as 1000101 does not because its remainder is 101. The assignment
        // inside the condition runs only after the first test passes.
        return (fld_id >= TABLE_SPACE
                && ((rowCol = fld_id % TABLE_SPACE) > 0) && (rowCol < 100));
    }

    public int getTableColumnIndex() {
    	// Checks isTableColumn first, so cell ids, which also carry a column part, return -1 here
    	// although the static variant would decode their column.
    	if (!isTableColumn()) return -1;
        return (getId() == null) ? -1 : getTableColumnIndex(getId().intValue());
    }

    public static int getTableColumnIndex(int col_id) {
        // Reads only the last two digits, so it also decodes a cell's column: 3000405 -> 4. Table
        // and row ids have remainder 0 and give -1.
        return (col_id >= TABLE_SPACE) ? ((col_id % 100) - 1) : -1;
    }

    // note: col_idx range is [0..98] to keep row field range clear
    public static int getTableColumnId(int tbl_idx, int col_idx) {
        // Column indices stop at 98 so the column part (index + 1) stays within 1..99 and never
        // reaches the row part at 100.
        if (col_idx < 0 || col_idx >= 99)
            throw new IllegalArgumentException("Custom table column index (" + col_idx + ") out of range [0 .. 98]");
        return getTableId(tbl_idx) + col_idx + 1;
    }

    public static int getTableColumnId(Integer cellId) {
    	// Strips the row part from a cell id: 3000405 has table 2 and column 4, giving 3000005.
    	// Null or non-table ids give -1.
    	int result = -1;
    	if (cellId != null) {
    		int tbl_idx = getTableIndex(cellId.intValue());
    		int col_idx = getTableColumnIndex(cellId.intValue());
    		if (tbl_idx >= 0 && col_idx >= 0)
    			result = getTableColumnId(tbl_idx, col_idx);
    	}
    	return result;
    }

    public boolean isTableColumn() {
        return (getId() != null) ? isTableColumn(getId().intValue()) : false;
    }

    public static boolean isTableRow(int row_id) {
        // A row decodes to a row index but no column index: 1000100 is row 0 of table 0, while
        // 1000000 and 1000001 are not rows.
        return (getTableRowIndex(row_id) >= 0 && getTableColumnIndex(row_id) < 0);
    }

    public static int getTableRowIndex(int row_id) {
        // The strict > makes the first table id 1000000 give -1 at once; otherwise (id %
        // TABLE_SPACE) / 100 - 1, e.g. 3000405 -> 4 - 1 = 3. Column ids have no hundreds part and
        // give -1.
        return (row_id > TABLE_SPACE) ? (((row_id % TABLE_SPACE) / 100) - 1) : -1;
    }

    // note: row_idx range is [0..9998]
    public static int getTableRowId(int tbl_idx, int row_idx) {
        // Row indices stop at 9998, so the row part (index + 1) * 100 stays below TABLE_SPACE, at
        // most 999900.
        if (row_idx < 0 || row_idx >= 9999)
            throw new IllegalArgumentException("Custom table row index (" + row_idx + ") out of range [0 .. 9998]");
        return getTableId(tbl_idx) + (row_idx + 1) * 100;
    }

    public static boolean isTableCell(int cell_id) {
        // Needs both a row and a column part: 3000405 qualifies, 3000400 (a row) and 3000005 (a
        // column) do not.
        return (getTableRowIndex(cell_id) >= 0 && getTableColumnIndex(cell_id) >= 0);
    }

    public boolean isTableCell() {
        return (getId() != null) ? isTableCell(getId().intValue()) : false;
    }

    public static int getTableCellId(int tbl_idx, int row_idx, int col_idx) {
        // Row id plus (col_idx + 1): table 2, row 3, column 4 -> 3000400 + 5 = 3000405; the index
        // checks of getTableRowId and getTableId apply too.
        if (col_idx < 0 || col_idx >= 99)
            throw new IllegalArgumentException("Custom table column index (" + col_idx + ") out of range [0 .. 98]");
        return getTableRowId(tbl_idx, row_idx) + col_idx + 1;
    }

    public Integer getAccessCtrl() {
        return accessCtrl;
    }

    public void setAccessCtrl(Integer accessCtrl) {
        this.accessCtrl = accessCtrl;
    }

    public Collection<? extends AccessPermissionDto> getAccessPermissions() {
        return accessPermissions;
    }

    public void setAccessPermissions(Collection<? extends AccessPermissionDto> accessPermissions) {
        this.accessPermissions = accessPermissions;
    }

    public Integer getSameAccessAsField() {
        // Only under ACL_SAME_AS: returns the field id of the first permission that has one,
        // skipping null entries; any other mode, or no permissions, gives null.
        Integer acl = getAccessCtrl();
        if (acl != null && acl.intValue() == ACL_SAME_AS) {
            Collection<? extends AccessPermissionDto> perms = getAccessPermissions();
            if (perms != null && perms.size() > 0) {
                for (AccessPermissionDto perm : perms) {
                    if (perm != null && perm.getFieldId() != null)
                       return perm.getFieldId();
                }
            }
        }
        return null;
    }

    public void setSameAccessAsField(Integer fieldId) {
        // A non-negative id switches to ACL_SAME_AS with a single ReadOnlyAccessPermissionDto
        // built from it; null or a negative id clears both settings, discarding any earlier
        // permissions.
        if (fieldId != null && fieldId.intValue() >= 0) {
            accessCtrl = Integer.valueOf(ACL_SAME_AS);
            accessPermissions = Collections.singletonList(new ReadOnlyAccessPermissionDto(null, fieldId, 0));
        } else {
            accessCtrl = null;
            accessPermissions = null;
        }
    }

    public Collection<? extends ReferenceFilterDto> getReferenceFilters() {
        return referenceFilters;
    }

    public void setReferenceFilters(Collection<? extends ReferenceFilterDto> references) {
        referenceFilters = references;
    }

    public Integer getReferenceType() {
        // The first filter with a positive type id wins; without one, three built-in ids map to
        // fixed reference types and any other field yields null.
        Collection<? extends ReferenceFilterDto> refFilters = getReferenceFilters();
        if (refFilters != null && refFilters.size() > 0) {
            for (ReferenceFilterDto referenceFilter : refFilters) {
                if (referenceFilter != null && referenceFilter.getTypeId() != null && referenceFilter.getTypeId().intValue() > 0)
                    return referenceFilter.getTypeId();
            }
        }
        if (getId() != null) {
            switch (getId()) {
                case PROJECT_NAME_LABEL_ID:
                    return 2;
                case TRACKER_KEY_NAME_LABEL_ID:
                	return 3;
                case TEMPLATE_LABEL_ID:
                	return 9;
            }
        }
        return null;
    }

    public Set<String> getReferenceQualifiers() {
    	// Collects qualifiers from each filter: its name split at commas, trimmed, blanks dropped,
    	// plus the issue type id of a referenced tracker as text. Names 'a, b' and 'b,,c' give the
    	// sorted set {a, b, c}. Returns null, not an empty set, when nothing is found.
    	Set<String> result = null;
        Collection<? extends ReferenceFilterDto> refFilters = getReferenceFilters();
        if (refFilters != null && refFilters.size() > 0) {
            for (ReferenceFilterDto referenceFilter : refFilters) {
                if (referenceFilter != null) {
                    if (StringUtils.isNotBlank(referenceFilter.getName())) {
                        StringTokenizer parser = new StringTokenizer(referenceFilter.getName(), ",");
                        while (parser.hasMoreTokens()) {
                            String qualifier = StringUtils.trimToNull(parser.nextToken());
                            if (qualifier != null) {
                            	if (result == null) result = new TreeSet<String>();
                                result.add(qualifier);
                            }
                        }
                    }
                    if (referenceFilter.getReference() != null
                    		&& referenceFilter.getReference().getDto() instanceof TrackerDto) {
	                    Integer type = ((TrackerDto)referenceFilter.getReference().getDto()).getIssueTypeId();
	                    if (type != null) {
                        	if (result == null) result = new TreeSet<String>();
	                    	result.add(type.toString());
	                    }
                    }
                }
            }
        }
        return result;
    }

    public Integer getMemberType() {
    	// Only user-reference fields have a member type. Foreign keys take USER (2); otherwise the
    	// stored flags are used, and when none are stored a multi-select field defaults to
    	// ROLE|GROUP|USER (14) and a single-select one to USER.
    	Integer memberType = null;
    	if (isUserReferenceField()) {
    		if ((memberType = (isForeignKey()) ? Integer.valueOf(MEMBER_TYPE_USER) : getFlags()) == null) {
    			if (Boolean.TRUE.equals(getMultipleSelection())) {
    				memberType = (MEMBER_TYPE_ROLE | MEMBER_TYPE_GROUP | MEMBER_TYPE_USER);
    			} else {
    				memberType = Integer.valueOf(MEMBER_TYPE_USER);
    			}
        	}
    	}
    	return memberType;
    }

    public void setMemberType(Integer memberType) {
    	// Non-member fields get null, which clears any flags they held, since member types and
    	// choice feature bits share the flags field.
    	setFlags(isMemberChoice() ? memberType : null);
    }

    public boolean allowsMemberType(int memberType) {
        // Every requested bit must be allowed: allowed 14 admits GROUP (4) since 14 & 4 = 4. A
        // request for USER alone also passes when the MEMBER_2_MAN_RULE bit is set: with allowed
        // 1, 1 & 2 = 0 but the rule bit admits users. Zero or negative requests return false.
        if (memberType > 0) {
        	Integer allowedTypes = getMemberType();
            return allowedTypes != null && (((allowedTypes.intValue() & memberType) == memberType)
            							    || memberType == MEMBER_TYPE_USER && (allowedTypes.intValue() & MEMBER_2_MAN_RULE) == MEMBER_2_MAN_RULE);
        }
        return false;
    }

    public List<TrackerLayoutLabelDto> getTableColumns() {
        return tableColumns;
    }

    public TrackerLayoutLabelDto getTableColumn(Object idOrName) {
        // Integer keys match column ids; any other key is compared by its string form against the
        // column label, ignoring case. Returns the first match or null.
        List<TrackerLayoutLabelDto> columns = getTableColumns();
        if (columns != null && columns.size() > 0 && idOrName != null) {
            for (TrackerLayoutLabelDto column : columns) {
            	if (idOrName instanceof Integer) {
            		if (idOrName.equals(column.getId()))
            			return column;
            	} else {
            		if (IdentifiableDto.compareStringIgnoreCase(idOrName.toString(), column.getLabel()) == 0)
            			return column;
            	}
            }
        }
        return null;
    }

    public void setTableColumns(List<TrackerLayoutLabelDto> tableColumns) {
        this.tableColumns = tableColumns;
    }

    public Boolean getMultipleSelection() {
        return multipleSelection;
    }

    public void setMultipleSelection(Boolean multipleSelection) {
        this.multipleSelection = multipleSelection;
    }

    // List control's maximum selection size, WikiTextArea's text size
    public Number getSelectionSize() {
        return selectionSize;
    }

    public void setSelectionSize(Number selectionSize) {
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
        // The property name comes from TrackerItemPropertyLabelIdTranslator; getSortProperty
        // handles a null result.
        return TrackerItemPropertyLabelIdTranslator.getInstance().getProperty(getId());
    }

    public String getSortProperty() {
    	// Listed fields sort by their plain property; any other field with a property sorts by
    	// 'sort' plus the capitalized name, so a property 'name' would become 'sortName'. A null
    	// id or property is returned unchanged.
    	String property = getProperty();
    	if (getId() != null && property != null) {
    		switch (getId().intValue()) {
    			// these fields are sorted by their plain property
    			case ACCRUED_H_LABEL_ID:
    			case ESTIMATED_H_LABEL_ID:
    			case SPENT_H_LABEL_ID:
    			case COMMENTS_LABEL_ID:
    			case ATTACHMENTS_LABEL_ID:
    			case FLAGS_LABEL_ID:
    			case REVISION_LABEL_ID:
    			case REFERRING_ISSUES_ID:
    			case DESCRIPTION_LABEL_ID:
    			case TRACKER_KEY_NAME_LABEL_ID:
    			case DESCRIPTION_FORMAT_ID:
    				break;
    			// other fields are sorted by their sortable property
    			default:
    				property = "sort" + StringUtils.capitalize(property);
    				break;
    		}
    	}
    	return property;
    }

	public static Class<?> getValueClass(int type) {
		// CHOICE and REFERENCE hold lists; PRINCIPAL, the other string types and any unknown
		// constant use String.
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
			case TEXT:
			case WIKITEXT:
			case PRINCIPAL:
			case LANGUAGE:
			case COUNTRY:
			case COLOR:
			case URL:
				return String.class;
		}
		return String.class;
	}

	public Class<?> getValueClass() {
		// Foreign keys hold one named object; choice, table and column fields hold lists whatever
		// their input type; all others follow the class for getInputType().
		if (isForeignKey()) {
			return NamedDto.class;
		} else if (!isChoiceField() && !isTable() && !isTableColumn()) {
			return getValueClass(getInputType());
		} else {
			return List.class;
		}
	}
	public String getHeaderStyleClass() {
	    // Header CSS class; the key-name and flags fields are special-cased, integers, decimals
	    // and booleans share 'numberData', and a null id gives null.
	    String styleClass = null;
	    if (getId() != null) {
    		switch (getId().intValue()) {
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
							break;
		    		}
		    		break;
	    		}
    	}
	    return styleClass;
	}

	public String getStyleClass() {
	    // Body-cell counterpart of getHeaderStyleClass with more special cases; its fallback for
	    // non-numeric, non-date types is 'textDataWrap' rather than 'textData'.
	    String styleClass = null;
	    if (getId() != null) {
    		switch (getId().intValue()) {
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
				case CHILDREN_LABEL_ID:
					styleClass = "children";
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

    public void setTracker(TrackerDto tracker) {
        this.tracker = tracker;
    }

    public Integer getTrackerId() {
    	return (tracker != null) ? tracker.getId() : null;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        // Blank formulas become null; compiledFormula is held separately and is not updated here.
        this.formula = StringUtils.trimToNull(formula);
	}

	public CompiledFormula getCompiledFormula() {
		return compiledFormula;
	}

	public void setCompiledFormula(CompiledFormula compiledFormula) {
		this.compiledFormula = compiledFormula;
	}

	public Boolean getPropagateSuspected() {
		return propagateSuspected;
	}

	public void setPropagateSuspected(Boolean propagateSuspected) {
		this.propagateSuspected = propagateSuspected;
	}

	public DefaultReferenceVersionType getDefaultReferenceVersionType() {
		return this.defaultReferenceVersionType;
	}

	public void setDefaultReferenceVersionType(DefaultReferenceVersionType defaultReferenceVersionType) {
		this.defaultReferenceVersionType = defaultReferenceVersionType;
	}

	public Boolean getReversedSuspect() {
		return reversedSuspect;
	}

	public void setReversedSuspect(Boolean reversedSuspected) {
		this.reversedSuspect = reversedSuspected;
	}

	public Boolean getBidirectionalSuspect() {
		return bidirectionalSuspect;
	}

	public void setBidirectionalSuspect(Boolean bidirectionalSuspect) {
		this.bidirectionalSuspect = bidirectionalSuspect;
	}

	public Boolean getOmitSuspectedChange() {
		return omitSuspectedChange;
	}

	public void setOmitSuspectedChange(Boolean omitSuspectedChange) {
		this.omitSuspectedChange = omitSuspectedChange;
	}

	public Boolean getPropagateDependencies() {
		return propagateDependencies;
	}

	public void setPropagateDependencies(Boolean propagateDependencies) {
		this.propagateDependencies = propagateDependencies;
	}

	public boolean isCompatible(TrackerLayoutLabelDto field) {
		// Whether values of one field can go into another. When this field's id is in
		// notMapableFields, only the same id matches; otherwise both must agree on table, column,
		// effective type and choice-ness, so two DATE custom fields 10001 and 10002 match.
		return (getId() != null) && (field != null) && (field.getId() != null)  && (notMapableFields.contains(getId())
				? getId().equals(field.getId())
				: ((field.isTable() == isTable())
					&& (field.isTableColumn() == isTableColumn())
	    			&& (field.getInputType() == getInputType())
	    			&& (field.isChoiceField() == isChoiceField())));
	}

	public Integer getDependsOn() {
		// Returns cols as the dependency setting for priority, configurable reference,
		// member-choice, country, language and boolean fields, and null for all others.
		return (((getId() != null && getId().intValue() == PRIORITY_LABEL_ID ) ||
				 (isReferenceFieldConfigurationAllowed()) ||
				 isMemberChoice()) ||
				isCountryField() ||
				isLanguageField() ||
				isBooleanField())
		       ? getCols() : null;
    }

	public static Object getValue(TrackerItemDto item, int fieldId) {
       	// Reads a value from an item by id: built-ins by property, then choice ids, custom ids and
       	// table ids, whose row and column parts select a cell, row, column or whole table. 3000405
       	// reads cell (2, 3, 4); 3000005 reads column 4 of table 2. A null item, unknown id or
       	// REFERRING_ISSUES_ID gives null, and nothing is decoded here.
       	if (item != null) {
        	int idx;

        	switch (fieldId) {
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
        		case ASSIGNED_AT_LABEL_ID:
            		return  item.getAssignedAt();

        		case SUBMITTED_BY_LABEL_ID:
        			return item.getSubmitter();

        		case ASSIGNED_TO_LABEL_ID:
        			return item.getAssignedTo();

        		case STATUS_LABEL_ID:
					return item.getStatus();

        		case START_DATE_LABEL_ID:
            		return item.getStartDate();

        		case END_DATE_LABEL_ID:
            		return item.getEndDate();

        		case ESTIMATED_H_LABEL_ID:
            		return item.getEstimatedMillis();

        		case SPENT_H_LABEL_ID:
            		return item.getSpentMillis();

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

        		case SUBJECT_LABEL_ID:
            		return item.getSubjects();

        		case ACCRUED_H_LABEL_ID:
        			return item.getAccruedMillis();

        		case STORY_POINTS_LABEL_ID:
        			return item.getStoryPoints();

        		case TEAM_LABEL_ID:
            		return item.getTeams();

        		case MILESTONES_LABEL_ID:
            		return  item.getMilestones();

        		case VERSION_LABEL_ID:
            		return  item.getVersions();

        		case SUPERVISOR_LABEL_ID:
            		return item.getSupervisors();

        		case RELEASE_METHOD_LABEL_ID:
        			return  item.getReleaseMethod();

        		case BRANCH_ORIGINAL_ITEM_LABEL_ID:
        			return  item.getBranchOriginalItem();

        		case BRANCH_MASTER_ITEM_LABEL_ID:
        			return  item.getBranchMasterItem();

        		case BRANCH_MERGE_CHAIN_LABEL_ID:
        			return  item.getBranchMergeChain();

        		case MERGE_INFORMATION_LABEL_ID:
        			return  item.getMergeInformation();

            	case PROJECT_NAME_LABEL_ID:
                	return item.getProject();

            	case TRACKER_KEY_NAME_LABEL_ID:
            		return (item.getTracker() != null) ? item.getTracker().getKeyName() : null;

            	case REVISION_LABEL_ID:
            		return item.getVersion();

            	case MODIFIED_AT_LABEL_ID:
            		return item.getModifiedAt();

            	case MODIFIED_BY_LABEL_ID:
            		return item.getModifier();

            	case PARENT_LABEL_ID:
            		return item.getParent();

            	case REFERERS_LABEL_ID:
            		return item.getReferers();

            	case CHILDREN_LABEL_ID:
            		return item.getChildren();

            	case DESCRIPTION_LABEL_ID:
            		return item.getDescription();

            	case CLOSED_AT_LABEL_ID:
            		return item.getClosedAt();

            	case TEMPLATE_LABEL_ID:
            		return item.getTemplate();

            	case DESCRIPTION_FORMAT_ID:
            		return item.getDescriptionFormat();

            	case FLAGS_LABEL_ID:
            		return item.getFlags();

            	case ATTACHMENTS_LABEL_ID:
            	// Comments and attachments are both read from the attachments list.
            	case COMMENTS_LABEL_ID:
            		return item.getAttachments();

            	// pseudo field without a stored value
            	case REFERRING_ISSUES_ID:
            		break;

    			default:
            		// The choice, custom and table ranges do not overlap, and getTableIndex gives
            		// -1 below TABLE_SPACE, so ids 20000..999999 end at the break with null.
            		if ((idx = getChoiceFieldIndex(fieldId)) != -1) {
            			return item.getChoiceList(idx);
            		} else if (isUserDefined(fieldId)) {
            			return item.getCustomField(getCustomFieldIndex(fieldId));
            		} else if ((idx = getTableIndex(fieldId)) != -1) {
                    	int row = getTableRowIndex(fieldId);
                    	int col = getTableColumnIndex(fieldId);
            			if (row >= 0) {
                        	if (col >= 0) {
                        		return item.getTableCell(idx, row, col);
                        	} else {
                        		return item.getTableRow(idx, row);
                        	}
                    	} else if (col >= 0) {
                    		return item.getTableColumn(idx, col);
                    	} else {
                    		return item.getTable(idx);
                    	}
            		}
            		break;
        	}
		}
        return null;
	}

	public static void setValue(TrackerItemDto item, int fieldId, Object value) {
       	// Writes a value by id, mirroring the static getValue; a null item does nothing. Values
       	// are cast to each setter's type, so a mismatched value throws ClassCastException.
       	// SPENT_ESTIMATED_H, REFERRING_ISSUES and unknown ids are ignored, and custom fields and
       	// table cells are stored as text via encodeString.
       	if (item != null) {
        	int idx;

        	switch (fieldId) {
				case ID_LABEL_ID:
					item.setId((Integer)value);
					break;

				case TYPE_LABEL_ID:
					item.setTracker((TrackerDto)value);
					break;

        		case PRIORITY_LABEL_ID:
            		item.setNamedPriority((NamedDto)value);
            		break;

            	case NAME_LABEL_ID:
            		item.setName(value != null ? value.toString() : null);
            		break;

            	case SUBMITTED_AT_LABEL_ID:
            	    item.setSubmittedAt((Date)value);
            		break;

            	case ASSIGNED_AT_LABEL_ID:
            		item.setAssignedAt((Date)value);
            		break;

            	case SUBMITTED_BY_LABEL_ID:
            	    item.setSubmitter((UserDto)value);
            		break;

            	case ASSIGNED_TO_LABEL_ID:
            		item.setAssignedTo((List)value);
            		break;

            	case STATUS_LABEL_ID:
            		item.setStatus((NamedDto)value);
            		break;

        		case START_DATE_LABEL_ID:
            	    item.setStartDate((Date)value);
            		break;

            	case END_DATE_LABEL_ID:
            	    item.setEndDate((Date)value);
            		break;

				case ESTIMATED_H_LABEL_ID:
					item.setEstimatedMillis((Long)value);
					break;

        		case SPENT_H_LABEL_ID:
            		item.setSpentMillis((Long)value);
            		break;

        		case SPENT_ESTIMATED_H_LABEL_ID: // read only
            		break;

        		case CATEGORY_LABEL_ID:
            		item.setCategories((List)value);
            		break;

            	case SEVERITY_LABEL_ID:
            		item.setSeverities((List)value);
            		break;

            	case RESOLUTION_LABEL_ID:
            		item.setResolutions((List)value);
            		break;

        		case PLATFORM_LABEL_ID:
            		item.setPlatforms((List)value);
            		break;

            	case SUBJECT_LABEL_ID:
            		item.setSubjects((List)value);
            		break;

        		case ACCRUED_H_LABEL_ID:
        			item.setAccruedMillis((Long)value);
        			break;

        		case STORY_POINTS_LABEL_ID:
        			item.setStoryPoints((Integer)value);
        			break;

        		case TEAM_LABEL_ID:
            		item.setTeams((List)value);
            		break;

        		case MILESTONES_LABEL_ID:
            		item.setMilestones((List)value);
            		break;

        		case VERSION_LABEL_ID:
            		item.setVersions((List)value);
            		break;

        		case SUPERVISOR_LABEL_ID:
            		item.setSupervisors((List)value);
            		break;

        		case RELEASE_METHOD_LABEL_ID:
            		item.setReleaseMethod((NamedDto)value);
            		break;

        		case BRANCH_ORIGINAL_ITEM_LABEL_ID:
        			// Branch references accept either one reference or a collection, of which only
        			// the first element is kept.
        			item.setBranchOriginalItem((TrackerItemReferenceWrapperDto) getSingleRefFieldValue(value));
        			break;

        		case BRANCH_MASTER_ITEM_LABEL_ID:
        			item.setBranchMasterItem((TrackerItemReferenceWrapperDto) getSingleRefFieldValue(value));
        			break;

        		case BRANCH_MERGE_CHAIN_LABEL_ID:
        			item.setBranchMergeChain((List<NamedMergeInformationEntryDto>)value);
        			break;
				case MERGE_INFORMATION_LABEL_ID:
					item.setMergeInformation((List<NamedMergeInformationEntryDto>)value);
					break;

            	case MODIFIED_AT_LABEL_ID:
            	    item.setModifiedAt((Date)value);
            		break;

            	case MODIFIED_BY_LABEL_ID:
            	    item.setModifier((UserDto)value);
            		break;

            	case PARENT_LABEL_ID:
            		item.setParent((IdentifiableDto)value);
            		break;

            	case REFERERS_LABEL_ID:
            		item.setReferers((List)value);
            		break;

            	case CHILDREN_LABEL_ID:
            		item.setChildren((List)value);
            		break;

            	case DESCRIPTION_LABEL_ID:
            		item.setDescription(value != null ? value.toString() : null);
            		break;

            	case CLOSED_AT_LABEL_ID:
            		item.setClosedAt((Date)value);
            		break;

            	case TEMPLATE_LABEL_ID:
            		item.setTemplate((IdentifiableDto)value);
            		break;

            	case DESCRIPTION_FORMAT_ID:
            		item.setDescriptionFormat(value != null ? value.toString() : null);
            		break;

            	case FLAGS_LABEL_ID:
            		item.setFlags(((Number)value).intValue());
            		break;

            	case REVISION_LABEL_ID:
            		item.setVersion((Integer)value);
            		break;

					case ATTACHMENTS_LABEL_ID:
            	case COMMENTS_LABEL_ID:
						item.setAttachments((List)value);
						break;

            	// pseudo field without a stored value
            	case REFERRING_ISSUES_ID:
            		break;

    			default:
            		if ((idx = getChoiceFieldIndex(fieldId)) != -1) {
            			item.setChoiceList(idx, (List)value);
            		} else if (isUserDefined(fieldId)) {
            			item.setCustomField(getCustomFieldIndex(fieldId), encodeString(value));
            		} else if ((idx = getTableIndex(fieldId)) != -1) {
                    	int row = getTableRowIndex(fieldId);
                    	int col = getTableColumnIndex(fieldId);
            			if (row >= 0) {
                        	if (col >= 0) {
                        		item.setTableCell(idx, row, col, encodeString(value));
                        	} else {
                        		// Rows are written as the map given, without encoding.
                        		item.setTableRow(idx, row, (Map)value);
                        	}
                    	} else if (col >= 0) {
                    		// Whole columns are stored as encoded text; a null or empty list
                    		// becomes an empty list, not null.
                    		List<String> strval = Collections.<String>emptyList();
                    		List<?> values = (List)value;
                    		if (values != null && values.size() > 0) {
                    			strval = new ArrayList<String>(values.size());
                    			for (Object valobj : values) {
                    				strval.add(encodeString(valobj));
                    			}
                    		}
                    		item.setTableColumn(idx, col, strval);
                    	} else {
                    		item.setTable(idx, (List)value);
                    	}
            		}
            		break;
        	}
		}
	}

	private static Object getSingleRefFieldValue(Object value) {
		// Non-collections pass through; a non-empty collection yields its first element; null or
		// empty input yields null.
		if (value == null) {
			return null;
		}

		if (value instanceof Collection<?>) {
			@SuppressWarnings("unchecked")
			final Collection<TrackerItemReferenceWrapperDto> valueCollection = (Collection<TrackerItemReferenceWrapperDto>) value;
			if (!valueCollection.isEmpty()) {
				return valueCollection.iterator().next();
			} else {
				return null;
			}
		} else {
			return value;
		}
	}

    public static String encodeString(Object value) {
        // Dates become 'yyyy-MM-dd HH:mm:ss' in GMT through this thread's formatter; other values
        // use toString and null stays null. decodeString reverses this for typed fields.
        return (value instanceof Date)
        		? TrackerLayoutLabelDto.getGMTDateTimeFormat().format((Date)value)

                : ((value != null) ? value.toString() : null);
    }

	public static Comparable decodeString(UserDto user, String strval, int valueType) throws ParseException {
		// Dates are parsed in the user's time zone where the text form allows it.
		return decodeString(user, strval, valueType, false);
	}

	public static Comparable decodeString(UserDto user, String strval, int valueType, boolean skipTimeZoneSetting) throws ParseException {
	    // value starts as the untrimmed input, so blank or null text is returned as given, and
	    // types without a case below, such as TEXT, WIKITEXT or CHOICE, return the original text
	    // unconverted and untrimmed.
	    Comparable value = strval;
	    if ((strval = StringUtils.trimToNull(strval)) != null) {
	        switch (valueType) {
				// Fractions are truncated by intValue, so '59.9' gives 59; non-numeric text throws
				// NumberFormatException.
				case INTEGER:
					value = Double.valueOf(strval).intValue(); // Double.valueOf also accepts values like "59.0"
					break;

				case DECIMAL:
					value = Double.valueOf(strval);
					break;

				case DATE:
		            // Here the text must be minute-precision GMT, 'yyyy-MM-dd HH:mm'; ':00'
		            // supplies the seconds the pattern expects.
		            if (skipTimeZoneSetting) {
		                value = TrackerLayoutLabelDto.getGMTDateTimeFormat().parse(strval + ":00");
		            } else {
						// A named DateChoice is tried first and resolved in the user's zone.
						// Otherwise length picks the pattern: over 16 characters is parsed with
						// seconds, 11 to 16 gets ':00' appended, 10 or fewer is parsed as a date
						// at GMT midnight. The two date-time cases use the user's zone when a user
						// is given, else GMT.
						DateChoice choice = DateChoice.findDefinition(strval);
						if (choice != null) {
							value = choice.getDate(user != null ? user.getTimeZone() : null);
						} else if (strval.length() > 16) {
		                	DateFormat dateFormat = TrackerLayoutLabelDto.getGMTDateTimeFormat();
	                        if (user != null) {
	                            // parse in the time zone of the user
	                        	dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                        	dateFormat.setTimeZone(user.getTimeZone());
	                        }
	                    	value = dateFormat.parse(strval);
		                } else if (strval.length() > 10) {
		                	DateFormat dateFormat = TrackerLayoutLabelDto.getGMTDateTimeFormat();
	                        if (user != null) {
	                            // parse in the time zone of the user
	                        	dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	                        	dateFormat.setTimeZone(user.getTimeZone());
	                        }
	                    	value = dateFormat.parse(strval + ":00");
		                } else synchronized (TrackerLayoutLabelDto.GMTDateFormat) {
		                    value = TrackerLayoutLabelDto.GMTDateFormat.parse(strval);
		                }
		            }
					break;

				case BOOLEAN:
					// Only 'true', in any letter case, gives TRUE; all other text gives FALSE.
					value = Boolean.valueOf(strval);
					break;

				case DURATION:
				    // A dot after the first character marks a decimal: below 60000 it counts as
				    // hours and becomes milliseconds ('1.5' -> 5400000); 60000 or more is taken as
				    // milliseconds and only rounded. Text without such a dot is parsed as whole
				    // milliseconds.
				    if (strval.indexOf('.') > 0) {
				        double oldHours = Double.parseDouble(strval);
				        if (oldHours < 60000) {
                   	    	// small decimal values are taken as hours and converted to milliseconds
                        	value = new Long(Math.round(oldHours * 3.6E06));
				        } else {
                        	value = new Long(Math.round(oldHours));
				        }
					} else {
	                    value = Long.valueOf(strval);
					}
					break;
			}
		}
		return value;
	}

	public Object getValue(TrackerItemDto item) {
		// A compiled formula takes precedence; table fields are decoded by column type; every
		// other field reads the stored value and decodes text to its input type.
		Object value = null;
		CompiledFormula computed = getCompiledFormula();
		if (computed != null) {
			// Keyed by item id and field id, with 0 used when there is no item; if the key is
			// already present, the formula asked for its own value on this thread, which is
			// reported as StackOverflowError instead of recursing.
			ReferenceDto itemFieldRef = new ReferenceDto(item != null ? item.getId() : Integer.valueOf(0), getId());
			Set<ReferenceDto> activeFormulas = ActiveFormulas.get();
			if (!activeFormulas.add(itemFieldRef)) {
				throw new StackOverflowError("Computed " + this + " value of "
											 + item + " is requested recurrently from within field value formula !");
			}
			try {
				value = computed.getValue(item);
			} finally {
				// Removing in finally keeps the set accurate when the formula throws, so later
				// evaluations on this thread are not flagged wrongly.
				activeFormulas.remove(itemFieldRef);
			}
		} else if (isTable()) {
			List<TrackerLayoutLabelDto> columns = getTableColumns();
			if (item != null && columns != null && columns.size() > 0) {
				// Each stored row maps column index to text, decoded by that column's input type;
				// missing cells stay null, null rows are dropped, and a cell that fails to decode
				// is left null. With no item or no columns the result is null; with no rows it is
				// an empty list.
				List<Map<Integer,String>> tableRows = item.getTable(getTableIndex(getId().intValue()));
				if (tableRows != null && tableRows.size() > 0) {
					List<Object[]> result = new ArrayList<Object[]>(tableRows.size());
					for (Map<Integer,String> tableRow : tableRows) {
						Object[] resultRow = new Object[columns.size()];
						if (tableRow != null) {
							for (int colIdx = 0; colIdx < columns.size(); colIdx++) {
								String colVal = tableRow.get(colIdx);
								try {
									resultRow[colIdx] = decodeString(null, colVal, columns.get(colIdx).getInputType());
								} catch (Throwable e) {
									// undecodable cell values are left empty
								}
							}
							result.add(resultRow);
						}
					}
					value = result;
				} else { // return an empty collection
					value = Collections.EMPTY_LIST;
				}
			}
		} else if (getId() != null) {
			value = getValue(item, getId().intValue());
			// Stored text, as for custom fields, is decoded to the input type; undecodable text
			// yields null rather than an exception.
			if (value instanceof String) {
				try {
					value = decodeString(null, (String)value, getInputType());
				} catch (Throwable ex) {
					value = null;
				}
			}
		}
		return value;
	}



	public void setValue(TrackerItemDto item, Object value) throws ParseException {
		// Inverse of getValue(item), without formula handling. Table values are lists of Object[]
		// rows, each turned into a map from column index to text, dates in GMT, null cells
		// omitted; null or empty arrays are skipped, and a null or empty list stores null. Other
		// fields decode string input first, so ParseException reaches the caller here.
		if (getId() != null && item != null) {
			if (isTable()) {
				List<Object[]> values = (List<Object[]>)value;
				List<Map<Integer, String>> tableRows = null;
				if (values != null && values.size() > 0) {
					List<TrackerLayoutLabelDto> columns = getTableColumns();
					tableRows = new ArrayList<Map<Integer,String>>(values.size());
					for (Object[] colVals : values) {
						if (colVals != null && colVals.length > 0) {
							int colCnt = Math.min(colVals.length, columns.size()); // ignores values beyond the defined columns
							Map<Integer, String> tableRow = new TreeMap<Integer, String>();
							for (int colIdx = 0; colIdx < colCnt; colIdx++) {
								if (colVals[colIdx] instanceof Date) {
									tableRow.put(colIdx, TrackerLayoutLabelDto.getGMTDateTimeFormat().format((Date)colVals[colIdx]));
								} else if (colVals[colIdx] != null) {
									tableRow.put(colIdx, colVals[colIdx].toString());
								}
							}
							tableRows.add(tableRow);
						}
					}
				}
				item.setTable(getTableIndex(getId().intValue()), tableRows);
			} else {
				if (value instanceof String) {
					value = decodeString(null, (String)value, getInputType());
				}
				setValue(item, getId().intValue(), value);
			}
		}
	}

	// Orders fields by offset through IdentifiableDto.compareInteger.
	public static class OffsetComparator implements Comparator<TrackerLayoutLabelDto> {

    	@Override
    	public int compare(TrackerLayoutLabelDto fld1, TrackerLayoutLabelDto fld2) {
    		return IdentifiableDto.compareInteger(fld1.getOffset(), fld2.getOffset());
    	}
    }

	// Returns the first non-null set itself, with later sets' elements added into it, so that set
	// is modified; with no sets, or only null ones, the result is null.
	public static final <T> Set<T> join(Set<T>... sets) {
    	Set<T> result = null;
    	if (sets != null && sets.length > 0) {
    		for (Set<T> set : sets) {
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

    private static final Map<Integer, Integer> buildChoiceFieldFlags() {
    	// Each entry ORs the TrackerItemDto.Flag bits the field may carry; the map is wrapped
    	// unmodifiable, so it cannot change after class initialization.
    	Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>(4);
    	map.put(TrackerLayoutLabelDto.STATUS_LABEL_ID,     TrackerItemDto.Flag.InProgress.bit() | TrackerItemDto.Flag.Resolved.bit() | TrackerItemDto.Flag.Closed.bit());
    	map.put(TrackerLayoutLabelDto.RESOLUTION_LABEL_ID, TrackerItemDto.Flag.Successful.bit());
    	map.put(TrackerLayoutLabelDto.CATEGORY_LABEL_ID,   TrackerItemDto.Flag.Folder.bit() | TrackerItemDto.Flag.Information.bit());
    	return Collections.unmodifiableMap(map);
    }
    
    /**
     * Enable/Disable feature bits for choice fields.
     * @see com.oblavel.codebeamer.persistence.dto.TrackerItemDto.Flag
     */
	public Integer getFlags() {
        return flags;
    }

    public void setFlags(Integer flags) {
        this.flags = flags;
    }

    public boolean checkFlags(int bits) {
    	// True only when every requested bit is set: flags 6 with bits 2 gives true, with bits 3
    	// false since 6 & 3 = 2. Zero or negative bits, or no flags, give false.
    	if (bits > 0) {
	    	final Integer bitmask = getFlags();
	    	return (bitmask == null) ? false : ((bitmask.intValue() & bits) == bits);
    	}
    	return false;
    }

	/**
     * Whether the field supposed to be listed.
     */
	public Boolean getListable() {
		return listable;
	}

	public void setListable(Boolean listable) {
		this.listable = listable;
	}

	public String getFilter() {
		return filter;
	}

	public void setFilter(final String filter) {
		this.filter = filter;
	}

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        // Blank titles are stored as null.
        this.title = StringUtils.trimToNull(title);
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String value) {
		// Limits are kept as trimmed text, with blank stored as null.
		this.maxValue = StringUtils.trimToNull(value);
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String value) {
		this.minValue = StringUtils.trimToNull(value);
	}

	public Boolean getRequired() {
		return required;
	}

	public void setRequired(Boolean value) {
		this.required = value;
	}

	public Boolean getHidden() {
		return hidden;
	}

	public void setHidden(Boolean hidden) {
		this.hidden = hidden;
	}

	/**
     * The number of the rows.
     */
	public Integer getRows() {
		return rows;
	}

	public void setRows(Integer rows) {
		this.rows = rows;
	}

	public Boolean getBreakRow() {
		return breakRow;
	}
	public void setBreakRow(Boolean value) {
		this.breakRow = value;
	}

    public Integer getCols() {
		return cols;
	}

	public void setCols(Integer cols) {
		this.cols = cols;
	}

	public Integer getColspan() {
		return colspan;
	}

	public void setColspan(Integer colspan) {
		this.colspan = colspan;
	}

	public String getLabel() {
		// The label is the inherited name; getLabel and setLabel are aliases for getName and
		// setName.
		return getName();
	}

	public void setLabel(String label) {
		setName(label);
	}

	public TrackerLayoutLabelDto(int id) {
        // Only the project and key-name fields receive a default label; other ids start without
        // one.
        super(id, null, null, null);
        switch (id) {
			case PROJECT_NAME_LABEL_ID:
				setLabel("Project");
				break;

			case TRACKER_KEY_NAME_LABEL_ID:
				setLabel("Key");
				break;
		}
    }

    public TrackerLayoutLabelDto(final int id, final String label) {
    	super(id, null, null, null);
    	this.setLabel(label);
    }
    
    public TrackerLayoutLabelDto(final int id, final String label, final int type) {
    	this(id, label);
    	// Goes through setInputType, so TEXT, a type equal to the id's default, or REFERENCE is
    	// normalized as described there.
    	this.setInputType(type);
    }

    public TrackerLayoutLabelDto(TrackerDto tracker, int id) {
        this(id);
        this.tracker = tracker;
    }

    public Boolean getOmitMerge() {
        return omitMerge;
    }

    public void setOmitMerge(Boolean omitMerge) {
        this.omitMerge = omitMerge;
    }

    public TrackerLayoutLabelDto(TrackerLayoutLabelDto field) {
        this(field, null);
    }

    public TrackerLayoutLabelDto(TrackerLayoutLabelDto field, Map<String, Object> attributes) {
        // Copies settings by reference: the table column list, access permissions, reference
        // filters, tracker and compiled formula are shared with the source. inputType is read via
        // getValueType so an unset type stays unset instead of being fixed to the derived one. A
        // null source leaves all fields unset.
        super(field, attributes);
        if (field != null) {
            adminInfo = field.getAdminInfo();
            tableColumns = field.getTableColumns();
            accessCtrl = field.getAccessCtrl();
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
            hidden = field.getHidden();
            propagateSuspected = field.getPropagateSuspected();
            reversedSuspect = field.getReversedSuspect();
            bidirectionalSuspect = field.getBidirectionalSuspect();
            propagateDependencies = field.getPropagateDependencies();
			defaultReferenceVersionType = field.getDefaultReferenceVersionType();
            omitSuspectedChange = field.getOmitSuspectedChange();
			omitMerge = field.getOmitMerge();
        }
    }

    @Override
    public TrackerLayoutLabelDto clone() {
        // Table columns are cloned one by one into a new list so the copy's columns can change
        // independently; null entries stay null. All other fields are as super.clone() leaves
        // them.
        TrackerLayoutLabelDto copy = (TrackerLayoutLabelDto)super.clone();
        List<TrackerLayoutLabelDto> columns = getTableColumns();
        if (columns != null && columns.size() > 0) {
        	List<TrackerLayoutLabelDto> copyColumns = new ArrayList<TrackerLayoutLabelDto>(columns.size());
        	for (TrackerLayoutLabelDto column : columns) {
        		copyColumns.add((column != null) ? column.clone() : column);
        	}
        	copy.tableColumns = copyColumns;
        }
        return copy;
    }

    public ArtifactDto getAdminInfo() {
        return adminInfo;
    }

    public void setAdminInfo(ArtifactDto adminInfo) {
        this.adminInfo = adminInfo;
    }

    @Override
    public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		} else if (obj instanceof TrackerLayoutLabelDto) {
			// Other instances are compared by the inherited static equals(a, b); objects of other
			// types are never equal.
			return equals(this, (TrackerLayoutLabelDto)obj);
		}
  		return false;
    }

    @Override
    public String toString() {
        String lbl = getLabel();
        // Label and id, e.g. 'Status [7]'; a null label gives ' [7]'.
        return ((lbl == null) ? "" : lbl) + " [" + getId() + ']';
    }

    // "<BR>" becomes a space; "&nbsp;" also becomes a space unless a "<BR>" was replaced, in which
    // case it is removed to avoid doubled spaces.
    public String getLabelWithoutBR() {
        String lbl = getLabel();
        if (lbl == null) return "";
        // A replaced '<BR>' always shortens the text, since four characters become one, so the
        // length check tells whether any occurred: 'Due<BR>date' -> 'Due date', 'A<BR>B&nbsp;C' ->
        // 'A BC'.
        int oldLength = lbl.length();
        lbl = StringUtils.replace(lbl, "<BR>", " ");
        String replaceWith = (oldLength == lbl.length()) ? " " : "";
        lbl = StringUtils.replace(lbl, "&nbsp;", replaceWith);
        return lbl;
    }

	// Compiled formulas implement this; getValue(item) calls it inside the recursion guard.
	@SuppressWarnings( "PMD.ClassNamingConventions" )
	public interface CompiledFormula extends TrackerItemCompiledExpression<Object> {

		Object getValue(TrackerItemDto item);
	}
}
