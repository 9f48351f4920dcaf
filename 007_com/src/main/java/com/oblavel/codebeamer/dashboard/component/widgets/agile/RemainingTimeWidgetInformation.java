/*
 * Describes the remaining-time widget for a widget catalog: its type name, category, preview
 * image, help link, vendor, and message keys for its name and description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class RemainingTimeWidgetInformation implements WidgetInformation {
    @Override
    public String getType() {
        // Returns the fully qualified name of the widget class, which ties this entry to
        // RemainingTimeWidget.
        return RemainingTimeWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.AGILE.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/action/icon_remaining_time.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://knowledge-base.example/wiki/8730#section-Remaining+Time+Plugin";
    }

    @Override
    public String getVendor() {
        return "Example Vendor";
    }

    @Override
    public String getName() {
        // Returns a message key, not display text; it is the same key the widget returns as its
        // default title.
        return "dashboard.remainingTime.widget.name";
    }

    @Override
    public String getShortDescription() {
        // Also a message key, to be localized.
        return "dashboard.remainingTime.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
