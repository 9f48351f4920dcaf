/*
 * Exposes a widget's list of integer team ids under the key team. Conversion is inherited from
 * AbstractListWidgetAttributeValueProvider; this class only fixes the key and the Integer element
 * type.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamListAttribute;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
@Qualifier("teamListAttributeValueProvider")
public class TeamListAttributeValueProvider extends
        AbstractListWidgetAttributeValueProvider<TeamListAttribute, Integer> {

    public static final String TEAM_ID_KEY = "team";

    @Override
    public String getWidgetAttributeKey() {
        return TEAM_ID_KEY;
    }
}
