/*
 * Turns persistence role DTOs into REST v2 role models, either as full models or as lightweight
 * references that carry only id and name. The list form converts each DTO through the single-item
 * method and orders the results by URI. A null DTO yields null, and a null or empty list yields an
 * empty list.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.oblavel.codebeamer.controller.rest.v2.model.RoleModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.RoleReferenceModel;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.remoting.DescriptionFormat;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class RoleConverter {

    public RoleModel convert(RoleDto roleDto) {
        if (roleDto == null) {
            return null;
        }

        RoleModel roleModel = new RoleModel(roleDto.getId(), roleDto.getName());
        // Description and its format are set together, and only when the description has
        // non-whitespace text, so a blank description leaves both unset on the model.
        if (StringUtils.isNotBlank(roleDto.getDescription())) {
            roleModel.setDescription(roleDto.getDescription());
            roleModel.setDescriptionFormat(DescriptionFormat.Format.parse(roleDto.getDescriptionFormat()));
        }
        return roleModel;
    }

    public List<RoleModel> convert(List<RoleDto> roleDtoList) {
        if (CollectionUtils.isEmpty(roleDtoList)) {
            return Collections.emptyList();
        }

        return roleDtoList.stream()
                .map(this::convert)
                .sorted(Comparator.comparing(AbstractReferenceModel::getUri))
                .collect(Collectors.toList());
    }

    public RoleReferenceModel convertToReference(RoleDto roleDto) {
        if (roleDto == null) {
            return null;
        }

        return new RoleReferenceModel(roleDto.getId(), roleDto.getName());
    }
}
