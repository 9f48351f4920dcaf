package com.oblavel.codebeamer.wiki;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Helper class representing a specific interwiki reference type.
 */
public class InterwikiReferenceTypeDescriptor {

    /** Mapping between interwiki reference types and their descriptors. */
    private static final Map<String, InterwikiReferenceTypeDescriptor> interwikiReferenceTypeToGroupType = new HashMap<String, InterwikiReferenceTypeDescriptor>();

    static {
        // Fills the map in the static initializer, so every lookup sees all registrations.
        initValues();
    }

    /** Register a type desc. */
    private static void register(InterwikiReferenceTypeDescriptor desc) {
        // A second registration with the same reference key replaces the first one.
        interwikiReferenceTypeToGroupType.put(desc.getInterwikiReference(), desc);
    }

    /** Init all values. */
    private static void initValues() {
        // The second argument is the group type. The optional third argument is the artifact
        // subtype within that group.
        register(new InterwikiReferenceTypeDescriptor("PROJ", 2));

        register(new InterwikiReferenceTypeDescriptor("DIR", 5, 2));
        register(new InterwikiReferenceTypeDescriptor("DOC", 5, 1));
        register(new InterwikiReferenceTypeDescriptor("NOTE", 5, 1));
        register(new InterwikiReferenceTypeDescriptor("NOTES", 5, 1));
        register(new InterwikiReferenceTypeDescriptor("WIKIPAGE", 5, 6));

        register(new InterwikiReferenceTypeDescriptor("TRACKER", 3));

        register(new InterwikiReferenceTypeDescriptor("CMDB", 3));

        register(new InterwikiReferenceTypeDescriptor("ISSUE", 9));
        register(new InterwikiReferenceTypeDescriptor("ITEM", 9));
        register(new InterwikiReferenceTypeDescriptor("BUG", 9));
        register(new InterwikiReferenceTypeDescriptor("TASK", 9));
        register(new InterwikiReferenceTypeDescriptor("PULL", 9));

        register(new InterwikiReferenceTypeDescriptor("REPORT", 5, 5));

        register(new InterwikiReferenceTypeDescriptor("FORUM", 4));
        register(new InterwikiReferenceTypeDescriptor("FTC", 11));

        register(new InterwikiReferenceTypeDescriptor("SRC", 7));

        // The CHANGESET and PUSH group types match the literals that InterwikiLinkParser uses when
        // building those references.
        register(new InterwikiReferenceTypeDescriptor("REPO", 18));
        register(new InterwikiReferenceTypeDescriptor("CHANGESET", 14));
        register(new InterwikiReferenceTypeDescriptor("COMMIT", 14)); // alias of CHANGESET
        register(new InterwikiReferenceTypeDescriptor("PUSH", 19));

        register(new InterwikiReferenceTypeDescriptor("USER", 1));

        register(new InterwikiReferenceTypeDescriptor("BUILD", 6));
        register(new InterwikiReferenceTypeDescriptor("BUILDLOG", 16));

        // ROLE, LABEL and COMMIT are registered here, but InterwikiLinkParser.parse has no branch
        // for them and returns null.
        register(new InterwikiReferenceTypeDescriptor("ROLE", 13));

        register(new InterwikiReferenceTypeDescriptor("LABEL", 17));
    }

    /** The reference id in a wiki page */
    private String interwikiReference;

    /** Main group type. */
    private final Integer groupType;
    /** Optional artifact type, a subtype of the group type. */
    private final Integer artifactType;

    /**
     * Simple constructor to register a type mapping with no artifactType like PROJ and TRACKER.
     */
    public InterwikiReferenceTypeDescriptor(String interwikiReference, int groupType) {
        // Descriptors built through this constructor have a null artifact type.
        this(interwikiReference, groupType, null);
    }

    /**
     * Constructor to register a group type mapping with specific artifact type like DOC and DIR.
     */
    public InterwikiReferenceTypeDescriptor(String interwikiReference, int groupType, Integer artifactType) {
        this.interwikiReference = interwikiReference;
        this.groupType = groupType;
        this.artifactType = artifactType;
    }

    public String getInterwikiReference() {
        return this.interwikiReference;
    }

    public Integer getGroupType() {
        return this.groupType;
    }

    public Integer getArtifactType() {
        return this.artifactType;
    }

    /**
     * Returns the group type of a reference. The method should be used instead of {@link InterwikiReferenceTypeDescriptor#getGroupType()} to return a
     * null safe value in case a reference is not recognized.
     *
     * @param interwikiReferenceType
     * @return the group type of the given reference or null if it is not found.
     */
    public static Integer getGroupType(String interwikiReferenceType) {
        InterwikiReferenceTypeDescriptor interwikiReferenceTypeDescriptor = getInterwikiReferenceTypeDescriptor(interwikiReferenceType);
        return interwikiReferenceTypeDescriptor != null ? interwikiReferenceTypeDescriptor.getGroupType() : null;
    }

    /**
     * Returns the descriptor object for the given interwiki reference.
     *
     * @param interwikiReferenceType
     * @return the descriptor object or null.
     */
    public static InterwikiReferenceTypeDescriptor getInterwikiReferenceTypeDescriptor(String interwikiReferenceType) {
        // A null type returns null without a map lookup. An unregistered type also returns null.
        return interwikiReferenceType != null ? interwikiReferenceTypeToGroupType.get(interwikiReferenceType) : null;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
