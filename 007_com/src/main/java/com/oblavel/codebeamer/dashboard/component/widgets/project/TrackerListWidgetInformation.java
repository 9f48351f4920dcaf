/*
 * Describes the tracker list widget for the dashboard's widget catalogue. The type is the
 * canonical class name of TrackerListWidget and the category is the PROJECT category name. It also
 * supplies a thumbnail path, a help link, a vendor label, and dotted keys for the name and short
 * description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class TrackerListWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // Derived from the class itself, so moving or renaming TrackerListWidget changes this
        // value.
        return TrackerListWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.PROJECT.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_tracker_list.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://kb.example/wiki/8730#section-Tracker+List+Plugin";
    }

    @Override
    public String getVendor() {
        return "Example Vendor";
    }

    @Override
    public String getName() {
        // Returns a dotted key, not display text; getShortDescription follows the same pattern.
        return "dashboard.trackerList.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.trackerList.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
