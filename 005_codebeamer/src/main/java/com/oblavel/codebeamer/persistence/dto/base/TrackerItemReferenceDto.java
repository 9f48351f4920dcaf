package com.oblavel.codebeamer.persistence.dto.base;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reference to a tracker item, optionally at a version, made through an association, with the
 * suspect and dependency settings of that association.
 * Encoded as "itemId#associationId" or "itemId/version#associationId"; a plain "itemId" or
 * "itemId/version" is no such reference.
 */
public class TrackerItemReferenceDto extends VersionReferenceDto<ReferableDto> {

    /** The type id of tracker items. */
    public static final Integer TYPE_ID = Integer.valueOf(9);

    /**
     * Whitespace may surround each number. The "#associationId" part is required and "/version" is
     * optional. For example, " 12 / 3 # 7 " gives item 12, version 3 and association 7.
     */
    private static final Pattern FORMAT = Pattern.compile("\\s*(\\d+)\\s*(?:/\\s*(\\d+)\\s*)?#\\s*(\\d+)\\s*");

    private Integer associationId;
    /**
     * These flags default to false and have no text form, so parse() never sets them and
     * toString() never shows them.
     */
    private boolean propagateSuspects;
    private boolean reverseSuspect;
    private boolean bidirectionalSuspect;
    private boolean propagateDependencies;

    public TrackerItemReferenceDto(Integer id, Integer version, Integer associationId) {
        super(TYPE_ID, id, version);
        this.associationId = associationId;
    }

    /**
     * @return the reference encoded in the given text, or null if the text is not such a reference
     */
    public static TrackerItemReferenceDto parse(String encoded) {
        Matcher matcher = encoded != null ? FORMAT.matcher(encoded) : null;
        if (matcher != null && matcher.matches()) {
            // The groups hold only digits, but a number above Integer.MAX_VALUE makes
            // Integer.valueOf throw NumberFormatException.
            return new TrackerItemReferenceDto(Integer.valueOf(matcher.group(1)), matcher.group(2) != null ? Integer.valueOf(matcher.group(2)) : null,
                    Integer.valueOf(matcher.group(3)));
        }
        return null;
    }

    public Integer getAssociationId() {
        return associationId;
    }

    public void setAssociationId(Integer associationId) {
        this.associationId = associationId;
    }

    public boolean isPropagateSuspects() {
        return propagateSuspects;
    }

    public void setPropagateSuspects(boolean propagateSuspects) {
        this.propagateSuspects = propagateSuspects;
    }

    public boolean isReverseSuspect() {
        return reverseSuspect;
    }

    public void setReverseSuspect(boolean reverseSuspect) {
        this.reverseSuspect = reverseSuspect;
    }

    public boolean isBidirectionalSuspect() {
        return bidirectionalSuspect;
    }

    public void setBidirectionalSuspect(boolean bidirectionalSuspect) {
        this.bidirectionalSuspect = bidirectionalSuspect;
    }

    public boolean isPropagateDependencies() {
        return propagateDependencies;
    }

    public void setPropagateDependencies(boolean propagateDependencies) {
        this.propagateDependencies = propagateDependencies;
    }

    /**
     * Renders like {@link VersionReferenceDto}, followed by "#associationId" if there is one.
     */
    @Override
    public String toString() {
        // Without an association id nothing is appended, so no dangling "#" appears.
        return associationId != null ? super.toString() + "#" + associationId : super.toString();
    }
}
