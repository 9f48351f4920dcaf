/*
 * Describes the issue-count-trends widget for the dashboard's widget listing: its type identifier,
 * its project category, its thumbnail path, its help link, its vendor label and the message keys
 * for its name and short description. Every method returns a constant or a value derived only from
 * constants.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class IssueCountTrendsWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // The type identifier is the widget class's canonical name, so moving or renaming
        // IssueCountTrendsWidget changes the identifier.
        return IssueCountTrendsWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.PROJECT.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_issue_count_trends.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://docs.example/cb/wiki/8730#section-Issue+Count+Trends+Plugin";
    }

    @Override
    public String getVendor() {
        return "Northwind";
    }

    @Override
    public String getName() {
        // This is the same key IssueCountTrendsWidget returns from getDefaultTitleKey, so the
        // listed name and a new widget's default title resolve to the same text.
        return "dashboard.issueCountTrends.widget.name";
    }

    @Override
    public String getShortDescription() {
        // Returns a message key rather than display text, under the same
        // dashboard.issueCountTrends prefix as the name.
        return "dashboard.issueCountTrends.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
