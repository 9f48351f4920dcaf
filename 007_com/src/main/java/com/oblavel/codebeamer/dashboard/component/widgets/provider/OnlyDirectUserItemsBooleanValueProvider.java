/*
 * Spring bean, registered under the qualifier onlyDirectUserItemsBooleanValueProvider, that
 * applies the shared boolean value handling to the widget attribute key "onlyDirectUserItems".
 */
package com.oblavel.codebeamer.dashboard.component.widgets.provider;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Qualifier("onlyDirectUserItemsBooleanValueProvider")
@Component
public class OnlyDirectUserItemsBooleanValueProvider extends AbstractBooleanValueProvider {

	/**
	 * The key is public so that other code can refer to it.
	 */
	public static final String ONLY_DIRECT_USER_ITEMS = "onlyDirectUserItems";

	@Override
	public String getWidgetAttributeKey() {
		return ONLY_DIRECT_USER_ITEMS;
	}
}
