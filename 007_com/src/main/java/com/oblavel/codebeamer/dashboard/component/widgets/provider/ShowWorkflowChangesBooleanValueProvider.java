/*
 * Supplies the key showWorkflowChanges for a boolean widget setting, with the value's reading and
 * conversion left entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showWorkflowChangesBooleanValueProvider")
@Component
public class ShowWorkflowChangesBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_WORKFLOW_CHANGES = "showWorkflowChanges";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_WORKFLOW_CHANGES;
    }
}
