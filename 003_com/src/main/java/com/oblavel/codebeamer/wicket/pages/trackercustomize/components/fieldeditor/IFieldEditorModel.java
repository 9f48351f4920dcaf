package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors.IChoiceValuesProvider;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.FieldAccessModel;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Model behind the field editor; it is Serializable because Wicket stores it with the page.
 */
public interface IFieldEditorModel extends Serializable {

    /**
     * @return the field
     */
    TrackerLayoutLabelDto getField();

    /**
     * Returns a model describing permissions if workflowStatus is null.
     * Returns the model describing permissions for a given workflow status if the workflowStatus is not null.
     */
    FieldAccessModel getFieldAccessModel(final NamedDto workflowStatus);

    /**
     * @return the choices.
     */
    List<TrackerChoiceOptionDto> getChoices();

    /**
     * Add a new empty choice value to the value set.
     */
    void addNewChoice();

    /**
     * @return the choiceValuesProvider
     */
    IChoiceValuesProvider getChoiceValuesProvider();

    /**
     * @return the list of workflow statuses
     */
    List<TrackerChoiceOptionDto> getWorkflowStatuses();

    /**
     * @return a Map of workflow settings. The keys are the underlying workflow status DTOs.
     */
    Map<NamedDto, TrackerLayoutLabelDto> getWorkflowSettings();

    /**
     * Stores a field setting for the given workflow status (workflow dependent or independent settings).
     */
    void addWorkflowSettings(NamedDto workflowStatus, TrackerLayoutLabelDto fieldSetting);

    /**
     * Removes the workflow dependent settings for the given workflow status.
     */
    void removeWorkflowDependentSettings(NamedDto workflowStatus);

    /**
     * Remove all the workflow settings that are equal to the workflow independent settings of the field.
     */
    void compactWorkflowSettings();

    /**
     * @return true if the tracker uses a workflow.
     */
    boolean isUsingWorkflow();
}
