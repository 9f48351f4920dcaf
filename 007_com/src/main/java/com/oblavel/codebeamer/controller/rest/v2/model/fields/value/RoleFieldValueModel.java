/*
 * Names one role as an assignee value by its Integer id, alongside the user and group models under
 * the shared assignee base.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "RoleFieldValue", description = "Value of a role")
public class RoleFieldValueModel extends AssigneeFieldValueModel {

    @Schema(description = "ID of the selected role", required = true)
    private Integer value;

    /**
     * Jackson builds it from fieldId and value; the id is kept without lookup, and null is
     * allowed.
     */
    @JsonCreator
    public RoleFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") Integer value) {
        super(RoleFieldValueModel.class, fieldId);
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
