/*
 * Abstract parent for the reference models that can fill an assignee field; the schema names the
 * user, role and group field models as its subtypes, and each passes its own class upward.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "AssigneeReferenceField",
    description = "Assignee reference field",
    subTypes = {UserReferenceFieldModel.class, RoleReferenceFieldModel.class, GroupReferenceFieldModel.class}
)
public abstract class AssigneeReferenceFieldModel extends AbstractReferenceModel {

    public AssigneeReferenceFieldModel(Class<? extends AssigneeReferenceFieldModel> clazz, Integer id, String uri, String name) {
        super(clazz, id, uri, name);
    }
}
