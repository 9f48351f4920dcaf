/*
 * Holds area-series plot options, adding a step setting to the inherited stacking and data-label
 * options.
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
public class AreaModel extends StackingChartModel {

    public static enum Step {
        left,
        center,
        right
    };

    /**
     * Omitted from the JSON while null, so no step key is written until set.
     */
    @JsonInclude(Include.NON_NULL)
    private String step;

    public String getStep() {
        return step;
    }

    public void setStep(String step) {
        this.step = step;
    }
}
