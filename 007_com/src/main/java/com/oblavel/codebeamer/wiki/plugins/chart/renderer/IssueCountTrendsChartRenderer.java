package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.ChartTrackerItemsTrendDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.MarkerModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.PlotOptionsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SplineModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TitleModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;
import com.oblavel.codebeamer.wiki.plugins.issuecounttrends.IssueCountTrendsCommand;
import com.oblavel.codebeamer.wiki.plugins.issuecounttrends.IssueCountTrendsPlugin;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.springframework.context.MessageSource;

/**
 * Renders issue counts over time as two running-total lines and a shaded band between them, split
 * into differently coloured area-range series wherever the two lines cross.
 */
public class IssueCountTrendsChartRenderer extends AbstractHighchartRendererTemplate<IssueCountTrendsCommand, Double[]> {

	public IssueCountTrendsChartRenderer() {
		super(new IssueCountTrendsPlugin());
	}

	/**
	 * Accumulates the per-date deltas into running totals
	 */
	protected SortedMap<Date, ChartTrackerItemsTrendDto> aggregateIssueCountData(SortedMap<Date, ChartTrackerItemsTrendDto> dataset) {
		SortedMap<Date, ChartTrackerItemsTrendDto> result = new TreeMap<Date, ChartTrackerItemsTrendDto>();
		// Seed with zero counts so the first entry's running total equals its own delta.
		ChartTrackerItemsTrendDto count = new ChartTrackerItemsTrendDto(null, 0, 0);

		for (Map.Entry<Date, ChartTrackerItemsTrendDto> entry : dataset.entrySet()) {
			ChartTrackerItemsTrendDto delta = entry.getValue();
			Date date = entry.getKey();
			// A new object per date is required: each map value keeps its own totals, so the sums
			// are not shared. Example: deltas (2,1) then (3,4) give totals (2,1) then (5,5).
			count = new ChartTrackerItemsTrendDto(date, count.getCreated() + delta.getCreated(), count.getResolved() + delta.getResolved());
			result.put(date, count);
		}

		return result;
	}

	@Override
	protected List<SeriesModel<Double[]>> createDataSeries(HttpServletRequest request, IssueCountTrendsCommand command) {
		UserDto user = ControllerUtils.getCurrentUser(request);
		MessageSource messageSource = ControllerUtils.getMessageSource(request);
		Locale locale = request.getLocale();

		SortedMap<Date, ChartTrackerItemsTrendDto> dataset = chartDataCalculator.getIssueCountTrends(user, command);
		SortedMap<Date, ChartTrackerItemsTrendDto> aggregatedDS = aggregateIssueCountData(dataset);
		List<SeriesModel<Double[]>> lineData = new ArrayList<SeriesModel<Double[]>>(2);

		SeriesModel<Double[]> tsCreated = new SeriesModel<Double[]>();
		tsCreated.setColor("#B31317");
		tsCreated.setType(ChartType.LINE);
		tsCreated.setMarker(new MarkerModel());
		tsCreated.getMarker().setEnabled(false);
		tsCreated.setName(messageSource.getMessage("activity.created", null, "created", locale));

		SeriesModel<Double[]> tsResolved = new SeriesModel<Double[]>();
		tsResolved.setColor("#008248");
		tsResolved.setType(ChartType.LINE);
		tsResolved.setMarker(new MarkerModel());
		tsResolved.getMarker().setEnabled(false);
		tsResolved.setName(messageSource.getMessage("issue.references.resolved.count.label", null, "resolved/closed", locale));

		//first time area series is initialized in 'red'
		SeriesModel<Double[]> tsArea = createNewAreaSeries("#FFB5B8", null);

		// Dates with no aggregated entry are skipped, so the lines connect across missing dates
		// and draw no points for them.
		for (Date date : command.getDatesInRange()) {
			ChartTrackerItemsTrendDto issueCount = aggregatedDS.get(date);
			if (issueCount != null) {
				//apply users time zone to the returned data
				Date correctedDate = date;
				if (user.getTimeZone() != null) {
					// Only the raw offset is added, so daylight saving time is not applied to the
					// shifted timestamps.
					correctedDate = new Date(date.getTime() + user.getTimeZone().getRawOffset());
				}
				Double time = Double.valueOf(correctedDate.getTime());

				Double created = (double) issueCount.getCreated();
				Double resolved = (double) issueCount.getResolved();

				tsCreated.addData(new Double[][] { { time, created } });
				tsResolved.addData(new Double[][] { { time, resolved } });

				// An equal point is also added before any switch, so it becomes the last point of
				// the old band and is carried into the next band as its start.
				if (created.compareTo(resolved) == 0) {
					tsArea.addData(new Double[][] { { time, created, resolved } });
				}
				// Reddish band means created is above resolved. On a crossing, the current band is
				// closed and a new one begins at its last point, so the bands join without a gap.
				if (created.compareTo(resolved) > 0 && !"#FFB5B8".equals(tsArea.getColor())) {//if we have to switch series from 'green' to 'red'
					lineData.add(tsArea);//add series data to chart model

					Double[] startPosition = null;
					if (tsArea.getData() != null && tsArea.getData().size() > 0) {
						startPosition = tsArea.getData().get(tsArea.getData().size() - 1);//get last entry on the current series (needed for correctly rendering series without gaps)
					}

					tsArea = createNewAreaSeries("#FFB5B8", startPosition);//create new series with reference to last point of previous series data
				}

				if (created.compareTo(resolved) < 0 && !"#93F5C9".equals(tsArea.getColor())) {//if we have to switch series from 'red' to 'green'
					lineData.add(tsArea);//add series data to chart model

					Double[] startPosition = null;
					if (tsArea.getData() != null && tsArea.getData().size() > 0) {
						startPosition = tsArea.getData().get(tsArea.getData().size() - 1);//get last entry on the current series (needed for correctly rendering series without gaps)
					}

					tsArea = createNewAreaSeries("#93F5C9", startPosition);//create new series with reference to last point of previous series data
				}

				//sometimes we get single points in the series, in this case we do calculate a intersection point, in order to correctly render the series for single points
				if (tsArea.getData() != null && tsArea.getData().size() == 1) {
					Double[] startpoint = tsArea.getData().get(0);
					double startTime = startpoint[0];
					double startCreated = startpoint[1];
					double startResolved = startpoint[2];

					// Zero counts at the start mean nothing has happened yet, so no crossing is
					// computed.
					if (startCreated != 0 || startResolved != 0) {//if point is 0/0: not needed, just add the actual data

						Point findIntersection = findIntersection(new Point(startTime, startCreated), new Point(time, created), new Point(startTime, startResolved), new Point(time, resolved));

						// NaN appears when both segments have zero length or lie on the same line,
						// so the division yields 0/0.
						if (findIntersection != null && !Double.isNaN(findIntersection.x)) {//if intersection is found
							// At a crossing created equals resolved, so the band's low and high
							// are both y.
							Double[] correctedPoint = new Double[] { findIntersection.x, findIntersection.y, findIntersection.y };

							tsArea.getData().clear();//just to make sure that everything is in place... 
							tsArea.addData(new Double[][] { correctedPoint });//add a new start point

							//this point has to be added in the previous series to keep data series without gaps
							if (lineData.size() > 0) {
								SeriesModel<Double[]> seriesModel = lineData.get(lineData.size() - 1);
								// The closed band gets the same crossing point as its last point,
								// so the two colours meet exactly.
								seriesModel.getData().add(correctedPoint);
							}
						}
					}
				}

				//add data point to current end
				tsArea.addData(new Double[][] { { time, created, resolved } });
			}
		}

		//add final series to chart model
		lineData.add(tsArea);
		// The bands are added before the lines, so the lines are drawn on top of the filled areas.
		lineData.add(tsCreated);
		lineData.add(tsResolved);

		return lineData;
	}

	/**
	 * Builds a reddish or greenish band that has no legend entry or tooltip. A non-null start
	 * point is copied in as its first point.
	 */
	protected SeriesModel<Double[]> createNewAreaSeries(final String color, Double[] startpoint) {
		SeriesModel<Double[]> tsArea = new SeriesModel<Double[]>();
		tsArea.setType(ChartType.AREARANGE);
		tsArea.setColor(color);
		tsArea.setEnableMouseTracking(Boolean.FALSE);
		tsArea.setShowInLegend(Boolean.FALSE);
		if (startpoint != null) {
			tsArea.addData(new Double[][] { startpoint });//new series should get a reference to the last points of current series
		}
		return tsArea;
	}

	@Override
	protected HighchartsModel<Double[]> createChart(HttpServletRequest request, List<SeriesModel<Double[]>> data) {
		HighchartsModel<Double[]> chartModel = new HighchartsModel<Double[]>();
		chartModel.setChart(new ChartModel());
		chartModel.setPlotOptions(new PlotOptionsModel());
		chartModel.setTitle(new TitleModel());

		TooltipModel tooltip = new TooltipModel();
		tooltip.setShared(true);
		chartModel.setTooltip(tooltip);

		SplineModel splineModel = new SplineModel();
		MarkerModel markerModel = new MarkerModel();
		markerModel.setEnabled(false);
		splineModel.setMarker(markerModel);
		chartModel.getPlotOptions().setSpline(splineModel);
		chartModel.setSeries(data);

		AxisModel xAxisModel = new AxisModel();
		xAxisModel.setType(AxisType.DATETIME);
		chartModel.setxAxis(xAxisModel);

		AxisModel yAxisModel = new AxisModel();
		yAxisModel.setType(AxisType.LINEAR);
		chartModel.addyAxis(yAxisModel);

		return chartModel;
	}

	/**
	 * Calculate intersection if there is one
	 */
	private Point findIntersection(Point p1, Point p2, Point p3, Point p4) {
		double xD1 = p2.x - p1.x;
		double xD2 = p4.x - p3.x;
		double yD1 = p2.y - p1.y;
		double yD2 = p4.y - p3.y;
		double xD3 = p1.x - p3.x;
		double yD3 = p1.y - p3.y;

		double len1 = Math.sqrt(xD1 * xD1 + yD1 * yD1);
		double len2 = Math.sqrt(xD2 * xD2 + yD2 * yD2);

		double dot = xD1 * xD2 + yD1 * yD2;
		double deg = dot / (len1 * len2);
		// An exact ±1 cosine means the lines are parallel; rounding can miss this, and then div is
		// tiny and the result is far off.
		if (Math.abs(deg) == 1) {
			return null;// lines are parallel
		}

		Point pt = new Point(0.0, 0.0);

		double div = yD2 * xD1 - xD2 * yD1;
		double ua = (xD2 * yD3 - yD2 * xD3) / div;

		pt.x = p1.x + ua * xD1;
		pt.y = p1.y + ua * yD1;

		xD1 = pt.x - p1.x;
		xD2 = pt.x - p2.x;
		yD1 = pt.y - p1.y;
		yD2 = pt.y - p2.y;
		double segmentLen1 = Math.sqrt(xD1 * xD1 + yD1 * yD1) + Math.sqrt(xD2 * xD2 + yD2 * yD2);

		xD1 = pt.x - p3.x;
		xD2 = pt.x - p4.x;
		yD1 = pt.y - p3.y;
		yD2 = pt.y - p4.y;
		double segmentLen2 = Math.sqrt(xD1 * xD1 + yD1 * yD1) + Math.sqrt(xD2 * xD2 + yD2 * yD2);

		// The crossing lies on a segment only if its distances to both ends add up to the
		// segment's length, within 0.01.
		if (Math.abs(len1 - segmentLen1) > 0.01 || Math.abs(len2 - segmentLen2) > 0.01) {
			return null;
		}

		return pt;
	}

	private class Point {
		double x;
		double y;

		Point(double x, double y) {
			this.x = x;
			this.y = y;
		}
	}
}
