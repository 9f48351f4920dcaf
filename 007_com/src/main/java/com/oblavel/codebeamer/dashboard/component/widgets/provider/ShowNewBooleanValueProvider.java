/*
 * Supplies the key showNew for a boolean widget setting, leaving all reading and converting of the
 * value to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showNewBooleanValueProvider")
@Component
public class ShowNewBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_NEW = "showNew";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_NEW;
    }
}
