/*
 * Draws a line chart whose x axis is a datetime axis. createChart starts from the default line
 * chart, replaces its x axis and sets the line type. processDataset fills the series with Double[]
 * points parsed from the body as time series.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.ChartType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;

import java.io.IOException;
import java.util.List;

import org.apache.velocity.VelocityContext;

/**
 *
 * Time series chart, a line chart with a datetime x axis<br>
 * <b>Example:</b> <br>
 *
 * {TimeSeriesChart title='Time series chart' xTitle='Sprints' yTitle='Velocity'
 * periods='01/08/2010-01/09/2010,01/09/2010-01/10/2010,01/10/2010-01/11/2010'}
 * 0	4
 * 1	4
 * 2 5
 * {TimeSeriesChart}
 */

public class TimeSeriesChartPlugin extends AbstractHighChart<Double[]> {

    private static final String WIDGET_NAME = "TimeSeriesChart";

    @Override
    public String getWidgetName() {
        return WIDGET_NAME;
    }

    @Override
    protected HighchartsModel<Double[]> createChart(VelocityContext velocityContext, ChartParameters parameters)
            throws IOException {
        HighchartsModel<Double[]> chartModel = support.createDefaultLineChart();
        AxisModel xAxisModel = new AxisModel();
        // Highcharts reads x values on a datetime axis as millisecond timestamps and labels them
        // as dates.
        xAxisModel.setType(AxisType.DATETIME);
        // A new axis replaces any x axis of the default line chart, so only the datetime type is
        // set on it.
        chartModel.setxAxis(xAxisModel);
        chartModel.getChart().setType(ChartType.LINE);
        return chartModel;
    }

    @Override
    protected void processDataset(HighchartsModel<Double[]> model, ChartParameters parameters) throws IOException {
        // The time series parsing is done entirely by ChartParameters; the series are set as
        // returned.
        List<SeriesModel<Double[]>> data = parameters.getBodyAsTimeSeries();
        model.setSeries(data);
    }
}
