/*
 * Supplies the story-point form of the burndown calculation. It is a BurnDownStasticsCalculator
 * subclass that reads total and open story points from each day's TrackerItemStatsDto, counting a
 * missing value as zero. It hands the base class its own remaining, resolved/closed and ideal
 * series to fill. It also keeps a "new" column series that is filled only through
 * calculateExtraSeries when the command's showNew flag is set. prepareResults appends that series
 * after the base class's list, and only if it ended up holding points.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.renderer.data;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemStatsDto;
import com.oblavel.codebeamer.persistence.util.WorkTimeCalendar;
import com.oblavel.codebeamer.utils.LocalizedTextRetriever;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DashStyleType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.MarkerModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.versiontrends.BurnDownChartCommand;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.SortedMap;

import org.apache.commons.collections.CollectionUtils;

/**
 * Burndown chart that display the SP values for the given {@link TrackerItemDto} has SP field.
 */
public class BurnDownStoryPointStasticsCalculator extends BurnDownStasticsCalculator {

	/**
	 * Line of remaining story points, tagged with the REMAINING_VALUES series id.
	 */
	private final SeriesModel<Number[]> tsRemainingStoryPoints = new SeriesModel<>();
	private final SeriesModel<Number[]> tsResolvedClosedStoryPoints;
	/**
	 * Column series of story points created per day. None of the getter overrides here returns it,
	 * so it only gets data in calculateExtraSeries and only reaches the result in prepareResults.
	 */
	private final SeriesModel<Number[]> tsCreatedStoryPoints;
	/**
	 * Dotted guide line for the ideal burndown. Unlike the other three series it is given no id.
	 */
	private final SeriesModel<Number[]> tsIdealItemStoryPoints;


	public BurnDownStoryPointStasticsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale, final TrackerItemDto release,
			final BurnDownChartCommand command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate,
			final WorkTimeCalendar workTimeCalendar, final IdealLineCalculator idealLineCalculator) {
		// The base constructor runs first, so getLabel can be used below. Each label call passes a
		// message key and an English fallback text.
		super(localizedTextRetriever, locale, release, command, data, filterBeginDate, workTimeCalendar,idealLineCalculator);

		tsRemainingStoryPoints.setName(getLabel("cmdb.release.stats.burndown.chart.remaining.sp.label", "remaining (SP)"));
		tsRemainingStoryPoints.setType(ChartType.LINE);
		tsRemainingStoryPoints.setMarker(new MarkerModel());
		tsRemainingStoryPoints.getMarker().setEnabled(Boolean.TRUE);
		tsRemainingStoryPoints.setId(SeriesType.REMAINING_VALUES.getName());

		tsResolvedClosedStoryPoints = new SeriesModel<>();
		tsResolvedClosedStoryPoints.setName(getLabel("cmdb.release.stats.burndown.chart.finished.sp.label", "resolved/closed (SP)"));
		tsResolvedClosedStoryPoints.setType(ChartType.COLUMN);
		tsResolvedClosedStoryPoints.setColor("#27C27C");
		tsResolvedClosedStoryPoints.setMarker(new MarkerModel());
		tsResolvedClosedStoryPoints.getMarker().setEnabled(Boolean.TRUE);
		tsResolvedClosedStoryPoints.setId(SeriesType.RESOLVED_OR_CLOSED_VALUES.getName());

		tsCreatedStoryPoints = new SeriesModel<>();
		tsCreatedStoryPoints.setName(getLabel("cmdb.release.stats.burndown.chart.new.sp.label", "new (SP)"));
		tsCreatedStoryPoints.setType(ChartType.COLUMN);
		tsCreatedStoryPoints.setColor("#E57579");
		tsCreatedStoryPoints.setMarker(new MarkerModel());
		tsCreatedStoryPoints.getMarker().setEnabled(Boolean.TRUE);
		tsCreatedStoryPoints.setId(SeriesType.CREATED_VALUES.getName());

		// The ideal line turns off mouse tracking and markers, so it is drawn as a plain dotted
		// reference.
		tsIdealItemStoryPoints = new SeriesModel<>();
		tsIdealItemStoryPoints.setName(getLabel("cmdb.release.stats.burndown.chart.ideal.sp.label", "ideal (SP)"));
		tsIdealItemStoryPoints.setDashStyle(DashStyleType.DOT);
		tsIdealItemStoryPoints.setColor("#008248");
		tsIdealItemStoryPoints.setType(ChartType.LINE);
		tsIdealItemStoryPoints.setEnableMouseTracking(Boolean.FALSE);

		final MarkerModel markerModel = new MarkerModel();
		markerModel.setEnabled(Boolean.FALSE);
		tsIdealItemStoryPoints.setMarker(markerModel);
	}

	@Override
	protected int getDailyResolvedValue(final TrackerItemStatsDto trackerItemStatsDto) {
		// Story points already done are total minus open. For example, 40 total and 15 open give
		// 25. If either count is null the day counts as 0 rather than failing.
		int result = 0;
		if (Objects.nonNull(trackerItemStatsDto.getTotalPoints()) && Objects.nonNull(trackerItemStatsDto.getOpenPoints())) {
			result = trackerItemStatsDto.getTotalPoints() - trackerItemStatsDto.getOpenPoints();
		}
		return result;
	}

	@Override
	protected int getDailyFullValue(final TrackerItemStatsDto trackerItemStatsDto) {
		// Total story points for the day, or 0 when none are recorded.
		int result = 0;
		if (Objects.nonNull(trackerItemStatsDto.getTotalPoints())) {
			result = trackerItemStatsDto.getTotalPoints();
		}
		return result;
	}

	@Override
	protected int getDailyOpenValue(final TrackerItemStatsDto trackerItemStatsDto) {
		// Open story points for the day, or 0 when none are recorded.
		int result = 0;
		if (Objects.nonNull(trackerItemStatsDto.getOpenPoints())) {
			result = trackerItemStatsDto.getOpenPoints();
		}
		return result;
	}

	@Override
	protected SeriesModel<Number[]> getRemainingValuesSeriesModel() {
		return tsRemainingStoryPoints;
	}

	@Override
	protected SeriesModel<Number[]> getResolvedOrClosedValuesSeriesModel() {
		return tsResolvedClosedStoryPoints;
	}

	@Override
	protected SeriesModel<Number[]> getIdealValuesSeriesModel() {
		return tsIdealItemStoryPoints;
	}

	@Override
	protected void calculateExtraSeries(final TrackerItemStatsDto trackerItemStatsDto, final Long time, final int resolvedPreviousDay,final int allPreviousDay) {
		// Only when the command asks for new items does calculateNewValue get the day's stats plus
		// the previous day's resolved and full values. One point, stamped with the same time as
		// the base series, is then added per call.
		if (command.isShowNew()) {
			final int dCreatedThisDay = calculateNewValue(trackerItemStatsDto, resolvedPreviousDay, allPreviousDay);
			tsCreatedStoryPoints.addData(new Long[][] {{time, (long)dCreatedThisDay}});
		}
	}

	@Override
	protected List<SeriesModel<Number[]>> prepareResults() {
		final List<SeriesModel<Number[]>> results = super.prepareResults();
		// The created series goes after the base list, so the base series keep their order. It is
		// left out even with showNew on if no day added a point.
		if (command.isShowNew() && CollectionUtils.isNotEmpty(tsCreatedStoryPoints.getData())) {
			results.add(tsCreatedStoryPoints);
		}
		return results;
	}

}
