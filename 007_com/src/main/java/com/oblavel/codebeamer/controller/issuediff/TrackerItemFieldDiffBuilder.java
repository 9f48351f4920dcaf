/*
 * Collects the values for one field comparison through chained setters, each returning the
 * builder, and hands them to the diff constructor in build. References that are never set stay
 * null and flags that are never set stay false.
 */
package com.oblavel.codebeamer.controller.issuediff;

import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;

import org.apache.commons.lang3.tuple.Pair;

public class TrackerItemFieldDiffBuilder {
    private Pair<TrackerItemDto, TrackerItemDto> trackerItemPair;

    private Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldPair;

    private Object copy;

    private Object original;

    private String copyHtml;

    private String originalHtml;

    private boolean editable;

    private boolean rightEditable;

    private boolean readable;

    private boolean compatible;

    /**
     * Not a constructor argument of the diff; build sets it on the new instance after
     * construction.
     */
    private String copyRendered;

    private String originalRendered;

    private boolean different;

    public TrackerItemFieldDiffBuilder() {
    }

    public TrackerItemFieldDiffBuilder setTrackerItemPair(Pair<TrackerItemDto, TrackerItemDto> trackerItemPair) {
        this.trackerItemPair = trackerItemPair;
        return this;
    }

    public TrackerItemFieldDiffBuilder setFieldPair(Pair<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldPair) {
        this.fieldPair = fieldPair;
        return this;
    }

    public TrackerItemFieldDiffBuilder setCopy(Object copy) {
        this.copy = copy;
        return this;
    }

    public TrackerItemFieldDiffBuilder setOriginal(Object original) {
        this.original = original;
        return this;
    }

    public TrackerItemFieldDiffBuilder setCopyHtml(String copyHtml) {
        this.copyHtml = copyHtml;
        return this;
    }

    public TrackerItemFieldDiffBuilder setOriginalHtml(String originalHtml) {
        this.originalHtml = originalHtml;
        return this;
    }

    public TrackerItemFieldDiffBuilder setEditable(boolean editable) {
        this.editable = editable;
        return this;
    }

    /**
     * Sets only rightEditable; the general editable flag has its own setter.
     */
    public TrackerItemFieldDiffBuilder setRightEditable(boolean editable) {
        this.rightEditable = editable;
        return this;
    }

    public TrackerItemFieldDiffBuilder setReadable(boolean readable) {
        this.readable = readable;
        return this;
    }

    public TrackerItemFieldDiffBuilder setCompatible(boolean compatible) {
        this.compatible = compatible;
        return this;
    }

    public TrackerItemFieldDiffBuilder setCopyRendered(String copyRendered) {
        this.copyRendered = copyRendered;
        return this;
    }

    public TrackerItemFieldDiffBuilder setOriginalRendered(String originalRendered) {
        this.originalRendered = originalRendered;
        return this;
    }

    public TrackerItemFieldDiffBuilder setDifferent(boolean different) {
        this.different = different;
        return this;
    }

    /**
     * Passes the arguments in the constructor's own order, with different before the permission
     * flags. It then sets the two rendered strings afterwards, because the constructor takes no
     * parameters for them. The updated flags are not carried, so they are false on every built
     * diff. Each call creates a new diff that shares the pair and value references held by this
     * builder, so build may be called again after changing a setter.
     */
    public TrackerItemFieldDiff build() {
        TrackerItemFieldDiff diff = new TrackerItemFieldDiff(trackerItemPair, fieldPair, copy, original, copyHtml, originalHtml, different, editable, rightEditable, readable, compatible );
        diff.setCopyRendered(copyRendered);
        diff.setOriginalRendered(originalRendered);
        return diff;
    }
}
