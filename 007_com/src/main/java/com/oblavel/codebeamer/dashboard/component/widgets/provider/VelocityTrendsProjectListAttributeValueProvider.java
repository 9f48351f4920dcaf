package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Velocity trends widget project attribute provider implementation that provides only a project id.
 * 
 * 
 */
@Component
@Qualifier("velocityTrendsProjectListAttributeValueProvider")
public class VelocityTrendsProjectListAttributeValueProvider extends ProjectListAttributeValueProvider {
    /**
     * Overrides the parent project key with "id" for the velocity trends widget.
     */
    public static final String PROJECT_ID_KEY = "id";

    /**
     * @return Returns with the Velocity trends widget attribute key
     */
    @Override
    public String getWidgetAttributeKey() {
        return PROJECT_ID_KEY;
    }

    /**
     * This attribute is always ignored for this widget.
     */
    @Override
    protected boolean isIgnored() {
        // Returning true makes this attribute ignored for this widget, even though the parent
        // provider's list handling is inherited.
        return true;
    }
}
