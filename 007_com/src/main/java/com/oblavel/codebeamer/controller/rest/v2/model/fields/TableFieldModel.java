/*
 * Table field whose columns are themselves field models, so a table can nest any
 * AbstractFieldModel subtype. Jackson creates it through the annotated constructor.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.List;

@Schema(name = "TableField", description = "Table field")
public class TableFieldModel extends AbstractFieldModel {

    /**
     * Holds the column list by reference. Because the element type is the common base, each
     * element may be any field model type, including another TableFieldModel.
     */
    @Schema(description = "Columns of a table")
    private List<AbstractFieldModel> columns;

    @JsonCreator
    public TableFieldModel(@JsonProperty("id") Integer id, @JsonProperty("title") String title, @JsonProperty("name") String name, @JsonProperty("description") String description,
            @JsonProperty("hidden") Boolean hidden, List<AbstractFieldModel> columns) {
        super(TableFieldModel.class, id, title, name, description, hidden);
        this.columns = columns;
    }

    public List<AbstractFieldModel> getColumns() {
        return columns;
    }

    public void setColumns(List<AbstractFieldModel> columns) {
        this.columns = columns;
    }
}
