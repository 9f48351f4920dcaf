package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.TeamListAttribute;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Class that provides the list of team attribute.
 * It supports "All" selection which is selected if the team id is -100.
 */
@Component
@Qualifier("teamListAttributeWithAllValueProvider")
public class TeamListAttributeWithAllValueProvider extends
        AbstractListWidgetAttributeValueProvider<TeamListAttribute, Integer> {

    public static final String TEAM_ID_KEY = "teams";

    @Override
    public String getWidgetAttributeKey() {
        return TEAM_ID_KEY;
    }

    @SuppressWarnings("rawtypes")
    @Override
    protected String convertWidgetAttributeToString(TeamListAttribute widgetAttribute, RenderingContext renderingContext) {
        String value = null;
        // -100 stands for the "all teams" selection
        if (widgetAttribute.getValue().contains(-100)) {
            value = "all";
        } else {
            // Ids are joined with commas and no brackets, so [3, 7] becomes "3,7". A null value
            // fails earlier at contains.
            value = StringUtils.join((Collection) widgetAttribute.getValue(), ',');
        }
        return value;
    }
}
