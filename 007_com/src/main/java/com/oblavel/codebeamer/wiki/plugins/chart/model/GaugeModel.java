/*
 * Holds gauge plot options, consisting only of a data-labels setting with its getter and setter.
 */
package com.oblavel.codebeamer.wiki.plugins.chart.model;

public class GaugeModel {
    private DataLabelsModel dataLabels;

    public DataLabelsModel getDataLabels() {
        return dataLabels;
    }

    public void setDataLabels(DataLabelsModel dataLabels) {
        this.dataLabels = dataLabels;
    }
}
