/*
 * Describes the resourcing extraction widget for the dashboard widget catalogue: its type is the
 * widget class's canonical name, it belongs to the project category, and its name and short
 * description are message keys to be localized, not display text.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class ResourcingExtractionWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // The type is the canonical class name, so renaming or moving ResourcingExtractionWidget
        // changes this identifier.
        return ResourcingExtractionWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.PROJECT.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_resource_extraction.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://kb.example/wiki/8730#section-Resourcing+Extraction+Plugin";
    }

    @Override
    public String getVendor() {
        return "Example Vendor";
    }

    @Override
    public String getName() {
        return "dashboard.resourcing.extraction.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.resourcing.extraction.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
