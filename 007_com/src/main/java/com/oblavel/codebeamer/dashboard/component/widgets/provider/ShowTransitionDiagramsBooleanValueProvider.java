/*
 * Supplies the key showTransitionDiagrams for a boolean widget setting, with the value's reading
 * and conversion left entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showTransitionDiagramsBooleanValueProvider")
@Component
public class ShowTransitionDiagramsBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_TRANSITION_DIAGRAMS = "showTransitionDiagrams";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_TRANSITION_DIAGRAMS;
    }
}
