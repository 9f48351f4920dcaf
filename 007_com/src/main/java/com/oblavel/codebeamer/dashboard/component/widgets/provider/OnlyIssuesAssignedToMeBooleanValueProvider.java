/*
 * Spring bean, registered under the qualifier onlyIssuesAssignedToMeBooleanValueProvider, that
 * applies the shared boolean value handling to the widget attribute key "OnlyIssuesAssignedToMe".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("onlyIssuesAssignedToMeBooleanValueProvider")
@Component
public class OnlyIssuesAssignedToMeBooleanValueProvider extends AbstractBooleanValueProvider {

	/**
	 * The key starts with a capital letter, and it must match the stored key exactly.
	 */
	public static final String ONLY_ISSUES_ASSIGNED_TO_ME = "OnlyIssuesAssignedToMe";

	@Override
	public String getWidgetAttributeKey() {
		return ONLY_ISSUES_ASSIGNED_TO_ME;
	}
}
