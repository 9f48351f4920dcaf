/*
 * Names one group as an assignee value by its Integer id, the group variant beside the user and
 * role models under the same assignee base.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "GroupFieldValueModel", description = "Value of an group field")
public class GroupFieldValueModel extends AssigneeFieldValueModel {

    @Schema(description = "ID of the selected group", required = true)
    private Integer value;

    /**
     * Jackson builds it from fieldId and value; the id is stored without any lookup or check.
     */
    @JsonCreator
    public GroupFieldValueModel(@JsonProperty("fieldId") Integer fieldId, @JsonProperty("value") Integer value) {
        super(GroupFieldValueModel.class, fieldId);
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
