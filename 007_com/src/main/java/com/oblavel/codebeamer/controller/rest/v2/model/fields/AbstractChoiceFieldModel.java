/*
 * Shared base for the six choice-field schema types listed below. It adds a nullable
 * multiple-values flag to the common field data, and each subclass constructor passes its own
 * class object up through this constructor to AbstractFieldModel.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
        name = "AbstractChoiceField",
        description = "Abstract choice field",
        subTypes = {
                OptionChoiceFieldModel.class,
                ProjectChoiceFieldModel.class,
                RepositoryChoiceFieldModel.class,
                TrackerChoiceFieldModel.class,
                TrackerItemChoiceFieldModel.class,
                UserChoiceFieldModel.class

        },
        allOf = AbstractFieldModel.class
)
public class AbstractChoiceFieldModel extends AbstractFieldModel {

    @Schema(description = "Multiple values state of a field")
    private Boolean multipleValues;

    // Forwards clazz and the common properties to the parent unchanged and stores only
    // multipleValues itself. It has no JSON creator annotation of its own; each shown subclass
    // declares one and calls this.
    public AbstractChoiceFieldModel(Class<? extends AbstractFieldModel> clazz, Integer id, String title, String name, String description, Boolean hidden, Boolean multipleValues) {
        super(clazz, id, title, name, description, hidden);
        this.multipleValues = multipleValues;
    }

    public Boolean getMultipleValues() {
        return multipleValues;
    }

    public void setMultipleValues(Boolean multipleValues) {
        this.multipleValues = multipleValues;
    }

}
