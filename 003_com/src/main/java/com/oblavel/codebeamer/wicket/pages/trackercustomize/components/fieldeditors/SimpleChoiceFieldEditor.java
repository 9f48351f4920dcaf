/*
 * Shows a single-select field as a drop-down over choice option objects while the stored value
 * stays a string id. An adapter model translates between the two by looking ids up in the full
 * choices model, and a second model feeds the drop-down only options that are visible and named,
 * re-filtering on every read.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.wicket.Component;
import org.apache.wicket.markup.html.form.DropDownChoice;
import org.apache.wicket.markup.html.form.IChoiceRenderer;
import org.apache.wicket.markup.html.panel.Panel;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.Model;

public class SimpleChoiceFieldEditor extends Panel {

	private DropDownChoice<TrackerChoiceOptionDto> choices;

	/**
	 * 
	 * @param model
	 *            The model must be of type {@link String} when the field is simple (text, integer, single select,...) and of type {@link List} of {@link String} objects if the field is
	 *            multi valued.
	 * @param choicesModel
	 *            - The model of the available choices
	 */
	@SuppressWarnings("unchecked")
	public SimpleChoiceFieldEditor(String id, TrackerLayoutLabelDto field, IModel<String> model, IModel<List<TrackerChoiceOptionDto>> choicesModel) {
		super(id);
		
		IModel<TrackerChoiceOptionDto> modelAdapter = new TrackerChoiceOptionDtoModelAdapter(model, choicesModel);
		
		OnlyVisibleChoicesModel onlyVisibleChoices = new OnlyVisibleChoicesModel(choicesModel);
		
	    // The renderer posts each option's id as the selection value and shows its name, matching
	    // the id strings the adapter stores.
	    choices = new DropDownChoice("choices", modelAdapter, onlyVisibleChoices, new IChoiceRenderer<TrackerChoiceOptionDto>() {
	          public Object getDisplayValue(TrackerChoiceOptionDto object) {
	        	 return object.getName();
	          }
	          public String getIdValue(TrackerChoiceOptionDto object, int index) {
	            return String.valueOf(object.getId());
	          }
	        });
		add(choices);
	}

	static class OnlyVisibleChoicesModel extends Model<ArrayList<TrackerChoiceOptionDto>> {
		
		private IModel<List<TrackerChoiceOptionDto>> choicesModel;
		
		OnlyVisibleChoicesModel(IModel<List<TrackerChoiceOptionDto>> choicesModel) {
			this.choicesModel = choicesModel;
		}
		
		@Override
		public ArrayList<TrackerChoiceOptionDto> getObject() {
			// Builds a new list on each call, so changes in the underlying choices appear on the
			// next render; an option whose visible flag is null or false, or whose name is empty,
			// is left out.
			ArrayList<TrackerChoiceOptionDto> filtered = new ArrayList<TrackerChoiceOptionDto>();
			List<TrackerChoiceOptionDto> choices = choicesModel.getObject();
			for (TrackerChoiceOptionDto c : choices) {
				if (Boolean.TRUE.equals(c.isVisible()) && StringUtils.isNotEmpty(c.getName())) {
					filtered.add(c); 
				}
			}
			return filtered;
		}
	};
	
	static class TrackerChoiceOptionDtoModelAdapter extends Model<TrackerChoiceOptionDto> {
		
		private IModel<String> stringModel;
		private IModel<List<TrackerChoiceOptionDto>> choicesModel;

		public TrackerChoiceOptionDtoModelAdapter(IModel<String> stringModel, IModel<List<TrackerChoiceOptionDto>> choicesModel) {
			this.stringModel = stringModel;
			this.choicesModel = choicesModel;
		}
		
		@Override
		public TrackerChoiceOptionDto getObject() {
			// Resolves the stored id against all choices, hidden ones included; for example a
			// stored "42" among options with ids 41 and 42 returns option 42, while a null value,
			// a null list or an unknown id returns null so nothing is selected.
			String value = stringModel.getObject();
			if (value == null) {
				return null;
			}
			List<TrackerChoiceOptionDto> choices = this.choicesModel.getObject();
			if (choices == null) {
				return null;
			}
			for (TrackerChoiceOptionDto choice : choices) {
				if (value.equals(String.valueOf(choice.getId()))) {
					return choice;
				}
			}
			
			return null;
		}
		
		@Override
		public void setObject(TrackerChoiceOptionDto object) {
			// An option without an id, like no selection at all, clears the stored value to null.
			String value = null;
			if (object != null && object.getId() != null) {
				value = String.valueOf(object.getId());
			}
			stringModel.setObject(value);
		}
		
	};


}
