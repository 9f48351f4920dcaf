/*
 * List provider for the MyCurrentIssues tracker attribute, which holds Integer ids. It is supplied
 * only when no "releaseId" attribute is present.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TrackerListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value Provider for MyCurrentIssues' tracker attribute
 * The tracker value is only provided when no release is selected
 */
@Component
@Qualifier("myCurrentIssuesTrackerListAttributeValueProvider")
public class MyCurrentIssuesTrackerListAttributeValueProvider extends AbstractListWidgetAttributeValueProvider<TrackerListAttribute, Integer> {

	/**
	 * The key is written as a literal. It is the same "trackerId" that the IssueCountByField,
	 * IssueCountTrends and MyCurrentIssues project providers check for, so renaming it here
	 * changes their behaviour too.
	 */
	@Override
	public String getWidgetAttributeKey() {
		return "trackerId";
	}

	@Override
	protected boolean checkPreConditions(WidgetAttributeWrapper attribute, Map<String, WidgetAttribute> attributes) {
		// Only the presence of the key is tested. A "releaseId" entry with a null value still
		// gives false.
		return !attributes.containsKey("releaseId");
	} 
}
