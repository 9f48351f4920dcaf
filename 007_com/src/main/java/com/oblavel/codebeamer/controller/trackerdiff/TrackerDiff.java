package com.oblavel.codebeamer.controller.trackerdiff;

import com.google.common.collect.ImmutableList;

import java.util.Date;
import java.util.List;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Summary of how a tracker item differs from one of its older versions, with per-field details.
 */
public class TrackerDiff {

    /**
     * Is it allowed to edit the tracker item?
     */
    private Boolean editable;

    /**
     * The number of the fields where the current item and its older version are different
     */
    private Integer differenceCount;

    /**
     * The number of the fields on the tracker item
     */
    private Integer totalCount;

    /**
     * The label of the tracker item
     */
    private String trackerLabel;

    /**
     * The creation time of the tracker item
     */
    private Date trackerCreatedAt;

    /**
     * The creation time of the old version of the tracker item
     */
    private Date trackerVersionCreatedAt;

    /**
     * The old version number if the tracker item
     */
    private Integer trackerVersionNumber;

    /**
     * The list of diff per fields
     */
    private List<FieldDiff> fields;

    /**
     * The counts are not checked against the fields list. A null fields list makes
     * ImmutableList.copyOf throw a NullPointerException, and so do null elements.
     */
    public TrackerDiff(Boolean editable, Integer differenceCount, Integer totalCount, String trackerLabel, Date trackerCreatedAt,
            Date trackerVersionCreatedAt, Integer trackerVersionNumber, List<FieldDiff> fields) {
        super();
        this.editable = editable;
        this.differenceCount = differenceCount;
        this.totalCount = totalCount;

        this.trackerLabel = trackerLabel;
        this.trackerCreatedAt = trackerCreatedAt;

        this.trackerVersionCreatedAt = trackerVersionCreatedAt;
        this.trackerVersionNumber = trackerVersionNumber;

        // The defensive copy keeps later changes to the caller's list out, and getFields() cannot
        // be modified.
        this.fields = ImmutableList.copyOf(fields);
    }

    public Boolean getEditable() {
        return editable;
    }

    public Integer getDifferenceCount() {
        return differenceCount;
    }

    public Integer getTotalCount() {
        return totalCount;
    }

    public String getTrackerLabel() {
        return trackerLabel;
    }

    public Date getTrackerCreatedAt() {
        return trackerCreatedAt;
    }

    public Date getTrackerVersionCreatedAt() {
        return trackerVersionCreatedAt;
    }

    public Integer getTrackerVersionNumber() {
        return trackerVersionNumber;
    }

    public List<FieldDiff> getFields() {
        return fields;
    }

    @Override
    public int hashCode() {
        // Reflection hashing includes the mutable Date fields, so changing those dates afterwards
        // changes the hash.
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
