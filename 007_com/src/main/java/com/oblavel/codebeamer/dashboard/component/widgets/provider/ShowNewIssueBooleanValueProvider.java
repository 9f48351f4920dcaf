/*
 * Supplies the key showNewIssue for a boolean widget setting, leaving the handling of the value
 * entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showNewIssueBooleanValueProvider")
@Component
public class ShowNewIssueBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_NEW_ISSUE = "showNewIssue";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_NEW_ISSUE;
    }
}
