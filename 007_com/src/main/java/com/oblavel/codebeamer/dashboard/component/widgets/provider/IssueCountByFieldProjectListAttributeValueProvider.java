/*
 * Reuses the project-list provider, which joins project ids into a comma-separated string, for the
 * IssueCountByField widget under the key "projectId". It only adds a precondition that depends on
 * which other attributes the widget carries.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value Provider for IssueCountByField's project attribute
 * The project value is only provided when no tracker is selected
 */
@Component
@Qualifier("issueCountByFieldProjectListAttributeValueProvider")
public class IssueCountByFieldProjectListAttributeValueProvider extends ProjectListAttributeValueProvider {

	/**
	 * Returns the inherited "projectId" key unchanged.
	 */
	@Override
	public String getWidgetAttributeKey() {
		return PROJECT_ID_KEY;
	}

	@Override
	protected boolean checkPreConditions(WidgetAttributeWrapper attribute, Map<String, WidgetAttribute> attributes) {
		// The check looks only at whether the key is present. A "trackerId" entry with a null
		// value still blocks the project value; for example, the attributes {projectId, trackerId}
		// give false.
		return !attributes.containsKey("trackerId");
	}
}
