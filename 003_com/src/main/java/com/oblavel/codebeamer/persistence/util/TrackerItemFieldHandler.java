/*
 * Caches tracker layouts, tracker choice options and permission-checked tracker items for one
 * EntityCache, and uses them to decode field default values, turn field references into entities,
 * add or merge choice values into items and filter item references by the cache user's
 * permissions. getInstance keeps exactly one handler per EntityCache by storing it as a named
 * resource of that cache. A typical path is preparePermissionCheck, which bulk-loads referenced
 * entities and pre-checks the given items into itemCache, then createCacheEntry, which resolves an
 * item's tracker, users, status and priority and replaces its reference lists with resolved,
 * readable entries. getItemReference is the shared lookup: entity cache first, then itemCache,
 * then a permission check on a clone. clear and close drop the cached maps, which are rebuilt
 * lazily on next use.
 */
package com.oblavel.codebeamer.persistence.util;

import com.oblavel.codebeamer.manager.support.EntityReferenceResolver;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Utility class for handling item field operations and permission checks
 */
public class TrackerItemFieldHandler implements CacheEntryHandler<TrackerItemDto> {

	/**
	 * Used to warn about default values and choice values that cannot be resolved.
	 */
	public static final Logger logger = Logger.getLogger(TrackerItemFieldHandler.class);

	/**
	 * Shared DAO singleton that getBasicLayout and getChoiceOptions call only on cache misses.
	 */
	private static final TrackerLayoutDao trackerLayoutDao = TrackerLayoutDaoImpl.getInstance();
	/**
	 * Used by decodeFieldReference to read interwiki links before it falls back to plain numeric
	 * ids.
	 */
	private static final EntityReferenceResolver entityReferenceResolver = EntityReferenceResolver.getInstance();

	/**
	 * Field ids of the predefined tracker fields; addItemFieldValue and checkTypeId switch on the
	 * same literal numbers, so a change here must be mirrored in their case labels.
	 */
	public static final Integer TYPE_LABEL_ID          =		1;
	public static final Integer PARENT_LABEL_ID        =		76;
	public static final Integer SUBMITTED_BY_LABEL_ID  =		6;
	public static final Integer MODIFIED_BY_LABEL_ID   =		75;
	public static final Integer ASSIGNED_TO_LABEL_ID   =		5;
	public static final Integer SUPERVISOR_LABEL_ID	   =        32;
	public static final Integer STATUS_LABEL_ID	       =        7;
	public static final Integer PRIORITY_LABEL_ID	   =        2;
	public static final Integer CATEGORY_LABEL_ID      =		13;
	public static final Integer MILESTONES_LABEL_ID    =		30;
	public static final Integer OP_SYS_LABEL_ID		   =        17;
	public static final Integer PLATFORM_LABEL_ID	   =        16;
	public static final Integer RESOLUTION_LABEL_ID	   =        15;
	public static final Integer SEVERITY_LABEL_ID	   =        14;
	public static final Integer VERSION_LABEL_ID	   =        31;

	/**
	 * Item relation fields; checkTypeId maps exactly these three ids to the tracker item type.
	 */
	public static final Integer DEPENDENCY_LABEL_ID	   =        77;
	public static final Integer REFERERS_LABEL_ID	   =        78;
	public static final Integer CHILDREN_LABEL_ID	   =        79;

	/**
	 * Resource key under which each EntityCache stores its own handler.
	 */
	public static final String FIELD_HANDLER_RESOURCE = "itemFieldHandler";

	/**
	 * Returns the handler of the cache that EntityCache.getInstance(null) yields.
	 */
	public static TrackerItemFieldHandler getInstance() {
		return getInstance(EntityCache.getInstance(null));
	}

	public static TrackerItemFieldHandler getInstance(UserDto user) {
		return getInstance(EntityCache.getInstance(user));
	}

	/**
	 * The handler is created on the first call for a cache and registered with it, so later calls
	 * with the same cache share its layout, choice and item maps.
	 */
	public static TrackerItemFieldHandler getInstance(EntityCache entityCache) {
		TrackerItemFieldHandler fieldHandler = entityCache.getResource(FIELD_HANDLER_RESOURCE, TrackerItemFieldHandler.class);
		if (fieldHandler == null)
			entityCache.addResource(FIELD_HANDLER_RESOURCE, fieldHandler = new TrackerItemFieldHandler(entityCache));
		return fieldHandler;
	}

	/**
	 * The owning cache; it supplies the current user, the ACL cache and entity lookups to every
	 * instance method.
	 */
	protected EntityCache	entityCache;

	/**
	 * Cache of {@link TrackerLayoutDto} by tracker id
	 */
	private Map<Integer,TrackerLayoutDto> layoutCache = null;

	/**
	 * Cache of {@link TrackerChoiceOptionDto} by tracker id and field id
	 */
	private Map<Integer,Map<Integer,Map<Object,TrackerChoiceOptionDto>>> choiceCache = null;

	/**
	 * Cache of {@link TrackerItemDto} by item id
	 */
	private Map<Integer,TrackerItemDto> itemCache = null;


	/*
	 * Constructor
	 */
	protected TrackerItemFieldHandler(EntityCache entityCache) {
		// Construction goes through getInstance so that each cache gets a single handler.
		this.entityCache = entityCache;
	}

	/*
	 * Accessor methods
	 */
	public UserDto getUser() {
		return entityCache.getUser();
	}
	public EntityCache getEntityCache() {
		return entityCache;
	}

	/*
	 * TrackerLayoutDto cache
	 *
	 */
	/**
	 * Find {@link TrackerLayoutDto} by trackerId
	 */
	public TrackerLayoutDto getBasicLayout(Integer trackerId) {
		// A null trackerId returns null without touching the cache. On the first call the map is
		// created and the lookup skipped.
		TrackerLayoutDto layout = null;
		if (trackerId != null) {
			if (layoutCache == null)
				layoutCache = new HashMap<Integer, TrackerLayoutDto>(4);
			else
				layout = layoutCache.get(trackerId);

			// The containsKey test makes a null answer from the DAO cacheable: for tracker 42 with
			// no layout, put(42, null) runs once and later calls find the key and skip the DAO.
			if (layout == null && !layoutCache.containsKey(trackerId)) {
				layoutCache.put(trackerId, layout = trackerLayoutDao.getBasicLayout(trackerId));
			}
		}
		return layout;
	}

	/*
	 * TrackerChoiceOption cache methods
	 *
	 */
	/**
	 * Find {@link TrackerChoiceOptionDto} by tracker
	 */
	public Map<Integer,Map<Object,TrackerChoiceOptionDto>> getChoiceOptions(TrackerDto tracker) {
		// Returns fieldId -> option key -> option for the tracker, loaded once per tracker id.
		// Unlike layouts, a null DAO answer is not remembered, because only result == null is
		// tested, so such a tracker is queried again on each call.
		Map<Integer,Map<Object,TrackerChoiceOptionDto>> result = null;
		if (tracker != null && tracker.getId() != null) {
			if (choiceCache == null)
				choiceCache = new HashMap<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>>(4);
			else
				result = choiceCache.get(tracker.getId());

			if (result == null) {
				choiceCache.put(tracker.getId(), result = trackerLayoutDao.getTrackerChoiceOptions(tracker));
			}
		}
		// Callers chain get() on the result without null checks; the fallback empty map is
		// immutable.
		return result != null ? result : Collections.<Integer,Map<Object,TrackerChoiceOptionDto>>emptyMap();
	}

	/**
	 * Find {@link TrackerChoiceOptionDto} by tracker and field
	 */
	public Map<Object,TrackerChoiceOptionDto> getFieldChoiceOptions(TrackerDto tracker, Integer fieldId) {
		// A null fieldId returns an empty map without loading the tracker's options.
		Map<Object,TrackerChoiceOptionDto> result = null;
		if (fieldId != null) {
			result = getChoiceOptions(tracker).get(fieldId);
		}
		return result != null ? result : Collections.<Object,TrackerChoiceOptionDto>emptyMap();
	}

	/**
	 * Find {@link TrackerChoiceOptionDto} by tracker, field and option id
	 */
	public TrackerChoiceOptionDto getFieldChoiceOption(TrackerDto tracker, Integer fieldId, Object optionId) {
		// The option key is an Object and must match the key type the DAO stored; getDefaultValue
		// first tries a lower-cased String and then an Integer id.
		TrackerChoiceOptionDto option = null;
		if (optionId != null) {
			option = getFieldChoiceOptions(tracker, fieldId).get(optionId);
		}
		return option;
	}

	/**
	 * Decode the default value of the field
	 */
	public Object getDefaultValue(TrackerLayoutLabelDto field) {
		// Blank text and the literal "null" in any case give no default. Choice fields split the
		// text on commas and semicolons and resolve each token. Reference fields go through
		// resolveFieldValue; other fields try an option matched by lower-cased text, then by
		// numeric id. Every other field type is decoded by decodeString for its input type, and
		// unresolvable text is logged and yields null.
		Object defaultValue = null;

		if (field != null && field.getId() != null) {
			String defaultString = StringUtils.trimToNull(field.getDefaultValue());

			if (defaultString != null && !"null".equalsIgnoreCase(defaultString)) {
				if (field.isChoiceField()) {
					List<IdentifiableDto> choices = new ArrayList<IdentifiableDto>(4);

					StringTokenizer parser = new StringTokenizer(defaultString, ",;");

					// The loop stops after the first resolved choice unless multiple selection is
					// TRUE. For "3;5" on a single-select field, 5 is read only when 3 cannot be
					// resolved.
					while (parser.hasMoreTokens() && (choices.isEmpty() || Boolean.TRUE.equals(field.getMultipleSelection()))) {
						String token = StringUtils.trimToNull(parser.nextToken());

						if (token != null) {
							if (fieldIsReference(field)) {
								IdentifiableDto resolved = resolveFieldValue(field.getId(), token);
								if (resolved != null) {
									choices.add(resolved);
								} else {
									logger.warn("Could not resolve field " + field + " default value '" + token + "' to a ReferableDto");
								}
							} else {
								// Check text match
								TrackerChoiceOptionDto option = getFieldChoiceOption(field.getTracker(), field.getId(), token.toLowerCase());
								// Check id match
								if (option == null) {
									// Integer.decode also accepts hex (0x) and leading-zero octal
									// forms. Non-numeric text throws, leaving option null so that
									// the token is logged as unresolved.
									try {
										option = getFieldChoiceOption(field.getTracker(), field.getId(), Integer.decode(token));
									} catch (NumberFormatException e) {
										// Ignored, treat this as invalid token
									}
								}
								if (option != null) {
									choices.add(option);
								} else {
									logger.warn("Could not resolve field " + field + " default value '" + token + "' to a choice option");
								}
							}
						}
					}

					if (!choices.isEmpty()) {
						// A foreign key field gets only the first resolved choice as a single
						// value, even if several tokens were resolved; other choice fields get the
						// whole list.
						if (field.isForeignKey()) {
							defaultValue = choices.get(0);
						} else {
							defaultValue = choices;
						}
					}


				} else {
					try {
						// Any Throwable from decoding is logged and leaves the default null rather
						// than failing the caller.
						defaultValue = TrackerLayoutLabelDto.decodeString(defaultString, field.getInputType());
					} catch(Throwable ex) {
						logger.warn("Could not resolve field " + field + " default value '" + defaultString + "'", ex);
					}
				}
			}
		}

		return defaultValue;
	}

	/*
	 * returns the decoded and resolved NamedDto referenced by the fieldId and interwikiId,
	 * or null if it cannot be decoded or resolved
	 */
	public NamedDto resolveFieldValue(Integer fieldId, String interwikiId) {
		// Null when the text cannot be decoded; otherwise the entity cache lookup by type and id,
		// which may itself return null.
		ReferenceDto decoded = decodeFieldReference(fieldId, interwikiId);
		return decoded != null ? entityCache.get(decoded.getTypeId(), decoded.getId()) : null;
	}

	/*
	 * returns the decoded and resolved NamedDtos referenced by the fieldId and listed comma-separated in interwikiIds
	 * if nothing can be decoded it returns an empty list
	 */
	public List<NamedDto> resolveFieldValues(Integer fieldId, String interwikiIds) {
		// Decodes every token, has the entity cache fill in each reference's DTO in one call, and
		// keeps only DTOs that are NamedDto. Unresolved ones are dropped. The result is an
		// immutable empty list when nothing decodes.
		List<NamedDto> resolved = Collections.<NamedDto>emptyList();
		List<ReferenceDto> references = decodeFieldReferences(fieldId, interwikiIds);
		if (!references.isEmpty()) {
			entityCache.resolve(references, false);
			if (!references.isEmpty()) {
				resolved = new ArrayList<NamedDto>(references.size());
				for (ReferenceDto reference : references) {
					if (reference.getDto() instanceof NamedDto)
						resolved.add((NamedDto)reference.getDto());
				}
			}
		}
		return resolved;
	}

	/**
	 * When no type is given and none can be inferred from the field, the value id is taken as a
	 * choice option of the item's tracker; otherwise it is fetched from the entity cache. For
	 * example, field 77 with typeId null becomes TRACKER_ITEM_TYPE and goes to entityCache.get,
	 * while field 7 stays typeless and is looked up as a status option. The item must be non-null
	 * on the option path.
	 */
	public NamedDto resolveItemFieldValue(TrackerItemDto item, Integer fieldId, Integer typeId, Integer valueId) {
		NamedDto result = null;

		if ((typeId = checkTypeId(typeId, fieldId)) == null) {
			// Resolve TrackerChoiceOptionValues first
			result = getFieldChoiceOption(item.getTracker(), fieldId, valueId);
		} else {
			// This should only resolve references
			result = entityCache.get(typeId, valueId);
		}

		return result;
	}

	/**
	 * A null item yields an immutable empty list.
	 */
	public List<IdentifiableFieldValueDto> collectItemChoiceValues(TrackerItemDto item) {
		List<IdentifiableFieldValueDto> result = Collections.<IdentifiableFieldValueDto>emptyList();

		if (item != null) {
			result = new TrackerItemFieldValueCollector(this).add(item).getFieldValues();
		}

		return result;
	}

	/*
	 * Choice values handling methods
	 */
	public static Integer checkTypeId(Integer typeId, Integer fieldId) {
		// An explicit typeId is returned unchanged. Only a missing one is inferred: user reference
		// fields give USER_TYPE, and dependency, referers and children (77, 78, 79) give
		// TRACKER_ITEM_TYPE. Any other field leaves it null, which callers treat as "choice
		// option".
		if (typeId == null && fieldId != null) {
			if (TrackerLayoutLabelDto.isUserReferenceField(fieldId)) {
				typeId = EntityCache.USER_TYPE;
			} else {
				switch(fieldId) {
	     		case 77: case 78: case 79:
	     			typeId = EntityCache.TRACKER_ITEM_TYPE;
	     			break;
	     		default:
	     			break;
	     		}
			}
		}

		return typeId;
	}

	public static boolean fieldIsReference(TrackerLayoutLabelDto field) {
		// A field holds references when it refers to users or has an associated entity type; both
		// checkItemChoices and getDefaultValue branch on this.
		return field != null && (field.isUserReferenceField() || field.getAssocTypeId() != null);
	}

	public static ReferenceDto decodeFieldReference(Integer fieldId, String ref) {
		// Trying interwiki link first
		ReferenceDto decoded = entityReferenceResolver.decodeInterwikiLink(ref);

		// When the text is not an interwiki link, the trimmed text is read as a numeric id, but
		// only for fields whose type checkTypeId can infer. For example, field 79 and "123" give
		// ReferenceDto(TRACKER_ITEM_TYPE, 123); the same text on a field with no inferable type
		// gives null.
		if (decoded == null && (ref = StringUtils.trimToNull(ref)) != null) {
			Integer typeId = checkTypeId(null, fieldId);
			if (typeId != null) {
 				try {
 					decoded = new ReferenceDto(typeId, Integer.decode(ref));
 				} catch (NumberFormatException e) {
 					// Invalid id in the field
 				}
			}
		}

		return decoded;
	}

	public static List<ReferenceDto> decodeFieldReferences(Integer fieldId, String refs) {
		// Returns the shared immutable empty list until the first reference decodes, then an
		// ArrayList. Tokens that fail to decode are silently dropped, so "12;x;13" on field 77
		// gives references for 12 and 13 unless the resolver reads a token as an interwiki link.
		List<ReferenceDto> decoded = Collections.<ReferenceDto>emptyList();
		if ((refs = StringUtils.trimToNull(refs)) != null) {
			// Use tokenizer to multiple option fields
			StringTokenizer parser = new StringTokenizer(refs, ",;");
			while(parser.hasMoreTokens()) {
				ReferenceDto reference = decodeFieldReference(fieldId, parser.nextToken());
				if (reference != null) {
					if (decoded.isEmpty()) {
						decoded = new ArrayList<ReferenceDto>();
					}
					decoded.add(reference);
				}
			}
		}
		return decoded;
	}

	/*
	 * TrackerItemDto field accessors
	 */
	public static void clearChoiceList(List<? extends NamedDto> choiceList) {
		if (choiceList != null)
			choiceList.clear();
	}
	/**
	 * Nulls only the predefined multi-value lists. Tracker, parent, status, priority and users are
	 * left as they are.
	 */
	public static void clearPredefinedChoices(TrackerItemDto item) {
		if (item != null) {
			item.setAssignedTo(null);
			item.setSupervisors(null);
			item.setCategories(null);
			item.setMilestones(null);
			item.setOses(null);
			item.setPlatforms(null);
			item.setResolutions(null);
			item.setSeverities(null);
			item.setVersions(null);
		}
	}
	/**
	 * Empties the custom choice map in place, so the item keeps the same map instance.
	 */
	public static void clearCustomChoices(TrackerItemDto item) {
		if (item != null) {
			Map<Integer,List<? extends NamedDto>> choiceLists = item.getChoiceList();
			if (choiceLists != null)
				choiceLists.clear();
		}
	}
	/**
	 * Requires a non-null item: the two helper calls accept null, but the setters that follow do
	 * not.
	 */
	public static void clearReferences(TrackerItemDto item) {
		clearPredefinedChoices(item);
		clearCustomChoices(item);
		item.setReferers(null);
		item.setChildren(null);
		item.setDependency(null);
	}
	/**
	 * A value without an id leaves the list untouched. A null or empty list is replaced by a new
	 * ArrayList, so an immutable empty list is never written to; a non-empty list is appended to
	 * in place. Duplicates are not filtered. After each add the list is re-sorted
	 * case-insensitively by DtoComparator.
	 */
	public static <T extends IdentifiableDto> List<T> addListValue(List<? extends T> list, T value) {
		List<T> result = (List<T>) list;
		if (value != null && value.getId() != null) {
			if (result == null || result.isEmpty()) {
				result = new ArrayList<T>(4);
			}
			result.add(value);
			DtoComparator.IgnoreCase.sort(result);
		}
		return result;
	}

	/**
	 * A TrackerItemDto value is added only if the handler's user may read it, except for the
	 * parent field. The value then goes to the item property named by the literal field id. Type
	 * accepts only a TrackerDto, dependency and children accept only tracker items, and referers
	 * accept any NamedDto.
	 */
	public void addItemFieldValue(TrackerItemDto item, int fieldId, NamedDto value) {
		if	(item != null && value != null &&
				// Check permissions
			(
					!(value instanceof TrackerItemDto) ||
					fieldId == TrackerItemFieldHandler.PARENT_LABEL_ID ||
					checkItemPermissions((TrackerItemDto) value)
			)
		) {
			switch (fieldId) {
				case 1: // TYPE_LABEL_ID
					if (value instanceof TrackerDto) {
						item.setTracker((TrackerDto)value);
					}
					break;
				case 76: // PARENT_LABEL_ID
					item.setParent(value);
					break;
				case 5: // ASSIGNED_TO_LABEL_ID
					item.setAssignedTo(addListValue(item.getAssignedTo(), value));
					break;
				case 32: // SUPERVISOR_LABEL_ID
					item.setSupervisors(addListValue(item.getSupervisors(), value));
					break;
				case 30: // MILESTONES_LABEL_ID
					item.setMilestones(addListValue(item.getMilestones(), value));
					break;
				case 16: // PLATFORM_LABEL_ID
					item.setPlatforms(addListValue(item.getPlatforms(), value));
					break;
				case 17: // OP_SYS_LABEL_ID
					item.setOses(addListValue(item.getOses(), value));
					break;
				case 13: // CATEGORY_LABEL_ID
					item.setCategories(addListValue(item.getCategories(), value));
					break;
				case 15: // RESOLUTION_LABEL_ID
					item.setResolutions(addListValue(item.getResolutions(), value));
					break;
				case 14: // SEVERITY_LABEL_ID
					item.setSeverities(addListValue(item.getSeverities(), value));
					break;
				case 31: // VERSION_LABEL_ID
					item.setVersions(addListValue(item.getVersions(), value));
					break;
				case 77: // DEPENDENCY_LABEL_ID
					if (value instanceof TrackerItemDto)
						item.setDependency(addListValue(item.getDependency(), (TrackerItemDto)value));
					break;
				case 78: // REFERERS_LABEL_ID
					item.setReferers(addListValue(item.getReferers(), value));
					break;
				case 79: // CHILDREN_LABEL_ID
					if (value instanceof TrackerItemDto)
						item.setChildren(addListValue(item.getChildren(), (TrackerItemDto)value));
					break;
				default:
					// Ids that map to no custom choice field give -1 and the value is silently
					// dropped.
					int idx = TrackerLayoutLabelDto.getChoiceFieldIndex(fieldId);
					if (idx != -1) {
						item.setChoiceList(idx, addListValue(item.getChoiceList(idx), value));
					}
					break;
			}
		}
	}

	/*
	 * Stores a custom field value or adds the referenced choice value to the item
	 */
	public void addItemFieldValue(TrackerItemDto item, IdentifiableFieldValueDto value) {
		// A null field id is looked up as 0. Custom text fields store the string value directly;
		// any other field resolves the int value as a choice option or entity and adds it through
		// the dispatching overload. Values that cannot be resolved are skipped.
		int userDefinedFieldIdx = TrackerLayoutLabelDto.getCustomFieldIndex(value.getFieldId() != null ? value.getFieldId() : 0);
		if (userDefinedFieldIdx != -1) {
			item.setCustomField(userDefinedFieldIdx, value.getStringValue());
		} else {
			NamedDto choice = resolveItemFieldValue(item, value.getFieldId(), value.getTypeId(), value.getIntValue());
			if (choice != null) {
				addItemFieldValue(item, value.getFieldId(), choice);
			}
		}
	}

	/**
	 * Field value DTOs, referable named entities and other identifiable DTOs each take a different
	 * route to addItemFieldValue. Null entries and non-field-value DTOs without an id are skipped.
	 */
	public void addItemFieldValues(TrackerItemDto item, Integer fieldId, List<? extends IdentifiableDto> values) {
		if (fieldId != null && values != null && !values.isEmpty()) {
			for (IdentifiableDto value : values) {
				if (value != null) {
					if (value instanceof IdentifiableFieldValueDto) {
						IdentifiableFieldValueDto refValue = (IdentifiableFieldValueDto) value;
						// A field value is accepted only with an int value and an item id and
						// field id that are absent or match. For example, one tagged with field 13
						// is skipped when merging field 5, while one with a null field id is
						// accepted.
						if (refValue.getIntValue() != null
							&&  (refValue.getId() == null || refValue.getId().equals(item.getId()))
							&&  (refValue.getFieldId() == null || refValue.getFieldId().equals(fieldId))
							) {
							// This overwrites the field id on the caller's own DTO.
							refValue.setFieldId(fieldId);
							addItemFieldValue(item, refValue);
						}
					} else if (value.getId() != null) {
						if (value instanceof ReferableDto && value instanceof NamedDto) {
							addItemFieldValue(item, fieldId, (NamedDto)value);
						} else {
							// Non-referable DTOs are wrapped as a field value whose int value is
							// their id, so they are resolved as choice options of the tracker.
							addItemFieldValue(item, new IdentifiableFieldValueDto(item, fieldId, value.getId(), null));
						}
					}
				}
			}
		}
	}

	/**
	 * Move choice fields from one to the other.
	 */
	public void mergeItemChoiceLists(TrackerItemDto base, TrackerItemDto item) {
		// Values are appended to base's existing lists, not replaced, and duplicates are possible
		// because addListValue does not filter them. Tracker item values pass the same permission
		// check as any other addItemFieldValue call.
		addItemFieldValues(base, TrackerItemFieldHandler.ASSIGNED_TO_LABEL_ID, item.getAssignedTo());
		addItemFieldValues(base, TrackerItemFieldHandler.SUPERVISOR_LABEL_ID,  item.getSupervisors());
		addItemFieldValues(base, TrackerItemFieldHandler.MILESTONES_LABEL_ID,  item.getMilestones());
		addItemFieldValues(base, TrackerItemFieldHandler.PLATFORM_LABEL_ID,    item.getPlatforms());
		addItemFieldValues(base, TrackerItemFieldHandler.OP_SYS_LABEL_ID,      item.getOses());
		addItemFieldValues(base, TrackerItemFieldHandler.CATEGORY_LABEL_ID,    item.getCategories());
		addItemFieldValues(base, TrackerItemFieldHandler.RESOLUTION_LABEL_ID,  item.getResolutions());
		addItemFieldValues(base, TrackerItemFieldHandler.SEVERITY_LABEL_ID,    item.getSeverities());
		addItemFieldValues(base, TrackerItemFieldHandler.VERSION_LABEL_ID,     item.getVersions());

		// Do not copy the Type.
		// Do not copy the Parent.

		Map<Integer,List<? extends NamedDto>> choiceLists = item.getChoiceList();
		if (choiceLists != null && !choiceLists.isEmpty()) {
			for (Map.Entry<Integer,List<? extends NamedDto>> entry : choiceLists.entrySet()) {
				Integer index = entry.getKey();
				List<? extends NamedDto> choices = entry.getValue();
				if (index != null && choices != null && !choices.isEmpty()) {
					// Custom choice lists are keyed by index and converted back to field ids;
					// indexes that map to -1 are skipped.
					int id = TrackerLayoutLabelDto.getChoiceFieldId(index.intValue());
					if (id != -1) {
						addItemFieldValues(base, id, choices);
					}
				}
			}
		}
	}

	/*
	 * Permission and access checking methods
	 */
	public boolean isUserSubmitterOfItem(UserDto user, TrackerItemDto item) {
		// Submitter match uses IdentifiableDto.equals; either argument null gives false.
		return user != null && item != null ? IdentifiableDto.equals(item.getSubmitter(), user) : false;
	}

	public boolean isUserAssignedToItem(UserDto user, TrackerItemDto item) {
		// The ACL cache decides membership, given the tracker's project id or null when the
		// tracker or project is missing.
		return item != null ? entityCache.getAclCache().isUserInList(user, item.getAssignedTo(), item.getTracker() != null && item.getTracker().getProject() != null ? item.getTracker().getProject().getId() : null) : false;
	}

	public boolean isUserSupervisorOfItem(UserDto user, TrackerItemDto item) {
		return item != null ? entityCache.getAclCache().isUserInList(user, item.getSupervisors(), item.getTracker() != null && item.getTracker().getProject() != null ? item.getTracker().getProject().getId() : null) : false;
	}

	/**
	 * Tests submitter, assignee and supervisor in that order and stops at the first match;
	 * checkItemPermissions calls this to tell own items from others.
	 */
	public boolean isUserItem(UserDto user, TrackerItemDto item) {
		return isUserSubmitterOfItem(user, item) || isUserAssignedToItem(user, item) || isUserSupervisorOfItem(user, item);
	}

	/**
	 * Returns with the user object roles from the internal ACL list.
	 */
	public List<RoleDto> getUserObjectRoles(UserDto user, NamedDto object) {
		return entityCache.getAclCache().getUserObjectRoles(user, object);
	}

	/**
	 * Preloads the {@link TrackerDto}s and other entities referred
	 * by the tracker items for later permission checking.
	 */
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerItemDto> items) {
		// Runs only for a cache with a user and a non-empty item collection. Both sets are seeded
		// first because collectReferences adds to them without null checks. The tracker item set
		// doubles as the visited set during the walk. Every other collected type is then
		// bulk-loaded into the given cache, and the items are pre-checked into itemCache.
		if (cache != null && cache.getUser() != null && items != null && items.size() > 0) {
			// Collect all related trackers
			Map<Integer, Set<Integer>> itemRefs = new HashMap<Integer, Set<Integer>>();
			itemRefs.put(EntityCache.TRACKER_ITEM_TYPE, new HashSet<Integer>());
			itemRefs.put(EntityCache.TRACKER_TYPE, new HashSet<Integer>());
			for (TrackerItemDto item : items) {
				collectReferences(item, itemRefs);
			}
			for (Map.Entry<Integer, Set<Integer>> refs : itemRefs.entrySet()) {
				// Tracker items are not bulk-loaded; their ids only mark visited items, and the
				// items themselves are checked by prepareReferenceCheck.
				if (!EntityCache.TRACKER_ITEM_TYPE.equals(refs.getKey())) {
					cache.load(refs.getKey(), refs.getValue());
				}
			}
			itemRefs.clear();
			// Prepare reference permission check
			prepareReferenceCheck(cache, items);
		}
	}

	/**
	 * Checks/sets the read+write permissions of the specified TrackerItemDto for the given user
	 * @return true if this item is readable by the user
	 */
	public boolean checkItemPermissions(UserDto user, TrackerItemDto item) {
		// Without a user every item with a tracker is readable and writable. Otherwise the
		// tracker's permission set decides: the item is readable with issue_view_not_own, or with
		// issue_view when the user submitted, is assigned to or supervises it. Write access
		// follows the same pattern with the edit permissions. For example, {issue_view} for an
		// assignee gives readable but not writable. The writable flag is set only when true is
		// returned.
		if (item != null && item.getTracker() != null) {
			if (user == null) {
				item.setWritable(true);
				return true;
			} else {
				Set<String> permissions = entityCache.getAclCache().getUserPermissions(user, EntityCache.TRACKER_TYPE, item.getTracker().getId());
				if (!permissions.isEmpty()) {
					boolean userItem = isUserItem(user, item);
					if (
							permissions.contains("issue_view_not_own") ||
							(userItem && permissions.contains("issue_view"))
					) {
						item.setWritable(
								permissions.contains("issue_edit_not_own") ||
								(userItem && permissions.contains("issue_edit"))
						);
						return true;
					}
				}
			}
		}
		return false;
	}

	public boolean checkItemPermissions(TrackerItemDto item) {
		// Checks against the handler's own cache user.
		return checkItemPermissions(entityCache.getUser(), item);
	}

	/**
	 * Returns the specified {@link TrackerItemDto} if it can be viewed by the user of the given context, otherwise null
	 */
	public TrackerItemDto checkPermissions(EntityCache cache, TrackerItemDto item) {
		// Without a cache the item passes through unchecked; a null item stays null.
		if (cache != null && item != null) {
			return checkItemPermissions(cache.getUser(), item) ? item : null;
		} else {
			return item;
		}
	}

	/*
	 * CacheEntryHandler INTERFACE
	 *
	 */
	/**
	 * Resolves the basic references of an TrackerItemDto
	 */
	public void resolveItemReferences(TrackerItemDto item) {
		// The tracker is swapped for the cached instance when one is found. The submitter,
		// modifier and approver are replaced by the cache's lookups. Status and priority are
		// re-resolved by id as options of that tracker; if no tracker was found the option map is
		// empty and they become null.
		if (item != null) {
			TrackerDto tracker = entityCache.getTracker(item.getTracker());
			if (tracker != null)
				item.setTracker(tracker);
			item.setSubmitter(entityCache.getUser(item.getSubmitter()));
			item.setModifier(entityCache.getUser(item.getModifier()));
			item.setApprover(entityCache.getUser(item.getApprover()));
			if (item.getStatus() != null)
				item.setStatus(getFieldChoiceOption(tracker, TrackerItemFieldHandler.STATUS_LABEL_ID, item.getStatus().getId()));
			if (item.getNamedPriority() != null)
				item.setNamedPriority(getFieldChoiceOption(tracker, TrackerItemFieldHandler.PRIORITY_LABEL_ID, item.getNamedPriority().getId()));
		}
	}

	/**
	 * (Re-)Create all references of TrackerItemDto (parent, choice lists, etc.)
	 */
	public TrackerItemDto createCacheEntry(EntityCache cache, TrackerItemDto item) {
		// Resolve basic references
		resolveItemReferences(item);

		// Check references
		checkReferences(item);

		// Both steps mutate the item in place, and the same instance is returned as the cache
		// entry.
		return item;
	}

	/*
	 * Choicelist validation methods
	 */
	/**
	 * Collect all not-cached references of the specified {@link TrackerItemDto}
	 */
	@SuppressWarnings("unchecked")
	protected void collectReferences(TrackerItemDto item, Map<Integer, Set<Integer>> refs) {
		// Requires refs to already hold sets for TRACKER_ITEM_TYPE and TRACKER_TYPE, as
		// preparePermissionCheck arranges. Marking the id visited before recursing stops endless
		// loops through parent, child and dependency cycles.
		Set<Integer> processedItemIds = refs.get(EntityCache.TRACKER_ITEM_TYPE);
		if (item != null && item.getId() != null && !processedItemIds.contains(item.getId())) {
			// Do not reprocess this item
			processedItemIds.add(item.getId());

			if (item.getTracker() != null && item.getTracker().getId() != null)
				refs.get(EntityCache.TRACKER_TYPE).add(item.getTracker().getId());

			// The parent is walked only when the entity cache does not already hold it.
			TrackerItemDto parent = item.getParentItem();
			if (parent != null && parent.getId() != null && !entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, parent.getId()))
				collectReferences(parent, refs);

			// Select distinct non-cached reference ReferableDto.TYPE-s and entity ids
			collectReferences(item.getAssignedTo(), refs);
			collectReferences(item.getSupervisors(), refs);
			collectReferences(item.getMilestones(), refs);
			collectReferences(item.getPlatforms(), refs);
			collectReferences(item.getOses(), refs);
			collectReferences(item.getCategories(), refs);
			collectReferences(item.getResolutions(), refs);
			collectReferences(item.getSeverities(), refs);
			collectReferences(item.getVersions(), refs);
			collectReferences(item.getChildren(), refs);
			collectReferences(item.getDependency(), refs);

			Map<Integer,List<? extends NamedDto>> choiceLists = item.getChoiceList();
			if (choiceLists != null && !choiceLists.isEmpty()) {
				for (List<? extends NamedDto> list : choiceLists.values()) {
					collectReferences(list, refs);
				}
			}
		}
	}

	/**
	 * Collect all not-cached references of the specified list of {@link NamedDto}
	 */
	protected void collectReferences(List<? extends NamedDto> values, Map<Integer, Set<Integer>> refs) {
		// Tracker items not yet in the entity cache are walked recursively. Other referable DTOs
		// are grouped into id sets by the group type GroupTypeClassUtils reports, with each set
		// created on first use. Entries that are neither are ignored.
		if (values != null && !values.isEmpty()) {
			for (NamedDto dto : values) {
				if (dto != null && dto.getId() != null) {
					if (dto instanceof TrackerItemDto) {
						if (!entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, dto.getId()))
							collectReferences((TrackerItemDto)dto, refs);
					} else if (dto instanceof ReferableDto) {
						Integer typeId = GroupTypeClassUtils.objectToGroupType(dto);
						// Group type 9 is not preloaded
						if (typeId != null && typeId.intValue() != 9) {
							Set<Integer> ids = refs.get(typeId);
							if (ids == null)
								refs.put(typeId, ids = new HashSet<Integer>());
							ids.add(dto.getId());
						}
					}
				}
			}
		}
	}

	/**
	 * Initializes the cache for reference permission check
	 */
	protected void prepareReferenceCheck(EntityCache cache, Collection<TrackerItemDto> items) {
		// Earlier results are discarded first. Each item is then stored under its id as
		// checkPermissions returns it, so an unreadable item is stored as null and
		// getItemReference will not re-check it. The capacity is never below 16.
		if (itemCache != null)
			itemCache.clear();

		if (items != null && items.size() > 0) {
			for (TrackerItemDto item : items) {
				if (item != null && item.getId() != null) {
					if (itemCache == null)
						itemCache = new HashMap<Integer, TrackerItemDto>(Math.max(items.size(), 16));
					itemCache.put(item.getId(), checkPermissions(cache, item));
				}
			}
		}
	}

	/**
	 * Get the TrackerItemDto reference
	 * @param item Reference item
	 */
	protected TrackerItemDto getItemReference(TrackerItemDto item) {
		// Lookup order: the entity cache, then itemCache, whose null entries mean a denied item,
		// and only then a fresh check. The fresh check runs on a clone, so the caller's instance
		// is never resolved or modified. A readable clone gets its basic references resolved and
		// its assignee and supervisor lists checked before it is stored.
		TrackerItemDto cached = null;
		if (item != null && item.getId() != null) {
			if (itemCache == null)
				itemCache = new HashMap<Integer, TrackerItemDto>(16);

			if (entityCache.containsKey(EntityCache.TRACKER_ITEM_TYPE, item.getId())) {
				cached = entityCache.getTrackerItem(item.getId());
			} else if (itemCache.containsKey(item.getId())) {
				cached = itemCache.get(item.getId());
			} else {
				if (checkItemPermissions(item = item.clone())) {
					resolveItemReferences(item);
					// Check references
					item.setAssignedTo(checkReferences(item.getAssignedTo()));
					item.setSupervisors(checkReferences(item.getSupervisors()));
					cached = item;
				}
				// Denied items are stored as null; containsKey then separates "denied" from "never
				// seen", so each id is checked at most once until clear.
				itemCache.put(item.getId(), cached);
			}
		}
		return cached;
	}

	/**
	 * Checks references by resolving and permission checking the field values.
	 */
	protected void checkReferences(TrackerItemDto item) {
		// Does nothing without a cache user. The parent is replaced only when it resolves and is
		// readable; otherwise the original reference stays. Each list is replaced by its checked
		// copy, which is null once nothing survives.
		if (item != null && getUser() != null) {
			TrackerItemDto parent = getItemReference(item.getParentItem());
			if (parent != null)
				item.setParent(parent);

			item.setAssignedTo(checkReferences(item.getAssignedTo()));
			item.setSupervisors(checkReferences(item.getSupervisors()));
			item.setMilestones(checkReferences(item.getMilestones()));
			item.setPlatforms(checkReferences(item.getPlatforms()));
			item.setOses(checkReferences(item.getOses()));
			item.setCategories(checkReferences(item.getCategories()));
			item.setResolutions(checkReferences(item.getResolutions()));
			item.setSeverities(checkReferences(item.getSeverities()));
			item.setVersions(checkReferences(item.getVersions()));
			item.setChildren(checkReferences(item.getChildren()));
			item.setDependency(checkReferences(item.getDependency()));

			Map<Integer,List<? extends NamedDto>> choiceLists = item.getChoiceList();
			if (choiceLists != null && !choiceLists.isEmpty()) {
				for (Iterator<Map.Entry<Integer, List<? extends NamedDto>>> it = choiceLists.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Integer, List<? extends NamedDto>> entry = it.next();
					List<? extends NamedDto> checked = checkReferences(entry.getValue());
					// Custom choice entries left empty by the check are removed from the map
					// instead of keeping a null value.
					if (checked != null && checked.size() > 0) {
						entry.setValue(checked);
					} else {
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Clones a {@link List} of {@link NamedDto} with checking their
	 * references and their permissions. Values without id and
	 * unresolvable or unauthorized references are discarded.
	 */
	@SuppressWarnings("unchecked")
	protected <T extends NamedDto> List<T> checkReferences(List<T> values) {
		// Works on a copy, so the caller's list is not changed. Entries without an id are removed.
		// Tracker items become their permission-checked references and referable DTOs their cached
		// instances; either is removed if the lookup fails. Entries of any other type are kept as
		// they are. For example, [readable item 1, entry without id, denied item 3] becomes
		// [checked item 1].
		if (values != null && !values.isEmpty()) {
			List<T> checked = new ArrayList<T>(values);
			for (ListIterator<T> it = checked.listIterator(); it.hasNext();) {
				T check =it.next();
				if (check != null && check.getId() != null) {
					if (check instanceof TrackerItemDto) {
						TrackerItemDto item = getItemReference((TrackerItemDto) check);
						if (item != null) {
							it.set((T) item);
						} else {
							// Item check was failed
							it.remove();
						}
					} else if (check instanceof ReferableDto) {
						T dto = entityCache.get(check);
						if (dto != null) {
							it.set(dto);
						} else {
							it.remove();
						}
					}
				} else {
					it.remove();
				}
			}
			// Null rather than an empty list, so emptied item fields end up null.
			values = checked.isEmpty() ? null : checked;
		}
		return values;
	}

	/**
	 * Checks the choice list items for sanity
	 */
	public void checkItemChoices(TrackerItemDto item) {
		// Validates without a previous version, so no old reference values are carried over.
		checkItemChoiceLists(item, null);
	}

	/**
	 * Requires an item with a tracker id. Status and priority are re-resolved as tracker options,
	 * and unknown ids become null. Every predefined and custom choice list is then replaced by its
	 * validated copy. Finally, custom lists present only in prev are carried over in a reduced
	 * form.
	 */
	public void checkItemChoiceLists(TrackerItemDto item, TrackerItemDto prev) {
		if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
			TrackerLayoutDto layout = getBasicLayout(item.getTracker().getId());

			if (item.getStatus() != null)
				item.setStatus(getFieldChoiceOption(item.getTracker(), STATUS_LABEL_ID, item.getStatus().getId()));
			if (item.getNamedPriority() != null)
				item.setNamedPriority(getFieldChoiceOption(item.getTracker(), PRIORITY_LABEL_ID, item.getNamedPriority().getId()));

			// verify choice values of item
			if (!IdentifiableDto.equals(item, prev))
				prev = null;

			item.setAssignedTo    (checkItemChoices(item, layout, item.getAssignedTo(),  prev != null ? prev.getAssignedTo()  : null, ASSIGNED_TO_LABEL_ID));
			item.setSupervisors   (checkItemChoices(item, layout, item.getSupervisors(), prev != null ? prev.getSupervisors() : null, SUPERVISOR_LABEL_ID));
			item.setMilestones    (checkItemChoices(item, layout, item.getMilestones(),  prev != null ? prev.getMilestones()  : null, MILESTONES_LABEL_ID));
			item.setPlatforms     (checkItemChoices(item, layout, item.getPlatforms(),   prev != null ? prev.getPlatforms()   : null, PLATFORM_LABEL_ID));
			item.setOses          (checkItemChoices(item, layout, item.getOses(),        prev != null ? prev.getOses()        : null, OP_SYS_LABEL_ID));
			item.setCategories    (checkItemChoices(item, layout, item.getCategories(),  prev != null ? prev.getCategories()  : null, CATEGORY_LABEL_ID));
			item.setResolutions   (checkItemChoices(item, layout, item.getResolutions(), prev != null ? prev.getResolutions() : null, RESOLUTION_LABEL_ID));
			item.setSeverities    (checkItemChoices(item, layout, item.getSeverities(),  prev != null ? prev.getSeverities()  : null, SEVERITY_LABEL_ID));
			item.setVersions      (checkItemChoices(item, layout, item.getVersions(),    prev != null ? prev.getVersions()    : null, VERSION_LABEL_ID));

			// Check generic choice lists
			Map<Integer,List<? extends NamedDto>> choiceLists = item.getChoiceList();
			if (choiceLists != null && !choiceLists.isEmpty()) {
				for (Iterator<Map.Entry<Integer,List<? extends NamedDto>>> it = choiceLists.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Integer, List<? extends NamedDto>> entry = it.next();
					Integer index = entry.getKey();
					List<? extends NamedDto> choices = entry.getValue();
					try {
						// Only a non-empty checked list skips the removal below; the entry is
						// dropped when its index is null, it is empty, it maps to no field, or
						// nothing survives the check.
						if (index != null && choices != null && !choices.isEmpty()) {
							int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(index);
							if (fieldId != -1) {
								List<? extends NamedDto> checked = checkItemChoices(item, layout, choices, prev != null ? prev.getChoiceList(index) : null, fieldId);
								if (checked != null && !checked.isEmpty()) {
									entry.setValue(checked);
									continue;
								}
							}
						}
						it.remove();
					} catch (Throwable ex) {
						// Ignored, the entry is left unchanged
					}
				}
			}

			// Copy prev choices to item
			if (prev != null && (choiceLists = prev.getChoiceList()) != null && !choiceLists.isEmpty()) {
				for (Map.Entry<Integer,List<? extends NamedDto>> entry : choiceLists.entrySet()) {
					Integer index = entry.getKey();
					if (index != null && item.getChoiceList(index) == null) {
						int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(index);
						if (fieldId != -1)
							item.setChoiceList(index, checkItemChoices(item, layout, null, entry.getValue(), fieldId));
					}
				}
			}
		}
	}

	/**
	 * Check an item's choice list field values
	 */
	protected List<? extends NamedDto> checkItemChoices(TrackerItemDto item, TrackerLayoutDto layout, List<? extends NamedDto> values, List<? extends NamedDto> oldvals, Integer fieldId) {

		// With no layout, or no such field in it, the field counts as non-reference and every
		// value is resolved as a choice option.
		TrackerLayoutLabelDto field = layout != null ? layout.getField(fieldId) : null;

		// Works on a copy of the incoming values, so the caller's list is not modified.
		List<NamedDto> result = values != null && !values.isEmpty() ? new ArrayList<NamedDto>(values) : null;

		if (result != null && !result.isEmpty()) {
			for (ListIterator<NamedDto> it = result.listIterator(); it.hasNext();) {
				NamedDto dto = it.next();
				if (dto != null && dto.getId() != null) {
					NamedDto resolved = null;
					// On reference fields each value must be a ReferableDto, resolved by the group
					// type of its class. Other values are logged and dropped.
					if (fieldIsReference(field)) {
						if (dto instanceof ReferableDto) {
							resolved = resolveItemFieldValue(item, fieldId, GroupTypeClassUtils.objectToGroupType(dto), dto.getId());
						} else {
							// The field is non-null here, because fieldIsReference returns false
							// for null.
							logger.warn("Skipping invalid " + item.getInterwikiLink() + " <" + field.getLabelWithoutBR() + "> choice value: " + dto);
						}
					} else {
						resolved = resolveItemFieldValue(item, fieldId, null, dto.getId());
					}
					if (resolved != null) {
						it.set(resolved);
					} else {
						it.remove();
					}
				} else {
					it.remove();
				}
			}
		}

		// Old values on reference fields are kept when they are missing from the result and the
		// entity cache cannot return them. For example, old [U1, U2] and new [U1] give [U1, U2] if
		// U2 is not found in the cache, but [U1] if it is.
		if (fieldIsReference(field) && oldvals != null && !oldvals.isEmpty()) {
			for (NamedDto dto : oldvals) {
				if (dto != null && (result == null || !result.contains(dto))) {
					if (entityCache.get(dto) == null) {
						if (result == null)
							result = new ArrayList<NamedDto>(oldvals.size());
						result.add(dto);
					}
				}
			}
		}

		// The merged list is sorted case-insensitively; an empty result is returned as null.
		return result != null && !result.isEmpty() ? (List<? extends NamedDto>) DtoComparator.IgnoreCase.sort(result) : null;
	}

	/**
	 * Clears the currently cached objects
	 */
	public void clear() {
		// Empties the maps but keeps them allocated for reuse.
		if (choiceCache != null)
			choiceCache.clear();
		if (layoutCache != null)
			layoutCache.clear();
		if (itemCache != null)
			itemCache.clear();
	}

	/**
	 * Closes the TrackerItemFieldHandler
	 */
	public void close() {
		// The maps are nulled after clearing, so the handler stays usable and rebuilds them lazily
		// on next access.
		clear();

		choiceCache = null;
		layoutCache = null;
		itemCache = null;
	}

	@Override
	protected void finalize() throws Throwable {
		// Releases the cached maps when the garbage collector finalizes the handler.
		close();
		super.finalize();
	}

}
