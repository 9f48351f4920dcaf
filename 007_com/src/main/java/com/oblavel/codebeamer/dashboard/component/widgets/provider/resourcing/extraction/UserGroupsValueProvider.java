/*
 * Converts a user group list attribute into a comma-joined string of group ids under the
 * "groupIds" key. It derives straight from the generic provider rather than the list provider and
 * supplies its own conversion.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.resourcing.extraction;

import com.oblavel.codebeamer.dashboard.component.common.RenderingContext;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.UserGroupListAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractWidgetAttributeValueProvider;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Class that provides the user groups list attribute.
 *
 */
@Component
@Qualifier("userGroupsValueProvider")
public class UserGroupsValueProvider extends AbstractWidgetAttributeValueProvider<UserGroupListAttribute> {

    public static final String GROUP_IDS_KEY = "groupIds";
    
    @Override
    public String getWidgetAttributeKey() {
        return GROUP_IDS_KEY;
    }

    @Override
    protected String convertWidgetAttributeToString(final UserGroupListAttribute widgetAttribute, final RenderingContext renderingContext) {
        final List<Integer> results = widgetAttribute.getValue();
        // Commons Lang join puts commas between the elements with no spaces, so [4, 9] gives
        // "4,9"; a null list gives null rather than an empty string.
        return StringUtils.join(results, ',');
    }
}
