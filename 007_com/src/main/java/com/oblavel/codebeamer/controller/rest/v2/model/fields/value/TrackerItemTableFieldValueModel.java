/*
 * Collects a table field's rows: the constructor sets only the field id, then rows arrive one by
 * one via addValue or all at once via setRows.
 */
package com.oblavel.codebeamer.controller.rest.v2.model.fields.value;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

@Schema(name = "TrackerItemTableFieldValue")
public class TrackerItemTableFieldValueModel extends AbstractFieldValueModel {

    @Schema(description = "Table rows of a tracker table item", required = true)
    private List<TrackerItemTableRowFieldValueModel> rows;

    @JsonCreator
    public TrackerItemTableFieldValueModel(@JsonProperty("fieldId") Integer fieldId) {
        super(TrackerItemTableFieldValueModel.class, fieldId);
    }

    /**
     * Creates the list on first use and returns this, so new
     * TrackerItemTableFieldValueModel(5).addValue(a).addValue(b) leaves rows as [a, b]; before any
     * call getRows returns null.
     */
    public TrackerItemTableFieldValueModel addValue(TrackerItemTableRowFieldValueModel value) {
        if (this.rows == null) {
            this.rows = new ArrayList<>();
        }
        this.rows.add(value);
        return this;
    }

    public List<TrackerItemTableRowFieldValueModel> getRows() {
        return rows;
    }

    public void setRows(List<TrackerItemTableRowFieldValueModel> rows) {
        this.rows = rows;
    }

}
