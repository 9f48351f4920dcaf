package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import org.springframework.stereotype.Component;

/**
 *	Factory to create {@link WorkdayMappingVisitor} instances.
 */
@Component
public class WorkdayMappingVisitorFactory {

	/**
	 * 	Constructor.
	 */
	public WorkdayMappingVisitorFactory() {
		super();
	}

	/**
	 * 	Create a new {@link WorkdayMappingVisitor} instance.
	 * 
	 * 	@return the {@link WorkdayMappingVisitor} object 
	 */
	public WorkdayMappingVisitor createInstance() {
		// A new visitor each time, since a visitor collects state and must not be shared.
		return new WorkdayMappingVisitor();
	}

}
