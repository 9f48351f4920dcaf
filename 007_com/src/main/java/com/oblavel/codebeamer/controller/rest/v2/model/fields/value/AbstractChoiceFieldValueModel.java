/*
 * Abstract base for choice-field values that hold the ids of selected entities; its Schema
 * subTypes list names the concrete models OpenAPI may document in its place.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "AbstractChoiceFieldValue", subTypes = {
        OptionChoiceFieldValueModel.class,
        ProjectChoiceFieldValueModel.class,
        RepositoryChoiceFieldValueModel.class,
        TrackerChoiceFieldValueModel.class,
        TrackerItemChoiceFieldValueModel.class,
        UserChoiceFieldValueModel.class
    }
)
public abstract class AbstractChoiceFieldValueModel extends AbstractFieldValueModel {

    // Each subclass hands its own class literal and the field id to the shared base.
    public AbstractChoiceFieldValueModel(Class<? extends AbstractChoiceFieldValueModel> clazz, Integer fieldId) {
        super(clazz, fieldId);
    }

    /**
     * @return the selected values, typed by the subclass.
     */
    public abstract <T> T getValues();

}
