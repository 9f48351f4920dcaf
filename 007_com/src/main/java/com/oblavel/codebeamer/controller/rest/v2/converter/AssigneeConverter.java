/*
 * Turns assignee DTOs into typed reference models for REST responses, choosing the model from the
 * DTO's runtime class. The single-item method handles one assignee, and the list method maps,
 * drops nulls and orders by URI.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AssigneeReferenceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.GroupReferenceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.RoleReferenceFieldModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.UserReferenceFieldModel;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyArtifactDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.stereotype.Component;

@Component
public class AssigneeConverter {


    /**
     * instanceof checks run in order and the first match wins: UserDto gives a user reference,
     * RoleDto a role reference, ReadOnlyArtifactDto a group reference. Null returns null and any
     * other class throws IllegalArgumentException.
     */
    public AssigneeReferenceFieldModel convert(final NamedDto assignee) {
        if (assignee == null) {
            return null;
        }

        if (assignee instanceof UserDto) {
            return new UserReferenceFieldModel(assignee.getId(), assignee.getName());
        }

        if (assignee instanceof RoleDto) {
            return new RoleReferenceFieldModel(assignee.getId(), assignee.getName());
        }

        if (assignee instanceof ReadOnlyArtifactDto) {
            return new GroupReferenceFieldModel(assignee.getId(), assignee.getName());
        }

        throw new IllegalArgumentException(assignee.getClass() + " cannot be converted to " + AssigneeReferenceFieldModel.class);
    }

    /**
     * Null or empty input gives an empty list. Null elements turn into null and are filtered out,
     * and an element of an unsupported type makes the whole call throw. The result is sorted by
     * reference URI.
     */
    public List<AssigneeReferenceFieldModel> convert(final List<? extends NamedDto> assignees) {
        if (CollectionUtils.isEmpty(assignees)) {
            return Collections.emptyList();
        }

        return assignees.stream()
            .map(this::convert)
            .filter(Objects::nonNull)
            .sorted(Comparator.comparing(AbstractReferenceModel::getUri))
            .collect(Collectors.toList());
    }
}
