/*
 * Provides the "displayTeams" key to the inherited boolean provider, which does all of the value
 * conversion; this class only picks the key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.resourcing.extraction;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractBooleanValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Class that provides the teams attribute.
 *
 */
@Component
@Qualifier("displayTeamsValueProvider")
public class DisplayTeamsValueProvider extends AbstractBooleanValueProvider {

    /**
     * Public so that the same key string can be used elsewhere without an instance.
     */
    public static final String DISPLAY_TEAMS_KEY = "displayTeams";

    @Override
    public String getWidgetAttributeKey() {
        return DISPLAY_TEAMS_KEY;
    }
}
