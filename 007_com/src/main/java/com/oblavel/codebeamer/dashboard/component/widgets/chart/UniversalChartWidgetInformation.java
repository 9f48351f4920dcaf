/*
 * Registers the universal chart widget with the dashboard as a chart-category widget, giving its
 * type key, thumbnail, vendor and message keys for its name and description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.chart;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

/**
 * Information about the {@link UniversalChartWidget} implementation
 */
@Component
public class UniversalChartWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // The type key is the widget class's canonical name, so renaming or moving that class
        // changes the key.
        return UniversalChartWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.CHART.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_multi.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "";
    }

    @Override
    public String getVendor() {
        return "Example Vendor";
    }

    @Override
    public String getName() {
        // Returns a message key, not display text; the same holds for getShortDescription.
        return "dashboard.universal.chart.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.universal.chart.widget.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        // Returns null, so this information object provides no factory for the widget.
        return null;
    }

}
