/*
 * Returns the name of the Item choice stored under the items key; the tracker list renderer maps
 * its ITEMS attribute to this bean.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Item;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Value provider for {@link com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute Widget
 * Attributes} with the Item fixed choice
 */
@Component
@Qualifier("fixedChoiceItemValueProvider")
public class FixedChoiceItemValueProvider extends AbstractFixedChoiceAttributeValueProvider<Item> {

    /**
     * The key is the plural "items" despite the constant's name, and it must match the attribute's
     * getKey.
     */
    public static final String ITEM = "items";

    @Override
    public String getWidgetAttributeKey() {
        return ITEM;
    }
}
