/*
 * Keeps a static registry that maps each interwiki prefix used in wiki markup, such as "DOC" or
 * "BUG", to a descriptor holding a group type number and, for some prefixes, an artifact type
 * number. The class initializer fills the map once through register, which keys each descriptor by
 * its own prefix. The static lookups then read that map and return null for a null or unknown
 * prefix.
 */
package com.oblavel.codebeamer.wiki;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

public class InterwikiReferenceTypeDescriptor {
	
	/**
	 * The Map of the interwiki reference types mapped to their descriptors. String key is for the reference type as it
	 * appears in the wiki markup and the value is the descriptor holding the group type constant.
	 */
	private static final Map<String, InterwikiReferenceTypeDescriptor> interwikiReferenceTypeToGroupType = new HashMap<String, InterwikiReferenceTypeDescriptor>();

	static {
		// Runs once at class load, so the map is complete before any static lookup can be called.
		initValues();
	}

	private static void initValues() {
		// Prefixes given only a group type get a null artifact type; registering a prefix twice
		// would replace the earlier entry, since register uses put.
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
		register(new InterwikiReferenceTypeDescriptor("REPORT", 5, 5));
		register(new InterwikiReferenceTypeDescriptor("FORUM", 4));
		register(new InterwikiReferenceTypeDescriptor("FTC", 11));
		register(new InterwikiReferenceTypeDescriptor("SRC", 7));
		register(new InterwikiReferenceTypeDescriptor("USER", 1));
		register(new InterwikiReferenceTypeDescriptor("BUILD", 6));
		register(new InterwikiReferenceTypeDescriptor("ROLE", 13));
	}

	/**
	 * Keys by the descriptor's own prefix, so lookups match the markup string exactly and
	 * case-sensitively.
	 */
	private static void register(InterwikiReferenceTypeDescriptor desc) {
		interwikiReferenceTypeToGroupType.put(desc.getInterwikiReference(), desc);
	}

	private String interwikiReference;
	private final Integer groupType;
	private final Integer artifactType;

	/**
	 * Passes a null artifact type, so getArtifactType returns null for descriptors built this way.
	 */
	public InterwikiReferenceTypeDescriptor(String interwikiReference, int groupType) {
		this(interwikiReference, groupType, null);
	}

	public InterwikiReferenceTypeDescriptor(String interwikiReference, int groupType, Integer artifactType) {
		this.interwikiReference = interwikiReference;
		// The int argument is boxed here, so the instance getGroupType never returns null.
		this.groupType = groupType;
		this.artifactType = artifactType;
	}

	public String getInterwikiReference() {
		return interwikiReference;
	}

	public Integer getGroupType() {
		return groupType;
	}

	public Integer getArtifactType() {
		return artifactType;
	}

	/**
	 * For example, "CB" is not registered, so this returns null, as it does for a null argument.
	 */
	public static Integer getGroupType(String interwikiReferenceType) {
		InterwikiReferenceTypeDescriptor descriptor = getInterwikiReferenceTypeDescriptor(interwikiReferenceType);
		return descriptor != null ? descriptor.getGroupType() : null;
	}

	public static InterwikiReferenceTypeDescriptor getInterwikiReferenceTypeDescriptor(String interwikiReferenceType) {
		return interwikiReferenceType != null ? interwikiReferenceTypeToGroupType.get(interwikiReferenceType) : null;
	}

	@Override
	public String toString() {
		// Lists every field of this instance by reflection.
		return ReflectionToStringBuilder.toString(this);
	}

}
