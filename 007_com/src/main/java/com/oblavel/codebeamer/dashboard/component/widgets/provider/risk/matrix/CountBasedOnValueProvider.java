/*
 * Spring bean, picked by the countBasedOnValueProvider qualifier, that binds the widget attribute
 * key countBasedOn to the fixed CountBasedOn choices; everything beyond the key is inherited from
 * the generic fixed-choice value provider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.risk.matrix;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.CountBasedOn;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractFixedChoiceAttributeValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("countBasedOnValueProvider")
public class CountBasedOnValueProvider extends AbstractFixedChoiceAttributeValueProvider<CountBasedOn> {

    public static final String COUNT_BASED_ON_KEY = "countBasedOn";

    @Override
    public String getWidgetAttributeKey() {
        return COUNT_BASED_ON_KEY;
    }
}
