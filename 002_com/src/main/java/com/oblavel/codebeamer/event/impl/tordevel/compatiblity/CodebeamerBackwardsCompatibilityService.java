/*
 * Lists the operations the tordevel integration needs from the host application whose shape
 * depends on the host's API, so callers inject this type and a Spring component such as
 * Cb3100CompatibilityService supplies the matching calls.
 */
package com.oblavel.codebeamer.event.impl.tordevel.compatiblity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.AbstractCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport;
import com.oblavel.codebeamer.persistence.dto.TraceabilityNotInitialLevelResultDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.ResponseEntity;

public interface CodebeamerBackwardsCompatibilityService {

    /**
     * Returns the trackers of a project reduced to reference models, and may throw when access is
     * denied or the project is not found.
     */
    List<TrackerReferenceModel> fetchTrackers(final Integer projectId) throws ResourceUnauthorizedException, ResourceForbiddenException, ResourceNotFoundException;

    ResponseEntity<String> clearSuspectedReference(final HttpServletRequest request,
                                                   final String associationId);

    /**
     * Turns a custom field model into the JSON value to send, for example a name array for a
     * choice field.
     */
    JsonNode serializeField(final AbstractCustomFieldReferenceModel fieldValueModel, final ObjectMapper objectMapper);

    TraceabilityNotInitialLevelResultDto findTraceabilityNotInitialLevelItems(
            final UserDto user,
            final TraceabilitySupport.LevelFilter levelFilter,
            final int maxElementsOnLevel,
            final int maxElementsFromAPreviousItem);

    /**
     * Returns the association id as a string, or null when the reference has none.
     */
    String getAssociationId(final TraceabilityReferenceWrapperDto dto);

}
