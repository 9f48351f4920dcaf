/*
 * Lets the user pick a field's value type from a fixed list, or shows that type as read-only text
 * when the field may not have its input mask configured. TypeFieldModel reads the type through
 * FieldTypesFix and writes a selection back with setValueType on the model's current field. The
 * drop down and the read-only label work in tandem: the label is visible exactly when the drop
 * down is hidden, and both emit placeholder tags so either can be swapped in by an Ajax update.
 * FIELD_TYPES supplies both the option list and the display names.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.servlet.bugs.FieldEditorConfig;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.FieldTypesFix;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.IFieldEditorModel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class FieldTypeChoice extends Panel
{
	/**
	 * the model of this panel
	 */
	IModel<IFieldEditorModel> model;
	/**
	 * the drop down component for field type selection
	 */
	private DropDownChoice<Integer> fieldType;

	/**
	 * initialize this panel with the model
	 */
	public FieldTypeChoice(String id, IModel<IFieldEditorModel> model)
	{
		super(id);
		this.model = model;
		createPanel();
	}

	/**
	 * add sub containers with model fetching the type and a drop down to set the field type
	 */
	private void createPanel()
	{
		final IModel<Integer> choiceModel = new TypeFieldModel(model);
		IChoiceRenderer<Integer> choiceRenderer = new IChoiceRenderer<Integer>()
		{
			public Object getDisplayValue(Integer object)
			{
				return FIELD_TYPES.get(object);
			}

			// The option's position in the list serves as its submitted id, not the type key; for
			// example "references" (key 1006) is sent as "5" because it is sixth once 1007 is
			// removed.
			public String getIdValue(Integer object, int index)
			{
				return Integer.toString(index);
			}
		};
		// Options follow the map's insertion order; with 1007 taken out, the list is text,
		// integer, decimal, date, single choice, references.
		ArrayList<Integer> selectableFieldTypes = new ArrayList<Integer>(FIELD_TYPES.keySet());
		// "members" is not offered for selection
		selectableFieldTypes.remove(Integer.valueOf(1007));
		fieldType = new DropDownChoice<Integer>("fieldType", choiceModel, selectableFieldTypes, choiceRenderer)
		{
			@Override
			public boolean isVisible()
			{
				FieldEditorConfig cfg = new FieldEditorConfig(getField());
				return cfg.canConfigInputMask;
			}
		};
		// The placeholder tag keeps a hidden drop down in the markup, so an Ajax refresh can show
		// it again.
		fieldType.setOutputMarkupPlaceholderTag(true);
		add(fieldType);

		IModel<String> fieldTypeAsStringModel = new Model<String>()
		{
			@Override
			public String getObject()
			{
				// The read-only text uses the full map, so a field of type 1007 still shows
				// "members" here even though the drop down cannot offer it; a type missing from
				// the map shows as null.
				Integer fieldTypeId = choiceModel.getObject();
				if (fieldTypeId == null)
				{
					return null;
				}
				String fieldTypeStr = FIELD_TYPES.get(fieldTypeId);
				return fieldTypeStr;
			};
		};
		Component fieldTypeReadOnly = new Label("fieldTypeReadOnly", fieldTypeAsStringModel)
		{
			@Override
			public boolean isVisible()
			{
				return !fieldType.isVisible();
			}
		};
		fieldTypeReadOnly.setOutputMarkupPlaceholderTag(true);
		add(fieldTypeReadOnly);
	}

	/**
	 * @return the field
	 */
	private TrackerLayoutLabelDto getField()
	{
		// Fetches the field from the model on every call, so it follows whatever field the editor
		// currently holds.
		return model.getObject().getField();
	}

	/**
	 * helper class to model field type only
	 */
	class TypeFieldModel implements IModel<Integer>
	{
		private IModel<IFieldEditorModel> fieldEditorModel;

		public TypeFieldModel(IModel<IFieldEditorModel> fieldEditorModel)
		{
			this.fieldEditorModel = fieldEditorModel;
		}

		public Integer getObject()
		{
			// Null when the editor has no field, which leaves the drop down without a selection
			// and the read-only label empty.
			if (getSelectedField() == null)
			{
				return null;
			}
			Integer inputType = FieldTypesFix.getFieldType(getSelectedField());
			return inputType;
		}

		private TrackerLayoutLabelDto getSelectedField()
		{
			return fieldEditorModel.getObject().getField();
		}

		public void setObject(Integer object)
		{
			// A null selection is ignored, so the field keeps its previous value type.
			if (object != null)
			{
				getSelectedField().setValueType(object);
			}
		}

		public void detach()
		{}
	}

	/**
	 * hardcoded field types and their display names
	 */
	static final Map<Integer, String> FIELD_TYPES = new LinkedHashMap<Integer, String>();

	/**
	 * Insertion order matters: the LinkedHashMap fixes the order of the options and, through
	 * getIdValue, the index each one is submitted as.
	 */
	static
	{
		FIELD_TYPES.put(0, "text");
		FIELD_TYPES.put(1, "integer");
		FIELD_TYPES.put(2, "decimal");
		FIELD_TYPES.put(3, "date");
		FIELD_TYPES.put(1005, "single choice");
		FIELD_TYPES.put(1007, "members");
		FIELD_TYPES.put(1006, "references");
	}

	public DropDownChoice<Integer> getFieldType()
	{
		return fieldType;
	}
}
