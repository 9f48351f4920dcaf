package com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonFormat.Shape;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Date;

@Schema(
    name = "DateCustomFieldReference",
    description = "Reference to a date field"
)
public class DateCustomFieldReferenceModel extends AbstractCustomFieldReferenceModel {

    @Schema(description = "Value of a custom field")
    @JsonFormat(shape = Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss")
    private Date value;

    @JsonCreator
    public DateCustomFieldReferenceModel(@JsonProperty("trackerId") Integer trackerId,
                                         @JsonProperty("fieldId") Integer fieldId,
                                         @JsonProperty("name") String name,
                                         @JsonProperty("value") Date value) {
        // Passes this class so the discriminator names the date subtype.
        super(DateCustomFieldReferenceModel.class, trackerId, fieldId, name);
        this.value = value;
    }

    public Date getValue() {
        return value;
    }

    public void setValue(Date value) {
        this.value = value;
    }
}
