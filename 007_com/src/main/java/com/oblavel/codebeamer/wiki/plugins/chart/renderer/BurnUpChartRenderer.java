/*
 * Burn-up variant of the burn trends renderer: it always keeps closed and resolved items and
 * supplies the burn-up chart's localized work-day and no-calendar texts.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.wiki.plugins.burnup.BurnUpChartCommand;
import com.oblavel.codebeamer.wiki.plugins.burnup.BurnUpChartPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.BurnTrendsStasticsCalculatorFactory;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.PlotBandsCalculatorFactory;

import java.util.Locale;

/**
 * Renders the BurnUp chart based on the corresponding plugin command.
 */
public class BurnUpChartRenderer extends BurnTrendsRenderer<BurnUpChartCommand, BurnUpChartPlugin> {

    public BurnUpChartRenderer(TrackerItemManager trackerItemManager, CalendarDaoImpl calendarDao,
                               BurnTrendsStasticsCalculatorFactory<BurnUpChartCommand> burnTrendsStasticsCalculatorFactory,
                               PlotBandsCalculatorFactory plotBandsCalculatorFactory) {
        // Creates its own plugin instance and passes the collaborators on unchanged to the base
        // renderer.
        super(new BurnUpChartPlugin(), trackerItemManager, calendarDao, burnTrendsStasticsCalculatorFactory, plotBandsCalculatorFactory);
    }

    @Override
    protected boolean isClosedOrResolvedPermitted(BurnUpChartCommand command) {
        // Returning true leaves the exclusion flag set empty, so closed and resolved items stay in
        // the burn-up statistics.
        return true;
    }

    @Override
    protected String getWorkDayHint(Locale locale) {
        // The work-day hint and admin hint use the burndown message keys, each passed together
        // with English text.
        return localizedTextRetriever.getText(locale, "cmdb.release.stats.burndown.chart.work.day.hint", "Notice: the work schedule differs from the typical 40-hour Workweek according to the Working Calendar.");
    }

    @Override
    protected String getWorkDayAdminHint(Locale locale) {
        return localizedTextRetriever.getText(locale, "cmdb.release.stats.burndown.chart.work.day.admin.hint", "Click to review the Working Calendar.");
    }

    @Override
    protected String getNoCalendarNotification(Locale locale) {
        // Shown when the project calendar option is on but the project has no calendar with an id;
        // in that case no plot bands are drawn.
        return localizedTextRetriever.getText(locale, "cmdb.release.stats.burnup.chart.no.calendar", "There is no Working Calendar for this Project. Burn Up chart shows values for work and leisure days as well.");
    }
}
