/*
 * Adapts one field of a TrackerCustomizationModel to the IFieldEditorModel interface by forwarding
 * every call to that model. Subclasses supply only getField(). Per-field calls (access, choices,
 * workflow settings) pass that field as the first argument. The choice value provider, workflow
 * statuses and isUsingWorkflow are tracker-wide and do not use the field. All edits therefore land
 * in the wrapped model, and this class keeps no state of its own besides it.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.model;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.IFieldEditorModel;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors.IChoiceValuesProvider;

import java.util.List;
import java.util.Map;

public abstract class AbstractFieldEditorModel implements IFieldEditorModel {
    /**
     * The model all calls delegate to; reads and writes made through this editor go to it.
     */
    protected TrackerCustomizationModel trackerCustomizationModel;

    public AbstractFieldEditorModel(TrackerCustomizationModel trackerCustomizationModel) {
        this.trackerCustomizationModel = trackerCustomizationModel;
    }

    /**
     * Called again on every delegated call, so an implementation that later returns a different
     * field redirects all following reads and writes to that field.
     */
    @Override
	public abstract TrackerLayoutLabelDto getField();

    @Override
	public FieldAccessModel getFieldAccessModel(NamedDto state) {
        // The state is forwarded as given; it selects which state's access settings the model
        // returns for this field.
        return trackerCustomizationModel.getFieldAccessModel(getField(), state);
    }

    @Override
	public List<TrackerChoiceOptionDto> getChoices() {
        return trackerCustomizationModel.getChoices(getField());
    }

    @Override
	public void addNewChoice() {
        trackerCustomizationModel.addNewChoice(getField());
    }

    @Override
	public IChoiceValuesProvider getChoiceValuesProvider() {
        return trackerCustomizationModel.getChoiceValuesProvider();
    }

    @Override
	public List<TrackerChoiceOptionDto> getWorkflowStatuses() {
        return trackerCustomizationModel.getWorkflowStatuses();
    }

    @Override
	public Map<NamedDto, TrackerLayoutLabelDto> getWorkflowSettings() {
        return trackerCustomizationModel.getWorkflowSettings(getField());
    }

    /**
     * Stores the settings under the given state for this field in the wrapped model rather than
     * locally.
     */
    @Override
	public void addWorkflowSettings(NamedDto state, TrackerLayoutLabelDto settings) {
        trackerCustomizationModel.addWorkflowSettings(getField(), state, settings);
    }

    @Override
	public void removeWorkflowDependentSettings(NamedDto state) {
        trackerCustomizationModel.removeWorkflowDependentSettings(getField(), state);
    }

    @Override
	public void compactWorkflowSettings() {
        trackerCustomizationModel.compactWorkflowSettings(getField());
    }

    @Override
	public boolean isUsingWorkflow() {
        return trackerCustomizationModel.isUsingWorkflow();
    }
}
