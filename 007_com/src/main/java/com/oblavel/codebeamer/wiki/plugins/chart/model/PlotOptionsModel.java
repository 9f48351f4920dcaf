/*
 * Groups the options for each chart type under one plotOptions object; every slot is skipped in
 * the JSON while null, so only the chart types a caller sets are written. Slots are independent
 * and one model may fill several.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;

/**
 * Represents the plotOptions attributes of a series
 * 
 * 
 * 
 */
public class PlotOptionsModel {

    /**
     * Pie options extend the base data-label options but not stacking, unlike area and bar.
     */
    @JsonInclude(Include.NON_NULL)
    private PieModel pie;

    @JsonInclude(Include.NON_NULL)
    private SplineModel spline;

    @JsonInclude(Include.NON_NULL)
    private AreaModel area;

    @JsonInclude(Include.NON_NULL)
    private BarModel bar;

    /**
     * Columns reuse BarModel, so bar and column options share one shape but are set as separate
     * objects.
     */
    @JsonInclude(Include.NON_NULL)
    private BarModel column;

    /**
     * Jackson derives the key from getSolidgauge, so the lowercase name is the JSON key written.
     */
    @JsonInclude(Include.NON_NULL)
    private SolidGaugeModel solidgauge;

    @JsonInclude(Include.NON_NULL)
    private GaugeModel gauge;

    @JsonInclude(Include.NON_NULL)
    private DialModel dial;

    /**
     * @return the pie
     */
    public PieModel getPie() {
        return pie;
    }

    /**
     * @param pie the pie to set
     */
    public void setPie(PieModel pie) {
        this.pie = pie;
    }

    public SplineModel getSpline() {
        return spline;
    }

    public void setSpline(SplineModel spline) {
        this.spline = spline;
    }

    public AreaModel getArea() {
        return area;
    }

    public void setArea(AreaModel area) {
        this.area = area;
    }

    public BarModel getBar() {
        return bar;
    }

    public void setBar(BarModel bar) {
        this.bar = bar;
    }

    public BarModel getColumn() {
        return column;
    }

    public void setColumn(BarModel column) {
        this.column = column;
    }

    public SolidGaugeModel getSolidgauge() {
        return solidgauge;
    }

    public void setSolidgauge(SolidGaugeModel solidgauge) {
        this.solidgauge = solidgauge;
    }

    public GaugeModel getGauge() {
        return gauge;
    }

    public void setGauge(GaugeModel gauge) {
        this.gauge = gauge;
    }

    public DialModel getDial() {
        return dial;
    }

    public void setDial(DialModel dial) {
        this.dial = dial;
    }
}
