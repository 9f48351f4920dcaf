/*
 * Maps tracker DTOs to REST v2 tracker models, delegating creator and modifier to user references
 * through the injected UserConverter. Modification time and modifier are copied only when the
 * private edit check judges the tracker changed since creation, so an unchanged tracker carries no
 * modifier. The list form converts each DTO, drops nulls and sorts by URI, and a separate method
 * builds a reference holding only id and name.
 */
package com.oblavel.codebeamer.controller.rest.v2.converter;

import com.oblavel.codebeamer.controller.rest.v2.model.TrackerModel;
import com.oblavel.codebeamer.controller.rest.v2.model.TypeModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerReferenceModel;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.remoting.DescriptionFormat;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class TrackerConverter {

    private UserConverter userConverter;

    @Autowired
    public TrackerConverter(UserConverter userConverter) {
        this.userConverter = userConverter;
    }

    public TrackerModel convert(TrackerDto trackerDto) {
        if (trackerDto == null) {
            return null;
        }

        TrackerModel trackerModel = new TrackerModel(trackerDto.getId());

        trackerModel.setName(trackerDto.getName());
        trackerModel.setVersion(trackerDto.getVersion());
        trackerModel.setKeyName(trackerDto.getKeyName());
        trackerModel.setCreatedAt(trackerDto.getCreatedAt());
        trackerModel.setCreator(userConverter.convertToReference(trackerDto.getCreatedBy()));
        trackerModel.setDescription(trackerDto.getDescription());
        trackerModel.setDescriptionFormat(DescriptionFormat.Format.parse(trackerDto.getDescriptionFormat()));
        trackerModel.setType(new TypeModel(trackerDto.getType().getId(), trackerDto.getType().getName()));

        if (isEdited(trackerDto)) {
            trackerModel.setModifiedAt(trackerDto.getLastModifiedAt());
            trackerModel.setModifier(userConverter.convertToReference(trackerDto.getLastModifiedBy()));
        }

        return trackerModel;
    }

    // A tracker counts as edited if its version moved past 1 or its last modification differs from its creation
    private boolean isEdited(TrackerDto trackerDto) {

        // Because && binds tighter than ||, each clause is guarded on its own: a null version,
        // createdAt or createdBy just skips that test. For example, version 1 with createdAt equal
        // to lastModifiedAt and createdBy equal to lastModifiedBy gives false, while version 2
        // with the same values gives true, as does a null version with a differing lastModifiedBy.
        return trackerDto.getVersion() != null && trackerDto.getVersion() > 1
            || (trackerDto.getCreatedAt() != null && !trackerDto.getCreatedAt().equals(trackerDto.getLastModifiedAt()))
            || (trackerDto.getCreatedBy() != null && !trackerDto.getCreatedBy().equals(trackerDto.getLastModifiedBy()));

    }

    public List<TrackerModel> convert(List<TrackerDto> trackerDtoList) {
        if (CollectionUtils.isEmpty(trackerDtoList)) {
            return Collections.emptyList();
        }
        return trackerDtoList.stream()
                .map(this::convert)
                .filter(Objects::nonNull)
                .sorted(Comparator.comparing(TrackerModel::getUri))
                .collect(Collectors.toList());
    }

    public TrackerReferenceModel convertToReference(TrackerDto trackerDto) {
        if (trackerDto == null) {
            return null;
        }

        return new TrackerReferenceModel(trackerDto.getId(), trackerDto.getName());
    }
}
