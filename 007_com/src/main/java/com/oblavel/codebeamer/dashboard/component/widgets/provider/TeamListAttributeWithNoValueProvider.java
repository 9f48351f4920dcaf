/*
 * Turns a team list attribute into the string stored under the "team" key, overriding the
 * inherited conversion so that the no-team marker replaces the whole selection.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamListAttribute;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Class that provides the list of team attribute.
 * It supports "NoTeam" selection which is selected if the team id is -100.
 *
 */
@Component
@Qualifier("teamListAttributeWithNoValueProvider")
public class TeamListAttributeWithNoValueProvider extends AbstractListWidgetAttributeValueProvider<TeamListAttribute, Integer> {

    public static final String TEAM_ID_KEY = "team";

    @Override
    public String getWidgetAttributeKey() {
        return TEAM_ID_KEY;
    }

    @Override
    protected String convertWidgetAttributeToString(final TeamListAttribute widgetAttribute, final RenderingContext renderingContext) {
        String value = null;
        // A -100 anywhere in the list wins over every other id, so [3, -100, 7] yields "no" and
        // not a joined list.
        if (widgetAttribute.getValue().contains(-100)) {
            value = "no";
        } else {
            // Ids are joined with commas and no spaces, so [3, 7] becomes "3,7".
            value = StringUtils.join(widgetAttribute.getValue(), ',');
        }
        return value;
    }

}
