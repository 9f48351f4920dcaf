package com.oblavel.codebeamer.wiki.plugins.chart.renderer;

import com.oblavel.codebeamer.chart.renderer.BubbleChartSupport;
import com.oblavel.codebeamer.chart.renderer.HashColorSupplier;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.wiki.plugins.BubbleVisualizationPlugin;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.LegendModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TitleModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TooltipModel;
import com.oblavel.codebeamer.wiki.plugins.command.BubbleVisualizationCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * One bubble per item of the release (closed ones only if asked) that has a value in each of the three fields: at x and
 * y, sized by z, coloured by the item as BubbleChartController's legend (HashColorSupplier).
 */
public class BubbleVisualizationRenderer extends AbstractHighchartRendererTemplate<BubbleVisualizationCommand, Map<String, Object>> {

	/** the command of the chart: createDataSeries keeps it for createChart's axes */
	private BubbleVisualizationCommand command;

	public BubbleVisualizationRenderer() {
		super(new BubbleVisualizationPlugin());
	}

	@Override
	protected List<SeriesModel<Map<String, Object>>> createDataSeries(HttpServletRequest request, BubbleVisualizationCommand command) {
		// createChart receives no command and reads this field instead. So createDataSeries must
		// run first, and one instance must not render two charts at the same time.
		this.command = command;
		UserDto user = ControllerUtils.getCurrentUser(request);
		TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		SeriesModel<Map<String, Object>> series = new SeriesModel<Map<String, Object>>();
		series.setType(ChartType.BUBBLE);
		series.setData(new ArrayList<Map<String, Object>>());
		for (TrackerItemDto item : chartDataCalculator.getIssuesByRelease(user, command.getReleaseId(), command.isShowClosed())) {
			Number x = BubbleChartSupport.getFieldValue(item, fieldHandler.getItemFieldById(item, command.getxAxisFieldId()));
			Number y = BubbleChartSupport.getFieldValue(item, fieldHandler.getItemFieldById(item, command.getyAxisFieldId()));
			Number z = BubbleChartSupport.getFieldValue(item, fieldHandler.getItemFieldById(item, command.getBubbleSizeFieldId()));
			// A bubble needs all three values. An item missing any of them is skipped, so the
			// series can end up empty.
			if (x != null && y != null && z != null) {
				// LinkedHashMap keeps the keys x, y, z, name and color in this order in the JSON.
				Map<String, Object> point = new LinkedHashMap<String, Object>();
				point.put("x", x);
				point.put("y", y);
				point.put("z", z);
				point.put("name", item.getKeyAndId() + " " + item.getName());
				// Only the low 24 RGB bits are kept, which drops alpha, and %06x pads to six
				// digits. For example, 0xFF3366CC gives "#3366cc" and 0x0000000F gives "#00000f".
				point.put("color", String.format("#%06x", new HashColorSupplier().getColor(item).getRGB() & 0xFFFFFF));
				series.addData(point);
			}
		}
		// All the bubbles go into one series.
		return Collections.singletonList(series);
	}

	@Override
	protected HighchartsModel<Map<String, Object>> createChart(HttpServletRequest request, List<SeriesModel<Map<String, Object>>> dataSeries) {
		HighchartsModel<Map<String, Object>> chart = new HighchartsModel<Map<String, Object>>();
		chart.setChart(new ChartModel());
		chart.getChart().setType(ChartType.BUBBLE);
		chart.setTitle(new TitleModel());
		// A null title becomes an empty string, so the title text is always written.
		chart.getTitle().setText(StringUtils.defaultString(command.getTitle()));
		chart.setLegend(new LegendModel());
		// The legend is off because the single series would give only one entry, while the colors
		// are set per point.
		chart.getLegend().setEnabled(Boolean.FALSE);
		chart.setxAxis(new AxisModel());
		chart.getxAxis().getTitle().setText(command.getxAxisLabel());
		chart.addyAxis(new AxisModel());
		chart.getyAxis().get(0).getTitle().setText(command.getyAxisLabel());
		chart.setTooltip(new TooltipModel());
		// An empty header leaves only the point line in the tooltip.
		chart.getTooltip().setHeaderFormat("");
		// These placeholders read the name, x, y and z keys put into each point map above.
		chart.getTooltip().setPointFormat("<b>{point.name}</b>: {point.x}, {point.y}, {point.z}");
		chart.setSeries(dataSeries);
		return chart;
	}
}
