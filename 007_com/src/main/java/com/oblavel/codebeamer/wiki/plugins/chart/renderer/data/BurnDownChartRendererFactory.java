package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.BurnDownChartRenderer;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnDownChartCommand;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

/**
 * Responsible for creating new instances of the burn down chart renderer.
 *
 */
@Component
public class BurnDownChartRendererFactory {

	private final TrackerItemManager trackerItemManager;

	private final CalendarDaoImpl calendarDao;

	/**
	 * Only the burn down variant is injected, chosen by qualifier, because other beans share the
	 * same generic factory type.
	 */
	private final BurnTrendsStasticsCalculatorFactory<BurnDownChartCommand> burnTrendsStasticsCalculatorFactory;
	
	private final PlotBandsCalculatorFactory plotBandsCalculatorFactory;

	/**
	 * Creates a new burn down chart renderer factory with the given parameters.
	 * @param trackerItemManager needed for the burn down renderer.
	 * @param calendarDao 
	 * @param burnDownStatisticsCalculatorFactory
	 * @param plotBandsCalculatorFactory
	 */
	@Autowired
	public BurnDownChartRendererFactory(final TrackerItemManager trackerItemManager,
			final CalendarDaoImpl calendarDao,
			@Qualifier("burnDownStasticsCalculatorFactory") final BurnTrendsStasticsCalculatorFactory<BurnDownChartCommand> burnDownStatisticsCalculatorFactory,
			final PlotBandsCalculatorFactory plotBandsCalculatorFactory) {
		this.trackerItemManager = trackerItemManager;
		this.calendarDao = calendarDao;
		this.burnTrendsStasticsCalculatorFactory = burnDownStatisticsCalculatorFactory;
		this.plotBandsCalculatorFactory = plotBandsCalculatorFactory;
	}

	/**
	 * Creates a new instance of {@link BurnDownChartRenderer}.
	 * @return the instance.
	 */
	public BurnDownChartRenderer createInstance() {
		return new BurnDownChartRenderer(trackerItemManager, calendarDao, burnTrendsStasticsCalculatorFactory, plotBandsCalculatorFactory);
	}

}
