/*
 * Supplies the "displayGroups" key to the inherited boolean provider, which handles the value
 * itself; this class only chooses the key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.resourcing.extraction;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractBooleanValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Class that provides the groups attribute.
 *
 */
@Component
@Qualifier("displayGroupsValueProvider")
public class DisplayGroupsValueProvider extends AbstractBooleanValueProvider {

    /**
     * Public so that the same key string can be referenced elsewhere without an instance.
     */
    public static final String DISPLAY_GROUPS_KEY = "displayGroups";

    @Override
    public String getWidgetAttributeKey() {
        return DISPLAY_GROUPS_KEY;
    }
}
