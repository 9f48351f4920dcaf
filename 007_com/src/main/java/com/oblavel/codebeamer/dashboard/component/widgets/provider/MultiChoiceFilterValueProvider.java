/*
 * Multi-choice provider for the "filter" attribute, whose value is a list of strings. The shared
 * base class calls obtainChoiceAttribute to turn each string element into a Filter choice.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChoiceAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Filter;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("multiChoiceFilterValueProvider")
public class MultiChoiceFilterValueProvider extends AbstractMultiChoiceAttributeValueProvider<WidgetAttribute<List<String>>, String> {

	public static final String FILTER_KEY = "filter";

	@Override
	public String getWidgetAttributeKey() {
		return FILTER_KEY;
	}

	/**
	 * Looks up the Filter for the raw string through Filter.valueOf and returns it as a
	 * ChoiceAttribute. The string has to match a name that Filter.valueOf accepts.
	 */
	@Override
	protected ChoiceAttribute obtainChoiceAttribute(String value) {
		return Filter.valueOf(value);
	}
}
