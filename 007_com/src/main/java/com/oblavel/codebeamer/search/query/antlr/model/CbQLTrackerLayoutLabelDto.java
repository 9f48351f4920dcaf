package com.oblavel.codebeamer.search.query.antlr.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.Collection;

/**
 * Data Transfer Object that uses the {@link TrackerLayoutLabelDto} (which is a field of a tracker) and extends it
 * by new attributes.
 *
 * @see TrackerLayoutLabelDto
 */

@JsonIgnoreProperties(ignoreUnknown=true, value = {"tracker", "accessPermissions","referenceFilters", "adminInfo", "tableColumns", "tableColumn",
        "referenceFieldConfigurationAllowed", "choiceFieldFlags", "table", "compiledFormula"})
public class CbQLTrackerLayoutLabelDto extends TrackerLayoutLabelDto {

    /**
     * CBQL attribute name. The name by CBQL for tracker layout label (field).
     */
    private String cbQLAttributeName;

    /**
     * CBQL Meaning attribute name.
     */
    private String cbQLMeaningAttributeName;
    
    /**
     * CBQL Role attribute name.
     */
    private String cbQLRoleAttributeName;

    /**
     * Represents the CBQL Name attribute.
     *
     * @see #isDedicatedReferenceField()
     */
    private String cbQLNameAttributeName;

    /**
     * Represents the CBQL Id attribute.
     *
     * @see #isDedicatedReferenceField()
     */
    private String cbQLIdAttributeName;

    /**
     * Represents the CBQL OrderBy attribute name for this field.
     */
    private String cbQLOrderByAttributeName;

    /**
     * Represents the CBQL GroupBy attribute name for this field.
     */
    private String cbQLGroupByAttributeName;

    /**
     * Represents the <b>CBQL type</b> of custom field, returned as input type when this is a custom field.
     */
    private int customFieldType;

    /**
     * @see com.oblavel.codebeamer.search.query.antlr.model.CbQLFieldType
     */
    private String cbQLFieldTypeName;
    
    /**
     * <p>
     *     Marks that this is an <b>custom field</b> or <b>default</b>.
     * </p>
     */
    private boolean isCustomField;

    /**
     * The ID of the parent Tracker this TrackerLayoutLabelDto resides in.
     */
    private Integer trackerId;

    /**
     * The ID of the parent Project of the tracker at field <b>trackerId</b>.
     */
    private Integer projectId;

    /**
     * Marks that this is a dedicated reference field.
     */
    private boolean isDedicatedReferenceField;
    
    /**
     * Marks that the field can be used in GROUP BY expression.
     */
    private boolean isGroupByAble;
    
    /**
     * Marks that the field can be used in ORDER BY expression.
     */
    private boolean isOrderByAble;

    /**
     * Copy constructor, copies the attributes of the given TrackerLayoutLabelDto.
     * @param trackerLayoutField
     */
    public CbQLTrackerLayoutLabelDto(TrackerLayoutLabelDto trackerLayoutField) {
        super(trackerLayoutField);
    }

    public CbQLTrackerLayoutLabelDto() {
    }
    
    public String getCbQLAttributeName() {
        return cbQLAttributeName;
    }

    public void setCbQLAttributeName(String cbQLAttributeName) {
        this.cbQLAttributeName = cbQLAttributeName;
    }

    public String getCbQLGroupByAttributeName() {
        return cbQLGroupByAttributeName;
    }

    public void setCbQLGroupByAttributeName(String cbQLGroupByAttributeName) {
        this.cbQLGroupByAttributeName = cbQLGroupByAttributeName;
    }

    public String getCbQLMeaningAttributeName() {
        return cbQLMeaningAttributeName;
    }

    public void setCbQLMeaningAttributeName(String cbQLMeaningAttributeName) {
        this.cbQLMeaningAttributeName = cbQLMeaningAttributeName;
    }

    public String getCbQLOrderByAttributeName() {
        return cbQLOrderByAttributeName;
    }

    public void setCbQLOrderByAttributeName(String cbQLOrderByAttributeName) {
        this.cbQLOrderByAttributeName = cbQLOrderByAttributeName;
    }

    public String getCbQLRoleAttributeName() {
        return cbQLRoleAttributeName;
    }

    public void setCbQLRoleAttributeName(String cbQLRoleAttributeName) {
        this.cbQLRoleAttributeName = cbQLRoleAttributeName;
    }

    public String getFieldTypeName() {
        return cbQLFieldTypeName;
    }

    public void setFieldTypeName(String fieldTypeName) {
        this.cbQLFieldTypeName = fieldTypeName;
    }

    public boolean isCustomField() {
        return isCustomField;
    }

    public void setCustomField(boolean customField) {
        isCustomField = customField;
    }

    public boolean isDedicatedReferenceField() {
        return isDedicatedReferenceField;
    }

    public void setDedicatedReferenceField(boolean dedicatedReferenceField) {
        isDedicatedReferenceField = dedicatedReferenceField;
    }

    public boolean isGroupByAble() {
        return isGroupByAble;
    }

    public void setGroupByAble(boolean groupByAble) {
        isGroupByAble = groupByAble;
    }

    public boolean isOrderByAble() {
        return isOrderByAble;
    }

    public void setOrderByAble(boolean orderByAble) {
        isOrderByAble = orderByAble;
    }

    public Integer getProjectId() {
        return projectId;
    }

    public void setProjectId(Integer projectId) {
        this.projectId = projectId;
    }

    public int getCustomFieldType() {
        return customFieldType;
    }

    public void setCustomFieldType(int customFieldType) {
        this.customFieldType = customFieldType;
    }

    @Override
    public Integer getTrackerId() {
        return trackerId;
    }

    public void setTrackerId(Integer trackerId) {
        this.trackerId = trackerId;
    }

    public String getCbQLIdAttributeName() {
        return cbQLIdAttributeName;
    }

    public void setCbQLIdAttributeName(String cbQLIdAttributeName) {
        this.cbQLIdAttributeName = cbQLIdAttributeName;
    }

    public String getCbQLNameAttributeName() {
        return cbQLNameAttributeName;
    }

    public void setCbQLNameAttributeName(String cbQLNameAttributeName) {
        this.cbQLNameAttributeName = cbQLNameAttributeName;
    }

    // Fields that CBQL offers beyond the tracker's own layout. Each pairs a field id with the type
    // code that getType returns for it. Most ids are negative, but PROJECT_NAME (72) and ITEM_ID
    // (0) are not, so ids must stay unique across real field ids for findById to pick the right
    // constant.
    public enum CbQLExtraField {

       TRACKER_NAME(-1, 7),
       REFERENCE_TO_TRACKER(-2, 7),
       REFERENCE_FROM_TRACKER(-3, 7),
       REFERENCE_FROM_FIELD(-4, 7),
       REFERENCE_TO(-5, 7),
       HAS_OUTGOING_REFERENCE(-6, 4),
       HAS_INCOMING_REFERENCE(-7, 4),
       ESCALATION_DATE(-8, 3),
       FIRED_ESCALATION_DATE(-9, 3),
       ESCALATION_LEVEL(-10, 3),
       FIRED_ESCALATION_LEVEL(-11, 3),
       SUBMITTED_BY_EMAIL(-12, 5),
       PROJECT_NAME(72, 7),
       TRACKER_ID(-14, 7),
       ITEM_ID(0, 7),
       PROJECT_ID(-16, 7),
       PROJECT_TAG(-17, 0),
       TRACKER_TAG(-18, 0),
       TRACKER_ITEM_TAG(-19, 0),
       ALL_TYPE_TAG(-20, 0),

       SUBMITTED_BY_COUNTRY(-21, 9),
       SUBMITTED_BY_COMPANY(-22, 0),
       SUBMITTED_BY_EMAIL_DOMAIN(-23, 0),

       HAS_REVIEW(-24, 4),
       HAS_OUTGOING_SUSPECTED(-25, 4),
       HAS_INCOMING_SUSPECTED(-26, 4),
       HAS_SUSPECTED(-27, 4),

       HAS_UPSTREAM_REFERENCE(-28, 4),
       HAS_DOWNSTREAM_REFERENCE(-29, 4),
       HAS_UPSTREAM_SUSPECTED(-30, 4),
       HAS_DOWNSTREAM_SUSPECTED(-31, 4),

       UNDER_REVIEW(-32, 4),

       RELEASE_TAG(-33, 7),

       HAS_UNRESOLVED_DEPENDENCY(-34, 4)
;

       private int id;

       private int type;

       CbQLExtraField(int id, int type) {
           this.id = id;
           this.type = type;
       }

        /**
         * The value that findById matches against.
         */
        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        /**
         * The type code returned by getType(Integer) and getType(Integer, Integer, Collection) for
         * this field.
         */
        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        /**
         * Scans the constants in declaration order and returns the first with a matching id, or
         * null when none matches.
         */
        public static CbQLExtraField findById(int id) {
            CbQLExtraField ret = null;

            for(CbQLExtraField cbQLExtraField : CbQLExtraField.values()) {
                if (cbQLExtraField.getId() == id) {
                    ret = cbQLExtraField;
                    break;
                }
            }
            return ret;
        }
    }

    // Checks the extra fields first and falls back to the base class type with no value type or
    // references. A null id fails on unboxing inside findById.
    public static int getType(Integer id) {
        CbQLExtraField extraField = CbQLExtraField.findById(id);
        if (extraField == null) {
            return TrackerLayoutLabelDto.getType(id, null, null);
        } else {
            return extraField.getType();
        }
    }

    // Ids 17, 21, 31, 76 and 79 give type 7 here and bypass the base class lookup. All other
    // unknown ids use the base lookup with the given value type and references.
    public static int getType(Integer id, Integer type, Collection<?> references) {
        CbQLExtraField extraField = CbQLExtraField.findById(id);
        if (extraField == null) {
            switch (id) {
                case 17:
                case 21:
                case 31:
                case 76:
                case 79:
                    return 7;
                default:
                    return TrackerLayoutLabelDto.getType(id, type, references);
            }
        } else {
            return extraField.getType();
        }
    }

    // Stores a value type only when it differs from the type that the id already implies, so a
    // later getInputType gives back the input type. Zero, a negative value or the implied type
    // stores null. An input of 7 is stored as 6; for example, setInputType(7) on a field whose
    // implied type is 4 stores valueType 6.
    @Override
    public void setInputType(int inputType) {
        setValueType((inputType > 0 && inputType != getType(getId(), null, null))?(inputType == 7)?6:inputType:null);
    }

    // Custom fields report customFieldType as set. Other fields derive the type from the id, the
    // stored value type and the reference filters.
    @Override
    public int getInputType() {
        return this.isCustomField ? customFieldType : getType(getId(), getValueType(), getReferenceFilters());
    }

    // The setters below accept and discard their values. Leaving them empty keeps these properties
    // from being stored on this DTO.
    public void setProperty(String property) {
        // Not used.
    }

    public void setTypeName(String property) {
        // Not used.
    }

    public void setStyleClass(String property) {
        // Not used.
    }

    public void setValueClass(Class<?> clazz) {
        // Not used.
    }

    /**
     * The given value is ignored.
     * @param labelWithoutBR
     */
    public void setLabelWithoutBR(String labelWithoutBR) {
        // Not used.
    }
}
