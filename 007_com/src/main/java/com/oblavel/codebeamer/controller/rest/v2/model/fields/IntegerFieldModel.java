package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Integer field with its value bounds and formula.
 */
@Schema(name = "IntegerField", description = "Integer field")
public class IntegerFieldModel extends AbstractFieldModel {

    /**
     * Either bound may be null. Nothing here checks that minValue is at most maxValue, so an
     * inverted pair is stored as given.
     */
    @Schema(description = "Minimal value of a field")
    private Integer minValue;

    @Schema(description = "Maximal value of a field")
    private Integer maxValue;

    @Schema(description = "Formula of a field")
    private String formula;

    /**
     * Passing IntegerFieldModel.class to super fixes the discriminator type; a copy of this
     * constructor must name its own class.
     */
    @JsonCreator
    public IntegerFieldModel(@JsonProperty("id") Integer id, @JsonProperty("title") String title, @JsonProperty("name") String name, @JsonProperty("description") String description,
            @JsonProperty("hidden") Boolean hidden, @JsonProperty("minValue") Integer minValue, @JsonProperty("maxValue") Integer maxValue, @JsonProperty("formula") String formula) {
        super(IntegerFieldModel.class, id, title, name, description, hidden);
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.formula = formula;
    }

    public Integer getMinValue() {
        return minValue;
    }

    public void setMinValue(Integer minValue) {
        this.minValue = minValue;
    }

    public Integer getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(Integer maxValue) {
        this.maxValue = maxValue;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
