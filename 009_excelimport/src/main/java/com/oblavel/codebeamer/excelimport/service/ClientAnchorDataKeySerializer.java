/*
 * Jackson serializer that writes a ClientAnchorData as a field name instead of a value, so maps
 * keyed by anchors can be written as JSON objects. The key text is the anchor's own JSON, produced
 * by a separate ObjectMapper created with default settings.
 */
package com.oblavel.codebeamer.excelimport.service;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;

public class ClientAnchorDataKeySerializer extends JsonSerializer<ClientAnchorData> {
  private final ObjectMapper jsonMapper = new ObjectMapper();

  @Override
  public void serialize(ClientAnchorData value, JsonGenerator gen, SerializerProvider serializers) throws IOException {
    String json = jsonMapper.writeValueAsString(value);
    gen.writeFieldName(json);
  }
}
