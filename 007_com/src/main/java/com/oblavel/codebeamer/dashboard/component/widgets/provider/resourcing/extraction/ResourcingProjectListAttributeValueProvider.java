/*
 * Narrows the project list provider for resourcing by changing only its key, to "projectIds"; all
 * other behaviour, including conversion, comes from the parent.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.resourcing.extraction;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.ProjectListAttributeValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Project list attribute.WidgetAttributeValue provider for the resourcing widget,
 * using the projectIds attribute.
 *
 */
@Component
@Qualifier("resourcingProjectListAttributeValueProvider")
public class ResourcingProjectListAttributeValueProvider extends ProjectListAttributeValueProvider {

    /**
     * A plural key, unlike the "id" key of the velocity trends project provider, which shares the
     * same parent.
     */
    public static final String PROJECT_IDS_KEY = "projectIds";
    
    @Override
    public String getWidgetAttributeKey() {
        return PROJECT_IDS_KEY;
    }
}
