/*
 * Supplies the key showObsolete for a boolean widget setting, leaving the handling of the value
 * entirely to AbstractBooleanValueProvider.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("showObseleteBooleanValueProvider")
@Component
public class ShowObsoleteBooleanValueProvider extends AbstractBooleanValueProvider {

	public static final String SHOW_OBSOLETE = "showObsolete";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_OBSOLETE;
    }
}
