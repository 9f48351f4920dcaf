package com.oblavel.codebeamer.persistence.dto.base;

/**
 * A field value of an object that may refer to a revision of the referenced object and to the
 * association that makes the reference.
 */
public class IdentifiableExtendedFieldValueDto extends IdentifiableFieldValueDto {

    /**
     * Null when the value is not made through an association.
     */
    private Integer assocId;
    /**
     * Null when no particular revision of the referenced object is meant.
     */
    private Integer revision;

    public IdentifiableExtendedFieldValueDto() {
    }

    /**
     * assocId and revision stay null here and must be set afterwards if needed.
     */
    public IdentifiableExtendedFieldValueDto(IdentifiableDto object, Integer fieldId, Comparable value, Integer typeId, Integer ordinal) {
        super(object, fieldId, value, typeId, ordinal);
    }

    public Integer getAssocId() {
        return assocId;
    }

    public void setAssocId(Integer assocId) {
        this.assocId = assocId;
    }

    public Integer getRevision() {
        return revision;
    }

    public void setRevision(Integer revision) {
        this.revision = revision;
    }
}
