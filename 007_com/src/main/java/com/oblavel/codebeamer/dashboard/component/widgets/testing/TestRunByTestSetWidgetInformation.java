/*
 * Supplies the catalogue entry for the test-runs-by-test-set widget: its type name, the test
 * category, a thumbnail path, a help page address, a vendor label, and message keys for name and
 * short description. getFactory returns null instead of a factory.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class TestRunByTestSetWidgetInformation implements WidgetInformation {
    @Override
    public String getType() {
        // Identifies the widget type by canonical class name, so relocating TestRunByTestSetWidget
        // changes this value.
        return TestRunByTestSetWidget.class.getCanonicalName();
    }

    @Override
    public String getCategory() {
        return WidgetCategory.TEST.getName();
    }

    @Override
    public String getImagePreviewUrl() {
        return "/images/newskin/dashboard/thumbnails/icon_test_set.png";
    }

    @Override
    public String getKnowledgeBaseUrl() {
        return "https://kb.example/wiki/8730#section-Test+Runs+by+Test+Set+Plugin";
    }

    @Override
    public String getVendor() {
        return "Examplesoft";
    }

    @Override
    public String getName() {
        // Same message key as the widget's getDefaultTitleKey, so catalogue name and default title
        // agree.
        return "dashboard.test.run.by.test.set.widget.name";
    }

    @Override
    public String getShortDescription() {
        return "dashboard.test.run.by.test.set.widget.short.description";
    }

    @Override
    public <T extends Widget> WidgetFactory<T> getFactory() {
        return null;
    }
}
