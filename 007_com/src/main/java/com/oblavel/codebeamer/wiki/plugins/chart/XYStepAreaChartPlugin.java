package com.oblavel.codebeamer.wiki.plugins.chart;

import com.oblavel.codebeamer.wiki.plugins.chart.model.AreaModel;
import com.oblavel.codebeamer.wiki.plugins.chart.model.DataPoint;
import com.oblavel.codebeamer.wiki.plugins.chart.model.HighchartsModel;

import java.io.IOException;

import org.apache.velocity.VelocityContext;

/**
 *
 * Area chart with dataset, drawn in steps, <br/>
 * <b>Example:</b><br/>
 *
 * {XYStepAreaChart title='Product Standards Maturity over the Years' xTitle='Stages' yTitle='Product'}
 * Series 1: 40 0,20 60 3005,20
 * Series 2: 700 3000,20
 * Series 3: 600 1919,20 840 2412
 * {/XYStepAreaChart}
 * <p/>
 * Supports the same parameters as the XYAreaChartPlugin.
 */
public class XYStepAreaChartPlugin extends XYAreaChartPlugin {
    private static final String WIDGET_NAME = "XYStepAreaChart";

    @Override
    public String getWidgetName() {
        return WIDGET_NAME;
    }

    @Override
    protected HighchartsModel<DataPoint> createChart(VelocityContext velocityContext, ChartParameters parameters) throws IOException {
        // All area chart settings from the parent are kept, including the datetime axis and label
        // format handling, and only the step mode is added.
        HighchartsModel<DataPoint> chartModel = super.createChart(velocityContext, parameters);
        // Right steps hold each value flat until the next x value, then jump.
        chartModel.getPlotOptions().getArea().setStep(AreaModel.Step.right.name());

        return chartModel;
    }
}
