/*
 * Adapts calls from the tordevel integration to the host application's controllers and support
 * classes, as a Spring component that implements CodebeamerBackwardsCompatibilityService so that
 * callers depend on the interface rather than on these APIs. Each method either delegates to one
 * injected bean or reshapes data: tracker lists are cut down to id and name, association ids are
 * parsed or turned into strings, and custom field models become plain JSON values, with table
 * cells handled by recursion. The class keeps no state of its own beyond the three injected beans.
 */
package com.oblavel.codebeamer.event.impl.tordevel.compatiblity;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.controller.ReferenceSettingController;
import com.oblavel.codebeamer.controller.rest.v2.TrackerRestController;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceForbiddenException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceNotFoundException;
import com.oblavel.codebeamer.controller.rest.v2.exception.ResourceUnauthorizedException;
import com.oblavel.codebeamer.controller.rest.v2.model.base.NamedModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.AbstractCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.ChoiceCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.MemberCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.customfield.TableCustomFieldReferenceModel;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport;
import com.oblavel.codebeamer.persistence.dto.TraceabilityNotInitialLevelResultDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

@Component
public class Cb3100CompatibilityService implements CodebeamerBackwardsCompatibilityService {

    @Autowired
    private TrackerRestController controller;
    @Autowired
    private ReferenceSettingController referenceSettingController;
    @Autowired
    private TraceabilitySupport traceabilitySupport;

    @Override
    public List<TrackerReferenceModel> fetchTrackers(final Integer projectId) throws ResourceUnauthorizedException, ResourceForbiddenException, ResourceNotFoundException {
        // This release lists full tracker models; only their id and name are kept.
        return controller.getTrackers(projectId).stream()
                .map(tracker -> new TrackerReferenceModel(tracker.getId(), tracker.getName()))
                .collect(Collectors.toList());
    }

    @Override
    public ResponseEntity<String> clearSuspectedReference(final HttpServletRequest request,
                                                          final String associationId) {
        // Integer.valueOf throws NumberFormatException for a null or non-numeric id such as "abc",
        // so a bad id fails here before the reference controller is reached; "17" is passed on as
        // 17.
        return referenceSettingController.clearSuspectedLink(request, Integer.valueOf(associationId));
    }

    @Override
    public JsonNode serializeField(final AbstractCustomFieldReferenceModel field, final ObjectMapper objectMapper) {
        // tables become arrays of row objects, choice and member fields become arrays of the chosen names;
        // single-valued fields carry their value in a "value" property
        final JsonNode fieldNode = objectMapper.valueToTree(field);
        // This check comes first, so any model whose tree has a value property returns just that
        // node, whatever its class.
        if (fieldNode.has("value")) {
            return fieldNode.get("value");
        } else if (field instanceof TableCustomFieldReferenceModel tableField) {
            final ArrayNode tableNode = objectMapper.createArrayNode();
            // Each cell goes back through this method, so nested choice cells also become name
            // arrays. For example, rows [Name=A, Count=1] and [Name=B, Count=2] become
            // [{"Name":"A","Count":1},{"Name":"B","Count":2}] when each cell serializes to its
            // value, and an empty table gives [].
            for (final List<AbstractCustomFieldReferenceModel> row : tableField.getValues()) {
                final ObjectNode rowNode = objectMapper.createObjectNode();
                for (final AbstractCustomFieldReferenceModel cell : row) {
                    // Cells that share a name within one row overwrite each other, so the last one
                    // wins.
                    rowNode.set(cell.getName(), serializeField(cell, objectMapper));
                }
                tableNode.add(rowNode);
            }
            return tableNode;
        } else if (field instanceof ChoiceCustomFieldReferenceModel || field instanceof MemberCustomFieldReferenceModel) {
            final ArrayNode choiceNode = objectMapper.createArrayNode();
            // Both model types expose getValues with named references, and the cast picks the
            // matching one. For example, choices named High and Low give ["High","Low"].
            final List<? extends AbstractReferenceModel> choices = (field instanceof ChoiceCustomFieldReferenceModel)
                    ? ((ChoiceCustomFieldReferenceModel) field).getValues()
                    : ((MemberCustomFieldReferenceModel) field).getValues();
            for (final NamedModel choice : choices) {
                choiceNode.add(choice.getName());
            }
            return choiceNode;
        }
        // A field of any other type with no value property comes back as its full serialized tree.
        return fieldNode;
    }

    @Override
    public TraceabilityNotInitialLevelResultDto findTraceabilityNotInitialLevelItems(final UserDto user,
            final TraceabilitySupport.LevelFilter levelFilter,
            final int maxElementsOnLevel,
            final int maxElementsFromAPreviousItem) {
        // This release has a single variant of the level search.
        return traceabilitySupport.findNotInitialLevelItems(user, levelFilter, maxElementsOnLevel, maxElementsFromAPreviousItem);
    }

    @Override
    public String getAssociationId(final TraceabilityReferenceWrapperDto dto) {
        // Objects.toString with a null default keeps a missing assoc id as null rather than the
        // string "null"; an id of 42 becomes "42".
        return Objects.toString(dto.getReferenceDataDto().getAssocId(), null);
    }

}
