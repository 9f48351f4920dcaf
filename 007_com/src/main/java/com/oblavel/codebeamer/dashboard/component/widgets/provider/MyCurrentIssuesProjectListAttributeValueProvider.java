package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value Provider for MyCurrentIssues' project attribute
 * The project value is only provided when neither a release nor a tracker is selected
 */
@Component
@Qualifier("myCurrentIssuesProjectListAttributeValueProvider")
public class MyCurrentIssuesProjectListAttributeValueProvider extends ProjectListAttributeValueProvider {

	@Override
	public String getWidgetAttributeKey() {
		return PROJECT_ID_KEY;
	}

	/**
	 * A selected release or tracker takes precedence over the project, so both keys must be
	 * absent.
	 */
	@Override
	protected boolean checkPreConditions(WidgetAttributeWrapper attribute, Map<String, WidgetAttribute> attributes) {
		return !attributes.containsKey("releaseId")  && !attributes.containsKey("trackerId");
	}
}
