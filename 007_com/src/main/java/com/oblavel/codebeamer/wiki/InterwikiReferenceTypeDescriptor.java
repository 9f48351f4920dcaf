/*
 * Keeps a static registry that maps each interwiki reference keyword to a descriptor holding its
 * entity type and, for artifact-based keywords, an artifact type. The static initializer fills the
 * map once through register, and the static lookups read it by keyword, returning null for unknown
 * or null keywords. Since register is private and only called during class initialization, the map
 * is not changed afterwards.
 */
package com.oblavel.codebeamer.wiki;

import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;

/**
 * Descriptor for interwiki reference types. Holds the relevant interwiki reference type and its relevant entity type and optionally an artifact type.
 */
public class InterwikiReferenceTypeDescriptor {
	/**
	 * A second register with the same keyword would replace the earlier descriptor, as HashMap.put
	 * keeps one entry per key.
	 */
	private final static Map<String, InterwikiReferenceTypeDescriptor> interwikiReferenceTypeToGroupType = new HashMap<String, InterwikiReferenceTypeDescriptor>();

	private String interwikiReference;
	private final Integer entityType;
	private final Integer artifactType;

	/*
	 * Initialize all the codeBeamer interwiki reference types and register them to this map.
	 */
	static {
		initValues();
	}

	/**
	 * Several keywords share an entity type, e.g. ISSUE, ITEM, BUG, TASK, PULL, FTC, CHANGESET,
	 * COMMIT and PUSH all use the tracker item type, so the entity type alone does not identify
	 * the keyword.
	 */
	private static void initValues() {
		register(new InterwikiReferenceTypeDescriptor("PROJ", EntityCache.PROJECT_TYPE));

		register(new InterwikiReferenceTypeDescriptor("DIR", EntityCache.ARTIFACT_TYPE, Integer.valueOf(2)));
		register(new InterwikiReferenceTypeDescriptor("DOC", EntityCache.ARTIFACT_TYPE, Integer.valueOf(1)));
		register(new InterwikiReferenceTypeDescriptor("NOTE", EntityCache.ARTIFACT_TYPE, Integer.valueOf(1)));
		register(new InterwikiReferenceTypeDescriptor("NOTES", EntityCache.ARTIFACT_TYPE, Integer.valueOf(1)));
		register(new InterwikiReferenceTypeDescriptor("WIKIPAGE", EntityCache.ARTIFACT_TYPE, Integer.valueOf(6)));
		register(new InterwikiReferenceTypeDescriptor("DASHBOARD", EntityCache.ARTIFACT_TYPE, Integer.valueOf(6)));

		register(new InterwikiReferenceTypeDescriptor("TRACKER", EntityCache.TRACKER_TYPE));
		register(new InterwikiReferenceTypeDescriptor("CMDB", EntityCache.TRACKER_TYPE));

		register(new InterwikiReferenceTypeDescriptor("ISSUE", EntityCache.TRACKER_ITEM_TYPE));
		register(new InterwikiReferenceTypeDescriptor("ITEM", EntityCache.TRACKER_ITEM_TYPE));
		register(new InterwikiReferenceTypeDescriptor("BUG", EntityCache.TRACKER_ITEM_TYPE));
		register(new InterwikiReferenceTypeDescriptor("TASK", EntityCache.TRACKER_ITEM_TYPE));

		register(new InterwikiReferenceTypeDescriptor("PULL", EntityCache.TRACKER_ITEM_TYPE));

		register(new InterwikiReferenceTypeDescriptor("REPORT", EntityCache.ARTIFACT_TYPE, Integer.valueOf(5)));

		register(new InterwikiReferenceTypeDescriptor("FORUM", EntityCache.TRACKER_TYPE));
		register(new InterwikiReferenceTypeDescriptor("FTC", EntityCache.TRACKER_ITEM_TYPE));

		register(new InterwikiReferenceTypeDescriptor("REPO", EntityCache.REPOSITORY_TYPE));
		register(new InterwikiReferenceTypeDescriptor("CHANGESET", EntityCache.TRACKER_ITEM_TYPE));
		register(new InterwikiReferenceTypeDescriptor("COMMIT", EntityCache.TRACKER_ITEM_TYPE));
		register(new InterwikiReferenceTypeDescriptor("PUSH", EntityCache.TRACKER_ITEM_TYPE));

		register(new InterwikiReferenceTypeDescriptor("USER", EntityCache.USER_TYPE));
		register(new InterwikiReferenceTypeDescriptor("ROLE", EntityCache.ROLE_TYPE));

		// LABEL is given a literal entity type instead of an EntityCache constant.
		register(new InterwikiReferenceTypeDescriptor("LABEL", Integer.valueOf(17)));

		// TAG shares the entity and artifact type registered for DOC.
		register(new InterwikiReferenceTypeDescriptor("TAG", EntityCache.ARTIFACT_TYPE, Integer.valueOf(1)));
	}

	private static void register(InterwikiReferenceTypeDescriptor desc) {
		interwikiReferenceTypeToGroupType.put(desc.getInterwikiReference(), desc);
	}

	/**
	 * The two-argument form leaves the artifact type null, which is how the non-artifact keywords
	 * are registered.
	 */
	public InterwikiReferenceTypeDescriptor(String interwikiReference, Integer entityType) {
		this(interwikiReference, entityType, null);
	}

	public InterwikiReferenceTypeDescriptor(String interwikiReference, Integer entityType, Integer artifactType) {
		this.interwikiReference = interwikiReference;
		this.entityType = entityType;
		this.artifactType = artifactType;
	}

	/**
	 * @return the interwiki reference type
	 */
	public String getInterwikiReference() {
		return interwikiReference;
	}

	/**
	 * @return the entity type
	 */
	public Integer getEntityType() {
		return entityType;
	}

	/**
	 * @return the artifact type
	 */
	public Integer getArtifactType() {
		return artifactType;
	}

	/**
	 * @return the EntityType of the interwiki reference type or null if the interwiki reference type is not known.
	 */
	public static Integer getEntityType(String interwikiReferenceType) {
		// The lookup is case-sensitive, so "issue" gives null while "ISSUE" gives the tracker item
		// type.
		InterwikiReferenceTypeDescriptor descriptor = getInterwikiReferenceTypeDescriptor(interwikiReferenceType);
		return descriptor != null ? descriptor.getEntityType() : null;
	}

	/**
	 * @return the InterwikiReferenceTypeDescriptor of the interwiki reference type or null if the interwiki reference type is not known.
	 */
	public static InterwikiReferenceTypeDescriptor getInterwikiReferenceTypeDescriptor(String interwikiReferenceType) {
		return interwikiReferenceType != null ? interwikiReferenceTypeToGroupType.get(interwikiReferenceType) : null;
	}

	/**
	 * @return Returns the known interwiki reference type.
	 */
	public static Collection<String> getInterwikiReferenceTypes() {
		// The view is read-only but backed by the map, and its iteration order follows HashMap,
		// not registration order.
		return Collections.unmodifiableCollection(interwikiReferenceTypeToGroupType.keySet());
	}

	/*
	 * (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Builds the string from the instance fields by reflection, so the keyword, entity type
		// and artifact type all appear.
		return ReflectionToStringBuilder.toString(this);
	}
}
