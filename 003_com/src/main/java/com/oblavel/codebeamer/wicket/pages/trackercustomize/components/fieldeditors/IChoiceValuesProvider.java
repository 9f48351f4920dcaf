/*
 * Supplies, as a Wicket model, the choice options shown for a field; FieldEditorFactory calls it
 * only when building a simple choice editor.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.io.Serializable;
import java.util.List;

import org.apache.wicket.model.IModel;

public interface IChoiceValuesProvider extends Serializable{

	IModel<List<TrackerChoiceOptionDto>> getChoices(TrackerLayoutLabelDto field);
}
