/*
 * Builds a line chart model from scratch rather than from the support defaults, so only the
 * options set here are present. Both axes have hidden titles and start at zero, and a horizontal
 * legend is shown. processDataset fills the series with the reversed coordinate series parsed from
 * the body.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.LegendModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.TitleModel;

import java.io.IOException;

import org.apache.velocity.VelocityContext;

/**
 * Line chart displaing a series of lines and values in the same chart
 * <b>Example:</b><br>
 *
 * {XYLineChart title='Line Chart' xTitle='Time' yTitle='Speed'}
 * Speed 1 -----<br>
 * <b>0,5</b><br>
 * <b>1,1</b><br>
 * <b>2,2</b><br>
 * <b>3,5</b><br>
 * <b>4,8</b><br>
 * Speed 2 -----<br>
 * <b>0,5</b><br>
 * <b>1,1</b><br>
 * <b>2,2</b><br>
 * <b>3,5</b><br>
 * <b>5,8</b><br>
 *<b>{/XYLineChart}</b>
 */
public class XYLineChartPlugin extends AbstractHighChart<DataPoint> {
   
    private static final String XY_LINE_CHART = "XYLineChart";

    @Override
    public String getWidgetName() {
        return XY_LINE_CHART;
    }

    @Override
    protected HighchartsModel<DataPoint> createChart(VelocityContext velocityContext, ChartParameters parameters) throws IOException {
        HighchartsModel<DataPoint> highchartsModel = new HighchartsModel<DataPoint>();

        ChartModel chart = new ChartModel();
        chart.setType(ChartType.LINE);

        highchartsModel.setChart(chart);

        //Set the x axis
        AxisModel xAxis = new AxisModel();
        TitleModel xAxisTitle = new TitleModel();
        // In Highcharts a null title text shows no axis title.
        xAxisTitle.setText(null);
        xAxis.setTitle(xAxisTitle);
        // The x axis starts at zero, so points with negative x fall outside the visible range.
        xAxis.setMin(0);
        
        highchartsModel.setxAxis(xAxis);
        
	    //Set the y axis
	    AxisModel yAxis = new AxisModel();
	    yAxis.setMin(null);
	    TitleModel yAxisTitle = new TitleModel();
	    yAxisTitle.setText(null);
	    yAxis.setTitle(yAxisTitle);
	    // This overrides the null set just above, so the y axis starts at zero.
	    yAxis.setMin(0);
	    
	    highchartsModel.addyAxis(yAxis);
        
        LegendModel legend = new LegendModel();
        // Legend entries are laid out side by side, and the legend is enabled explicitly.
        legend.setLayout("horizontal");
        legend.setEnabled(Boolean.TRUE);
        highchartsModel.setLegend(legend);

        return highchartsModel;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.wiki.plugins.chart.AbstractHighChart#processDataset(com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel, com.oblavel.codebeamer.wiki.plugins.chart.ChartParameters)
     */
    @Override
    protected void processDataset(HighchartsModel<DataPoint> highchartsModel, ChartParameters parameters) throws IOException {
    	// Uses the reversed coordinate series, the same parsing as ScatterPlotChartPlugin.
    	highchartsModel.setSeries(parameters.getBodyAsReversedCoordinateSeries());
    }
}
