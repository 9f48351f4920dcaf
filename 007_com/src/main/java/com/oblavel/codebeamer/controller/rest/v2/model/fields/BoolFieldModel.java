package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Bool field with its formula.
 */
@Schema(name = "BoolField", description = "Bool field")
public class BoolFieldModel extends AbstractFieldModel {

    @Schema(description = "Formula of a field")
    private String formula;

    /**
     * Jackson builds the field through this creator. Passing BoolFieldModel.class to super fixes
     * its discriminator type, so a constructor copied from this one must name its own class.
     */
    @JsonCreator
    public BoolFieldModel(@JsonProperty("id") Integer id, @JsonProperty("title") String title, @JsonProperty("name") String name, @JsonProperty("description") String description,
            @JsonProperty("hidden") Boolean hidden, @JsonProperty("formula") String formula) {
        super(BoolFieldModel.class, id, title, name, description, hidden);
        this.formula = formula;
    }

    public String getFormula() {
        return formula;
    }

    public void setFormula(String formula) {
        this.formula = formula;
    }
}
