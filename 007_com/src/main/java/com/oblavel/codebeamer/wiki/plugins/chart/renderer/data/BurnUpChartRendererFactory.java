/*
 * A Spring component that gets the services a burnup chart renderer needs once, through its
 * constructor. It passes the same instances to every BurnUpChartRenderer it creates. The qualifier
 * selects the calculator factory registered as burnUpStasticsCalculatorFactory, which is
 * BurnUpStasticsCalculatorFactory here, so renderers receive burnup calculators rather than
 * burndown ones.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.wiki.plugins.burnup.BurnUpChartCommand;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.BurnUpChartRenderer;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Factory class to create {@link BurnUpChartRenderer} instances.
 */
@Component
public class BurnUpChartRendererFactory {
	private final TrackerItemManager trackerItemManager;
	private final CalendarDaoImpl calendarDao;
	private final BurnTrendsStasticsCalculatorFactory<BurnUpChartCommand> burnTrendsStasticsCalculatorFactory;
	private final PlotBandsCalculatorFactory plotBandsCalculatorFactory;

	/**
	 * Spring fills all four parameters when it builds the component. The qualified one must match
	 * a bean of that name or the context cannot start.
	 */
	@Autowired
	public BurnUpChartRendererFactory(final TrackerItemManager trackerItemManager, final CalendarDaoImpl calendarDao,
			@Qualifier("burnUpStasticsCalculatorFactory")final BurnTrendsStasticsCalculatorFactory<BurnUpChartCommand> burnTrendsStasticsCalculatorFactory,
			final PlotBandsCalculatorFactory plotBandsCalculatorFactory) {
		super();
		this.trackerItemManager = trackerItemManager;
		this.calendarDao = calendarDao;
		this.burnTrendsStasticsCalculatorFactory = burnTrendsStasticsCalculatorFactory;
		this.plotBandsCalculatorFactory = plotBandsCalculatorFactory;
	}

	/**
	 * Creates a new {@link BurnUpChartRenderer} instance.
	 *
	 * @return a new {@link BurnUpChartRenderer} instance which has a set of required service instances
	 */
	public BurnUpChartRenderer createInstance() {
		// Each call returns a new renderer but shares the injected services. This factory keeps no
		// per-chart state of its own.
		return new BurnUpChartRenderer(trackerItemManager, calendarDao, burnTrendsStasticsCalculatorFactory, plotBandsCalculatorFactory);
	}
}
