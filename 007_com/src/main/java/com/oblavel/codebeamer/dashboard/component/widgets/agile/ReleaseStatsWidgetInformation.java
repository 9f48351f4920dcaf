/*
 * Supplies the descriptive data WidgetInformation asks for about the release stats widget: its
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
public class ReleaseStatsWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // The canonical name of ReleaseStatsWidget ties this information to that widget class;
        // moving the class changes the value.
        return ReleaseStatsWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.AGILE.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_release_stats.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://knowledgebase.example/wiki/8730#section-Release+Stats+Plugin";
    }

    @Override
    public String getVendor() {
        return "Acme Software";
    }

    @Override
    public String getName() {
        // This is a message key, and it equals the widget's getDefaultTitleKey.
        return "dashboard.releaseStats.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.releaseStats.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }

}
