/*
 * Registers the test-runs-by-assignee widget in the dashboard catalogue with fixed metadata: type
 * identifier, TEST category, thumbnail path, help link, vendor, and message keys for its name and
 * short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class TestRunByAssigneeWidgetInformation implements WidgetInformation {

	/**
	 * Uses the widget class's canonical name, so relocating that class changes the type string.
	 */
	@Override
	public String getType() {
		return TestRunByAssigneeWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.TEST.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_test_assignee.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://docs.example/wiki/8730#section-Test+Runs+by+Assignee+Plugin";
	}
	
	@Override
	public String getVendor() {
		return "ExampleVendor";
	}

	/**
	 * The same key that the widget uses as its default title.
	 */
	@Override
	public String getName() {
		return "dashboard.test.run.by.assignee.widget";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.test.run.by.assignee.widget.short.description";
	}

	/**
	 * Supplies no factory; this implementation returns null.
	 */
	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}

}
