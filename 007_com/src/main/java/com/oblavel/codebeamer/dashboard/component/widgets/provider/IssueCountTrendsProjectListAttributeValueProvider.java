/*
 * Reuses the project-list provider, which joins project ids into a comma-separated string, for the
 * IssueCountTrends widget under the key "projectId". It adds a precondition that depends on
 * whether a tracker attribute is present.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value Provider for IssueCountTrends' project attribute
 * The project value is only provided when no tracker is selected
 */
@Component
@Qualifier("issueCountTrendsProjectListAttributeValueProvider")
public class IssueCountTrendsProjectListAttributeValueProvider extends ProjectListAttributeValueProvider {

	/**
	 * Returns the inherited "projectId" key unchanged.
	 */
	@Override
	public String getWidgetAttributeKey() {
		return PROJECT_ID_KEY;
	}

	@Override
	protected boolean checkPreConditions(WidgetAttributeWrapper attribute, Map<String, WidgetAttribute> attributes) {
		// Only the presence of the key matters. Any "trackerId" entry, even one with a null value,
		// gives false.
		return !attributes.containsKey("trackerId");
	}
}
