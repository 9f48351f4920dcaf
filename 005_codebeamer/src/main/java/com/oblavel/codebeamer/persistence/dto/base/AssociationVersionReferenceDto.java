package com.oblavel.codebeamer.persistence.dto.base;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A reference to an object (optionally at a version) made through a specific version of an
 * association. Encoded as "id#associationId/associationVersion" or
 * "id/version#associationId/associationVersion".
 */
public class AssociationVersionReferenceDto extends VersionReferenceDto<ReferableDto> {

    /**
     * Whitespace is allowed around every number and separator. "12#45/6" has no item version,
     * while "12/3#45/6" has item version 3.
     */
    private static final Pattern FORMAT = Pattern.compile("\\s*(\\d+)\\s*(?:/\\s*(\\d+)\\s*)?#\\s*(\\d+)\\s*/\\s*(\\d+)\\s*");

    private Integer associationId;
    private Integer associationVersion;

    public AssociationVersionReferenceDto(Integer typeId, Integer id, Integer itemVersion, Integer associationId, Integer associationVersion) {
        super(typeId, id, itemVersion);
        this.associationId = associationId;
        this.associationVersion = associationVersion;
    }

    /**
     * @return the reference of the given type encoded in the given text, or null if the text is not
     *         such a reference
     */
    public static AssociationVersionReferenceDto parse(Integer typeId, String encoded) {
        // Null or non-matching text gives null instead of an exception.
        Matcher matcher = encoded != null ? FORMAT.matcher(encoded) : null;
        if (matcher != null && matcher.matches()) {
            // Digits too large for an int make Integer.valueOf throw NumberFormatException rather
            // than return null.
            return new AssociationVersionReferenceDto(typeId, Integer.valueOf(matcher.group(1)),
                    matcher.group(2) != null ? Integer.valueOf(matcher.group(2)) : null, Integer.valueOf(matcher.group(3)),
                    Integer.valueOf(matcher.group(4)));
        }
        return null;
    }

    /** @return the version of the referenced object, or null for its head */
    public Integer getItemVersion() {
        // The item version is stored as the version of the parent reference.
        return getVersion();
    }

    public Integer getAssociationId() {
        return associationId;
    }

    public Integer getAssociationVersion() {
        return associationVersion;
    }

    /**
     * Renders like {@link VersionReferenceDto}, followed by "#associationId/associationVersion".
     */
    @Override
    public String toString() {
        // A null association id or version is rendered as "null".
        return super.toString() + "#" + associationId + "/" + associationVersion;
    }
}
