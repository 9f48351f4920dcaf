/*
 * Models the whole chart configuration that Jackson writes as JSON, with one field per top-level
 * section such as chart, series, axes and legend. Every section except credits carries a NON_NULL
 * rule, so it is skipped until a caller sets it. The type parameter T fixes the data item type for
 * all series in one chart. The y axes form a list that can be replaced at once or grown one axis
 * at a time.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

import java.util.LinkedList;
import java.util.List;

/**
 * Represents The highcharts json wrapper object.
 * 
 * 
 * 
 */
public class HighchartsModel<T> {
    @JsonInclude(Include.NON_NULL)
    private ChartModel chart;

    @JsonInclude(Include.NON_NULL)
    private List<String> colors;

    @JsonInclude(Include.NON_NULL)
    private TitleModel title;

    @JsonInclude(Include.NON_NULL)
    private TitleModel subtitle;

    @JsonInclude(Include.NON_NULL)
    private TooltipModel tooltip;

    @JsonInclude(Include.NON_NULL)
    private PlotOptionsModel plotOptions;

    /**
     * All series share the wrapper's item type T, so one chart cannot mix DataPoint series with
     * series of another item type.
     */
    @JsonInclude(Include.NON_NULL)
    private List<SeriesModel<T>> series;

    @JsonInclude(Include.NON_NULL)
    private AxisModel xAxis;

    @JsonInclude(Include.NON_NULL)
    private List<AxisModel> yAxis;

    @JsonInclude(Include.NON_NULL)
    private LegendModel legend;

    @JsonInclude(Include.NON_NULL)
    private PaneModel pane;

    /**
     * Unlike the other sections it starts as a new CreditsModel and has no NON_NULL rule.
     */
    private CreditsModel credits = new CreditsModel();

    public ChartModel getChart() {
        return chart;
    }

    public void setChart(ChartModel chart) {
        this.chart = chart;
    }

    public TitleModel getTitle() {
        return title;
    }

    public void setTitle(TitleModel title) {
        this.title = title;
    }

    public TitleModel getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(TitleModel subtitle) {
        this.subtitle = subtitle;
    }

    public TooltipModel getTooltip() {
        return tooltip;
    }

    public void setTooltip(TooltipModel tooltip) {
        this.tooltip = tooltip;
    }

    public PlotOptionsModel getPlotOptions() {
        return plotOptions;
    }

    public void setPlotOptions(PlotOptionsModel plotOptions) {
        this.plotOptions = plotOptions;
    }

    public List<SeriesModel<T>> getSeries() {
        return series;
    }

    public void setSeries(List<SeriesModel<T>> series) {
        this.series = series;
    }

    /**
     * Creates the list on first use, so yAxis stays null and out of the JSON until the first axis
     * is added; axes keep their insertion order.
     */
    public void addyAxis(AxisModel inputYAxis) {
        if (yAxis == null) {
            yAxis = new LinkedList<AxisModel>();
        }
        yAxis.add(inputYAxis);
    }

    public AxisModel getxAxis() {
        return xAxis;
    }

    public void setxAxis(AxisModel xAxis) {
        this.xAxis = xAxis;
    }

    public List<AxisModel> getyAxis() {
        return yAxis;
    }

    /**
     * Replaces any list built by addyAxis; later addyAxis calls append to this list, so it must
     * accept add.
     */
    public void setyAxis(List<AxisModel> yAxis) {
        this.yAxis = yAxis;
    }

    public LegendModel getLegend() {
        return legend;
    }

    public void setLegend(LegendModel legend) {
        this.legend = legend;
    }

    public CreditsModel getCredits() {
        return credits;
    }

    public void setCredits(CreditsModel credits) {
        this.credits = credits;
    }

    public List<String> getColors() {
        return colors;
    }

    public void setColors(List<String> colors) {
        this.colors = colors;
    }

    public PaneModel getPane() {
        return pane;
    }

    public void setPane(PaneModel pane) {
        this.pane = pane;
    }

}
