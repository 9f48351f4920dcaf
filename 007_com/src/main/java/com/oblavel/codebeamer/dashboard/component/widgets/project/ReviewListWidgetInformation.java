/*
 * Catalogue entry for the review list widget: it reports the widget's canonical class name as its
 * type, places it in the project category, and gives its preview image path and the message keys
 * for its name and short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class ReviewListWidgetInformation implements WidgetInformation {
    @Override
    public String getType() {
        return ReviewListWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.PROJECT.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_my_reviews.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://kb.example/wiki/8730";
    }

    @Override
    public String getVendor() {
        return "Example Vendor";
    }

    @Override
    public String getName() {
        // Same key as ReviewListWidget.getDefaultTitleKey, so the catalogue name and the default
        // widget title match.
        return "dashboard.reviewlist.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.reviewlist.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
