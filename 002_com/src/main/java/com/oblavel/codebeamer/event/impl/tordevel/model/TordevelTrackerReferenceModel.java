/*
 * JSON view of a tracker reference. The reference's id and name are written at the top level, next
 * to color, icon URL, type id, item count, working set and configuration. Both constructors copy
 * color, icon URL and type id from a TrackerDto. Item count and configuration stay null until set.
 */
package com.oblavel.codebeamer.event.impl.tordevel.model;

import com.fasterxml.jackson.annotation.JsonUnwrapped;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.WorkingSetReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.tracker.TrackerConfigurationModel;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Tracker reference with display details and the working set it belongs to, if any.
 */
@Schema(name = "TordevelTrackerReferenceModel", description = "Reference to a tracker, with additional details.")
public class TordevelTrackerReferenceModel {

    /**
     * The reference model's properties appear directly in this object's JSON and not as a nested
     * object.
     */
    @JsonUnwrapped
    private TrackerReferenceModel trackerReferenceModel;

    private String color;

    private String iconUrl;

    private Integer typeId;

    /**
     * Boxed, so a count that was never set is written as null and not 0.
     */
    private Integer itemsCount;

    private WorkingSetReferenceModel workingSet;

    private TrackerConfigurationModel configuration;


    /**
     * Builds the base reference from the tracker's own id and name. The tracker must be non-null.
     */
    public TordevelTrackerReferenceModel(TrackerDto tracker) {
        this(tracker, new TrackerReferenceModel(tracker.getId(), tracker.getName()));
    }

    /**
     * Lets the caller pass a ready-made reference, whose id and name can differ from the
     * tracker's. Display details still come from the tracker, so it must be non-null.
     */
    public TordevelTrackerReferenceModel(TrackerDto tracker, TrackerReferenceModel referenceModel) {
        this.trackerReferenceModel = referenceModel;
        this.color = tracker.getColor();
        this.iconUrl = tracker.getIconUrl();
        this.typeId = tracker.getTypeId();
        // The branches of this release belong to no working set, so it stays null unless set
        // explicitly.
    }

    public TrackerReferenceModel getTrackerReferenceModel() {
        return trackerReferenceModel;
    }

    public void setTrackerReferenceModel(TrackerReferenceModel trackerReferenceModel) {
        this.trackerReferenceModel = trackerReferenceModel;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public Integer getTypeId() {
        return typeId;
    }

    public void setTypeId(Integer typeId) {
        this.typeId = typeId;
    }

    public Integer getItemsCount() {
        return itemsCount;
    }

    public void setItemsCount(Integer itemsCount) {
        this.itemsCount = itemsCount;
    }

    public WorkingSetReferenceModel getWorkingSet() {
        return workingSet;
    }

    public void setWorkingSet(WorkingSetReferenceModel workingSet) {
        this.workingSet = workingSet;
    }

    public TrackerConfigurationModel getConfiguration() {
        return configuration;
    }

    public void setConfiguration(TrackerConfigurationModel configuration) {
        this.configuration = configuration;
    }
}
