/*
 * Finds every Spring bean implementing WidgetInformation, so available dashboard widgets need no
 * hand-kept registry.
 */
package com.oblavel.codebeamer.controller.support.dashboard;

import com.oblavel.codebeamer.dashboard.component.common.interfaces.WidgetInformation;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class WidgetLocator {

	@Autowired
	private ApplicationContext applicationContext;

	/**
	 * Returns the values view of the bean-name map, which is empty when no such beans are
	 * registered.
	 */
	public Collection<WidgetInformation> findWidgets() {
		Map<String, WidgetInformation> registeredBeans = applicationContext.getBeansOfType(WidgetInformation.class);

		return registeredBeans.values();
	}
}
