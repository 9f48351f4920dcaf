/*
 * Reuses the release list provider for the Gantt widget and changes only the key it works under,
 * to "releaseIds".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.gantt;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.ReleaseListAttributeValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * This class provides the release list attribute.
 *
 */
@Component
@Qualifier("ganttReleaseListAttributeValueProvider")
public class GanttReleaseListAttributeValueProvider extends ReleaseListAttributeValueProvider {

    /**
     * Same text as the resourcing release key, but declared separately so that each widget's key
     * can be changed on its own.
     */
    public static final String RELEASE_IDS_KEY = "releaseIds";

    @Override
    public String getWidgetAttributeKey() {
        return RELEASE_IDS_KEY;
    }
}
