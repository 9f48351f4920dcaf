/*
 * Form command for creating a risk from a requirement. It adds the requirement id, the id of the
 * requirement field that will reference the new risk, and a flag deciding whether that reference
 * is marked reverse.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.servlet.bugs.controller.AddUpdateTaskCommand;

public class GenerateRiskCommand extends AddUpdateTaskCommand {

    private Integer requirementId;

    private Integer fieldId;

    /**
     * Defaults to true, so the new reference is marked reverse unless the request sets the flag to
     * false.
     */
    private boolean triggerSuspected = true;


    public final Integer getRequirementId() {
        return requirementId;
    }

    public final void setRequirementId(Integer requirementId) {
        this.requirementId = requirementId;
    }

    public final boolean isTriggerSuspected() {
        return triggerSuspected;
    }

    public final void setTriggerSuspected(boolean triggerSuspected) {
        this.triggerSuspected = triggerSuspected;
    }

    /**
     * @return the fieldId
     */
    public Integer getFieldId() {
        return fieldId;
    }

    /**
     * @param fieldId the fieldId to set
     */
    public void setFieldId(Integer fieldId) {
        this.fieldId = fieldId;
    }

}
