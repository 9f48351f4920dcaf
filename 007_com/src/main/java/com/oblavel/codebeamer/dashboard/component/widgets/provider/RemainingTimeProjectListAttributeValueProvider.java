package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Project list attribute value provider for the Remaining Time widget inside the Dashboard.
 * The project id is not intended to be shown on the widget properties panel.
 */
@Component
@Qualifier("remainingTimeProjectListAttributeValueProvider")
public class RemainingTimeProjectListAttributeValueProvider extends ProjectListAttributeValueProvider {

	/**
	 * The key is "id", matching the sprint breakdown provider but not the release stats provider,
	 * which uses "projectId".
	 */
	public static final String PROJECT_ID_KEY = "id";

    @Override
    public String getWidgetAttributeKey() {
        return PROJECT_ID_KEY;
    }

    /**
     * Returning true keeps the project id hidden from the widget properties panel.
     */
    @Override
    protected boolean isIgnored() {
        return true;
    }

}
