/*
 * One field's comparison between two versions of a tracker item: the field id, readable, editable
 * and different flags, and a label and value for each side, named head and version. The class
 * exposes only a constructor and getters, and equality, hashing and string form are all derived
 * from every field by reflection.
 */
package com.oblavel.codebeamer.controller.trackerdiff;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

public class FieldDiff {

    private String id;
    private Boolean readable;
    private Boolean editable;
    private Boolean different;

    private String headLabel;
    private String headValue;

    private String versionLabel;
    private String versionValue;

    /**
     * The different flag is stored as given, not computed from the two values, so callers must
     * keep it consistent with headValue and versionValue.
     */
    public FieldDiff(String id, Boolean readable, Boolean editable, Boolean different, String headLabel, String headValue, String versionLabel, String versionValue) {
        super();
        this.id = id;
        this.readable = readable;
        this.editable = editable;
        this.different = different;

        this.headLabel = headLabel;
        this.headValue = headValue;

        this.versionLabel = versionLabel;
        this.versionValue = versionValue;
    }

    public String getId() {
        return id;
    }

    public Boolean getReadable() {
        return readable;
    }

    public Boolean getEditable() {
        return editable;
    }

    public Boolean getDifferent() {
        return different;
    }

    public String getHeadLabel() {
        return headLabel;
    }

    public String getHeadValue() {
        return headValue;
    }

    public String getVersionLabel() {
        return versionLabel;
    }

    public String getVersionValue() {
        return versionValue;
    }

    /**
     * Hash, equality and toString use reflection over the instance fields, so two diffs are equal
     * only when all eight values match, nulls included. A field added later joins them with no
     * further change.
     */
    @Override
    public int hashCode() {
        return HashCodeBuilder.reflectionHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return EqualsBuilder.reflectionEquals(this, obj);
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this);
    }

}
