/*
 * Holds the comparison of one field between two artifacts: the field pair, the item pair, both raw
 * values and their HTML forms, plus flags. The constructor fixes the values and the editable,
 * readable and compatible flags. A caller can later change the HTML strings, the difference flag,
 * the rendered strings and the two updated flags through setters.
 */
package com.oblavel.codebeamer.controller.admin;

import com.oblavel.codebeamer.persistence.dto.ArtifactDto;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.tuple.Pair;

/**
 * This class represents the difference between two fields.
 * It holds the copy and original values, their HTML and rendered forms, and the flags of the diff.
 *
 */
public class ArtifactFieldDiff {

    /**
     * Artifact pair the compared field belongs to; it is only stored and returned, never read
     * inside this class.
     */
    private final Pair<ArtifactDto, ArtifactDto> trackerItemPair;

    /**
     * Field definitions whose values are compared; kept with the values so a view can reach both
     * field metadata and content.
     */
    private final Pair<ArtifactField, ArtifactField> fieldPair;

    /**
     * Raw field value on the copy side; it may be any type, so it is shown only through the HTML
     * and rendered strings.
     */
    private final Object copy;

    private final Object original;

    /**
     * Not final, unlike the other flags, so a caller can recompute it after the HTML or rendered
     * forms change.
     */
    private boolean different;

    private final boolean editable;

    private final boolean readable;

    private final boolean compatible;

    private String copyHtml;

    private String originalHtml;

    /**
     * Rendered forms are not constructor arguments: they stay null until a caller sets them.
     */
    private String copyRendered;

    private String originalRendered;

    /**
     * Both updated flags start as false and are changed only through their setters.
     */
    private boolean originalUpdated;

    private boolean copyUpdated;

    /**
     * Stores every argument as given, with no copying and no null checks, so the pairs and values
     * stay shared with the caller.
     */
    public ArtifactFieldDiff(Pair<ArtifactDto, ArtifactDto> trackerItemPair,
            Pair<ArtifactField, ArtifactField> fieldPair, Object copy, Object original,
            String copyHtml, String originalHtml, boolean different, final boolean editable, final boolean readable,
            final boolean compatible) {
        super();
        this.trackerItemPair = trackerItemPair;
        this.fieldPair = fieldPair;
        this.copy = copy;
        this.original = original;
        this.copyHtml = copyHtml;
        this.originalHtml = originalHtml;
        this.different = different;
        this.editable = editable;
        this.readable = readable;
        this.compatible = compatible;
    }

    public Pair<ArtifactDto, ArtifactDto> getTrackerItemPair() {
        return trackerItemPair;
    }

    public final Pair<ArtifactField, ArtifactField> getFieldPair() {
        return fieldPair;
    }

    public final Object getCopy() {
        return copy;
    }

    public final Object getOriginal() {
        return original;
    }

    public String getCopyHtml() {
        return copyHtml;
    }

    public String getOriginalHtml() {
        return originalHtml;
    }

    public String getCopyRendered() {
        return copyRendered;
    }

    public void setCopyRendered(String copyRendered) {
        this.copyRendered = copyRendered;
    }

    public String getOriginalRendered() {
        return originalRendered;
    }

    public void setOriginalRendered(String originalRendered) {
        this.originalRendered = originalRendered;
    }

    public boolean isDifferent() {
        return different;
    }

    public void setDifferent(boolean different) {
        this.different = different;
    }

    public final boolean isEditable() {
        return editable;
    }

    public final boolean isReadable() {
        return readable;
    }

    public boolean isTable() {
        return false;
    }

    public String getTableColumns() {
        final List<String> results = new ArrayList<>();
        return StringUtils.join(results.toArray(), ',');
    }

    @Override
    public String toString() {
        // Reflection lists every field, including both pairs and raw values, so the output can be
        // long for large values.
        return ReflectionToStringBuilder.toString(this);
    }

    public boolean isCompatible() {
        return compatible;
    }

    public boolean isOriginalUpdated() {
        return originalUpdated;
    }

    public void setOriginalUpdated(boolean originalUpdated) {
        this.originalUpdated = originalUpdated;
    }

    public boolean isCopyUpdated() {
        return copyUpdated;
    }

    public void setCopyUpdated(boolean copyUpdated) {
        this.copyUpdated = copyUpdated;
    }

    public void setCopyHtml(String copyHtml) {
        this.copyHtml = copyHtml;
    }

    public void setOriginalHtml(String originalHtml) {
        this.originalHtml = originalHtml;
    }

}
