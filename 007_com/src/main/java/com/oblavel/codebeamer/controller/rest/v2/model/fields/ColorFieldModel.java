package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Color field with its formula.
 */
@Schema(name = "ColorField", description = "Color field")
public class ColorFieldModel extends AbstractFieldModel {

    @Schema(description = "Formula of a field")
    private String formula;

    /**
     * Jackson builds the field through this creator. Passing ColorFieldModel.class to super fixes
     * its discriminator type, so a constructor copied from this one must name its own class.
     */
    @JsonCreator
    public ColorFieldModel(@JsonProperty("id") Integer id, @JsonProperty("title") String title, @JsonProperty("name") String name, @JsonProperty("description") String description,
            @JsonProperty("hidden") Boolean hidden, @JsonProperty("formula") String formula) {
        super(ColorFieldModel.class, id, title, name, description, hidden);
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
