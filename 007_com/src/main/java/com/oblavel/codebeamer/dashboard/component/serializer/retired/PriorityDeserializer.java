/*
 * A Jackson deserializer for Priority values in the retired serializers that ignores whatever the
 * JSON holds.
 */
package com.oblavel.codebeamer.dashboard.component.serializer.retired;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.oblavel.codebeamer.dashboard.component.widgets.common.attribute.choice.Priority;

import java.io.IOException;

/**
 * Defines a deserialiser that deserialise to Priority.INVALID irrespective of 
 * the payload.
 */
public class PriorityDeserializer extends JsonDeserializer<Priority> {

    @Override
    public Priority deserialize(JsonParser p, DeserializationContext ctxt) throws IOException, JsonProcessingException {        
        // The parser and context are never consulted, so a stored priority of any kind is dropped
        // and replaced by INVALID.
        return Priority.INVALID;
    }

}
