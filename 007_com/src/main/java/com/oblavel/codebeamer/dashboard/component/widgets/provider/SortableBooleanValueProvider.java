/*
 * Supplies the key sortable for a boolean widget setting, leaving all reading and converting of
 * the value to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("sortableBooleanValueProvider")
@Component
public class SortableBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SORTABLE = "sortable";

    @Override
    public String getWidgetAttributeKey() {
        return SORTABLE;
    }
}
