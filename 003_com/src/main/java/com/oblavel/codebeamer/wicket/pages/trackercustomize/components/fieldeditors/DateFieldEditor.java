/*
 * Builds a text-field editor for dates: the input is typed as Date, parsed by a
 * DateOrDateTimeConverter, and accompanied by a calendar container and a popup link. Both
 * attribute modifiers read the input's markup id through one property model and pass the existing
 * attribute text through replaceVariables, which fills the textFieldId placeholder with that id.
 */
package com.oblavel.codebeamer.wicket.pages.trackercustomize.components.fieldeditors;

import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.wicket.utils.dates.DateOrDateTimeConverter;

import java.util.Date;
import java.util.Map;

import org.apache.wicket.AttributeModifier;
import org.apache.wicket.Component;
import org.apache.wicket.behavior.IBehavior;
import org.apache.wicket.markup.html.WebMarkupContainer;
import org.apache.wicket.model.IModel;
import org.apache.wicket.model.PropertyModel;
import org.apache.wicket.util.collections.MicroMap;
import org.apache.wicket.util.string.interpolator.MapVariableInterpolator;

public class DateFieldEditor extends TextFieldEditor<Date> {

	public DateFieldEditor(String id, TrackerLayoutLabelDto field, IModel<?> model, boolean addValidators) {
		super(id, field, model);

		input.setType(Date.class);

		DateOrDateTimeConverter converter = new DateOrDateTimeConverter();
		// Makes unparsable text such as 3 end in a conversion error, which is the invalid Date
		// message the tests expect.
		converter.setThrowExceptionOnError(true);
		super.inputFieldConverter = converter;
		this.tooltip = "Enter a date!";

		WebMarkupContainer calContainer;
		add(calContainer = new WebMarkupContainer("calContainer"));

		// Resolved at render time, so the modifiers see the input's markup id as it is then, not a
		// value captured here.
		PropertyModel<String> markupIdModel = new PropertyModel<String>(this, "input.markupId");
		calContainer.add(new AttributeModifier("id", markupIdModel) {
			@Override
			protected String newValue(String currentValue, String replacementValue) {
				return replaceVariables(currentValue, replacementValue);
			}
		});
		WebMarkupContainer popupLink;
        add(popupLink = new WebMarkupContainer("popupLink"));
		popupLink.add(new AttributeModifier("onclick", markupIdModel) {
			@Override
			protected String newValue(String currentValue, String replacementValue) {
				return replaceVariables(currentValue, replacementValue);
			}
        });
	}

	/**
	 * For example, a current attribute value of cal_${textFieldId} with the replacement id input7
	 * becomes cal_input7.
	 */
	private String replaceVariables(String currentValue, String replacementValue) {
		Map<String, String> variables = new MicroMap<String, String>();
		variables.put("textFieldId", replacementValue);
		return MapVariableInterpolator.interpolate(currentValue, variables);
	}
	
	@Override
	public String toString() {
		return "DateFieldEditor[" + super.toString() + "]";
	}
}
