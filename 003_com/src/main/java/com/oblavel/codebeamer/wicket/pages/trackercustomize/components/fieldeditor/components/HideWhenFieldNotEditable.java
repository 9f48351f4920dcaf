/*
 * Shared visibility test for components that edit a field: it re-reads the model's field on each
 * call, is false when there is none, and otherwise defers to TrackerLayoutLabelDto.isEditableAtAll
 * on the field id. It is Serializable so components can keep it as a field.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.IFieldEditorModel;

import java.io.Serializable;

import org.apache.wicket.model.IModel;

/**
 * Returns {@code true} when the field is editable at all.
 */
public class HideWhenFieldNotEditable implements Serializable
{
	private IModel<IFieldEditorModel> model;

	public HideWhenFieldNotEditable(IModel<IFieldEditorModel> model)
	{
		this.model = model;
	}

	public boolean isVisible()
	{
		return fieldEditableAtAll(model.getObject());
	}

	private boolean fieldEditableAtAll(IFieldEditorModel fieldEditorModel)
	{
		TrackerLayoutLabelDto field = fieldEditorModel.getField();
		if (field == null)
		{
			return false;
		}
		return TrackerLayoutLabelDto.isEditableAtAll(field.getId());
	}
}
