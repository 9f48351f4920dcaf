/*
 * Holds one value of one field on an identified object, with a field id, an ordinal, a type id and
 * a value of any Comparable type. Typed setters store a value only when it is non-null, and typed
 * getters return null unless the stored value has the matching class. Ordering and equality both
 * come from compareTo, which checks the inherited comparison, then field id, ordinal and type id,
 * and uses the value only as the final tie-breaker. The copy constructor and
 * setIdentifiableFieldValue copy all five properties together.
 */
package com.oblavel.codebeamer.persistence.dto.base;

import java.util.Date;

public class IdentifiableFieldValueDto extends IdentifiableDto implements Comparable {

    private Integer fieldId;
    private Integer ordinal;
    private Integer typeId;
    /**
     * Holds a String, Integer, Date, Boolean or any other Comparable; the typed accessors below
     * read and write this same field.
     */
    private Comparable value;

    public IdentifiableFieldValueDto() {

    }

    public IdentifiableFieldValueDto(Integer id) {
        super(id);
    }

    public IdentifiableFieldValueDto(IdentifiableDto base) {
        super(base);
    }

    public IdentifiableFieldValueDto(Integer objectId, Integer fieldId, Comparable value, Integer typeId, Integer ordinal) {
        super(objectId);
        this.fieldId = fieldId;
        this.typeId = typeId;
        this.value = value;
        this.ordinal = ordinal;
    }

    public IdentifiableFieldValueDto(Integer objectId, Integer fieldId, Comparable value, Integer typeId) {
        this(objectId, fieldId, value, typeId, null);
    }

    public IdentifiableFieldValueDto(IdentifiableDto object, Integer fieldId, Comparable value, Integer typeId) {
        this(object, fieldId, value, typeId, null);
    }

    public IdentifiableFieldValueDto(IdentifiableDto object, Integer fieldId, Comparable value, Integer typeId, Integer ordinal) {
        super(object);
        this.fieldId = fieldId;
        this.typeId = typeId;
        this.value = value;
        this.ordinal = ordinal;
    }

    /**
     * Skips the base copy constructor and copies through setIdentifiableFieldValue, so a null
     * source leaves every property null.
     */
    public IdentifiableFieldValueDto(IdentifiableFieldValueDto other) {
        setIdentifiableFieldValue(other);
    }

    public Integer getFieldId() {
        return fieldId;
    }

    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

    public Integer getOrdinal() {
        return ordinal;
    }

    public void setOrdinal(Integer ordinal) {
        this.ordinal = ordinal;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public Comparable getValue() {
        return value;
    }

    public void setValue(Comparable value) {
        this.value = value;
    }

    /**
     * Ignores null, so the typed setters can replace a value but never clear it; only
     * setValue(null) clears it.
     */
    public void setStringValue(String value) {
        if (value != null) {
            setValue(value);
        }
    }

    /**
     * Returns null both when no value is set and when the value has another type, such as an
     * Integer.
     */
    public String getStringValue() {
        return (value instanceof String) ? (String) value : null;
    }

    public void setIntValue(Integer intval) {
        if (intval != null) {
            setValue(intval);
        }
    }

    public Integer getIntValue() {
        return (value instanceof Integer) ? (Integer) value : null;
    }

    public void setDateValue(Date dateval) {
        if (dateval != null) {
            setValue(dateval);
        }
    }

    public Date getDateValue() {
        return (value instanceof Date) ? (Date) value : null;
    }

    public Boolean getBooleanValue() {
        return (value instanceof Boolean) ? (Boolean) value : null;
    }

    public void setBooleanValue(Boolean value) {
        if (value != null) {
            setValue(value);
        }
    }

    /**
     * A null source resets id, field id, ordinal, value and type id to null rather than leaving
     * them unchanged.
     */
    public void setIdentifiableFieldValue(IdentifiableFieldValueDto other) {
        if (other != null) {
            setId(other.getId());
            setFieldId(other.getFieldId());
            setOrdinal(other.getOrdinal());
            setValue(other.getValue());
            setTypeId(other.getTypeId());
        } else {
            setId(null);
            setFieldId(null);
            setOrdinal(null);
            setValue(null);
            setTypeId(null);
        }
    }

    @Override
    public boolean equals(Object obj) {
        // Two instances are equal exactly when compareTo returns 0, so equality covers the
        // inherited id comparison, field id, ordinal, type id and value.
        return compareTo(obj) == 0;
    }

    @Override
    public int hashCode() {
        return super.hashCode() ^ (fieldId != null ? fieldId.hashCode() : 0) ^ (ordinal != null ? ordinal.hashCode() : 0)
                ^ (typeId != null ? typeId.hashCode() : 0) ^ (value != null ? value.hashCode() : 0);
    }

    @Override
    public String toString() {
        // For id 7, field 3, value "x" and type 2 this gives "7.3.x[2]"; the bracketed part is
        // left out when the type id is null.
        StringBuffer buf = new StringBuffer(30);
        buf.append(getId()).append(".").append(getFieldId()).append(".").append(getValue());
        if (getTypeId() != null) {
            buf.append("[").append(getTypeId()).append("]");
        }
        return buf.toString();
    }

    @Override
    public int compareTo(Object obj) {
        // Starts at -1, so null or any argument that is not an IdentifiableFieldValueDto makes
        // this object sort first.
        int result = -1;
        if (obj == this) {
            result = 0;
        } else if (obj instanceof IdentifiableFieldValueDto) {
            IdentifiableFieldValueDto other = (IdentifiableFieldValueDto) obj;
            // Each assignment keeps the first non-zero result and stops there; the value is
            // compared only when all earlier keys are equal.
            if ((result = super.compareTo(other)) == 0 && (result = compareInteger(getFieldId(), other.getFieldId())) == 0
                    && (result = compareInteger(getOrdinal(), other.getOrdinal())) == 0
                    && (result = compareInteger(getTypeId(), other.getTypeId())) == 0) {
                result = compareValue(getValue(), other.getValue());
            }
        }
        return result;
    }

    /**
     * Nulls sort last: compareValue(5, null) is -1, compareValue(null, 5) is 1, and two nulls give
     * 0.
     */
    public static int compareValue(Comparable o1, Comparable o2) {
        return (o1 != null) ? ((o2 != null) ? o1.compareTo(o2) : -1) : ((o2 != null) ? 1 : 0);
    }
}
