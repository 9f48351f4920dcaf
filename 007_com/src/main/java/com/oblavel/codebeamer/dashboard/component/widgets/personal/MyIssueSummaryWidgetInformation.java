/*
 * Catalog entry for the My Issue Summary widget. It gives the widget type as a class name, the
 * PERSONAL_CONTENT category, a thumbnail path, a help link, a vendor string, and message keys for
 * the name and the short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.personal;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

/**
 * Default information bean about My Issue Summary widget.
 */
public class MyIssueSummaryWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // Ties this entry to the widget class by its canonical name, so moving or renaming
        // MyIssueSummaryWidget changes the value.
        return MyIssueSummaryWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        // Returns the category's name string, not the enum constant.
        return WidgetCategory.PERSONAL_CONTENT.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_my_issue_summary.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://kb.example/cb/wiki/8730#section-My+Issue+Summary+Plugin";
    }

    @Override
    public String getVendor() {
        return "Examplesoft";
    }

    @Override
    public String getName() {
        // The same message key that the widget returns from getDefaultTitleKey.
        return "dashboard.myIssueSummary.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.myIssueSummary.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
