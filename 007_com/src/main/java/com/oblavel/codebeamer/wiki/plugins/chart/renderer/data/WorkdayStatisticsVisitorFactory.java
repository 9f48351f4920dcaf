/*
 * Spring component whose createInstance builds a new WorkdayStatisticsVisitor on each call,
 * wrapping whatever the injected WorkdayMappingVisitorFactory returns. Each result starts with a
 * work-day count of zero.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class WorkdayStatisticsVisitorFactory {

	private final WorkdayMappingVisitorFactory workdayMappingVisitorFactory;

	@Autowired
	public WorkdayStatisticsVisitorFactory(WorkdayMappingVisitorFactory workdayMappingVisitorFactory) {
		this.workdayMappingVisitorFactory = workdayMappingVisitorFactory;
	}

	public WorkdayStatisticsVisitor createInstance() {
		return new WorkdayStatisticsVisitor(workdayMappingVisitorFactory.createInstance());
	}
}
