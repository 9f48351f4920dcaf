/*
 * Pairs a merge field's string value with a deque of JSON objects traced for it, and exposes the
 * ends of that deque under role names. The first element is the leaf and the last is the item. The
 * comments accessors return the same two ends, but only when the trace holds exactly two objects,
 * and null otherwise.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.model;

import com.google.common.base.MoreObjects;
import com.google.gson.JsonObject;

import java.util.Deque;

public class MergeFieldPayload {

    private final String value;

    /**
     * A null or empty trace makes every accessor below return null.
     */
    private final Deque<JsonObject> objectTrace;

    public MergeFieldPayload(String value, Deque<JsonObject> objectTrace) {
        super();
        this.value = value;
        this.objectTrace = objectTrace;
    }

    public String getValue() {
        return value;
    }

    public JsonObject getLeafObject() {
        return this.objectTrace == null || this.objectTrace.isEmpty() ? null : this.objectTrace.getFirst();
    }

    public JsonObject getItem() {
        return this.objectTrace == null || this.objectTrace.isEmpty() ? null : this.objectTrace.getLast();
    }

    public JsonObject getCommentsContent() {
        return this.objectTrace != null && this.objectTrace.size() == 2 ? this.objectTrace.getFirst() : null;
    }

    public JsonObject getCommentsMetadata() {
        return this.objectTrace != null && this.objectTrace.size() == 2 ? this.objectTrace.getLast() : null;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("value", value)
                .add("objectTrace", objectTrace)
                .toString();
    }

}
