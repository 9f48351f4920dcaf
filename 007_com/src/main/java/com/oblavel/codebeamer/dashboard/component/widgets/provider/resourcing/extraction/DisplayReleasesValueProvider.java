/*
 * Hands the "displayReleases" key to the inherited boolean provider; all value handling comes from
 * the parent, and the qualifier lets callers inject this provider by name.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.resourcing.extraction;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractBooleanValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Class that provides the display releases attribute.
 *
 */
@Component
@Qualifier("displayReleasesValueProvider")
public class DisplayReleasesValueProvider extends AbstractBooleanValueProvider {

    /**
     * Public so that other code can refer to the key without repeating the literal.
     */
    public static final String DISPLAY_RELEASES_KEY = "displayReleases";

    @Override
    public String getWidgetAttributeKey() {
        return DISPLAY_RELEASES_KEY;
    }
}
