/*
 * Builds the line chart for a release's burn trends. createDataSeries loads the release, resolves
 * the team filter, fetches per-date statistics through getData and hands them to the item
 * calculator, the story-point calculator or both. createChart then turns the resulting series into
 * a chart model with a datetime x axis and a y axis capped at the largest value. When the project
 * calendar is applied, createDataSeries also stores a plot band calculator and a notification in
 * instance fields, which createChart and getNotification read later, so createDataSeries has to
 * run first. Subclasses decide whether closed and resolved items count, and they supply the
 * localized notification texts.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.manager.TrackerItemManager;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatisticsDao;
import com.oblavel.codebeamer.persistence.dao.impl.CalendarDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.CalendarDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.PlotBandModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.StyleModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.BurnDownDataSource;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.BurnTrendsStasticsCalculator;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.BurnTrendsStasticsCalculatorFactory;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.NotificationProvider;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.PlotBandsCalculator;
import com.oblavel.codebeamer.wiki.plugins.chart.renderer.data.PlotBandsCalculatorFactory;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.ReleaseFilterByTrackerTypes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.SortedMap;

import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;

/**
 * Base renderer for the burn trend charts of a release, building a Highcharts chart model
 * from the release statistics.
 */
public abstract class BurnTrendsRenderer<T extends BurnTrendsCommand, V extends AbstractCommandWikiPlugin>
        extends AbstractHighchartRendererTemplate<T, Number[]> implements NotificationProvider {

    //bottom margin of the chart, depending on the number of series
    protected static final int DEFAULT_MARGIN_SIZE = 55;
    protected static final int MEDIUM_MARGIN_SIZE = 70;
    protected static final int LARGE_MARGIN_SIZE = 95;

    //work days / all days ratio below which the work schedule is considered non-traditional
    protected static final double  FOURTY_HOUR_WORK_WEEK_RATIO = 0.6;

    private final TrackerItemManager trackerItemManager;
    private final CalendarDaoImpl calendarDao;
    private final BurnTrendsStasticsCalculatorFactory<T> burnTrendsStasticsCalculatorFactory;
    private final PlotBandsCalculatorFactory plotBandsCalculatorFactory;

    /**
     * Set by createDataSeries only when the project calendar is applied and a calendar with an id
     * is found; createChart adds plot bands to the x axis only when this is non-null.
     */
    private PlotBandsCalculator plotBandsCalculator = null;
    /**
     * Text returned by getNotification: either the work-schedule hint, which carries an HTML link
     * for project admins, or the no-calendar text.
     */
    private String notification;

    protected BurnTrendsRenderer(V plugin, TrackerItemManager trackerItemManager, CalendarDaoImpl calendarDao,
            BurnTrendsStasticsCalculatorFactory<T> burnTrendsStasticsCalculatorFactory,
            PlotBandsCalculatorFactory plotBandsCalculatorFactory) {
        super(plugin);
        this.trackerItemManager = trackerItemManager;
        this.calendarDao = calendarDao;
        this.burnTrendsStasticsCalculatorFactory = burnTrendsStasticsCalculatorFactory;
        this.plotBandsCalculatorFactory = plotBandsCalculatorFactory;
    }

    @Override
    public String getNotification() {
        return notification;
    }

    @Override
    protected List<SeriesModel<Number[]>> createDataSeries(HttpServletRequest request, T command) {
        UserDto user = ControllerUtils.getCurrentUser(request);

        Set<TrackerItemDto.Flag> excludeFlags = new HashSet<>();

        // When a subclass disallows closed and resolved items, both flags are excluded from the
        // statistics query; otherwise the set stays empty and no item is excluded by flag.
        if (!isClosedOrResolvedPermitted(command)) {
            excludeFlags.add(TrackerItemDto.Flag.Closed);
            excludeFlags.add(TrackerItemDto.Flag.Resolved);
        }

        TrackerItemDto release = trackerItemManager.findById(user, command.getReleaseId());
        // The team string is resolved before the query; a null team means the statistics are not
        // restricted to one team.
        SortedMap<Date, TrackerItemStatsDto> data = getData(user, release, getTeam(user, command.getTeam()), command, excludeFlags);

        Locale locale = ControllerUtils.getLocale(request);

        List<Date> dates = command.getDatesInRange();
        // The first date of the command's range becomes the filter start handed to both
        // calculators; an empty or null range passes null.
        Date filterBeginDate = (CollectionUtils.isEmpty(dates)) ? null : dates.get(0);

        List<SeriesModel<Number[]>> chartSeries = new LinkedList<SeriesModel<Number[]>>();

        // Without a release or statistics, the method returns an empty list and the chart gets no
        // series.
        if (data != null && release != null) {

            BurnDownDataSource burnDownDataSource = BurnDownDataSource.lookup(command.getDataSource());

            // A missing or unknown data source falls back to item counts.
            if (burnDownDataSource == null) {
                burnDownDataSource = BurnDownDataSource.ITEMS;
            }

            WorkTimeCalendar workTimeCalendar = null;

            if (command.isApplyProjectCalendar()) {

                CalendarDto calendarDto = calendarDao.getProjectCalendar(release.getProject().getId());

                // A calendar without an id counts as no calendar, so it produces the no-calendar
                // notification instead of plot bands and a work-time calendar.
                if (calendarDto != null && calendarDto.getId() != null) {

                    workTimeCalendar = calendarDao.getWorkTimeCalendar(calendarDto.getId());
                    plotBandsCalculator = plotBandsCalculatorFactory.createInstance(release, workTimeCalendar);

                    // The work-schedule check needs both release dates because it walks every day
                    // between them.
                    if (workTimeCalendar != null && release.getStartDate() != null && release.getEndDate() != null
                            && isNonTraditionalWorkSchedule(workTimeCalendar, release)) {

                        StringBuilder builder = new StringBuilder();
                        builder.append(getWorkDayHint(request.getLocale()));

                        if (EntityCache.getInstance(user).isProjectAdmin(release.getProject().getId())) {
                            // Only project admins get a link to the project admin page, built from
                            // the request context path and the project id.
                            builder.append(" <a class=\"hint-link\" href=\"").append(request.getContextPath()).append("/proj/admin.spr?proj_id=").append(release.getProject().getId()).append(" \">").append(getWorkDayAdminHint(request.getLocale())).append(" </a>");
                        }

                        notification = builder.toString();
                    }
                } else {
                    notification = getNoCalendarNotification(request.getLocale());
                }

            }

            // With BOTH, both calculators run: item series first, then story-point series, which
            // fixes their order in the list. Each calculator receives the same workTimeCalendar,
            // which is null when no project calendar was applied or found.
            if (burnDownDataSource == BurnDownDataSource.ITEMS || burnDownDataSource == BurnDownDataSource.BOTH) {
                BurnTrendsStasticsCalculator itemStasticsTrendsCalculator = burnTrendsStasticsCalculatorFactory.createItemStasticsTrendsCalculator(localizedTextRetriever, locale, release, command, data, filterBeginDate, workTimeCalendar);
                chartSeries.addAll(itemStasticsTrendsCalculator.calculate());
            }

            if (burnDownDataSource == BurnDownDataSource.STORY_POINTS || burnDownDataSource == BurnDownDataSource.BOTH) {
                BurnTrendsStasticsCalculator storyPointTrendsStasticsCalculator = burnTrendsStasticsCalculatorFactory.createStoryPointTrendsStasticsCalculator(localizedTextRetriever, locale, release, command, data, filterBeginDate, workTimeCalendar);
                chartSeries.addAll(storyPointTrendsStasticsCalculator.calculate());
            }
        }

        return chartSeries;
    }

    @Override
    protected HighchartsModel<Number[]> createChart(HttpServletRequest request, List<SeriesModel<Number[]>> data) {

        HighchartsModel<Number[]> result = support.createDefaultLineChart();

        result.setSeries(data);

        AxisModel xAxisModel = new AxisModel();
        xAxisModel.setType(AxisType.DATETIME);

        if (plotBandsCalculator != null) {

            List<PlotBandModel> plotBands = plotBandsCalculator.createPlotBands();

            if (CollectionUtils.isNotEmpty(plotBands)) {
                xAxisModel.setPlotBands(plotBands);
            }
        }

        result.setxAxis(xAxisModel);

        // Scans the y value (index 1) of every point in every series to find the y axis maximum.
        // It starts at 0, so empty data gives 0. Example: values 3, 7.9 and 5 give 7, because a
        // Double is truncated by longValue.
        Long maxValue = Long.valueOf(0);

        for (SeriesModel<Number[]> seriesModel : data) {

            // Null series and series without data are skipped instead of being read.
            if (seriesModel == null || seriesModel.getData() == null) {
                continue;
            }

            for (Number[] seriesData : seriesModel.getData()) {

                Long seriesDataValue;

                if (seriesData[1] instanceof Long) {
                    seriesDataValue = (Long) seriesData[1];
                } else {
                    seriesDataValue = ((Double) seriesData[1]).longValue();
                }

                if (maxValue.compareTo(seriesDataValue) < 0) {
                    maxValue = seriesDataValue;
                }
            }
        }

        AxisModel yAxisModel = new AxisModel();
        yAxisModel.setType(AxisType.LINEAR);
        // Min is fixed at 0 and max at the largest data value found above.
        yAxisModel.setMax(maxValue.intValue());
        yAxisModel.setMin(0);
        result.addyAxis(yAxisModel);

        result.setTooltip(new TooltipModel());
        result.getTooltip().setEnabled(Boolean.TRUE);
        result.getTooltip().setPointFormat("<b>{point.y}</b> on {point.x:%e. %b}");
        result.getTooltip().setHeaderFormat("<b>{series.name}</b><br/>");

        Integer zeroValue = Integer.valueOf(0);

        result.getChart().setSpacingBottom(zeroValue);
        result.getChart().setSpacingLeft(zeroValue);

        // The bottom margin grows with the series count: 1 or 2 series use 55, exactly 3 use 70,
        // and 4 or more use 95. getHeigth adds the difference from 55 to the chart height.
        if (data.size() >= 3 && data.size() < 4){
            result.getChart().setMarginBottom(MEDIUM_MARGIN_SIZE);
        } else if (data.size() >= 4) {
            result.getChart().setMarginBottom(LARGE_MARGIN_SIZE);
        } else {
            result.getChart().setMarginBottom(DEFAULT_MARGIN_SIZE);
        }

        result.getChart().setStyle(new StyleModel());
        result.getChart().getStyle().setMargin("0 auto");
        result.getChart().setPlotBorderWidth(1);

        TooltipModel tooltip = new TooltipModel();
        tooltip.setShared(Boolean.TRUE);
        result.setTooltip(tooltip);

        return result;
    }


    protected abstract boolean isClosedOrResolvedPermitted(T command);

    protected abstract String getWorkDayHint(Locale locale);

    protected abstract String getWorkDayAdminHint(Locale locale);

    protected abstract String getNoCalendarNotification(Locale locale);

    /**
     * Resolves the team parameter: "no" means the team backlog, a number is looked up as a team item id.
     */
    protected ReferableDto getTeam(UserDto user, String teamParameter) {

        if (teamParameter != null && !teamParameter.isEmpty()) {

            // The literal "no" selects the team backlog instead of a team item.
            if (teamParameter.equals("no")) {
                return TrackerItemStatisticsDao.TEAM_BACKLOG;
            }

            // A numeric value is looked up as an item id; a non-numeric value such as "abc" yields
            // null, which getData's contract treats as no team restriction, as it does a null or
            // empty parameter.
            try {
                Integer teamId = Integer.valueOf(teamParameter);
                return trackerItemManager.findById(user, teamId);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Gathers the data for the chart.
     *
     * @param team           if not <code>null</code> then only the items of this team should be take into account!
     */
    protected SortedMap<Date, TrackerItemStatsDto> getData(UserDto user, @Nullable TrackerItemDto release, ReferableDto team, T command, Set<TrackerItemDto.Flag> excludeStatuses) {
        Collection<TrackerTypeDto> excludedTypes = Collections.emptyList();

        // The tracker-types option picks the base exclusion. DEFAULT and any other value skip test
        // runs, TEST_RUNS_ONLY excludes every type except test runs, and ALL_TRACKER_ITEMS
        // excludes nothing.
        ReleaseFilterByTrackerTypes trackerTypes = ReleaseFilterByTrackerTypes.lookup(command.getTrackerTypes());

        switch (trackerTypes) {

            case DEFAULT:
                excludedTypes = Collections.singleton(TrackerTypeDto.TESTRUN);
                break;

            case TEST_RUNS_ONLY:
                excludedTypes = new ArrayList<TrackerTypeDto>(TrackerTypeDto.TYPES);
                excludedTypes.remove(TrackerTypeDto.TESTRUN);
                break;

            case ALL_TRACKER_ITEMS:
                excludedTypes = Collections.emptyList();
                break;

            default:
                excludedTypes = Collections.singleton(TrackerTypeDto.TESTRUN);
        }

        // Copying into a HashSet is needed because the singleton and empty lists above are
        // immutable and would reject the additions below; the set also drops duplicates.
        excludedTypes = new HashSet<TrackerTypeDto>(excludedTypes);
        // These types are excluded whatever the option, so even ALL_TRACKER_ITEMS never counts
        // reviews, SCM repository types, forum posts, milestones, changesets, tests, pulls or work
        // logs.
        excludedTypes.add(TrackerTypeDto.REVIEW);
        excludedTypes.addAll(TrackerTypeDto.SCMRepositoryTypes);
        excludedTypes.add(TrackerTypeDto.FORUM_POST);
        excludedTypes.add(TrackerTypeDto.MILESTONE);
        excludedTypes.add(TrackerTypeDto.CHANGESET);
        excludedTypes.add(TrackerTypeDto.TEST);
        excludedTypes.add(TrackerTypeDto.PULL);
        excludedTypes.add(TrackerTypeDto.WORKLOG);

        SortedMap<Date, TrackerItemStatsDto> stats = chartDataCalculator.getSelectiveReleaseIssueStats(user, release,
                team, excludedTypes, true, true, excludeStatuses);

        return stats;
    }

    @Override
    protected Integer getHeigth(T command, HighchartsModel<Number[]> chart) {

        Integer result = super.getHeigth(command, chart);
        // Height grows by the bottom margin above the default. A chart with 4 series has margin
        // 95, so 40 is added to the base height. Without a chart model the default margin is
        // assumed and nothing is added.
        int margin= (chart != null && chart.getChart() != null) ? chart.getChart().getMarginBottom() : DEFAULT_MARGIN_SIZE;
        int height = result + (margin - DEFAULT_MARGIN_SIZE);

        return height;
    }

    /**
     * Check if the work schedule on WorkTimeCalendar different from the traditional 40 hour work week.
     */
    private boolean isNonTraditionalWorkSchedule(WorkTimeCalendar workTimeCalendar, TrackerItemDto release) {

        boolean result = false;

        //The schedule is non-traditional if the ratio of workdays to all days in the release
        //interval is below FOURTY_HOUR_WORK_WEEK_RATIO
        if (workTimeCalendar != null) {

            Calendar currentDate = new GregorianCalendar();
            currentDate.setTime(release.getStartDate());

            Calendar endDate = new GregorianCalendar();
            endDate.setTime(release.getEndDate());

            // Both the start and end days are counted, because the loop runs while the end date is
            // not before the current day.
            int allWorkDayCounter = 0;
            int allDayCounter = 0;

            //This loop counts all days and the workdays in the interval
            while (!endDate.before(currentDate)) {

                ++allDayCounter;

                if (workTimeCalendar.isWorkday(currentDate)) {
                   allWorkDayCounter++;
                }

                //Next date
                currentDate.add(Calendar.DATE, 1);
            }

            // Example: a 7-day release with 4 workdays gives about 0.571, below 0.6, so the
            // schedule counts as non-traditional; 5 workdays out of 7 gives about 0.714 and does
            // not. If the start is after the end, no day is counted, 0/0 gives NaN and the
            // comparison is false.
            double actualWorkWeekRatio = (double) allWorkDayCounter / allDayCounter;

            if (FOURTY_HOUR_WORK_WEEK_RATIO > actualWorkWeekRatio) {
                result = true;
            }
        }

        return result;
    }
}
