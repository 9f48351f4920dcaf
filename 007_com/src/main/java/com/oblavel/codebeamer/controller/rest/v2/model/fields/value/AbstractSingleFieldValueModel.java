/*
 * Abstract base for field values read through one getValue call; its Schema subTypes list names
 * the concrete models OpenAPI may document in its place. Models backed by a set, such as the
 * country and language ones, still fit here by joining the set into one string.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "AbstractSingleFieldValue", subTypes = {
        BoolFieldValueModel.class,
        ColorFieldValueModel.class,
        CountryFieldValueModel.class,
        CountryFieldValueModel.class,
        DateFieldValueModel.class,
        DecimalFieldValueModel.class,
        DurationFieldValueModel.class,
        IntegerFieldValueModel.class,
        LanguageFieldValueModel.class,
        TextFieldValueModel.class,
        WikiTextFieldValueModel.class
    }
)
public abstract class AbstractSingleFieldValueModel extends AbstractFieldValueModel {
    public AbstractSingleFieldValueModel(Class<? extends AbstractSingleFieldValueModel> clazz, Integer fieldId) {
        super(clazz, fieldId);
    }

    /**
     * @return the field value, typed by the subclass.
     */
    public abstract <T> T getValue();

}
