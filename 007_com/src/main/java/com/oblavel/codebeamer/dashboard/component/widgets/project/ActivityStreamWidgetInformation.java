package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

/**
 * Encapsulates information about an Activity Stream widget.
 */
@Component
public class ActivityStreamWidgetInformation implements WidgetInformation {

    /**
     * Returns the type of the Activity Stream widget.
     *
     * @return the Activity Stream widget type
     */
    @Override
    public String getType() {
        // The canonical class name serves as the type string, so moving or renaming the class
        // changes it.
        return ActivityStreamWidget.class.getCanonicalName();
    }

    /**
     * Returns the category of the Activity Stream widget. This is always {@link WidgetCategory#PROJECT}.
     *
     * @return the category of Activity Stream widget
     */
    @Override
    public String getCategory() {
        return WidgetCategory.PROJECT.getName();
    }

    /**
     * Path of the preview thumbnail, relative to the application root.
     */
    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_activity_stream.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://docs.example/wiki/8730#section-Activity+Stream+Plugin";
    }

    @Override
    public String getVendor() {
        return "Acme";
    }

    /**
     * Name and description are message keys, resolved elsewhere for display.
     */
    @Override
    public String getName() {
        return "dashboard.activityStream.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.activityStream.widget.short.description";
    }

    /**
     * Returns null, so callers must get the factory some other way.
     */
    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
