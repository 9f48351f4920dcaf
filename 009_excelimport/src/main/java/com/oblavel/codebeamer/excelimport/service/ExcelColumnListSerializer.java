/*
 * Writes a list of columns, each a list of cell values, as a JSON array of arrays in which each
 * value is wrapped in an ImportResult.ColumnDto. ExcelLoader.ReferencedTable values are wrapped
 * under the "referenceTable" label, and any other value goes through the single-argument
 * constructor.
 */
package com.oblavel.codebeamer.excelimport.service;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.SerializerProvider;

import java.io.IOException;
import java.util.List;

public class ExcelColumnListSerializer extends JsonSerializer<List<List<Object>>> {

	@Override
    public void serialize(List<List<Object>> value, JsonGenerator gen, SerializerProvider provider) throws IOException {
        gen.writeStartArray();
        for (List<Object> innerList : value) {
            gen.writeStartArray();
            for (Object obj : innerList) {
            	// A ReferencedTable gets an explicit label so the output can tell it apart from a
            	// plain cell value; the generator's codec then decides the shape of each DTO.
            	if (obj instanceof ExcelLoader.ReferencedTable) {
            		ExcelLoader.ReferencedTable referencedTable = (ExcelLoader.ReferencedTable)obj;
    				ImportResult.ColumnDto innerDto = new ImportResult.ColumnDto("referenceTable", referencedTable);
    				gen.writeObject(innerDto);
            	} else {
    				ImportResult.ColumnDto innerDto = new ImportResult.ColumnDto(obj);
    				gen.writeObject(innerDto);
            	}
            }
            gen.writeEndArray();
        }
        gen.writeEndArray();
    }
}
