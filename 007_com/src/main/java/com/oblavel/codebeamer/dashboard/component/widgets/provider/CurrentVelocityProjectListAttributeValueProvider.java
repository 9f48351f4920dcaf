/*
 * Reuses the project list provider under the key id for current velocity widgets, but marks itself
 * ignored.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value Provider for Current Velocity Project List Widget Attribute {@link ProjectListWidgetAttribute}
 */
@Component
@Qualifier("currentVelocityProjectListAttributeValueProvider")
public class CurrentVelocityProjectListAttributeValueProvider extends ProjectListAttributeValueProvider {

    public static final String PROJECT_ID_KEY = "id";

    @Override
    public String getWidgetAttributeKey() {
        return PROJECT_ID_KEY;
    }

    /**
     * With isIgnored true, AbstractWidgetAttributeValueProvider.obtainValue skips lookup and
     * conversion and returns null, even for a matching id key.
     */
    @Override
    protected boolean isIgnored() {
        return true;
    }
}
