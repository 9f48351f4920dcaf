/*
 * Describes the bar chart widget to the dashboard: the BarChartWidget class name is its type key,
 * it is listed in the chart category, and it supplies a preview image path, a help page link, a
 * vendor label and message keys for its name and short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.barchart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

/**
 * Provides information about {@link BarChartWidget}.
 */
public class BarChartWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // The canonical class name of BarChartWidget serves as the widget's type identifier.
        return BarChartWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.CHART.getName();
    }

    /**
     * Image preview for editor ui.
     *
     * @return resource url
     */
    @Override
    public String getImagePreviewUrl() {
        // Path of the thumbnail shown in the widget editor.
        return "/images/newskin/dashboard/thumbnails/icon_barchart.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://knowledgebase.example/wiki/8730#section-Bar+Chart";
    }

    @Override
    public String getVendor() {
        return "ExampleVendor";
    }

    @Override
    public String getName() {
        // A message key rather than display text; the short description below is a key as well.
        return "dashboard.barchart.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.barchart.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
