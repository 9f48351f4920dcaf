/*
 * Item-count variant of the burn down calculator. The constructor styles four series: a remaining
 * line, resolved/closed columns, new-item columns and a dashed ideal line. The base calculate loop
 * fills the first three and the ideal line through the accessors here. Daily values come from the
 * all-items and open-items counts of each TrackerItemStatsDto. When the command asks to show new
 * items, calculateExtraSeries fills the new-item series on each work day and prepareResults
 * appends it.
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
import java.util.SortedMap;

import org.apache.commons.collections.CollectionUtils;

/**
 * Calculate the statistics for burn down chart.
 * 
 *
 */
public class BurnDownItemStasticsCalculator extends BurnDownStasticsCalculator {
	
	/**
	 * Unlike the other series, this one is built at declaration; the constructor only styles it.
	 */
	private final SeriesModel<Number[]> tsRemainingItems = new SeriesModel<>();
	
	private final SeriesModel<Number[]> tsResolvedClosedItems;

	private final SeriesModel<Number[]> tsCreatedItems;

	private final SeriesModel<Number[]> tsIdealItems;
	
	public BurnDownItemStasticsCalculator(final LocalizedTextRetriever localizedTextRetriever, final Locale locale, final TrackerItemDto release,
			final BurnDownChartCommand command, final SortedMap<Date, TrackerItemStatsDto> data, final Date filterBeginDate, 
			WorkTimeCalendar workTimeCalendar, IdealLineCalculator idealLineCalculator) {
		super(localizedTextRetriever, locale, release, command, data, filterBeginDate, workTimeCalendar, idealLineCalculator);
		
		this.tsRemainingItems.setName(getLabel("cmdb.release.stats.burndown.chart.remaining.label", "remaining"));
		this.tsRemainingItems.setType(ChartType.LINE);
		this.tsRemainingItems.setMarker(new MarkerModel());
		this.tsRemainingItems.getMarker().setEnabled(Boolean.TRUE);
		// Each series id is the matching SeriesType name.
		this.tsRemainingItems.setId(SeriesType.REMAINING_VALUES.getName());

		this.tsResolvedClosedItems = new SeriesModel<Number[]>();
		this.tsResolvedClosedItems.setName(getLabel("cmdb.release.stats.burndown.chart.finished.label", "resolved/closed"));
		this.tsResolvedClosedItems.setType(ChartType.COLUMN);
		this.tsResolvedClosedItems.setColor("#008248");
		this.tsResolvedClosedItems.setMarker(new MarkerModel());
		this.tsResolvedClosedItems.getMarker().setEnabled(Boolean.TRUE);
		this.tsResolvedClosedItems.setId(SeriesType.RESOLVED_OR_CLOSED_VALUES.getName());
		
		this.tsCreatedItems = new SeriesModel<Number[]>();
		this.tsCreatedItems.setName(getLabel("cmdb.release.stats.burndown.chart.new.label", "new"));
		this.tsCreatedItems.setType(ChartType.COLUMN);
		this.tsCreatedItems.setColor("#B31317");
		this.tsCreatedItems.setMarker(new MarkerModel());
		this.tsCreatedItems.getMarker().setEnabled(Boolean.TRUE);
		this.tsCreatedItems.setId(SeriesType.CREATED_VALUES.getName());
		
		// No id is set here; the base calculate gives this series the ideal line calculator's id
		// once a line is computed.
		this.tsIdealItems = new SeriesModel<Number[]>();
		this.tsIdealItems.setName(getLabel("cmdb.release.stats.burndown.chart.ideal.label", "ideal"));
		this.tsIdealItems.setDashStyle(DashStyleType.DASH);
		this.tsIdealItems.setColor("#008248");
		this.tsIdealItems.setType(ChartType.LINE);
		// The ideal line takes no mouse tracking and shows no markers.
		this.tsIdealItems.setEnableMouseTracking(Boolean.FALSE);
		final MarkerModel markerModel = new MarkerModel();
		markerModel.setEnabled(Boolean.FALSE);
		this.tsIdealItems.setMarker(markerModel);
	}

	@Override
	protected int getDailyResolvedValue(final TrackerItemStatsDto trackerItemStatsDto) {
		// Cumulative resolved count is all minus open; for example, all 10 and open 4 give 6, and
		// the base class turns this into a per-day difference.
		return trackerItemStatsDto.getAllItems() - trackerItemStatsDto.getOpenItems();
	}

	@Override
	protected int getDailyFullValue(final TrackerItemStatsDto trackerItemStatsDto) {
		// The total number of items, used by calculateNewValue to count new items.
		return trackerItemStatsDto.getAllItems();
	}

	@Override
	protected int getDailyOpenValue(final TrackerItemStatsDto trackerItemStatsDto) {
		// Open items make up the remaining line.
		return trackerItemStatsDto.getOpenItems();
	}

	@Override
	protected SeriesModel<Number[]> getRemainingValuesSeriesModel() {
		return this.tsRemainingItems;
	}

	@Override
	protected SeriesModel<Number[]> getResolvedOrClosedValuesSeriesModel() {
		return this.tsResolvedClosedItems;
	}
	
	@Override
	protected SeriesModel<Number[]> getIdealValuesSeriesModel() {
		return this.tsIdealItems;
	}
	

	@Override
	protected void calculateExtraSeries(final TrackerItemStatsDto trackerItemStatsDto, final Long time, final int resolvedPreviousDay, final int allPreviousDay) {
        // The base loop calls this before it stores the current day's total, so allPreviousDay
        // still holds the previous work day's total. For example, previous 10 and today 13 give 3
        // new items; the first work day gives 0.
        if (this.command.isShowNew()) {
            final int dCreatedThisDay = this.calculateNewValue(trackerItemStatsDto, resolvedPreviousDay, allPreviousDay);
            this.tsCreatedItems.addData(new Number[][]{new Long[]{time, Long.valueOf(dCreatedThisDay)}});
        }
	}

	@Override
	protected List<SeriesModel<Number[]>> prepareResults() {
		List<SeriesModel<Number[]>> results = super.prepareResults();
		
		// The new-item series is appended after the base results only when it is requested and at
		// least one point was added.
		if (this.command.isShowNew() && CollectionUtils.isNotEmpty(this.tsCreatedItems.getData())) {
			results.add(this.tsCreatedItems);
		}

		return results;
	}
	
	

}
