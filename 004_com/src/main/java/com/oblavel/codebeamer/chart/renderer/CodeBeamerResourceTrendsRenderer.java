package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.chart.CodeBeamerResourceCalculator;
import com.oblavel.codebeamer.controller.ControllerUtils;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.wiki.plugins.CodeBeamerResourceTrendsPlugin;
import com.oblavel.codebeamer.wiki.plugins.command.CodeBeamerResourceTrendsCommand;

import java.awt.Color;
import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.StandardXYItemRenderer;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.TimeSeriesCollection;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Renders CodeBeamer System resource usage trends
 *
 */
public class CodeBeamerResourceTrendsRenderer extends AbstractChartRendererTemplate<CodeBeamerResourceTrendsCommand, TimeSeriesCollection>{

	/**
	 * Data provider for this chart renderer
	 */
	@Autowired
	protected CodeBeamerResourceCalculator codeBeamerResourceCalculator;

	/**
	 * Set data provider for this chart renderer, 
	 * offered by Spring
	 * 
	 * @param codeBeamerResourceCalculator
	 */
	public void setCodeBeamerResourceCalculator(CodeBeamerResourceCalculator codeBeamerResourceCalculator) {
		this.codeBeamerResourceCalculator = codeBeamerResourceCalculator;
	}
	
	/**
	 * Init the plugin and command class
	 */
	public CodeBeamerResourceTrendsRenderer() {
		super(new CodeBeamerResourceTrendsPlugin());
	}

	/**
	 * Create data set from the resource trends of the requested period
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected TimeSeriesCollection[] createJFreeChartDataSet(HttpServletRequest request) {
		try {
			// The calculator's result is cast without a check. It must hold at least two
			// collections, since createJFreeChart reads indices 0 and 1.
			return (TimeSeriesCollection[]) codeBeamerResourceCalculator.getTrends(command.getPeriod());
		} catch (IOException ex) {
			// The checked IOException is wrapped so the abstract signature stays free of checked
			// exceptions. The failure still aborts rendering.
			throw new RuntimeException(ex);
		}
	}

	/**
	 * Create JF chart. 
	 */
	@Override
	protected JFreeChart createJFreeChart(HttpServletRequest request, TimeSeriesCollection[] dataset) {
		//create the first (default) dataset of the chart
		JFreeChart chart = ChartFactory.createTimeSeriesChart("", 
													"", 
													"Memory", 
													dataset[0], 
													true, 
													true, 
													false);
		XYPlot plot = chart.getXYPlot();
		//and add the second dataset and its axis
		NumberAxis valueAxis = new NumberAxis("Threads/Dbcon");
		// Range axis 1 sits beside the memory axis so thread and connection counts get their own
		// scale.
		plot.setRangeAxis(1, valueAxis);
		plot.setDataset(1, dataset[1]);
		//map the second dataset to its axis
		plot.mapDatasetToRangeAxis(1, 1);

		//configure the first renderer to fill the memory chart as designed
		XYItemRenderer baseRenderer = plot.getRenderer();
		
		UserDto user = ControllerUtils.getCurrentUser(request);
		//setup tooltip
		baseRenderer.setBaseToolTipGenerator(createTimeSeriesToolTipGenerator(user));
		
		if (baseRenderer instanceof StandardXYItemRenderer) {
			StandardXYItemRenderer standardRenderer = (StandardXYItemRenderer) baseRenderer;
			// Series 0 of the memory dataset is drawn with hollow shapes, and only when the
			// factory returned a StandardXYItemRenderer.
			standardRenderer.setSeriesShapesFilled(0, Boolean.FALSE);
		}
		
		//create a second renderer for the second data set
		StandardXYItemRenderer renderer = new StandardXYItemRenderer();
		//setup tooltip for the second renderer
		renderer.setBaseToolTipGenerator(createTimeSeriesToolTipGenerator(user));
		//setup renderer for the second dset
		plot.setRenderer(1, renderer);

		// Paints are fixed by series index, so they depend on the order in which the calculator
		// builds the series. Series past index 3 here, or past index 2 on the second renderer,
		// keep their default colours.
		baseRenderer.setSeriesPaint(0, Color.GREEN);
		baseRenderer.setSeriesPaint(1, Color.DARK_GRAY);
		baseRenderer.setSeriesPaint(2, Color.RED);
		baseRenderer.setSeriesPaint(3, Color.ORANGE);

		renderer.setSeriesPaint(0, Color.PINK);
		renderer.setSeriesPaint(1, Color.BLUE);
		renderer.setSeriesPaint(2, Color.MAGENTA);
		
		return chart;
	}

}
