package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Duration field with its value bounds and formula.
 */
@Schema(name = "DurationField", description = "Duration field")
public class DurationFieldModel extends AbstractFieldModel {

    /**
     * Unlike the other numeric fields, these bounds are strings. They are stored unparsed, so
     * neither their format nor their order is checked.
     */
    @Schema(description = "Minimal value of a field")
    private String minValue;

    @Schema(description = "Maximal value of a field")
    private String maxValue;

    @Schema(description = "Formula of a field")
    private String formula;

    /**
     * Passing DurationFieldModel.class to super fixes the discriminator type; a copy of this
     * constructor must name its own class.
     */
    @JsonCreator
    public DurationFieldModel(@JsonProperty("id") Integer id, @JsonProperty("title") String title, @JsonProperty("name") String name, @JsonProperty("description") String description,
            @JsonProperty("hidden") Boolean hidden, @JsonProperty("minValue") String minValue, @JsonProperty("maxValue") String maxValue, @JsonProperty("formula") String formula) {
        super(DurationFieldModel.class, id, title, name, description, hidden);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.formula = formula;
    }

    public String getMinValue() {
        return minValue;
    }

    public void setMinValue(String minValue) {
        this.minValue = minValue;
    }

    public String getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(String maxValue) {
        this.maxValue = maxValue;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
