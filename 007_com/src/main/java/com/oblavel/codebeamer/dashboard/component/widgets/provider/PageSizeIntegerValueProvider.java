/*
 * Spring bean, registered under the qualifier pageSizeIntegerValueProvider, that applies the
 * shared integer value handling to the widget attribute key "pageSize".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("pageSizeIntegerValueProvider")
@Component
public class PageSizeIntegerValueProvider extends AbstractIntegerValueProvider {

	/**
	 * The key is public so that other code can refer to it.
	 */
	public static final String PAGE_SIZE = "pageSize";

	@Override
	public String getWidgetAttributeKey() {
		return PAGE_SIZE;
	}
}
