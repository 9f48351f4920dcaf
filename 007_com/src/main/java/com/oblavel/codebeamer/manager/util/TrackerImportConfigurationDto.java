package com.oblavel.codebeamer.manager.util;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.oblavel.codebeamer.controller.AbstractJsonController;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerConfigurationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * TrackerItem import configuration and caching snapshot.
 * <p>
 * Import configuration:
 * - users, groups, roles are opt-in options
 * - ids, dates, associations must choose a target-int-field
 * - fields can be enabled / disabled
 * <p>
 * Caching snapshot:
 * - user internalization and import information
 * - user roles for external items (orphan or associated)
 */
public class TrackerImportConfigurationDto extends TrackerConfigurationDto {

	/** constant definitions */
	public static final String FOREIGN_ID = "ForeignID";
	public static final String FOREIGN_CREATED_ON = "ForeignCreatedOn";
	public static final String FOREIGN_CREATED_BY = "ForeignCreatedBy";
	public static final String FOREIGN_CREATED_THRU = "ForeignCreatedThru";
	public static final String FOREIGN_MODIFIED_ON = "ForeignModifiedOn";
	public static final String FOREIGN_MODIFIED_BY = "ForeignModifiedBy";
	public static final String FOREIGN_DELETED = "ForeignDeleted";

	/** user import configuration option */
	public static final String USERS = "users";

	/** group import configuration option */
	public static final String GROUPS = "groups";

	/** role import configuration option */
	public static final String ROLES = "roles";

	/** user field configuration option */
	public static final String FIELDS = "fields";

	/** item link configuration option */
	public static final String LINKS = "links";

	/** external reference field configuration option */
	public static final String REFERENCES = "references";

	/** wildcard identifier in method signatures */
	public static final String ANY = "*";

	/** qualifier value for groups in REFERENCES */
	public static final String GROUP_QUALIFIER = Integer.toString(18);

	/** qualifier value for teams in REFERENCES */
	public static final String TEAM_QUALIFIER = TrackerTypeDto.TEAM.getId().toString();

	/** qualifier value for epics in REFERENCES */
	public static final String EPIC_QUALIFIER = TrackerTypeDto.EPIC.getId().toString();

	/** qualifier value for versions (releases) in REFERENCES */
	public static final String VERSION_QUALIFIER = TrackerTypeDto.RELEASE.getId().toString();

	/** qualifier value for components in REFERENCES */
	public static final String COMPONENT_QUALIFIER = TrackerTypeDto.COMPONENT.getId().toString();

	/** all-qualifiers set */
	public static final Set<String> ANY_QUALIFIERS = Collections.singleton(ANY);

	/** read-only association config qualifier-to-type map */
	public static final Map<String, TrackerTypeDto> REF_QUALI_MAP = buildReferenceFieldQualifierMap();

	/** field proxy for tracker item attachments */
	public static final TrackerLayoutLabelDto ATTACHMENTS = buildFieldDefinition(88, "AttachmentsOnly", EntityCache.ARTIFACT_TYPE, "attachment");

	/** field proxy to import one attachment from a description XML element */
    public static final TrackerLayoutLabelDto ATTACHMENT = buildFieldDefinition(88, "Attachment", EntityCache.ARTIFACT_TYPE, "attachment");

	/** field proxy for tracker item comments */
	public static final TrackerLayoutLabelDto COMMENTS = buildFieldDefinition(90, "Comments", EntityCache.ARTIFACT_TYPE, "comment");

    /** field proxy to import one comment from a description XML element */
    public static final TrackerLayoutLabelDto COMMENT = buildFieldDefinition(90, "Comment", EntityCache.ARTIFACT_TYPE, "comment");

	/** field proxy for tracker item history */
	public static final TrackerLayoutLabelDto HISTORY = buildFieldDefinition(30, "History", EntityCache.ARTIFACT_TYPE, "change");

	/** field proxy for tracker item worklog */
	public static final TrackerLayoutLabelDto WORKLOG = buildFieldDefinition(86, "Worklog", EntityCache.TRACKER_ITEM_TYPE, TrackerTypeDto.WORKLOG.getId().toString());

	/** field proxy for tracker item sprint assignment */
	public static final TrackerLayoutLabelDto SPRINTS = buildFieldDefinition(TrackerLayoutLabelDto.getChoiceFieldId(8998), "Sprint", EntityCache.TRACKER_ITEM_TYPE, "sprint");

	/** field proxy for tracker item role assignments */
	public static final TrackerLayoutLabelDto ROLEX = buildFieldDefinition(TrackerLayoutLabelDto.getChoiceFieldId(8999), "Roles", null, null);

	/** field proxy instances */
	public static final Map<Integer, TrackerLayoutLabelDto> PROXIES = Collections.unmodifiableMap(PersistenceUtils.createLookupMap(Arrays.asList(SPRINTS, ATTACHMENTS, COMMENTS, HISTORY, WORKLOG, ROLEX)));

	/**
	 * These mappings stay null until set. Every accessor below treats null as not configured and a
	 * null key as absent.
	 */
	private Map<Object, RoleDto> roleMapping;

	private Map<Object, TrackerLayoutLabelDto> fieldMapping;

	private Map<Object, AssociationImportConfiguration> assocMapping;

	/** foreign key values to internalized item ids (external key, not necessarily a field ID) */
	private Map<Object, Integer> externalKeys;

	/** external keys with internalized item ids (external key, not necessarily a field ID) */
	private Map<Object, TrackerItemDto> itemMapping;

	/**
	 * supported references map between object type (EntityCache) and qualifier - groups, teams, epics, releases are available now
	 * qualifier value can be "any" (*) or the id of ChoiceOption for the sub-type in case of multi-option choice field
	 */
	private Map<Integer, Set<String>> importReferences;

	/**
	 * Constructs an empty instance.
	 */
	public TrackerImportConfigurationDto() {
		super();
	}

	/**
	 * Use the specified tracker DTO.
	 */
	public TrackerImportConfigurationDto(TrackerDto tracker) {
		super(tracker);
	}

	/**
	 * Construct (and initialize the fields) for a fault-tolerant mapping.
	 */
	public TrackerImportConfigurationDto(TrackerDto tracker, Object object, TrackerItemFieldHandler resolver) {
		// tracker and resolver must be non-null. The options object may be a Map or a Jackson
		// ObjectNode; any other type leaves users, groups and roles off.
		super(resolver.getBasicLayout(tracker.getId()));
		setTracker(tracker);
		setChoiceFieldValues(resolver.getChoiceOptions(tracker));
		if (object instanceof Map) {
			Map<?,?> map = (Map<?,?>) object;
			// Only an actual Boolean.TRUE enables an option; a missing value or a "true" string
			// leaves it off.
			setImportingUsers(Boolean.TRUE.equals(map.get(USERS)));
			setImportingGroups(Boolean.TRUE.equals(map.get(GROUPS)));
			setImportingRoles(Boolean.TRUE.equals(map.get(ROLES)));
		} else if (object instanceof ObjectNode) {
			ObjectNode map = (ObjectNode) object;
			setImportingUsers(AbstractJsonController.getBoolean(map.get(USERS), null));
			setImportingGroups(AbstractJsonController.getBoolean(map.get(GROUPS), null));
			setImportingRoles(AbstractJsonController.getBoolean(map.get(ROLES), null));
		}
	}

	/**
	 * Use the specified tracker layout.
	 */
	public TrackerImportConfigurationDto(TrackerLayoutDto layout) {
		super(layout);
	}

	/*
	 * (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto#clone()
	 */
	@Override
	public TrackerImportConfigurationDto clone() {
		return (TrackerImportConfigurationDto) super.clone();
	}

	/*
	 * (non-Javadoc)
	 * @see com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto#getField(java.lang.Integer)
	 */
	@Override
	public TrackerLayoutLabelDto getField(Integer id) {
		// Real layout fields take precedence, and proxies only fill ids the layout lacks.
		// ATTACHMENT and COMMENT share ids with ATTACHMENTS and COMMENTS but are not in PROXIES,
		// so such an id resolves to the plural proxy.
		TrackerLayoutLabelDto field = super.getField(id);
		if (field == null) {
			field = PROXIES.get(id);
		}
		return field;
	}

	/**
	 * @return the <tt>qualifier</tt> configuration for <tt>refType</tt> or <tt>null</tt> if non-configured
	 */
	public Set<String> getImportingReferences(Integer refType) {
		// The stored set itself is returned, which may be the shared immutable ANY_QUALIFIERS.
		return refType != null && importReferences != null ? importReferences.get(refType) : null;
	}

	/**
	 * @return the previous <tt>qualifier</tt> configuration for <tt>refType</tt> or <tt>null</tt> if non-configured
	 */
	public Set<String> setImportingReferences(Integer refType, Set<String> qualifiers) {
	    // A non-null set replaces the whole entry for refType and is stored by reference. A null
	    // set removes the entry, and a null refType does nothing.
	    Set<String> old = null;
		if (refType != null) {
			if (qualifiers != null) {
				if (importReferences == null) {
					importReferences = new HashMap<Integer, Set<String>>();
				}
				old = importReferences.put(refType, qualifiers);
			} else if (importReferences != null) {
				old = importReferences.remove(refType);
			}
		}
		return old;
	}

	/**
	 * @return <tt>true</tt> when import was requested for references of <tt>refType</tt> having <tt>qualifier</tt> type
	 */
	public boolean isImportingReference(Integer refType, String qualifier) {
		// A missing or empty set means no import. ANY matches every qualifier.
		if (refType != null && qualifier != null && importReferences != null) {
			Set<String> qualifiers = importReferences.get(refType);
			if (qualifiers != null && qualifiers.size() > 0) {
				return qualifiers.contains(qualifier) || qualifiers.contains(ANY);
			}
		}
		return false;
	}

	/**
	 * Set the <tt>importReference</tt> flag for references of <tt>refType</tt> type having <tt>qualifier</tt>.
	 */
	public void setImportingReference(Integer refType, String qualifier, boolean importReference) {
		// A null refType or qualifier is ignored.
		if (refType != null && qualifier != null) {
			Set<String> qualifiers = null;
			if (importReference) {
				if (importReferences == null) {
					importReferences = new HashMap<Integer, Set<String>>();
				} else {
					qualifiers = importReferences.get(refType);
				}
				if (qualifiers == null) { // no qualifiers or *
					importReferences.put(refType, qualifiers = new TreeSet<String>());
				} else if (!(qualifiers instanceof TreeSet)) { // ensure sorting
					importReferences.put(refType, qualifiers = new TreeSet<String>(qualifiers));
				}
				qualifiers.add(qualifier);
			} else if (importReferences != null && (qualifiers = importReferences.get(refType)) != null && qualifiers.contains(qualifier)) {
				// Removing the last qualifier drops the entry, so getImportingReferences returns
				// null rather than an empty set. Disabling "x" while only ANY is stored changes
				// nothing, and isImportingReference(t, "x") stays true.
				if (qualifiers.size() == 1) {
					importReferences.remove(refType);
				} else {
					qualifiers.remove(qualifier);
				}
			}
		}
	}

	/**
	 * @return <tt>true</tt> if user import was requested
	 */
	public boolean isImportingUsers() {
		// Users and roles are configured as the ANY qualifier under their own type, while groups
		// share the artifact type entry with other qualifiers.
		return isImportingReference(EntityCache.USER_TYPE, ANY);
	}

	/**
	 * @param importUsers user import request
	 */
	public void setImportingUsers(boolean importUsers) {
		// Enabling replaces every qualifier stored for USER_TYPE; disabling removes the entry.
		setImportingReferences(EntityCache.USER_TYPE, importUsers ? ANY_QUALIFIERS : null);
	}

	/**
	 * @return <tt>true</tt> if group import was requested
	 */
	public boolean isImportingGroups() {
		return isImportingReference(EntityCache.ARTIFACT_TYPE, GROUP_QUALIFIER);
	}

	/**
	 * @param importGroups group import request
	 */
	public void setImportingGroups(boolean importGroups) {
		// Unlike users and roles, this toggles only GROUP_QUALIFIER and keeps any other
		// artifact-type qualifiers.
		setImportingReference(EntityCache.ARTIFACT_TYPE, GROUP_QUALIFIER, importGroups);
	}

	/**
	 * @return <tt>true</tt> if role import was requested
	 */
	public boolean isImportingRoles() {
		return isImportingReference(EntityCache.ROLE_TYPE, ANY);
	}

	/**
	 * @param importRoles role import request
	 */
	public void setImportingRoles(boolean importRoles) {
		setImportingReferences(EntityCache.ROLE_TYPE, importRoles ? ANY_QUALIFIERS : null);
	}

	/**
	 * @return <tt>true</tt> if tracker associations were imported
	 */
	public boolean isImportingAssociations() {
		// This is true as soon as one association mapping exists, whatever its content.
		return assocMapping != null && assocMapping.size() > 0;
	}

	/**
	 * @return <tt>true</tt> when history import was requested or <tt>false</tt> otherwise
	 */
	public boolean isImportingHistory() {
		// History import is on only when the field mapped under the "history" key matches the
		// HISTORY proxy.
		return IdentifiableDto.equals(HISTORY, getMappedField("history"));
	}

	/**
	 * Same as <tt>isImportingHistory</tt>.
	 * @return <tt>true</tt> when history is imported
	 */
	public boolean checkImportedHistory() {
		return isImportingHistory();
	}

	/**
	 * @return user -> role mapping by name or id
	 */
	public Map<Object, RoleDto> getRoleMapping() {
		return roleMapping;
	}

	/**
	 * @param roleMapping user -> role mapping by name or id
	 */
	public void setRoleMapping(Map<Object, RoleDto> roleMapping) {
		this.roleMapping = roleMapping;
	}

	/**
	 * @return mapped role (if any) for <tt>key</tt> or otherwise <tt>null</tt>
	 */
	public RoleDto getMappedRole(Object key) {
		return roleMapping != null && key != null ? roleMapping.get(key) : null;
	}

	/**
	 * @return removed role (if any) for <tt>key</tt> or <tt>null</tt> otherwise
	 */
	public RoleDto removeRoleMapping(Object key) {
		return roleMapping != null && key != null ? roleMapping.remove(key) : null;
	}

	/**
	 * @return field name -> layout field mapping
	 */
	public Map<Object, TrackerLayoutLabelDto> getFieldMapping() {
		return fieldMapping;
	}

	/**
	 * @param fieldMapping field name -> layout field mapping
	 */
	public void setFieldMapping(Map<Object, TrackerLayoutLabelDto> fieldMapping) {
		this.fieldMapping = fieldMapping;
	}

	/**
	 * @return mapped field (if any) for <tt>key</tt> or otherwise <tt>null</tt>
	 */
	public TrackerLayoutLabelDto getMappedField(Object key) {
		return fieldMapping != null && key != null ? fieldMapping.get(key) : null;
	}

	/**
	 * Remove and return the field with <tt>key</tt> from field mapping.
	 */
	public TrackerLayoutLabelDto removeFieldMapping(Object key) {
		return fieldMapping != null && key != null ? fieldMapping.remove(key) : null;
	}

	/**
	 * @return <tt>true</tt> when field is present in mapping configuration
	 */
	public boolean hasMappingFor(TrackerLayoutLabelDto field) {
		// containsValue scans all mapped fields, so the cost grows with the size of the mapping.
		return fieldMapping != null && field != null && fieldMapping.containsValue(field);
	}

	/**
	 * @return link type name -> {@link AssociationImportConfiguration} mapping
	 */
	public Map<Object, AssociationImportConfiguration> getAssocMappings() {
		return assocMapping;
	}

	/**
	 * @param assocMapping link type name -> {@link AssociationImportConfiguration} mapping
	 */
	public void setAssocMappings(Map<Object, AssociationImportConfiguration> assocMapping) {
		this.assocMapping = assocMapping;
	}

	/**
	 * @return mapped {@link AssociationImportConfiguration} for <tt>key</tt> or <tt>null</tt> if not defined
	 */
	public AssociationImportConfiguration getAssocMapping(Object key) {
		return assocMapping != null && key != null ? assocMapping.get(key) : null;
	}

	/**
	 * @return the previous {@link AssociationImportConfiguration}
	 */
	public AssociationImportConfiguration setAssocMapping(Object key, AssociationImportConfiguration mapping) {
		// A null key is ignored and a null mapping removes the key. The map is created only on the
		// first insert.
		AssociationImportConfiguration old = null;
		if (key != null) {
			if (mapping != null) {
				if (assocMapping == null) {
					assocMapping = new HashMap<Object, AssociationImportConfiguration>();
				}
				old = assocMapping.put(key, mapping);
			} else {
				if (assocMapping != null) {
					old = assocMapping.remove(key);
				}
			}
		}
		return old;
	}

	/**
	 * @return existing external key to projectItem ID mapping
	 */
	public Map<Object, Integer> getExternalKeys() {
		return externalKeys;
	}

	/**
	 * @param externalKeys existing external key to projectItem ID mapping
	 */
	public void setExternalKeys(Map<Object, Integer> externalKeys) {
		this.externalKeys = externalKeys;
	}

	/**
	 * @return the projectItem ID of an already imported item by external <tt>key</tt> or <tt>null</tt> if unavailable
	 */
	public Integer lookupExternalKey(Object key) {
		return key != null && externalKeys != null ? externalKeys.get(key) : null;
	}

	/**
	 * @return external key -> item mapping
	 */
	public Map<Object, TrackerItemDto> getItemMapping() {
		return itemMapping;
	}

	/**
	 * @param itemMapping synchronization id -> mapped value mapping by name or id
	 */
	public void setItemMapping(Map<Object, TrackerItemDto> itemMapping) {
		this.itemMapping = itemMapping;
	}

	/**
	 * @return mapped item (if any) for <tt>key</tt> or otherwise <tt>null</tt>
	 */
	public TrackerItemDto getMappedItem(Object key) {
		return itemMapping != null && key != null ? itemMapping.get(key) : null;
	}

	/**
	 * @return removed item (if any) for <tt>key</tt> or <tt>null</tt> otherwise
	 */
	public TrackerItemDto removeItemMapping(Object key) {
		return itemMapping != null && key != null ? itemMapping.remove(key) : null;
	}

	/**
	 * @return read-only multi valued field, with a reference filter for <tt>qualifier</tt>
	 * when <tt>refType</tt> is non null.
	 */
	public static TrackerLayoutLabelDto buildFieldDefinition(int id, String name, Integer refType, String qualifier) {
		// A null refType gives a field without a reference filter, as ROLEX uses. The result is
		// wrapped as read-only.
		TrackerLayoutLabelDto field = new TrackerLayoutLabelDto(id);
		field.setName(name);
		field.setInputType(6);
		field.setMultipleSelection(Boolean.TRUE);
		if (refType != null) {
			field.setReferenceFilters(Collections.singletonList(new ReadOnlyReferenceFilterDto(null, qualifier, refType, null, null, 0)));
		}
		return new ReadOnlyLayoutLabelDto(field);
	}

	/**
	 * Build read-only map.
	 */
	public static Map<String, TrackerTypeDto> buildReferenceFieldQualifierMap() {
		// Static fields initialize in declaration order, so the qualifier constants must be
		// declared before REF_QUALI_MAP or they would still be null here. The insertion order
		// epic, version, component, team is preserved.
		Map<String, TrackerTypeDto> map = new LinkedHashMap<String, TrackerTypeDto>(4);
		map.put(EPIC_QUALIFIER, TrackerTypeDto.EPIC);
		map.put(VERSION_QUALIFIER, TrackerTypeDto.RELEASE);
		map.put(COMPONENT_QUALIFIER, TrackerTypeDto.COMPONENT);
		map.put(TEAM_QUALIFIER, TrackerTypeDto.TEAM);
		return Collections.unmodifiableMap(map);
	}

}
