package com.oblavel.codebeamer.persistence.util;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutCache;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.CacheEntryHandler;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyLayoutDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.remoting.GroupTypeClassUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

public class TrackerItemFieldHandler implements TrackerLayoutCache, CacheEntryHandler<TrackerItemDto> {

	/**
	 * Pseudo label IDs for non-custom fields
	 */
	public static final Integer ASSIGNED_TO_LABEL_ID = 5;
	public static final Integer SUPERVISOR_LABEL_ID = 32;
	public static final Integer STATUS_LABEL_ID = 7;
	public static final Integer PRIORITY_LABEL_ID = 2;
	public static final Integer CATEGORY_LABEL_ID = 13;
	public static final Integer SUBJECT_LABEL_ID = 17;
	public static final Integer TEAM_LABEL_ID = 21;
	public static final Integer PLATFORM_LABEL_ID = 16;
	public static final Integer RESOLUTION_LABEL_ID = 15;
	public static final Integer SEVERITY_LABEL_ID = 14;
	public static final Integer VERSION_LABEL_ID = 31;
	public static final Integer ATTACHMENTS_LABEL_ID = 88;
	public static final Integer RELEASE_METHOD_LABEL_ID = 33;
	public static final Integer BRANCH_ORIGINAL_ITEM_LABEL_ID = 34;
	public static final Integer BRANCH_MASTER_ITEM_LABEL_ID = 35;
	public static final Integer BRANCH_MERGE_CHAIN_LABEL_ID = 36;
	public static final Integer MERGE_INFORMATION_LABEL_ID = 37;
	@Deprecated
	public static final Integer MILESTONES_LABEL_ID = 30;

	/**
	 * Choice field indexes whose values must retain their ordering
	 */
	public static final Set<Integer> CHOICE_FIELD_INDEXES_THAT_MUST_RETAIN_ORDERING = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(TrackerItemFieldHandler.ISSUE_ORDER_CHOICE_FIELD_INDEX)));

	/**
	 * Cache of tracker layouts with field choices
	 */
	private Map<Integer/*trackerId*/, BasicLayoutDto> layoutCache = null;
	private Map<Integer/*trackerId*/, Map<ReferenceDto, ReadOnlyLayoutDto>> transitionLayoutCache;

	/**
	 * Cache of tracker choice options
	 */
	private Map<Integer/*trackerId*/, Map<Integer/*fieldId*/, Map<Object/*optionId*/, TrackerChoiceOptionDto>>> choiceCache = null;

	/**
	 * Cache of item staff
	 */
	private Map<Integer, Map<Integer, Set<Integer>>> itemStaffCache = null;

	/**
	 * Cache of items resolved per baseline
	 */
	private Map<Baseline, Map<Integer, Map<Integer, NamedDto>>> baselineItemCache = null;

	/**
	 * Cached item revisions
	 */
	private Map<Integer, SortedMap<Integer, TrackerItemRevisionDto>> itemRevisions = null;

	/**
	 * Cached item field history
	 */
	private Map<Integer, Map<Integer, SortedMap<Integer, TrackerItemHistoryEntryDto>>> itemFieldHistory = null;

	/**
	 * The DAO to look up association artifacts
	 */
	private static final ArtifactDao artifactDao = ArtifactDaoImpl.getInstance();

	/**
	 * Entity read/write cache
	 */
	protected EntityCache entityCache;

	/**
	 * Check the choices of an item
	 * @param item the current item
	 * @param prev the previous revision of the same item
	 */
	public void checkItemChoiceLists(TrackerItemDto item, TrackerItemDto prev) {
		if (item == null || item.getTracker() == null || item.getTracker().getId() == null) return;

		TrackerLayoutDto layout = getBasicLayout(item.getTracker().getId());

		// first set singular choices
		if (item.getStatus() != null) item.setStatus(getFieldChoiceOption(item.getTracker(),
																		STATUS_LABEL_ID,
																		item.getStatus().getId()));
		if (item.getNamedPriority() != null) item.setNamedPriority(getFieldChoiceOption(item.getTracker(),
																		PRIORITY_LABEL_ID,
																		item.getNamedPriority().getId()));

		// The previous revision is used only when it is the same item by ID; otherwise hidden old
		// values must not be merged in.
		if (prev == null || !IdentifiableDto.equals(item, prev)) prev = null;

		if (item.getReleaseMethod() != null) {
			item.setReleaseMethod(getFieldChoiceOption(item.getTracker(), RELEASE_METHOD_LABEL_ID, item.getReleaseMethod().getId()));
		}

		// Attachment permission checks are turned off in the entity cache while choices are
		// resolved, and the old options are restored in the finally block, even on failure.
		EnumSet<EntityCache.Option> options = entityCache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.DontCheckIssueAttachmentPermissions), true);
		try {
			// ..and do the multiples...
			item.setAssignedTo(checkItemChoices(item, layout, NamedDto.class,
											item.getAssignedTo(),
											prev, prev != null ? prev.getAssignedTo() : null,
											ASSIGNED_TO_LABEL_ID));
            item.setSupervisors(checkItemChoices(item, layout, NamedDto.class,
                                            item.getSupervisors(),
                                            prev, (prev != null ? prev.getSupervisors() : null),
                                            SUPERVISOR_LABEL_ID));
			item.setMilestones(checkItemChoices(item, layout, NamedDto.class,
											item.getMilestones(),
											prev, prev != null ? prev.getMilestones() : null,
											MILESTONES_LABEL_ID));
			item.setPlatforms(checkItemChoices(item, layout, NamedDto.class,
											item.getPlatforms(),
											prev, prev != null ? prev.getPlatforms() : null,
											PLATFORM_LABEL_ID));
			item.setSubjects(checkItemChoices(item, layout, NamedDto.class,
											item.getSubjects(),
											prev, prev != null ? prev.getSubjects() : null,
											SUBJECT_LABEL_ID));
			item.setTeams(checkItemChoices(item, layout, NamedDto.class,
											item.getTeams(),
											prev, prev != null ? prev.getTeams() : null,
											TEAM_LABEL_ID));
			item.setCategories(checkItemChoices(item, layout, NamedDto.class,
											item.getCategories(),
											prev, prev != null ? prev.getCategories() : null,
											CATEGORY_LABEL_ID));
			item.setResolutions(checkItemChoices(item, layout, NamedDto.class,
											item.getResolutions(),
											prev, prev != null ? prev.getResolutions() : null,
											RESOLUTION_LABEL_ID));
			item.setSeverities(checkItemChoices(item, layout, NamedDto.class,
											item.getSeverities(),
											prev, prev != null ? prev.getSeverities() : null,
											SEVERITY_LABEL_ID));
			item.setVersions(checkItemChoices(item, layout, NamedDto.class,
											item.getVersions(),
											prev, prev != null ? prev.getVersions() : null,
											VERSION_LABEL_ID));
			item.setAttachments(checkItemChoices(item, layout, ArtifactDto.class,
											item.getAttachments(),
											prev, prev != null ? prev.getAttachments() : null,
											ATTACHMENTS_LABEL_ID));

			// The branch fields hold one reference each, so they are wrapped in single-element
			// lists to reuse the list check. A null or empty result leaves the existing value in
			// place.
			List<? extends TrackerItemReferenceWrapperDto> branchResult = checkItemChoices(item, layout, TrackerItemReferenceWrapperDto.class,
					Collections.singletonList(item.getBranchOriginalItem()),
					prev, prev != null ? Collections.singletonList(prev.getBranchOriginalItem()) : null,
					BRANCH_ORIGINAL_ITEM_LABEL_ID);

			if (branchResult != null && !branchResult.isEmpty()) {
				item.setBranchOriginalItem(branchResult.get(0));
			}

			branchResult = checkItemChoices(item, layout, TrackerItemReferenceWrapperDto.class,
					Collections.singletonList(item.getBranchMasterItem()),
					prev, prev != null ? Collections.singletonList(prev.getBranchMasterItem()) : null,
					BRANCH_MASTER_ITEM_LABEL_ID);

			if (branchResult != null && !branchResult.isEmpty()) {
				item.setBranchMasterItem(branchResult.get(0));
			}

			item.setBranchMergeChain(checkItemChoices(item, layout, NamedDto.class,
					item.getBranchMergeChain(),
					prev, prev != null ? prev.getBranchMergeChain() : null,
					BRANCH_MERGE_CHAIN_LABEL_ID));

			item.setMergeInformation(checkItemChoices(item, layout, NamedDto.class,
					item.getMergeInformation(),
					prev, prev != null ? prev.getMergeInformation() : null,
					MERGE_INFORMATION_LABEL_ID));

			Map<Integer, List<? extends NamedDto>> choiceLists = item.getChoiceLists();
			if (choiceLists != null && choiceLists.size() > 0) {
				for (Iterator<Map.Entry<Integer, List<? extends NamedDto>>>  it = choiceLists.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Integer, List<? extends NamedDto>> entry = it.next();
					Integer index = entry.getKey();
					List<? extends NamedDto> choices = entry.getValue();
					try {
						if (index != null && choices != null) {
							int typeId = TrackerLayoutLabelDto.getChoiceFieldId(index);
							// An index that maps to no choice field gives -1; such entries are
							// removed rather than checked.
							if (typeId == -1) { it.remove(); continue; }
							List<? extends NamedDto> checked = checkItemChoices(item, layout, NamedDto.class,
																		choices,
																		prev, prev != null ? prev.getChoiceList(index) : null,
																		typeId);
							// An empty checked list removes the field from the map instead of
							// storing it.
							if (checked == null || checked.isEmpty()) it.remove();
							else entry.setValue(checked);
						} else {
							it.remove();
						}
					} catch (Throwable t) {
						// skip this entry
					}
				}
			}
			// Fields set only in the previous revision go through the check with no new values, so
			// hidden old values are carried over; fields the user could see are not.
			if (prev != null && (choiceLists = prev.getChoiceLists()) != null && choiceLists.size() > 0) {
				for (Map.Entry<Integer, List<? extends NamedDto>> entry : choiceLists.entrySet()) {
					Integer index = entry.getKey();
					if (index != null && item.getChoiceList(index) == null) {
						int fieldId = TrackerLayoutLabelDto.getChoiceFieldId(index);
						if (fieldId == -1) continue;
						item.setChoiceList(index, checkItemChoices(item, layout, NamedDto.class,
																null,
																prev, entry.getValue(),
																fieldId));
					}
				}
			}

			// The references are copied into a sorted map, so entries can be removed while
			// iterating without changing the item's own map, and fields are written back in index
			// order.
			Map<Integer, List<TrackerItemReferenceWrapperDto>> customFieldReferences  = new TreeMap<>(item.getCustomFieldReferences());
			if (customFieldReferences != null && customFieldReferences.size() > 0) {
				for (Iterator<Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>>>  it = customFieldReferences.entrySet().iterator(); it.hasNext();) {
					Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry = it.next();
					Integer index = entry.getKey();
					List<? extends NamedDto> choices = entry.getValue();
					try {
						if (index != null && choices != null) {
							int typeId = TrackerLayoutLabelDto.getCustomFieldId(index);
							if (typeId == -1) { it.remove(); continue; }
							List<? extends NamedDto> checked = checkItemChoices(item, layout, NamedDto.class,
																		choices,
																		prev, prev != null ? prev.getCustomFieldReference(index) : null,
																		typeId);
							if (checked == null || checked.isEmpty()) it.remove();
							else entry.setValue((List<TrackerItemReferenceWrapperDto>) checked);
						} else {
							it.remove();
						}
					} catch (Throwable t) {
						// skip this entry
					}
				}
			}

			// Only the surviving entries are written back; entries removed above are left
			// unchanged on the item.
			for (Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry : customFieldReferences .entrySet()) {
					item.setCustomFieldReference(entry.getKey(), entry.getValue());
			}

			if (prev != null && (customFieldReferences  = prev.getCustomFieldReferences()) != null && customFieldReferences .size() > 0) {
				for (Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> entry : customFieldReferences .entrySet()) {
					Integer index = entry.getKey();
					if (index != null && item.getCustomFieldReference(index) == null) {
						int fieldId = TrackerLayoutLabelDto.getCustomFieldId(index);
						if (fieldId == -1) continue;
						item.setCustomFieldReference(index, checkItemChoices(item, layout, NamedDto.class,
																null,
																prev, entry.getValue(),
																fieldId));
					}
				}
			}
		} finally {
			entityCache.setOptions(EntityCache.ARTIFACT_TYPE, options, false);
		}

		// Flags are set last, because they depend on the choice values resolved above.
		TrackerItemFlagHandler.setFlags(item);
	}

	/**
	 * Check an itemly linked choice list
	 * @param item the current item
	 * @param layout the layout of the tracker the current item belongs to
	 * @param values the list of choice options to be checked
	 * @param prev the previous revision of the same item
	 * @param oldvals the previous list of choice options to be checked
	 * @param fieldId the ID of the choice list field
	 * @return the checked list
	 */
	protected  <T extends NamedDto> List<? extends T> checkItemChoices(TrackerItemDto item, TrackerLayoutDto layout,
																Class<T> valueClass,
																List<? extends T> values,
																TrackerItemDto prev, List<? extends T> oldvals,
																Integer fieldId) {
		// A copy is made so removals and replacements never touch the caller's list; null or empty
		// input starts as a null result, not an empty list.
		List<T> result = values != null && values.size() > 0 ? new ArrayList<T>(values) : null;
		if (result != null && result.size() > 0) {
			for (ListIterator<T> it = result .listIterator(); it.hasNext();) {
				T dto = it.next();
				if (dto == null || dto.getId() == null) {
					// Attachments may be new ArtifactDto objects not yet stored, so they are kept
					// without an ID; any other null entry or entry without an ID is dropped.
					if(ATTACHMENTS_LABEL_ID.equals(fieldId) && (dto instanceof ArtifactDto)){
						// NOTE: we support ArtifactDto without ID
						continue;
					}
					it.remove();
					continue;
				}
				NamedDto resolved = null;
				if (dto instanceof ReferableDto) {
					resolved = resolveItemFieldValue(item, fieldId, GroupTypeClassUtils.objectToGroupType(dto), dto.getId());
					if (resolved instanceof TrackerItemDto) {
						TrackerItemReferenceWrapperDto wrapper  = new TrackerItemReferenceWrapperDto((TrackerItemDto) resolved);

						// The reference flags are read from the incoming wrapper before its
						// reference data is moved to the new wrapper, so they can be restored
						// after the association artifact is attached.
						boolean propagateSuspects  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isPropagatingSuspects();
						boolean reverseSuspect  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isReverse();
						boolean bidirectionalSuspect  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isBiDirectReference();
						boolean biDirectIncomingSuspected  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isBiDirectIncomingSuspected();
						boolean biDirectOutgoingSuspected  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isBiDirectOutgoingSuspected();
						boolean suspect  = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isSuspected();
						boolean propagateDependencies = ((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto().isPropagatingDependencies();

						wrapper.setReferenceDataDto(((TrackerItemReferenceWrapperDto) dto).getReferenceDataDto());
						wrapper.getReferenceDataDto().setReferrerItemId(item.getId());
						Integer associationId = wrapper.getReferenceDataDto().getAssocId();

						if (associationId != null) {
							ArtifactDto artifact = artifactDao.findById(getUser(), associationId);

							if (artifact != null) {

								// A read-only artifact is cloned before it is attached to the
								// reference data, which is then changed on the item.
								if(artifact instanceof ReadOnlyArtifactDto){
									artifact = artifact.clone();
								}

								wrapper.getReferenceDataDto().setAssociactionArtifact(artifact);

								wrapper.getReferenceDataDto().setPropagatingSuspects(propagateSuspects);
								wrapper.getReferenceDataDto().setReverse(reverseSuspect);
								wrapper.getReferenceDataDto().setBiDirectReference(bidirectionalSuspect);
								wrapper.getReferenceDataDto().setBiDirectOutgoingSuspected(biDirectOutgoingSuspected);
								wrapper.getReferenceDataDto().setBiDirectIncomingSuspected(biDirectIncomingSuspected);
								wrapper.getReferenceDataDto().setSuspected(suspect);
								wrapper.getReferenceDataDto().setPropagatingDependencies(propagateDependencies);

							}
						}

						// A read-only resolved item yields a read-only wrapper, so the reference
						// stays as protected as the item it points to.
						if (resolved instanceof ReadOnlyDto) {
							wrapper = new ReadOnlyTrackerItemReferenceWrapperDto(wrapper);
						}

						resolved = wrapper;
					}
				} else {
					resolved = resolveItemFieldValue(item, fieldId, null, dto.getId());
				}


				// Any resolved value that is not of the requested class, including null when the
				// value cannot be resolved, is removed from the result.
				if (valueClass.isInstance(resolved)) it.set(valueClass.cast(resolved));
				else it.remove();
			}
		}

		UserDto user = getUser();
		// Old values the current user cannot see in the entity cache are carried over from the
		// previous revision, so an edit by this user does not drop them. This runs only when a
		// user is present.
		if (prev != null && oldvals != null && oldvals.size() > 0 && user != null) {
			for (T dto : oldvals) {
				// Values already in the result are skipped, so a carried-over value is never added
				// twice.
				if (dto instanceof ReferableDto && (result == null || !result.contains(dto))) {
					NamedDto check = entityCache.get(dto);
					// For attachments, the permission check against the previous revision decides;
					// a null result means the value is hidden and is kept.
					if (check instanceof ArtifactDto) check = checkAttachmentPermissions(user, prev, (ArtifactDto) check);
					if (check == null) {
						if (result == null) result = new ArrayList<T>(oldvals.size());
						result.add(dto);
					}
				}
			}
		}

		int fieldIndex = TrackerLayoutLabelDto.getChoiceFieldIndex(fieldId);
		if (result != null && !result.isEmpty()) {
			// Only the issue order choice field keeps its given order; every other non-empty
			// result is sorted by name, ignoring case.
			if(!CHOICE_FIELD_INDEXES_THAT_MUST_RETAIN_ORDERING.contains(fieldIndex)){
				return DtoComparator.IgnoreCase.sort(result);
			} else {
				//IMPORTANT: do not resort these fields !
				return result;
			}
		}

		// An empty result becomes null, so callers can remove the field instead of storing an
		// empty list.
		return null;
	}

	/**
	 * Resolve the list of qualifiers for a list of reference field labels
	 * @param fields a collection of reference field labels
	 */
	public List<TrackerLayoutLabelDto> resolveReferenceFieldQualifiers(Collection<? extends TrackerLayoutLabelDto> fields) {
		// Null or empty input gives an immutable empty list; otherwise the result keeps the order
		// of the input with null fields left out.
		List<TrackerLayoutLabelDto> result = Collections.emptyList();
		if (fields != null && fields.size() > 0) {
			List<ReferenceDto<?>> domains = new ArrayList<ReferenceDto<?>>();
			result = new ArrayList<TrackerLayoutLabelDto>(fields.size());
			for (TrackerLayoutLabelDto field : fields) {
				if (field == null) continue;
				Collection<? extends ReferenceFilterDto> refFilters = field.getReferenceFilters();
				if (refFilters != null && refFilters.size() > 0) {
					List<ReferenceFilterDto> resolved = new ArrayList<ReferenceFilterDto>(refFilters.size());
					boolean link = false;
					for (ReferenceFilterDto referenceFilter : refFilters) {
						if (referenceFilter == null) continue;
						ReferenceDto<?> domain = referenceFilter.getReference();
						if (domain != null && EntityCache.TRACKER_TYPE.equals(domain.getTypeId()) && domain.getId() != null) {
							// Only tracker references whose tracker is not yet loaded are
							// gathered, so they can be resolved together in one call at the end.
							if (!(domain.getDto() instanceof TrackerDto)) {
								// A read-only reference is cloned, together with its filter if
								// that is read-only, before the filter is pointed at the clone.
								if (domain instanceof ReadOnlyDto) {
									domain = (ReferenceDto) domain.clone();
									if (referenceFilter instanceof ReadOnlyDto)
										referenceFilter = referenceFilter.clone();
									referenceFilter.setReference(domain);
								}
								domains.add(domain);
								link = true;
							}
						}
						resolved.add(referenceFilter);
					}
					// A field with unloaded tracker domains is wrapped in a linked label that
					// carries the rewritten filters; other fields are returned unchanged.
					if (link) {
						TrackerLayoutLabelDto proxy = new TrackerLayoutLabelDto();
						proxy.setReferenceFilters(resolved);
						field = new LinkedLayoutLabelDto(proxy, field);
					} else
						resolved.clear();
				}
				result.add(field);
			}
			// The gathered domains are resolved once for all fields, filling in the references
			// already placed in the filters above.
			if (domains.size() > 0) entityCache.resolve(domains, false);
		}
		return result;
	}

	/**
	 * Delete cached values of a given tracker
	 * @param trackerId the ID of the tracker to be deleted from the cache; null is ignored
	 */
	@Override
	public void delete(Integer trackerId) {
		if (trackerId != null) {
			if (choiceCache != null) choiceCache.remove(trackerId);
			if (layoutCache != null) layoutCache.remove(trackerId);
			if(transitionLayoutCache != null) transitionLayoutCache.remove(trackerId);
			// Staff entries are not keyed by tracker here, so the whole staff cache is cleared
			// whenever any tracker is deleted.
			if (itemStaffCache != null) itemStaffCache.clear();
		}
	}

	/**
	 * Delete cached values of a given set of trackers
	 * @param trackerIds the ID of the trackers to be deleted from the cache; null or empty is ignored
	 */
	@Override
	public void delete(Collection<Integer> trackerIds) {
		if (trackerIds != null && trackerIds.size() > 0) {
			for (Integer trackerId : trackerIds)
				delete(trackerId);
		}
	}

	/**
	 * Clear the tracker layout and choice cache.
	 */
	@Override
	public void clearCache() {
		// Only the layout and choice caches are cleared; staff, revision, history and baseline
		// caches stay until clear() is called.
		if (choiceCache != null) choiceCache.clear();
		if (layoutCache != null) layoutCache.clear();
		if (transitionLayoutCache != null) transitionLayoutCache.clear();
	}

	public void clear() {
		clearCache();
		if (itemStaffCache != null) itemStaffCache.clear();
		if (itemRevisions != null) itemRevisions.clear();
		if (itemFieldHistory != null) itemFieldHistory.clear();
		if (baselineItemCache != null) baselineItemCache.clear();
	}

	/**
	 * Setting the caches to null after clearing them means every later use must handle null
	 * caches, as the null checks in this class do.
	 */
	public void close() {
		clear();
		choiceCache = null;
		layoutCache = null;
		itemRevisions = null;
		itemStaffCache = null;
		itemFieldHistory = null;
		baselineItemCache = null;
		transitionLayoutCache = null;
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}

	/**
	 * Read and write permission checks on tracker items for a given user.
	 */
	public static interface Extension {

		/**
		 * Check the read permission on an entity by the user
		 * @param item the tracker item to be checked
		 * @param user the user to be checked for read permission
		 * @return true if the user has read permission
		 */
		boolean isReadable(TrackerItemDto item, UserDto user);

		/**
		 * Check the write permission on an entity by the user
		 * @param item the tracker item to be checked
		 * @param user the user to be checked for write permission
		 * @return true if the user has write permission
		 */
		boolean isWritable(TrackerItemDto item, UserDto user);
	}
}
