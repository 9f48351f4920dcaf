package com.oblavel.codebeamer.chart.renderer;

import com.oblavel.codebeamer.wiki.plugins.base.AbstractCommandWikiPlugin;

import javax.servlet.http.HttpServletRequest;

import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;

/**
 * A common time series chart build
 * 
 * @param <Command>
 */
public abstract class AbstractTimeSeriesChartRenderer<Command> extends AbstractChartRendererTemplate<Command, TimeSeriesCollection> {

	protected AbstractTimeSeriesChartRenderer(AbstractCommandWikiPlugin<Command> plugin) {
		super(plugin);
	}

	/**
	 * Create simple time series chart. Use collection created 
	 * by subclasses and uses the default ChartFactory for createing an xy time series chart. 
	 */
	@Override
	protected JFreeChart createJFreeChart(HttpServletRequest request, TimeSeriesCollection[] dataset) {
		// override to remove legend if it is not needed
        JFreeChart chart = ChartFactory.createTimeSeriesChart("", "", "", dataset[0], true, true, true);
        applyTimeSeriesChartDefaultLook(chart);
		return chart;
	}
	
	/**
	 * Apply default time series chart look, see {@link #applyXYChartDefaultLook(JFreeChart)} for details
	 * @param chart
	 */
	protected void applyTimeSeriesChartDefaultLook(JFreeChart chart) {
		applyXYChartDefaultLook(chart);	
	}

	/**
	 * Apply default xy chart look to the provided <code>chart</code>.
	 * 
	 * @param chart
	 */
	public static void applyXYChartDefaultLook(JFreeChart chart) {
		Plot plot = chart.getPlot();
        // For a plot that is not an XY plot this method does nothing.
        if (plot != null && (plot instanceof XYPlot)) {
        	XYPlot xyplot = (XYPlot) plot;
        	
        	int colorIdx = 0;
        	for (int i = 0; i < xyplot.getDatasetCount(); i++) {
        		XYDataset ds = xyplot.getDataset(i);
        		if ( ds != null ) {
        			// The renderer is assumed to be non-null for every non-null dataset.
        			XYItemRenderer renderer = xyplot.getRendererForDataset(ds);
		    		for (int j = 0; j < ds.getSeriesCount(); j++) {
		    			//apply default stroke 
		    			renderer.setSeriesStroke(j, LINE_DEFAULT_STROKE);
		    			
		    			if (colorIdx < DEFAULT_COLORS.length) {
		    				//also apply default series colors
		    				renderer.setSeriesPaint(j, DEFAULT_COLORS[colorIdx++]);
		    			}
		    		}
        		}
        	}
        }
	}
}
