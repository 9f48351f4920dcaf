/*
 * Spring bean, registered under the qualifier groupByTypeBooleanValueProvider, that applies the
 * shared boolean value handling to the widget attribute key "groupByType".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("groupByTypeBooleanValueProvider")
@Component
public class GroupByTypeBooleanValueProvider extends AbstractBooleanValueProvider {

	/**
	 * The key is public so that other code can refer to it.
	 */
	public static final String GROUP_BY_TYPE = "groupByType";

	@Override
	public String getWidgetAttributeKey() {
		return GROUP_BY_TYPE;
	}
}
