/*
 * Describes the release activity trends widget for the dashboard widget catalogue under the agile
 * category, with a thumbnail path, a documentation link, and message keys for its name and short
 * description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class ReleaseActivityTrendsWidgetInformation implements WidgetInformation {

    /**
     * The type is the canonical class name of ReleaseActivityTrendsWidget.
     */
    @Override
    public String getType() {
	return ReleaseActivityTrendsWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
	return WidgetCategory.AGILE.getName();
    }

    @Override
    public String getImagePreviewUrl() {
	return "/images/newskin/dashboard/thumbnails/icon_release_activity_trends.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
	return "https://docs.example/cb/wiki/8730#section-Release+Activity+Trends+Plugin";
    }

    @Override
    public String getVendor() {
	return "Vendorco";
    }

    /**
     * Name and description are message keys, not display text; the name key is the same one the
     * widget returns as its default title key.
     */
    @Override
    public String getName() {
	return "dashboard.releaseActivityTrends.widget.name";
    }

    @Override
    public String getShortDescription() {
	return "dashboard.releaseActivityTrends.widget.short.description";
    }

    /**
     * Returns null, so this descriptor supplies no factory.
     */
    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
	return null;
    }

}
