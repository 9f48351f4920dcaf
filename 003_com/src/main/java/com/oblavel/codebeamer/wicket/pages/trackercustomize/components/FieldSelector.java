/*
 * Shows the fields that can still be added as radio buttons inside a form and reports which one
 * the user picked. The list is rebuilt on every render from the TrackerCustomizationModel held as
 * this panel's default model. A separate AjaxFormSubmitter submits the form, and other markup can
 * trigger it through getSubmitFormJavascript. On submit, the chosen field, if there is one, is
 * passed to the overridable onFieldSelected.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.components.AjaxFormSubmitter;
import com.oblavel.codebeamer.wicket.pages.trackercustomize.model.TrackerCustomizationModel;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.apache.wicket.Component;
import org.apache.wicket.ajax.AjaxRequestTarget;
import org.apache.wicket.markup.html.basic.Label;
import org.apache.wicket.markup.html.form.Form;
import org.apache.wicket.markup.html.form.Radio;
import org.apache.wicket.markup.html.form.RadioGroup;
import org.apache.wicket.markup.html.list.ListItem;
import org.apache.wicket.markup.html.list.ListView;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;
import org.apache.wicket.model.PropertyModel;

public class FieldSelector extends Panel {
	
	private static final Logger logger = Logger.getLogger(FieldSelector.class);

	private Form<TrackerLayoutLabelDto> fieldsToAddForm;
	private RadioGroup<TrackerLayoutLabelDto> selectFieldRadioGroup;
	private ListView<TrackerLayoutLabelDto> fieldsToAdd;
	private AjaxFormSubmitter hiddenAjaxFormSubmit;


	@SuppressWarnings("unchecked")
	public FieldSelector(String id) {
		super(id);
		// The form's own submit does nothing, because the selection is handled in the Ajax
		// submitter's callback.
		add(fieldsToAddForm = new Form<TrackerLayoutLabelDto>("fieldsToAddForm") {
			@Override
			protected void onSubmit() {
				// No Wicket form submit
			}
		});
		// The group model starts empty, so no field is selected until a radio is chosen and
		// submitted.
		selectFieldRadioGroup = new RadioGroup<TrackerLayoutLabelDto>("selectFieldRadioGroup", new Model<TrackerLayoutLabelDto>());
		fieldsToAddForm.add(selectFieldRadioGroup);
		selectFieldRadioGroup.setRenderBodyOnly(false);

		// The submitter is a child of the panel, not the form, but submits fieldsToAddForm and
		// then calls onFieldSelected.
		add(hiddenAjaxFormSubmit = new AjaxFormSubmitter("hiddenAjaxFormSubmit", fieldsToAddForm) {
			@Override
			protected void onSubmit(AjaxRequestTarget target, Form<?> form) {
				onFieldSelected(target);
			}
		});

		fieldsToAddForm.add(createAfterFieldsPlaceHolder("afterRadioButtonsPlaceHolder"));
		
		hiddenAjaxFormSubmit.setOutputMarkupId(true);

	}


	@Override
	protected void onBeforeRender() {
		super.onBeforeRender();
		// The old ListView must be removed first, because adding a second child with the id
		// "fieldsToAdd" to the group would fail.
		if (fieldsToAdd!=null) {
			selectFieldRadioGroup.remove(fieldsToAdd);
		}
		TrackerCustomizationModel model = getTrackerCustomizationModel();
		// The list from the customization model is cast to Serializable to fit a plain Model, so
		// it must be a serializable list.
		selectFieldRadioGroup.add(fieldsToAdd = new ListView<TrackerLayoutLabelDto>("fieldsToAdd", new Model((Serializable) model.getFieldsCanBeAdded())) {
			@Override
			protected void populateItem(ListItem<TrackerLayoutLabelDto> item) {
				IModel<TrackerLayoutLabelDto> mod = item.getModel();
				// Each Radio carries its item's field, so submitting puts that field into the
				// radio group's model.
				item.add(new Radio("selectField", mod));
				item.add(new Label("fieldName", new PropertyModel(mod, "label")));
			}
		});
	}
	

	public String getSubmitFormJavascript() {
		return hiddenAjaxFormSubmit.getSubmitFormJavascript();
	}
	private void onFieldSelected(AjaxRequestTarget target) {

		TrackerLayoutLabelDto selected = selectFieldRadioGroup.getModelObject();
		if (logger.isDebugEnabled()) {
			logger.debug("A field is selected, field:" + selected);
		}
		// Null means no radio was checked; in that case the hook is not called.
		if (selected != null) {
			onFieldSelected(target, selected);
		}
	}

	private TrackerCustomizationModel getTrackerCustomizationModel() {
		// Fails with a ClassCastException if the default model holds anything other than a
		// TrackerCustomizationModel.
		return (TrackerCustomizationModel) getDefaultModelObject();
	}

	/**
	 * Can be overriden when something is needed in this component
	 */
	protected Component createAfterFieldsPlaceHolder(String id) {
		// By default the "afterRadioButtonsPlaceHolder" slot is filled with an empty, hidden
		// label.
		return new Label(id).setVisible(false);
	}


	/**
	 * Can be overriden when selected field triggers action.
	 */
	protected void onFieldSelected(AjaxRequestTarget target, TrackerLayoutLabelDto selectedField) {
		logger.info("Form submitted with: " + selectedField + " ajax:" + target);

	}

}
