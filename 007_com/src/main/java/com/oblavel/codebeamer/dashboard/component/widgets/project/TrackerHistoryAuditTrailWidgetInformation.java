/*
 * Supplies descriptive metadata for the tracker history audit trail widget and is registered by
 * Spring as a WidgetInformation component. Its type is the widget's canonical class name and its
 * category is PROJECT. Name and short description are message keys rather than display text.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class TrackerHistoryAuditTrailWidgetInformation implements WidgetInformation {

    /**
     * The canonical class name ties this metadata to the TrackerHistoryAuditTrailWidget class
     * itself, so moving or renaming that class changes the returned type string.
     */
    @Override
    public String getType() {
        return TrackerHistoryAuditTrailWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.PROJECT.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_tracker_history.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://kb.example/wiki/8730#section-Tracker+History+Audit+Trail+Plugin";
    }

    @Override
    public String getVendor() {
        return "Example Vendor";
    }

    /**
     * Returns a message key, in the same form as the default title key that TrackerListWidget
     * returns, not a translated name.
     */
    @Override
    public String getName() {
        return "dashboard.trackerHistoryAuditTrail.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.trackerHistoryAuditTrail.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }

}
