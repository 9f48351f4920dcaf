/*
 * Builds an area chart from the default area model. createChart switches the x axis to datetime
 * when the first metadata entry describes a time period, then controls data labels and the tooltip
 * from the showlabels and format parameters. processDataset sets coordinate series parsed from the
 * body.
 */
package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.AxisType;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.SeriesModel;

import java.io.IOException;
import java.util.List;

import org.apache.velocity.VelocityContext;
import org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.MetadataList;
import org.nascif.jspwiki.plugin.imagegen.jfreechart.reader.TimePeriodMetadata;

/**
 * Creates an area chart from the given dataset.<br/>
 * <b>Example:</b><br/>
 *
 * {XYAreaChart title='Product Standards Maturity over the Years' xTitle='Stages' yTitle='Product'}
 * Product 1: 100 4918,20
 * Product 2: 600 4418,20
 * Product 3: 900 3818,20
 * Product 4: 1169 3649,20
 * Product 5: 1169 3649,20
 * {XYAreaChart}
 *
 */
public class XYAreaChartPlugin extends AbstractHighChart<DataPoint> {
    
    private static final String WIDGET_NAME = "XYAreaChart";

    @Override
    public String getWidgetName() {
        return WIDGET_NAME;
    }

    @Override
    protected HighchartsModel<DataPoint> createChart(VelocityContext velocityContext, ChartParameters parameters) throws IOException {
        HighchartsModel<DataPoint> chart = support.createDefaultAreaChart();
        // Only the first metadata entry decides the axis type; with no entries the x axis keeps
        // its default type.
        MetadataList meta = parameters.getMetaData();
        // Time period data is shown on a datetime x axis
        if (meta.size() > 0 && (Object) meta.get(0) instanceof TimePeriodMetadata) {
            // An existing x axis is reused so its settings are kept; a new one is created only
            // when none exists.
            chart.setxAxis(chart.getxAxis() == null ? new AxisModel()
                    : chart.getxAxis());
            chart.getxAxis().setType(AxisType.DATETIME);

            // The date format is applied only on the datetime branch, so it has no effect for data
            // without time periods.
            if (parameters.getDateformat() != null) {
                chart.getxAxis().getLabels()
                        .setFormat(parameters.getDateformat());
            }
        }

        // An explicit false disables data labels and skips the format for them; otherwise a given
        // format becomes the data label format.
        if (!parameters.getShowLabels()) { //In case of showlabels is defined explicitly as false
            chart.getPlotOptions().getArea().getDataLabels().setEnabled(false);
        } else if (parameters.getFormat() != null) { // In case a format is given
            chart.getPlotOptions().getArea().getDataLabels().setFormat(parameters.getFormat());

        }

        // The tooltip uses the format whether or not labels are shown. For example, format "{y}
        // pts" gives the point format "{series.name}: <b>{y} pts</b>".
        if (parameters.getFormat() != null) {
            String formatWithSeriesName = "{series.name}: <b>"
                    + parameters.getFormat() + "</b>";

            chart.getTooltip()
                    .setPointFormat(formatWithSeriesName);
        }


        return chart;
    }

    /*
     * @see com.oblavel.codebeamer.wiki.plugins.chart.AbstractHighChart
     * #processDataset(com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel,
     * com.oblavel.codebeamer.wiki.plugins.chart.ChartParameters)
     */
    @Override
    protected void processDataset(HighchartsModel<DataPoint> model, ChartParameters parameters) throws IOException {
        // Uses the coordinate series as parsed, in contrast to the reversed variant used by
        // XYLineChartPlugin.
        List<SeriesModel<DataPoint>> data = parameters.getBodyAsCoordinateSeries();
        model.setSeries(data);
    }
}
