/*
 * Spring bean, picked by the reductionValueProvider qualifier, that binds the widget attribute key
 * reduction to the fixed Reduction choices; all other value handling is inherited from the generic
 * fixed-choice provider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.risk.matrix;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Reduction;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractFixedChoiceAttributeValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("reductionValueProvider")
public class ReductionValueProvider extends AbstractFixedChoiceAttributeValueProvider<Reduction> {

    public static final String REDUCTION_KEY = "reduction";

    @Override
    public String getWidgetAttributeKey() {
        return REDUCTION_KEY;
    }
}
