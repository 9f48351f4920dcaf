/*
 * Describes the issue-count-by-field widget for the dashboard's widget listing: its type
 * identifier, its project category, its thumbnail path, its help link, its vendor label and the
 * message keys for its name and short description. Every method returns a constant or a value
 * derived only from constants.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class IssueCountByFieldWidgetInformation implements WidgetInformation {
    @Override
    public String getType() {
        // The type identifier is the widget class's canonical name, so moving or renaming
        // IssueCountByFieldWidget changes the identifier.
        return IssueCountByFieldWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.PROJECT.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_issue_count_fields.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://docs.example/cb/wiki/8730#section-Issue+Count+By+Field+Plugin";
    }

    @Override
    public String getVendor() {
        return "Northwind";
    }

    @Override
    public String getName() {
        // Name and short description are message keys rather than display text, and they follow
        // the dashboard.issueCountByField prefix.
        return "dashboard.issueCountByField.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.issueCountByField.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
