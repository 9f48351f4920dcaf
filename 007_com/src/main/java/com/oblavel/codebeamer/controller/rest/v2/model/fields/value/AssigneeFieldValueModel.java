package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import io.swagger.v3.oas.annotations.media.Schema;

/**
 * Base for assignee values, where exactly one user, role or group ID is selected.
 */
@Schema(name = "AssigneeFieldValueModel", description = "Value of an role type",
    subTypes = {UserFieldValueModel.class, RoleFieldValueModel.class, GroupFieldValueModel.class})
abstract public class AssigneeFieldValueModel extends AbstractFieldValueModel {
    // The class bound is the wider AbstractFieldValueModel type, so any field value class is
    // accepted here.
    public AssigneeFieldValueModel(Class<? extends AbstractFieldValueModel> clazz, Integer fieldId) {
        super(clazz, fieldId);
    }

    /**
     * Implemented only by Subclasses
     *
     * @return ID of the selected user, role or group.
     */
    public abstract Integer getValue();
}
