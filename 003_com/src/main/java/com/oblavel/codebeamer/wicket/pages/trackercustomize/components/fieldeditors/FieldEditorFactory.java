package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.FieldTypesFix;
import com.oblavel.codebeamer.wicket.utils.dates.DateConversionModel;

import java.util.List;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

/**
 * Chooses an editor component by the field's type as reported by FieldTypesFix.
 */
public class FieldEditorFactory {

	private static final Logger log = Logger.getLogger(FieldEditorFactory.class);

	public static final boolean YUI_RICH_TEXT_EDITOR_ENABLED = false;
	public static final int YUI_RICH_TEXT_EDITOR_TYPE_ID = 1000;

	/**
	 * Creates an editor {@link Component} for the field (see implementation).
	 * @param model The model must be of type {@link String} when the field is simple (text, integer, single select,...) and
	 * of type {@link List} of {@link String} objects if the field is multi valued.
	 * @param choiceValuesProvider Provides the available choices for choice fields
	 * @return Does not return <code>null</code>, always an component.
	 */
	public static Component createEditor(TrackerLayoutLabelDto field, String id, IModel<?> model, IChoiceValuesProvider choiceValuesProvider, boolean addValidators) {

		Component comp = null;

		if (field != null) {
			// A null type, like a null field or an unlisted type code, falls through to the
			// unsupported-type label below.
			final Integer fixedType = FieldTypesFix.getFieldType(field);
			if(fixedType != null) {
				switch (fixedType.intValue()) {
					case 0:
						if (TextAreaFieldEditor.isTextArea(field)) {
							comp = new TextAreaFieldEditor<String>(id, field, model);
						} else {
							comp = new TextFieldEditor<String>(id, field, model);
						}
						break;
					case 1:
						comp = new IntegerFieldEditor(id, field, model, addValidators);
						break;
					case 2:
						comp = new DecimalFieldEditor(id, field, model, addValidators);
						break;
					case 3:
						// The date editor works on Date values, so the String model is wrapped in
						// a DateConversionModel; the model is cast to IModel<String> without a
						// check.
						comp = new DateFieldEditor(id, field, new DateConversionModel((IModel<String>)model), addValidators);
						break;
					case 1005:
						// choiceValuesProvider is only used here, so it may be null for every
						// other field type.
						comp = createSimpleChoiceField(id, field,  model, choiceValuesProvider.getChoices(field));
						break;
					case 1006:
						comp = createDynamicChoice(id, field, model);
						break;
					case 1007:
						comp = createUserReferenceField(id, field, model);
						break;
					default:
						// we fall down to return the default editor
						break;
				}
			}
		}

		if (comp == null) {
			log.warn("Can not create field editor for field: " + field + ", this field type is not supported.");
			// Model strings are not escaped, so the span markup is rendered as HTML.
			comp = new Label(id, new Model<String>("<span style='background-color: #fafafa'>Field type is not (yet) supported></span>"))
				.setEscapeModelStrings(false);
		} else {
			log.debug("Field editor created for field:" + field + " is:" + comp);
		}

		return comp;
	}
	
	private static Component createSimpleChoiceField(String id, TrackerLayoutLabelDto field, IModel<?> model, IModel<List<TrackerChoiceOptionDto>> choicesModel) {
		return new SimpleChoiceFieldEditor(id, field, (IModel<String>) model ,choicesModel);
	}

	private static Component createUserReferenceField(String id,TrackerLayoutLabelDto field, IModel<?> model) {
		return new UserFieldEditor(id, field, (IModel<String>) model);
	}

	private static Component createDynamicChoice(String id,TrackerLayoutLabelDto field, IModel<?> model) {
		return new ReferenceFieldEditor(id, field, model);
	}

	/**
	 * @param choiceValuesProvider - needed for fields with choices
	 */
	public static Component createEditorForDefaultValue(TrackerLayoutLabelDto field, String id, IChoiceValuesProvider choiceValuesProvider) {
		// The editor writes straight into the field's defaultValue property, so a successful
		// submit changes the field object itself.
		IModel<String> model = new PropertyModel<String>(field, "defaultValue");
		return createEditor(field, id, model, choiceValuesProvider, /* add validators */ true);
	}
}
