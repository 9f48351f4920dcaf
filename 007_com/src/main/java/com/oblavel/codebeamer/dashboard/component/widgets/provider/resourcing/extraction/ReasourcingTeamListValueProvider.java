/*
 * Reuses the list provider for team attributes of Integer ids in resourcing, under the plural
 * "teamIds" key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.resourcing.extraction;

import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractListWidgetAttributeValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Teams list attribute.WidgetAttributeValue provider for the resourcing widget.
 *
 */
@Component
@Qualifier("reasourcingTeamListValueProvider")
public class ReasourcingTeamListValueProvider extends AbstractListWidgetAttributeValueProvider<TeamListAttribute, Integer> {

    /**
     * Differs from the "team" key of TeamListAttributeWithNoValueProvider, and this class does not
     * override the conversion, so -100 gets no special case here.
     */
    public static final String TEAM_ID_KEY = "teamIds";

    @Override
    public String getWidgetAttributeKey() {
        return TEAM_ID_KEY;
    }

}
