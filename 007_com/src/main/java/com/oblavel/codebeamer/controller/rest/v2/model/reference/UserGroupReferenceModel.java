/*
 * Reference to a user group, built only from code, since there is no JSON creator; its uri is
 * "/user/group/{id}".
 */
package com.oblavel.codebeamer.controller.rest.v2.model.reference;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(
    name = "UserGroupReference",
    description = "Reference to a user group"
)
public class UserGroupReferenceModel extends AbstractReferenceModel {

    public UserGroupReferenceModel(Integer id, String name) {
        super(UserGroupReferenceModel.class, id, String.format("/user/group/%s",id),name);
    }
}
