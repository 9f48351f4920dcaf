/*
 * Specializes the burn trends renderer for burn-down charts. It supplies a new BurnDownChartPlugin
 * for binding and the localized hint texts around the working calendar. It also decides when
 * closed or resolved items are permitted from the command's flags.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.BurnTrendsStasticsCalculatorFactory;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.PlotBandsCalculatorFactory;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnDownChartCommand;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnDownChartPlugin;

import java.util.Locale;

public class BurnDownChartRenderer extends BurnTrendsRenderer<BurnDownChartCommand, BurnDownChartPlugin> {

    /**
     * All collaborators pass straight to the parent; only the plugin is created here.
     */
    public BurnDownChartRenderer(TrackerItemManager trackerItemManager, CalendarDaoImpl calendarDao, BurnTrendsStasticsCalculatorFactory<BurnDownChartCommand> burnTrendsStasticsCalculatorFactory, PlotBandsCalculatorFactory plotBandsCalculatorFactory) {
        super(new BurnDownChartPlugin(), trackerItemManager, calendarDao, burnTrendsStasticsCalculatorFactory, plotBandsCalculatorFactory);
    }

    /**
     * Permitted when either the velocity or the new-items display option is switched on in the
     * command.
     */
    @Override
    protected boolean isClosedOrResolvedPermitted(BurnDownChartCommand command) {
        return command.isShowVelocity() || command.isShowNew();
    }

    /**
     * Each hint is looked up by message key for the given locale, with the English text as the
     * default when the key has no translation.
     */
    @Override
    protected String getWorkDayHint(Locale locale) {
        return localizedTextRetriever.getText(locale, "cmdb.release.stats.burndown.chart.work.day.hint",
                "Notice: the work schedule differs from the typical 40-hour Workweek according to the Working Calendar.");
    }

    @Override
    protected String getWorkDayAdminHint(Locale locale) {
        return localizedTextRetriever.getText(locale, "cmdb.release.stats.burndown.chart.work.day.admin.hint",
                "Click to review the Working Calendar.");
    }

    /**
     * The default text explains that without a Working Calendar the chart counts work and leisure
     * days alike.
     */
    @Override
    protected String getNoCalendarNotification(Locale locale) {
        return localizedTextRetriever.getText(locale, "cmdb.release.stats.burndown.chart.no.calendar",
                "There is no Working Calendar for this project. Burn Down chart shows values for work and leisure days as well.");
    }

}
