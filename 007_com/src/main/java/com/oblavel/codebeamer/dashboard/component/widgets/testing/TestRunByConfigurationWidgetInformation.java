/*
 * Supplies the catalogue entry for the test-runs-by-configuration widget: its type name, the test
 * category, a thumbnail path, a help page address, a vendor label, and message keys for its name
 * and short description. getFactory returns null instead of a factory.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class TestRunByConfigurationWidgetInformation implements WidgetInformation {
    @Override
    public String getType() {
        // The canonical class name identifies the widget type, so moving or renaming the widget
        // class changes this value.
        return TestRunByConfigurationWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.TEST.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        // A path relative to the application, not a full address.
        return "/images/newskin/dashboard/thumbnails/icon_test_config.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://kb.example/wiki/8730#section-Test+Runs+by+Configuration+Plugin";
    }

    @Override
    public String getVendor() {
        return "Examplesoft";
    }

    @Override
    public String getName() {
        // Returns a message key, not display text. The short description below follows the same
        // pattern.
        return "dashboard.test.run.configuration.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.test.run.configuration.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
