/*
 * Holds the tracker id, tracker field label id and association type id for the reference-type
 * pages; Spring binds request parameters of the same names to these properties.
 */
package com.oblavel.codebeamer.servlet.bugs.dynchoices;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class ReferenceTypesCommand {
    
    private Integer tracker_id = null;
    private Integer labelId = null;
    private Integer assocTypeId = null;
    
    public Integer getTracker_id() {
        return this.tracker_id;
    }

    public void setTracker_id(Integer tracker_id) {
        this.tracker_id = tracker_id;
    }

    public Integer getLabelId() {
        return labelId;
    }

    public void setLabelId(Integer labelId) {
        this.labelId = labelId;
    }

    public Integer getAssocTypeId() {
        return assocTypeId;
    }

    public void setAssocTypeId(Integer assocTypeId) {
        this.assocTypeId = assocTypeId;
    }
    
    
    
    @Override
    public String toString() {
        // Lists every field by reflection, for log messages.
        return ReflectionToStringBuilder.toString(this);
    }
}
