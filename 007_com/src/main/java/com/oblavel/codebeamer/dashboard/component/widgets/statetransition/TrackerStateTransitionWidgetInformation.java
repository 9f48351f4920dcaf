package com.oblavel.codebeamer.dashboard.component.widgets.statetransition;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

/**
 * Catalogue entry for the tracker state transition widget, listed under the project category
 * rather than chart.
 */
@Component
public class TrackerStateTransitionWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        return TrackerStateTransitionWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.PROJECT.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        // Preview image path is relative to the web application root.
        return "/images/newskin/dashboard/thumbnails/icon_graph.png";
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
        // Same message key as the widget's default title key, so catalogue name and default title
        // stay in step.
        return "dashboard.trackerStateTransition.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.trackerStateTransition.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        // No factory is handed out here, so callers must not rely on this to build the widget.
        return null;
    }
}
