/*
 * Describes the speedometer chart widget to the dashboard as fixed catalogue metadata: its type is
 * the canonical name of SpeedometerChartWidget, it is filed under the chart category, and it
 * points to its own thumbnail image. Name and description are returned as message keys, not
 * display text.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.speedometer;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

public class SpeedometerChartWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // Uses the canonical class name so the type string matches the fully qualified name of the
        // widget class and stays in step with it if the class is moved or renamed.
        return SpeedometerChartWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.CHART.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_speedometer.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "";
    }

    @Override
    public String getVendor() {
        return "Oblavel";
    }

    @Override
    public String getName() {
        // A message key in the same style as the widget title keys elsewhere, so the name is
        // resolved per locale by whoever displays it.
        return "dashboard.speedometerchart.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.speedometerchart.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
