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
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.AbstractSingleFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.ChoiceFieldMultiValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.ChoiceFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.fields.value.TableFieldValueModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.AbstractReferenceModel;
import com.oblavel.codebeamer.controller.rest.v2.model.reference.TrackerReferenceModel;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport;
import com.oblavel.codebeamer.persistence.dto.TraceabilityNotInitialLevelResultDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;

import java.util.List;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Component;

/**
 * Adapts calls whose underlying codebeamer API differs between releases, so callers depend only on
 * the interface.
 */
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
        // Tracker names come back in English regardless of the caller's locale.
        return controller.getTrackers(projectId, Locale.ENGLISH);
    }

    @Override
    public ResponseEntity<String> clearSuspectedReference(final HttpServletRequest request,
                                                          final String associationId) {
        return referenceSettingController.clearSuspectedLink(request, associationId);
    }

    @Override
    public JsonNode serializeField(final AbstractFieldValueModel field, final ObjectMapper objectMapper) {
        // tables become arrays of row objects, choice fields become arrays of the chosen names
        if (field instanceof AbstractSingleFieldValueModel<?>singleField) {
            return objectMapper.valueToTree(singleField.getValue());
        } else if (field instanceof TableFieldValueModel tableField) {
            final ArrayNode tableNode = objectMapper.createArrayNode();
            for (final List<AbstractFieldValueModel> row : tableField.getValues()) {
                final ObjectNode rowNode = objectMapper.createObjectNode();
                for (final AbstractFieldValueModel cell : row) {
                    rowNode.set(cell.getName(), serializeField(cell, objectMapper));
                }
                tableNode.add(rowNode);
            }
            return tableNode;
        } else if (field instanceof ChoiceFieldValueModel || field instanceof ChoiceFieldMultiValueModel) {
            final ArrayNode choiceNode = objectMapper.createArrayNode();
            final List<? extends AbstractReferenceModel> choices = (field instanceof ChoiceFieldValueModel)
                    ? ((ChoiceFieldValueModel) field).getValues()
                    : ((ChoiceFieldMultiValueModel) field).getValues();
            for (final NamedModel choice : choices) {
                choiceNode.add(choice.getName());
            }
            return choiceNode;
        }
        // Any other field type is serialized whole, including its metadata, not just its value.
        return objectMapper.valueToTree(field);
    }

    @Override
    public TraceabilityNotInitialLevelResultDto findTraceabilityNotInitialLevelItems(final UserDto user,
            final TraceabilitySupport.LevelFilter levelFilter,
            final int maxElementsOnLevel,
            final int maxElementsFromAPreviousItem) {
        // Delegates to the variant that does not keep previous-level ids in a large list.
        return traceabilitySupport.findNotInitialLevelItemsPreviousLevelIdsNotStoredInLargeList(user, levelFilter, maxElementsOnLevel, maxElementsFromAPreviousItem);
    }

    @Override
    public String getAssociationId(final TraceabilityReferenceWrapperDto dto) {
        return dto.getReferenceDataDto().getReferenceKey();
    }

}
