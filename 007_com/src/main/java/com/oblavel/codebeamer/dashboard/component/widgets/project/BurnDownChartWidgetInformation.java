/*
 * Supplies fixed metadata about BurnDownChartWidget: its type string, its category, a thumbnail
 * image path, a help link, a vendor name, and message keys for its name and short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

/**
 * Provided information about {@link BurnDownChartWidget}.
 */
@Component
public class BurnDownChartWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // Uses the canonical class name, so the type string follows the widget class if it is
        // renamed or moved to another package.
        return BurnDownChartWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.AGILE.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_burndown.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://kb.example/wiki/8730#section-Burn+Down+Chart+Plugin";
    }

    @Override
    public String getVendor() {
        return "ExampleVendor";
    }

    @Override
    public String getName() {
        // This is a message key that still has to be localized, not display text;
        // getShortDescription works the same way.
        return "dashboard.burnDownChart.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.burnDownChart.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
