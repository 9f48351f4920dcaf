/*
 * Builds the general-properties section of a field editor as a Wicket fragment bound to a shared
 * IFieldEditorModel: a read-only property name, a required label input, a field type chooser and
 * the listing inputs. Each input reads and writes through a property path on the model's field, so
 * edits land on that TrackerLayoutLabelDto. The listable checkbox repaints the list-label input
 * over Ajax, and that input is enabled only while the field is flagged listable.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.servlet.bugs.FieldEditorConfig;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditor.components.FieldTypeChoice;

import org.apache.wicket.MarkupContainer;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.ajax.markup.html.form.AjaxCheckBox;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.CheckBox;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.FormComponentLabel;
import org.apache.wicket.markup.html.form.TextField;
import org.apache.wicket.markup.html.panel.Fragment;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;

class PropertiesFragment extends Fragment {

	private IModel<IFieldEditorModel> model;
	TextField<String> label;
	DropDownChoice<Integer> fieldType;
	CheckBox listable;
	TextField<String> labelForLists;

	
	public PropertiesFragment(String id, String markupId, MarkupContainer markupProvider, IModel<IFieldEditorModel> model) {
		super(id, markupId, markupProvider);
		this.model = model;
		
		// The path "field.property" is resolved against the model object on each read, so the
		// label follows whatever field the model currently holds.
		add(new Label("propertyName", new PropertyModel(model, "field.property")));
		createLabelField();
		createTypeField();
		createListingFields();
	}

	private void createLabelField() {
		add(label = new TextField<String>("label", new PropertyModel<String>(model, "field.label")));
		label.setRequired(true);		
		add(new FormComponentLabel("_label", label));
	}

	private void createTypeField() {
		FieldTypeChoice fieldTypeChoice = new FieldTypeChoice("fieldTypeChoice", model);
		// The chooser exposes its inner DropDownChoice so the "_fieldType" label can point at the
		// actual form component.
		fieldType = fieldTypeChoice.getFieldType();
		add(fieldTypeChoice);
		add(new FormComponentLabel("_fieldType", fieldType));
	}

	private void createListingFields() {
		add(labelForLists = new TextField<String>("labelForLists", new PropertyModel<String>(model, "field.title")) {
			@Override
			public boolean isEnabled() {
				TrackerLayoutLabelDto sf = getField();
				// A null field or a null listable flag both count as not listable, because
				// Boolean.TRUE.equals is false for null.
				return sf!=null && Boolean.TRUE.equals(sf.getListable());
			}
		});
		// A markup id is required so the listable checkbox's onUpdate can repaint this input
		// through the AjaxRequestTarget.
		labelForLists.setOutputMarkupId(true);
		add(new FormComponentLabel("_labelForLists", labelForLists));
		
		add(listable = new AjaxCheckBox("listable", new PropertyModel<Boolean>(model, "field.listable")) {
			@Override
			protected void onUpdate(AjaxRequestTarget target) {
				// Repainting re-evaluates isEnabled above, so ticking the box enables the list
				// label without a full page reload.
				target.addComponent(labelForLists);
			}
			
			@Override
			public boolean isEnabled() {
				// The checkbox is locked when FieldEditorConfig reports the field can never be
				// listed.
				return !isNeverListable();
			}
		});
		add(new FormComponentLabel("_listable", listable));
	}

	private boolean isNeverListable() {
		TrackerLayoutLabelDto field = model.getObject().getField();
		FieldEditorConfig config = new FieldEditorConfig(field);
		return config.neverListable;
	}
	
	private TrackerLayoutLabelDto getField() {
		return model.getObject().getField();
	}
};
