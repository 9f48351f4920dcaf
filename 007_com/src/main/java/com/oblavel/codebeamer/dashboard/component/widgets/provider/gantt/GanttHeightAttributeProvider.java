/*
 * Gives the Gantt widget an integer provider under the "height" key and reuses the inherited
 * integer handling unchanged.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider.gantt;

import com.oblavel.codebeamer.dashboard.component.widgets.provider.AbstractIntegerValueProvider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Class that provides the gantt height attribute.
 *
 */
@Component
@Qualifier("ganttHeightAttributeProvider")
public class GanttHeightAttributeProvider extends AbstractIntegerValueProvider {

    /**
     * A plain "height" key, public so that other code can use the same string without an instance.
     */
    public static final String HEIGHT_KEY = "height";

    @Override
    public String getWidgetAttributeKey() {
        return HEIGHT_KEY;
    }
}
