/*
 * Registers the last-run-result test case widget in the dashboard's widget catalogue by returning
 * fixed metadata for it: type identifier, TEST category, thumbnail path, help link, vendor, and
 * message keys for its name and short description.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.testing;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.Widget;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetFactory;
import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;
import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetCategory;

import org.springframework.stereotype.Component;

@Component
public class TestCaseByLastRunResultWidgetInformation implements WidgetInformation {

	/**
	 * Uses the widget class's canonical name as the type string, so moving or renaming that class
	 * changes this identifier.
	 */
	@Override
	public String getType() {
		return TestCaseByLastRunResultWidget.class.getCanonicalName();
	}

	@Override
	public String getCategory() {
		return WidgetCategory.TEST.getName();
	}

	@Override
	public String getImagePreviewUrl() {
		return "/images/newskin/dashboard/thumbnails/icon_test_last_run.png";
	}

	@Override
	public String getKnowledgeBaseUrl() {
		return "https://docs.example/wiki/8730#section-Test+Cases+by+Last+Run+Result+Plugin";
	}
	
	@Override
	public String getVendor() {
		return "ExampleVendor";
	}

	/**
	 * Returns a message key rather than display text.
	 */
	@Override
	public String getName() {
		return "dashboard.test.case.by.last.test.run.result.widget.name";
	}

	@Override
	public String getShortDescription() {
		return "dashboard.test.case.by.last.test.run.result.short.description";
	}

	/**
	 * Supplies no factory object; this implementation returns null.
	 */
	@Override
	public <T extends Widget> WidgetFactory<T> getFactory() {
		return null;
	}

}
