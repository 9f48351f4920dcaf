package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Decimal field with its value bounds and formula.
 */
@Schema(name = "DecimalField", description = "Decimal field")
public class DecimalFieldModel extends AbstractFieldModel {

    /**
     * Either bound may be null. Nothing here checks that minValue is at most maxValue, or that a
     * value lies between them.
     */
    @Schema(description = "Minimal value of a field")
    private Double minValue;

    @Schema(description = "Maximal value of a field")
    private Double maxValue;

    @Schema(description = "Formula of a field")
    private String formula;

    /**
     * Passing DecimalFieldModel.class to super fixes the discriminator type; a copy of this
     * constructor must name its own class.
     */
    @JsonCreator
    public DecimalFieldModel(@JsonProperty("id") Integer id, @JsonProperty("title") String title, @JsonProperty("name") String name, @JsonProperty("description") String description,
            @JsonProperty("hidden") Boolean hidden, @JsonProperty("minValue") Double minValue, @JsonProperty("maxValue") Double maxValue, @JsonProperty("formula") String formula) {
        super(DecimalFieldModel.class, id, title, name, description, hidden);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.formula = formula;
    }

    public Double getMinValue() {
        return minValue;
    }

    public void setMinValue(Double minValue) {
        this.minValue = minValue;
    }

    public Double getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Double maxValue) {
        this.maxValue = maxValue;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
