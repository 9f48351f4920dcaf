/*
 * Reports fixed metadata for the risk matrix diagram widget: its type name, the project category,
 * a preview image path, a help page, a vendor, and message keys for the name and short
 * description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.project;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

/**
 * Metadata information for the {@link RiskMatrixDiagramWidget}.
 */
@Component
public class RiskMatrixDiagramWidgetInformation implements WidgetInformation {

    @Override
    public String getType() {
        // The fully qualified class name serves as the type identifier, so moving or renaming the
        // widget class changes it.
        return RiskMatrixDiagramWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.PROJECT.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_risk.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://vendor-docs.example/cb/wiki/8730#section-Risk+Matrix+Diagram+Plugin";
    }

    @Override
    public String getVendor() {
        return "Acme Software";
    }

    @Override
    public String getName() {
        // These are message keys, not display text; this one matches
        // RiskMatrixDiagramWidget.getDefaultTitleKey.
        return "dashboard.risk.matrix.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.risk.matrix.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
