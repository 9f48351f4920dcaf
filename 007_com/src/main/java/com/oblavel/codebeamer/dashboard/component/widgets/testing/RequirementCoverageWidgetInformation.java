/*
 * Describes the requirement coverage widget for listing in the dashboard: its type identifier,
 * category, preview image path, documentation link, vendor, and keys for its name and short
 * description. Every method returns a fixed value, so instances hold no state.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class RequirementCoverageWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // The type is the widget's canonical class name,
        // com.oblavel.codebeamer.dashboard.component.widgets.testing.RequirementCoverageWidget.
        return RequirementCoverageWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.TEST.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_requirement_coverage.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://docs.example/cb/wiki/8730#section-Requirement+Coverage+Plugin";
    }

    @Override
    public String getVendor() {
        return "ExampleVendor";
    }

    @Override
    public String getName() {
        // Returns a dotted key rather than display text, in the same form as the short description
        // key below.
        return "dashboard.requirements.coverage.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.requirements.coverage.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        // Returns null for every type argument; no factory is reachable through this object.
        return null;
    }

}
