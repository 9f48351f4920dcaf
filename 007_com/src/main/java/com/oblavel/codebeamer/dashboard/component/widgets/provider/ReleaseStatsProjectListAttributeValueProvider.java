package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Project list attribute value provider for the Release stats widget inside the Dashboard.
 * The projectId is not intended to be shown on the widget properties panel.
 */
@Component
@Qualifier("releaseStatsProjectListAttributeValueProvider")
public class ReleaseStatsProjectListAttributeValueProvider extends ProjectListAttributeValueProvider {

	/**
	 * The key is "projectId"; other project-list providers for different widgets use "id", so the
	 * key differs by widget.
	 */
	public static final String PROJECT_ID_KEY = "projectId";

    @Override
    public String getWidgetAttributeKey() {
        return PROJECT_ID_KEY;
    }

    /**
     * Returning true keeps this attribute hidden from the widget properties panel, as the class
     * comment states.
     */
    @Override
    protected boolean isIgnored() {
        return true;
    }

}
