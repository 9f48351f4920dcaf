/*
 * Names one user as an assignee value by Integer id, the user variant beside the role and group
 * models under the assignee base.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "UserFieldValue", description = "Value of an user")
public class UserFieldValueModel extends AssigneeFieldValueModel {

    @Schema(description = "ID of the selected user", required = true)
    private Integer value;

    /**
     * Jackson builds it from fieldId and value; the id is kept as given, null included.
     */
    @JsonCreator
    public UserFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") Integer value) {
        super(UserFieldValueModel.class, fieldId);
        this.value = value;
    }

    @Override
    public Integer getValue() {
        return value;
    }

    public void setValue(Integer value) {
        this.value = value;
    }
}
