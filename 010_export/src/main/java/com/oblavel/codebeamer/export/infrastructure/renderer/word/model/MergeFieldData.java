/*
 * Holds one merge field's name, an optional hyperlink URL and display text, and a payload. On
 * construction it reads the numeric "level" and "id" of the payload's item (the last object in its
 * trace) and the "id" of its leaf object (the first) into integer fields. Those three numbers stay
 * fixed after construction, while setPayload can swap the payload without recomputing them. The
 * two factory methods differ only in whether the hyperlink pair is filled.
 */
package com.oblavel.codebeamer.export.infrastructure.renderer.word.model;

import com.google.common.base.MoreObjects;
import com.google.gson.JsonPrimitive;

public class MergeFieldData {

    /**
     * Not final, unlike the other fields, because setPayload replaces it; outlineLevel, itemId and
     * leafId keep the values taken from the first payload.
     */
    private MergeFieldPayload payload;

    private final MergeFieldName fieldName;
    private final String hyperlinkUrl;
    private final String hyperlinkDisplayText;
    private final Integer outlineLevel;
    private final Integer itemId;
    private final Integer leafId;

    /**
     * Plain fields carry a null hyperlink URL and a null display text.
     */
    public static MergeFieldData createPlain(MergeFieldName fieldName, MergeFieldPayload payload) {
        return new MergeFieldData(fieldName, null, null, payload);
    }

    public static MergeFieldData createHyperlink(MergeFieldName fieldName, String hyperlinkUrl, String hyperlinkDisplayText, MergeFieldPayload payload) {
        return new MergeFieldData(fieldName, hyperlinkUrl, hyperlinkDisplayText, payload);
    }

    private MergeFieldData(MergeFieldName fieldName, String hyperlinkUrl, String hyperlinkDisplayText, MergeFieldPayload payload) {
        this.fieldName = fieldName;
        this.hyperlinkUrl = hyperlinkUrl;
        this.hyperlinkDisplayText = hyperlinkDisplayText;
        this.payload = payload;

        // A null payload, or one whose trace is null or empty, leaves all three numbers null. A
        // non-null item implies a non-empty trace, so getLeafObject below is not null.
        if (payload != null && payload.getItem() != null) {
            // Gson returns null for a missing key, so an item without "level" gives a null
            // outlineLevel rather than an error.
            JsonPrimitive outlineLevelPrimitive = payload.getItem().getAsJsonPrimitive("level");
            this.outlineLevel = outlineLevelPrimitive == null ? null : Integer.valueOf(outlineLevelPrimitive.getAsInt());
            JsonPrimitive itemIdPrimitive = payload.getItem().getAsJsonPrimitive("id");
            this.itemId = itemIdPrimitive == null ? null : Integer.valueOf(itemIdPrimitive.getAsInt());
            // With a one-object trace the leaf and the item are the same object, so leafId equals
            // itemId.
            JsonPrimitive leafIdPrimitive = payload.getLeafObject().getAsJsonPrimitive("id");
            this.leafId = leafIdPrimitive == null ? null : Integer.valueOf(leafIdPrimitive.getAsInt());
        } else {
            this.outlineLevel = null;
            this.itemId = null;
            this.leafId = null;
        }
    }

    public MergeFieldName getFieldName() {
        return fieldName;
    }

    public String getHyperlinkUrl() {
        return hyperlinkUrl;
    }

    public String getHyperlinkDisplayText() {
        return hyperlinkDisplayText;
    }

    public Integer getOutlineLevel() {
        return outlineLevel;
    }

    public Integer getItemId() {
        return itemId;
    }

    public Integer getLeafId() {
        return leafId;
    }

    public MergeFieldPayload getPayload() {
        return payload;
    }

    public void setPayload(MergeFieldPayload payload) {
        this.payload = payload;
    }

    /**
     * The string form lists every field except leafId.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this)
                .add("payload", payload)
                .add("fieldName", fieldName)
                .add("hyperlinkUrl", hyperlinkUrl)
                .add("hyperlinkDisplayText", hyperlinkDisplayText)
                .add("outlineLevel", outlineLevel)
                .add("itemId", itemId)
                .toString();
    }

}
