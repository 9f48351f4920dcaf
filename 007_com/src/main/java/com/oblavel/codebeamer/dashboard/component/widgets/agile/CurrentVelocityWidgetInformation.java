/*
 * Supplies the descriptive data WidgetInformation asks for about the current velocity widget: its
 * type name, agile category, preview image path, help link, vendor, and message keys for its name
 * and short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.agile;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class CurrentVelocityWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // The canonical class name is what links this information to the widget class, so moving
        // or renaming that class changes the value.
        return CurrentVelocityWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.AGILE.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        // A server-relative path with no host part.
        return "/images/newskin/dashboard/thumbnails/icon_current_velocity.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://knowledgebase.example/wiki/8730#section-Current+Velocity+Plugin";
    }

    @Override
    public String getVendor() {
        return "Acme Software";
    }

    @Override
    public String getName() {
        // Returns a message key rather than display text; the short description getter returns a
        // key of the same form.
        return "dashboard.currentVelocity.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.currentVelocity.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }

}
