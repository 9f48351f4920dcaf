/*
 * Gives the resourcing widget its own release list provider, which inherits all of its behaviour
 * except the key.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.resourcing.extraction;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.ReleaseListAttributeValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Release list attribute.WidgetAttributeValue provider for the resourcing widget.
 *
 */
@Component
@Qualifier("resourcingReleaseListAttributeValueProvider")
public class ResourcingReleaseListAttributeValueProvider extends ReleaseListAttributeValueProvider {

    /**
     * Same "releaseIds" text as the Gantt release key; a separate constant keeps the two widgets
     * independent.
     */
    public static final String RELEASE_IDS_KEY = "releaseIds";

    @Override
    public String getWidgetAttributeKey() {
        return RELEASE_IDS_KEY;
    }
}
