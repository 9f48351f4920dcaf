package com.oblavel.codebeamer.persistence.util;

import com.google.common.base.Predicates;
import com.google.common.collect.Maps;
import com.oblavel.codebeamer.persistence.dao.FilterPredicate;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerLayoutDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.FieldUpdateOp;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowActionDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;

public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

	private static final TrackerLayoutDao trackerLayoutDao = TrackerLayoutDaoImpl.getInstance();

	public static final Integer ACL_READ_ONLY = 8;

	protected EntityCache entityCache;

	/**
	 * Transition layouts per tracker id, keyed by the transition's from/to status pair.
	 */
	private Map<Integer, Map<ReferenceDto, ReadOnlyLayoutDto>> transitionLayoutCache;

	private Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> choiceCache = null;

	private Map<Integer, Map<Integer, Set<Integer>>> itemStaffCache = null;

	@Override
    public BasicLayoutDto getBasicLayout(ArtifactRevision<TrackerDto> tracker) {
		return trackerLayoutDao.getBasicLayout(tracker);
	}

    public ReadOnlyLayoutDto getTrackerLayout(Integer trackerId) {
		return getStatusLayout(trackerId, (Integer)null);
	}

    public ReadOnlyLayoutDto getTrackerLayout(Integer trackerId, int permission) {
    	return (ReadOnlyLayoutDto)filterFields(getStatusLayout(trackerId, (Integer)null), (TrackerItemDto)null, permission, Predicates.not(PseudoFieldPredicate));
    }

    public ReadOnlyLayoutDto getStatusLayout(Integer trackerId, Integer statusId) {
		ReadOnlyLayoutDto result = null;
        BasicLayoutDto layout = getBasicLayout(trackerId);
        if (layout != null) {
           result = layout.getStatusLayout(statusId);
        }
        return result;
	}

	public ReadOnlyLayoutDto getStatusLayoutAt(Integer trackerId, Integer statusId, Date date) {
		ReadOnlyLayoutDto result = null;
		BasicLayoutDto layout = trackerLayoutDao.getBasicLayoutAt(trackerId, date);
		if (layout != null) {
			result = layout.getStatusLayout(statusId);
		}
		return result;
	}

	/**
	 * Route item status layout to branch if required
	 */
    public ReadOnlyLayoutDto getItemLayout(TrackerItemDto item) {
		ReadOnlyLayoutDto result = null;
		Integer trackerId, statusId;
		if ((item != null) && (item.getTracker()) != null &&
				((trackerId=item.getTracker().getId()) != null)){
			// An item on a branch uses the branch tracker's layout instead of the layout of the
			// tracker it was created in.
			if ((item.getBranch() != null) && (item.getBranch().getId() != null)) {
				trackerId = item.getBranch().getId();
			}
			statusId = (item.getStatus() != null) ? item.getStatus().getId() : null;
			result = getStatusLayout(trackerId, statusId);
		}
		return result;
	}

    public TrackerLayoutLabelDto getTrackerField(TrackerLayoutDto tracker, Integer id) {
    	TrackerLayoutLabelDto result = null;
		if (tracker != null && id != null) {
			result = tracker.getField(id);
			// A table cell id that has no field of its own falls back to its column's field,
			// wrapped under the cell's id so callers still see the cell id.
			if (result == null && TrackerLayoutLabelDto.isTableCell(id) &&
					(result=tracker.getField(TrackerLayoutLabelDto.getTableColumnId(id))) != null) {
				TrackerLayoutLabelDto field = new TrackerLayoutLabelDto();
				field.setId(id);
				result = new LinkedLayoutLabelDto(field, result);
			}
		}
		return result;
	}

	public TrackerLayoutLabelDto getItemFieldByName(TrackerItemDto item, String fieldName) {
		TrackerLayoutLabelDto result = null;
		TrackerLayoutDto tracker = getItemLayout(item);
		if (tracker != null && fieldName != null) {
			result = tracker.getFieldByName(fieldName);
		}
		return result;
	}

    public TrackerLayoutLabelDto getItemFieldById(TrackerItemDto item, Integer id) {
        return getTrackerField(getItemLayout(item), id);
	}

	public Object getItemFieldValueByFieldName(TrackerItemDto item, String fieldName) {
		Object result = null;
		TrackerLayoutLabelDto field = getItemFieldByName(item, fieldName);
		if (field != null) {
			result = field.getValue(item);
		}
		return result;
	}

	/**
	 * @return {@link ReadOnlyLayoutDto target status layout} merged
	 * with {@link FieldUpdateOp selfUpdates} of all
	 * {@link WorkflowActionDto workflow actions} installed on a
	 * {@link WorkflowTransitionDto workflow transition}
	 */
	public ReadOnlyLayoutDto getTransitionLayout(Integer trackerId, WorkflowTransitionDto transition) {
		ReadOnlyLayoutDto result = null;
		if (trackerId != null) {
			BasicLayoutDto tracker = getBasicLayout(trackerId);
			if (tracker != null) {
				if (transition != null) {
					ReferenceDto<Integer> ref = new ReferenceDto<Integer>(transition.getFromStatusId(), transition.getToStatusId());
					Map<ReferenceDto, ReadOnlyLayoutDto> transitionLayouts = null;
					if (transitionLayoutCache == null) {
						transitionLayoutCache = new HashMap<Integer, java.util.Map<ReferenceDto,ReadOnlyLayoutDto>>();
					} else {
						transitionLayouts = transitionLayoutCache.get(trackerId);
					}
					if (transitionLayouts == null) {
						transitionLayouts = new HashMap<ReferenceDto, ReadOnlyLayoutDto>();
						transitionLayoutCache.put(trackerId, transitionLayouts);
					}
					// Results are cached per tracker and per from/to status pair, so later changes
					// to the layout or to the workflow actions are not seen until the cache is
					// rebuilt.
					if ((result=transitionLayouts.get(ref)) == null) {
						TrackerLayoutDto targetStatusLayout = tracker.getStatusLayout(transition.getToStatusId());
						// A target layout without fields is still wrapped and cached, so an empty
						// result is not computed again.
						if (targetStatusLayout.getFields() != null) {
							List<TrackerLayoutLabelDto> fields = new ArrayList<TrackerLayoutLabelDto>(targetStatusLayout.getFields().size());
							TrackerLayoutDto originStatusLayout = null;
							Map<Integer, TrackerLayoutLabelDto> selfUpdates = Collections.emptyMap();
							// When the from and to status are the same, origin permissions are not
							// merged, so only the target status permissions apply.
							if (IdentifiableDto.compareInteger(transition.getFromStatusId(), transition.getToStatusId()) != 0) {
								// the origin layout is only needed when the status changes
								originStatusLayout = tracker.getStatusLayout(transition.getFromStatusId());
							}
							List<WorkflowActionDto> actions = WorkflowTransitionDaoImpl.getInstance().getTransitionActions(null, tracker.getTracker(), transition, true);
							if (actions != null && actions.size() > 0) {
								// merge selfUpdates from all actions
								for (WorkflowActionDto action : actions) {
									if (action != null && "selfUpdates".equals(action.getName())) {
										Map<Integer, TrackerLayoutLabelDto> selfUpdateMap = PersistenceUtils.createLookupMap(action.getFieldUpdates());
										if (selfUpdateMap != null && selfUpdateMap.size() > 0) {
											// The shared empty map cannot be written to, so the
											// first non-empty lookup map replaces it rather than
											// being copied in.
											if (selfUpdates.isEmpty()) {
												selfUpdates = selfUpdateMap;
											} else {
												// After the first non-empty map is adopted, later
												// maps are merged into it, so with several
												// selfUpdates actions a field id that appears more
												// than once takes the value from the last action.
												selfUpdates.putAll(selfUpdateMap);
											}
										}
									}
								}
							}
							for (TrackerLayoutLabelDto field : targetStatusLayout.getFields()) {
								// Table columns need their own overlays. If only the table field
								// were wrapped, read-only or merged permissions would not reach
								// the individual columns.
								if (field.isTable() && field.getCols() != null && field.getCols().intValue() > 0) {
									// we have to apply effects on the table columns as well
									List<TrackerLayoutLabelDto> tableCols = field.getTableColumns();
									if (tableCols != null && tableCols.size() > 0) {
										List<TrackerLayoutLabelDto> tableColOverlays = new ArrayList<TrackerLayoutLabelDto>(tableCols.size());
										for (TrackerLayoutLabelDto col : tableCols) {
											tableColOverlays.add(getTransitionField(col,
													originStatusLayout != null ? originStatusLayout.getField(col.getId()) : null,
															selfUpdates.get(col.getId()))
														);
										}
										TrackerLayoutLabelDto tableColOverlay = new TrackerLayoutLabelDto();
										tableColOverlay.setTableColumns(Collections.unmodifiableList(tableColOverlays));
										// The columns overlay is linked over the original table
										// field before the table field itself gets its transition
										// overlay, so both layers apply.
										field = new LinkedLayoutLabelDto(tableColOverlay, field);
									}
								}
								fields.add(getTransitionField(field, originStatusLayout != null ? originStatusLayout.getField(field.getId()) : null, selfUpdates.get(field.getId())));
							}
							result = new ReadOnlyLayoutDto(tracker.getTracker(), fields, null);
						} else {
							result = new ReadOnlyLayoutDto(tracker.getTracker(), targetStatusLayout.getFields(), null);
						}
						transitionLayouts.put(ref, result);
					}
				} else {
					result = tracker.getStatusLayout(null);
				}
			}
		}
		return result;
	}

	public List<TrackerLayoutLabelDto> getMemberFields(Integer trackerId) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();
		TrackerLayoutDto tracker = getBasicLayout(trackerId);
		if (tracker != null) {
			result = (List<TrackerLayoutLabelDto>) CollectionUtils.select(tracker.getFields(), MemberFieldPredicate);
		}
		return result;
	}

	public List<TrackerLayoutLabelDto> getMemberFields(Integer trackerId, Integer statusId) {
		List<TrackerLayoutLabelDto> result = Collections.emptyList();
		// Without a current user, no access check is possible, so every member field of the
		// tracker layout is returned unfiltered.
		if (getUser() == null) {
			result = getMemberFields(trackerId);
		} else {
			final TrackerLayoutDto layout = getStatusLayout(trackerId, statusId);
			if (layout != null) {
				// placeholder item that only carries the tracker, for the access check
				final TrackerItemDto item = new TrackerItemDto();
				item.setTracker(entityCache.getTracker(trackerId));
				result = (List<TrackerLayoutLabelDto>) CollectionUtils.select(layout.getFields(), new Predicate() {
					@Override
					public boolean evaluate(Object object) {
						// Access level 1 is read access, so only member fields the current user
						// can read are returned.
						return ((FilterPredicate) MemberFieldPredicate).evaluate(object) && hasAccess(item, layout, (TrackerLayoutLabelDto)object, 1);
					}
				});
			}
		}
		return result;
	}

	protected TrackerLayoutLabelDto getTransitionField(TrackerLayoutLabelDto originalField,
			TrackerLayoutLabelDto originStatusField, TrackerLayoutLabelDto fieldUpdate) {
		TrackerLayoutLabelDto result = originalField;
		// A field update marks a field read-only when it sets the required flag, unless the field
		// is already required in the target status and the update is a clear operation.
		boolean readOnly = fieldUpdate != null && Boolean.TRUE.equals(fieldUpdate.getRequired()) &&
				(!Boolean.TRUE.equals(originalField.getRequired()) || !FieldUpdateOp.isClear(fieldUpdate));
		// An access control value of 0 means the field has no permission list of its own, so
		// read-only is applied by overlaying an access control of ACL_READ_ONLY instead of
		// rewriting permissions.
		if (originalField.getAccessCtrl() != null && originalField.getAccessCtrl().intValue() == 0) {
			if (readOnly) {
				TrackerLayoutLabelDto accessControlOverlay = new TrackerLayoutLabelDto();
				accessControlOverlay.setAccessCtrl(ACL_READ_ONLY);
				accessControlOverlay.setAttribute("aclUpdateOverride", Boolean.TRUE);
				result = new LinkedLayoutLabelDto(accessControlOverlay, originalField);
			}
		} else {
			Collection<? extends AccessPermissionDto> fromPermissions = originStatusField != null ? originStatusField.getAccessPermissions() : null;
			Collection<? extends AccessPermissionDto> toPermissions = originalField.getAccessPermissions();
			Collection<? extends AccessPermissionDto> permissions = null;
			boolean override = false;
			if (fromPermissions != null && fromPermissions.size() > 0) {
				// When the origin and target fields share the same permission collection it is
				// used once, so the merged list holds no duplicate entries.
				if (toPermissions != null && toPermissions.size() > 0 && toPermissions != fromPermissions) {
					// if same, just use fromPermissions
					List<AccessPermissionDto> fromTo = new ArrayList<AccessPermissionDto>(fromPermissions.size()+toPermissions.size());
					fromTo.addAll(fromPermissions);
					fromTo.addAll(toPermissions);
					permissions = Collections.unmodifiableList(fromTo);
				} else {
					permissions = fromPermissions;
				}
			} else if (toPermissions != null && toPermissions.size() > 0) {
				permissions = toPermissions;
			}
			if (permissions != null && permissions.size() > 0 && readOnly) {
				List<AccessPermissionDto> fixedAccessPermissions = new ArrayList<AccessPermissionDto>(permissions.size());
				for (AccessPermissionDto acl : permissions) {
					// downgrade write access (2) to read access (1)
					if (acl.hasAccess(2)) {
						acl = new ReadOnlyAccessPermissionDto(acl.getRoleId(), acl.getFieldId(), 1);
						override = true;
					}
					fixedAccessPermissions.add(acl);
				}
				if (override) {
					permissions = Collections.unmodifiableList(fixedAccessPermissions);
				}
			}
			// An overlay is built only when the effective permissions differ from the field's own,
			// so an unchanged field is returned as it is.
			if (permissions != null && permissions != originalField.getAccessPermissions()) {
				TrackerLayoutLabelDto permissionOverlay = new TrackerLayoutLabelDto();
				permissionOverlay.setAccessPermissions(permissions);
				if (override) {
					// flag that a field update enforced read-only restriction
					permissionOverlay.setAttribute("aclUpdateOverride", Boolean.TRUE);
				}
				result = new LinkedLayoutLabelDto(permissionOverlay, originalField);
			}
		}
		return result;
	}

	public Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> getTrackersChoiceOptions(Set<Integer> trackerIds) {
		Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> result = Collections.emptyMap();
		Set<Integer> newTrackerIds = null;
		if (trackerIds != null && trackerIds.size() > 0) {
			if (choiceCache == null) {
				choiceCache = new HashMap<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>>(4);
				newTrackerIds = trackerIds;
			} else if (choiceCache.size() > 0) {
				newTrackerIds = new HashSet<Integer>(trackerIds);
				newTrackerIds.removeAll(choiceCache.keySet());
			} else {
				newTrackerIds = trackerIds;
			}
			if (newTrackerIds.size() > 0) {
				choiceCache.putAll(loadTrackersChoiceOptions(newTrackerIds));
			}
			// The returned view covers every cached tracker, not only the ones requested.
			result = Collections.unmodifiableMap(choiceCache);
		}
		return result;
	}

	protected Map<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>> loadTrackersChoiceOptions(Set<Integer> trackerIds) {
		return trackerLayoutDao.getTrackersChoiceOptions(trackerIds);
	}

	/**
	 * @return the choice options of the tracker per field id
	 */
	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getChoiceOptions(TrackerDto tracker) {
		Map<Integer, Map<Object, TrackerChoiceOptionDto>> result = null;
		if (tracker != null && tracker.getId() != null) {
			if (choiceCache == null) {
				choiceCache = new HashMap<Integer, Map<Integer, Map<Object, TrackerChoiceOptionDto>>>(4);
			} else {
				// A tracker whose options are cached is served from the cache. A missing entry
				// triggers a load, and the loaded result is cached even when it is null.
				result = choiceCache.get(tracker.getId());
			}
			if (result == null) {
				choiceCache.put(tracker.getId(), result = loadChoiceOptions(tracker));
			}
		}
		return result != null ? result : Collections.EMPTY_MAP;
	}

    protected Map<Integer, Map<Object, TrackerChoiceOptionDto>> loadChoiceOptions(TrackerDto tracker) {
		return trackerLayoutDao.getTrackerChoiceOptions(tracker);
	}

	public Map<Integer, Map<Object, TrackerChoiceOptionDto>> getTrackerChoiceOptionsAt(TrackerDto tracker, Date date) {
		return trackerLayoutDao.getTrackerChoiceOptionsAt(tracker, date);
	}

	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptions(TrackerDto tracker, Integer fieldId) {
		return getFieldChoiceOptions(tracker, fieldId, null);
	}

	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptions(TrackerDto tracker, Integer fieldId, final LocalString filterString) {
		Map<Object, TrackerChoiceOptionDto> result = null;
		if (fieldId != null) {
			result = getChoiceOptions(tracker).get(fieldId);
		}
		if (result != null && filterString != null && StringUtils.isNotBlank(filterString.toString())) {
			// Filtering returns a live view of the cached map, matching option names
			// case-insensitively as a substring.
			result = Maps.filterEntries(result, new com.google.common.base.Predicate<Map.Entry<Object,TrackerChoiceOptionDto>>() {
				@Override
				public boolean  apply(Map.Entry<Object, TrackerChoiceOptionDto> entry) {
					return StringUtils.containsIgnoreCase(entry.getValue().getName(), filterString.toString());
				}
			});
		}
		return result != null ? result : Collections.EMPTY_MAP;
	}

	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptions(TrackerDto tracker, TrackerLayoutLabelDto field) {
		Map<Object, TrackerChoiceOptionDto> result = null;
		if (field != null) {
			// Options attached to the field as an "options" attribute take precedence over the
			// tracker's cached options.
			Object optionsAttr = field.getAttribute("options");
			if (optionsAttr instanceof Map) {
				result = (Map<Object, TrackerChoiceOptionDto>)optionsAttr;
			} else {
				result = getFieldChoiceOptions(tracker, field.getId());
			}
		}
		return result != null ? result : Collections.EMPTY_MAP;
	}

	public Map<Object, TrackerChoiceOptionDto> getFieldChoiceOptionsAt(TrackerDto tracker, Integer fieldId, Date date) {
		return trackerLayoutDao.getFieldChoiceOptionsAt(tracker, fieldId, date);
	}

	public TrackerChoiceOptionDto getFieldChoiceOption(TrackerDto tracker, Integer fieldId, Object optionId) {
		TrackerChoiceOptionDto result = null;
		if (optionId != null) {
			result = getFieldChoiceOptions(tracker, fieldId).get(optionId);
		}
		return result;
	}

	public TrackerChoiceOptionDto resolveFieldChoiceOption(TrackerLayoutLabelDto field, String optionName) {
		TrackerChoiceOptionDto result = null;
		if (field != null && field.getId() != null && (optionName=StringUtils.trimToNull(optionName)) != null) {
			Map<Object, TrackerChoiceOptionDto> options = getFieldChoiceOptions(field.getTracker(), field);
			if (options != null && options.size() > 0) {
				try {
					// Options are first looked up by numeric id. If that misses, the lookup falls
					// back to the lower-cased name, so name keys are expected to be lower case.
					result = options.get(Integer.valueOf(optionName));
				} catch (NumberFormatException e) {
					// may not be an issue, may be a text value, but for faster check we used integer key
				}
				if (result == null) {
					result = options.get(optionName.toLowerCase());
				}
			}
		}
		return result;
	}

	public TrackerChoiceOptionDto mapFieldChoiceOption(TrackerDto tracker, TrackerLayoutLabelDto field, TrackerChoiceOptionDto option) {
		TrackerChoiceOptionDto result = null;
		// option itself must not be null, because only field is checked.
		if (field != null && option.getId() != null && StringUtils.isNotBlank(option.getName())) {
			Map<Object, TrackerChoiceOptionDto> options = getFieldChoiceOptions(tracker, field);
			if (options != null && (result=options.get(option.getName().toLowerCase())) == null) {
				// no match by name, try the id
				result = options.get(option.getId());
			}
		}
		return result;
	}

	public Map<Integer, Map<Integer, Set<Integer>>> getItemsStaff(Map<Integer, Set<Integer>> newItemIdsPerTrackerId) {
		if (newItemIdsPerTrackerId != null && newItemIdsPerTrackerId.size() > 0) {
			// preload the object access permissions of all given trackers
			entityCache.getAclCache().getObjectAccessPermissions(newItemIdsPerTrackerId.keySet());
			if (itemStaffCache == null) {
				itemStaffCache = new HashMap<Integer, Map<Integer,Set<Integer>>>(64);
			}
			for (Map.Entry<Integer, Set<Integer>> entry : newItemIdsPerTrackerId.entrySet()) {
				Set<Integer> itemIds = entry.getValue();
				if (itemIds != null && itemIds.size() > 0) {
					for (Integer itemId : itemIds) {
						// The cache is keyed by item id alone, across trackers, and items already
						// present are skipped, so the staff of an item is never reloaded.
						if (!itemStaffCache.containsKey(itemId)) {
							Map<Integer, Set<Integer>> staff = Collections.emptyMap();
							List<AccessPermissionDto> permissions = entityCache.getAclCache().getObjectAccessPermissions(entry.getKey(), itemId);
							if (permissions != null && permissions.size() > 0) {
								staff = new HashMap<Integer, Set<Integer>>(permissions.size());
								for (AccessPermissionDto acl : permissions) {
									if (acl != null && acl.getRoleId() != null && acl.getFieldId() != null) {
										Set<Integer> roleFields = staff.get(acl.getRoleId());
										if (roleFields == null) {
											staff.put(acl.getRoleId(), roleFields = new HashSet<Integer>(8));
										}
										roleFields.add(acl.getFieldId());
									}
								}
								// Each role's field set is made unmodifiable before the map is, so
								// callers cannot change cached entries.
								for (Map.Entry<Integer, Set<Integer>> staffEntry : staff.entrySet()) {
									staffEntry.setValue(Collections.unmodifiableSet(staffEntry.getValue()));
								}
								staff = Collections.unmodifiableMap(staff);
							}
							itemStaffCache.put(itemId, staff);
						}
					}
				}
			}
		}
		// The whole mutable cache is returned, and it may still be null when no ids were given and
		// nothing was loaded before.
		return itemStaffCache;
	}

	public Map<Integer, Set<Integer>> getItemStaff(TrackerItemDto item) {
		Map<Integer, Set<Integer>> result = null;
		if (item != null && item.getId() != null && item.getTracker() != null && item.getTracker().getId() != null) {
			// A cached empty map is not null, so it counts as a hit and no reload happens.
			if (itemStaffCache == null || (result=itemStaffCache.get(item.getId())) == null) {
				result = getItemsStaff(Collections.singletonMap(item.getTracker().getId(), Collections.singleton(item.getId()))).get(item.getId());
			}
		}
		return result != null ? result : Collections.EMPTY_MAP;
	}

}
