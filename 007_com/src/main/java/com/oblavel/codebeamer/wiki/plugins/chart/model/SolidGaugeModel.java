/*
 * Holds solid-gauge plot options, consisting only of a data-labels setting with its getter and
 * setter.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.model;

public class SolidGaugeModel {
    private DataLabelsModel dataLabels;

    public DataLabelsModel getDataLabels() {
        return dataLabels;
    }

    public void setDataLabels(DataLabelsModel dataLabels) {
        this.dataLabels = dataLabels;
    }
}
