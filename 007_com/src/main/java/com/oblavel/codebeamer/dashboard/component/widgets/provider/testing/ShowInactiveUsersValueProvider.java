/*
 * Spring bean, qualified as showInactiveUsersValueProvider, that supplies the boolean widget
 * attribute showInactiveUsers; apart from this key its behaviour comes from the boolean provider
 * base.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.testing;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractBooleanValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("showInactiveUsersValueProvider")
public class ShowInactiveUsersValueProvider extends AbstractBooleanValueProvider {

    public static final String SHOW_INACTIVE_USERS = "showInactiveUsers";

    @Override
    public String getWidgetAttributeKey() {
        return SHOW_INACTIVE_USERS;
    }
}
