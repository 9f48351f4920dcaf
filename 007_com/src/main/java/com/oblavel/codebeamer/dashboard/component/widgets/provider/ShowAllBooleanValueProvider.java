/*
 * Supplies the key showAll for a boolean widget setting, leaving all reading and converting of the
 * value to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showAllBooleanValueProvider")
@Component
public class ShowAllBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_ALL = "showAll";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_ALL;
    }
}
