/*
 * Multi-choice provider for the "typesExcluded" attribute, whose value is a list of strings. Each
 * element is mapped to a TrackerType. It shares that mapping with
 * MultiChoiceTrackerTypeValueProvider and differs only in the key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.ChoiceAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.TrackerType;

import java.util.List;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("multiChoiceTrackerTypeExcludedValueProvider")
public class MultiChoiceTrackerTypeExcludedValueProvider extends AbstractMultiChoiceAttributeValueProvider<WidgetAttribute<List<String>>, String> {

	public static final String TYPES_EXCLUDED = "typesExcluded";

	@Override
	public String getWidgetAttributeKey() {
		return TYPES_EXCLUDED;
	}

	/**
	 * Resolves each string through TrackerType.valueOf, so the stored names must match names that
	 * TrackerType.valueOf accepts.
	 */
	@Override
	protected ChoiceAttribute obtainChoiceAttribute(String value) {
		return TrackerType.valueOf(value);
	}
}
