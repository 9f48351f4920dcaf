/*
 * Integer provider for a chart's "height" attribute, registered as
 * issueCountChartHeightIntegerValueProvider. It reads the IssueCountByField widget's display
 * attribute from the same map of attributes and supplies the height only when the widget is not
 * shown as a table. Any other display value, or no display attribute at all, leaves the height in
 * play.
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import com.oblavel.codebeamer.dashboard.component.widgets.common.WidgetAttributeWrapper;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.WidgetAttribute;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Display;
import com.oblavel.codebeamer.dashboard.component.widgets.project.IssueCountByFieldWidget;

import java.util.Map;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("issueCountChartHeightIntegerValueProvider")
@Component
public class IssueCountChartHeightIntegerValueProvider extends AbstractIntegerValueProvider {

	/**
	 * This constant holds the same string as the one in HeightIntegerValueProvider. The two beans
	 * differ only in the precondition.
	 */
	public static final String HEIGHT = "height";

	@Override
	public String getWidgetAttributeKey() {
		return HEIGHT;
	}

	@Override
	protected boolean checkPreConditions(WidgetAttributeWrapper attribute, Map<String, WidgetAttribute> attributes) {
		// The result starts as true, so a widget without a display attribute still gets its
		// height.
		boolean result = true;

		if (attributes.containsKey(IssueCountByFieldWidget.Attribute.DISPLAY.getKey())) {
			// The value is compared by identity with ==. Only the Display.TABLE constant itself
			// turns the result to false; for example, a display of TABLE gives false, and any
			// other value gives true.
			if (attributes.get(IssueCountByFieldWidget.Attribute.DISPLAY.getKey()).getValue() == Display.TABLE) {
				result = false;
			}
		}

		return result;
	}
}
