package com.oblavel.codebeamer.manager;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.manager.util.ArtifactConfiguration;
import com.oblavel.codebeamer.manager.util.TrackerItemConfiguration;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.ReferenceReplacements;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldCriterion;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.utils.RegexpUtils;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Tracker item manager
 */
@WorkflowAction(value = "selfUpdates", iconUrl = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener,
		ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	protected ProjectManager projectManager;

	protected ArtifactManager artifactManager;

	protected TrackerManager trackerManager;

	protected TrackerViewManager trackerViewManager;

	protected TrackerItemDaoImpl trackerItemDao;

	protected AssociationDaoImpl associationDao;

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	/**
	 * Returns an {@link TrackerLayoutDto} filtered by default.
	 *
	 * @param user
	 *            current user, who requests the field.
	 * @param item
	 *            tracker item to get the current layout for.
	 * @param onlyVisible
	 *            non-null to filter the fields by visibility ({@link Boolean#TRUE} for only visible fields),
	 *            null to return all fields.
	 *
	 * @return filtered layout.
	 */
	public TrackerLayoutDto getLayout(UserDto user, TrackerItemDto item, Boolean onlyVisible) {
		return getLayout(user, item, null, onlyVisible);
	}

	public TrackerLayoutDto getLayout(UserDto user, TrackerItemDto item,
			WorkflowTransitionDto transition, Boolean onlyVisible) {
		TrackerLayoutDto layout = null;
		// If the item has no tracker or no tracker id, null is returned instead of a layout.
		if (item != null && item.getTracker() != null && item.getTracker().getId() != null) {
			TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
			if (transition != null) {
				// A transition takes precedence, and its layout is built from the tracker id
				// rather than from the item.
				layout = resolver.getTransitionLayout(item.getTracker().getId(), transition);
			} else {
				layout = resolver.getItemLayout(item);
			}
			if (onlyVisible != null) {
				// A TRUE value selects filter mode 1 and FALSE selects mode 3; null skips
				// filtering and returns the full layout.
				layout = resolver.filterFields(layout, item, onlyVisible.booleanValue() ? 1 : 3);
			}
		}
		return layout;
	}

	public List<TrackerItemDto> findAll(UserDto user) {
		return findAll(user, 0);
	}

	public List<TrackerItemDto> findAll(UserDto user, int filter) {
		return trackerItemDao.findByUser(user, TrackerItemDao.DEFAULT_MEMBER_FIELDS, user, false, null, null, Boolean.FALSE, null, null, filter);
	}

	public TrackerItemDto findById(UserDto user, Integer itemId) {
		return trackerItemDao.findById(user, itemId);
	}

	public List<TrackerItemDto> findById(UserDto user, Collection<?> itemIds) {
		return trackerItemDao.findById(user, itemIds);
	}

	/**
	 * @param user
	 * @param itemIds
	 * @param onlyCoreData
	 * @return all tracker items for the given item IDs.
	 * If onlyCoreData is set, then only the permission references of the returned items are resolved,
	 * otherwise everything will be loaded.
	 */
	public List<TrackerItemDto> findById(UserDto user, Collection<?> itemIds, boolean onlyCoreData) {
		if (onlyCoreData) {
			// The core-data path resolves only permission references, a cheaper load than the full
			// findById below.
			return trackerItemDao.findById(user, itemIds, false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		}
		return findById(user, itemIds);
	}

	public List<TrackerItemDto> findByTracker(UserDto user, Collection<?> trackerIds, Set<TrackerItemDto.Flag> flags) {
		return trackerItemDao.findByTrackers(user, trackerIds, flags);
	}

	/**
	 * Returns all tracker items for the given trackerIds
	 */
	public List<TrackerItemDto> findByTracker(UserDto user, Collection<?> trackerIds, Set<TrackerItemDto.Flag> flags,
			Criteria criteria) {
		return trackerItemDao.findByTrackers(user, trackerIds, flags, 0, criteria, true, true,
				TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
	}

	/**
	 * Returns all removed items from the given project.
	 *
	 * @param user
	 *            who is requesting the items
	 * @param projectId
	 *            project id to get all removed items for
	 * @return the list of removed items for the given project
	 */
	public List<TrackerItemDto> findAllRemoved(UserDto user, Integer projectId) {
		ProjectDto project = projectManager.findById(user, projectId);

		// An unknown project id is treated as having no trackers, which gives an empty result.
		return findAllRemoved(user, project != null ? trackerManager.findByProject(user, project) : Collections.<TrackerDto> emptyList());
	}

	/**
	 * Returns all removed items for the given trackers.
	 *
	 * @param user
	 *            who is requesting the items
	 * @param trackers
	 *            the list of trackers to return removed items
	 * @return the list of removed items
	 */
	public List<TrackerItemDto> findAllRemoved(UserDto user, Collection<?> trackers) {
		List<TrackerItemDto> result = Collections.emptyList();

		Set<Integer> trackerIds = PersistenceUtils.grabIdSet(trackers);
		// Without any tracker ids no query is run and an immutable empty list is returned.
		if (trackerIds != null && trackerIds.size() > 0) {
			Criteria criteria = new Criteria(Restrictions.in("TASK.type_id", trackerIds),
					TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Deleted, true));
			result = trackerItemDao.findByCriteria(user, criteria, EnumSet.noneOf(TrackerItemDto.Flag.class));
		}

		return result;
	}

	/**
	 * Returns all removed items from the given project.
	 *
	 * @param user
	 *            who is requesting the items
	 * @param projectId
	 *            project id to get all removed items for
	 * @param searchPattern
	 *            the search pattern for the summary field of the returned issues
	 * @param page
	 *            to paginate the response
	 * @return the list of removed items for the given project
	 */
	public PaginatedDtoList<TrackerItemDto> findRemoved(UserDto user, Integer projectId, String searchPattern,
			PaginatedDtoList<?> page) {
		ProjectDto project = projectManager.findById(user, projectId);

		// As with findAllRemoved, a missing project yields the empty default page.
		return findRemoved(user, project != null ? trackerManager.findByProject(user, project) :
				Collections.<TrackerDto> emptyList(), searchPattern, page);
	}

	/**
	 * Returns all removed items for the given trackers.
	 *
	 * @param user
	 *            who is requesting the items
	 * @param trackers
	 *            the list of trackers to return removed items
	 * @param searchPattern
	 *            the search pattern for the summary field of the returned issues
	 * @param page
	 *            to paginate the response
	 * @return the list of removed items
	 */
	public PaginatedDtoList<TrackerItemDto> findRemoved(UserDto user, Collection<?> trackers, String searchPattern,
			PaginatedDtoList<?> page) {
		// This empty page is returned when no tracker ids are found, and also serves as the paging
		// source below when no page is passed: page 1, 25 per page.
		PaginatedDtoList<TrackerItemDto> result = new PaginatedDtoList<TrackerItemDto>(page != null ? page.getPageNumber() : 1,
				page != null ? page.getObjectsPerPage() : 25, Collections.<TrackerItemDto>emptyList(), 0);

		Set<Integer> trackerIds = PersistenceUtils.grabIdSet(trackers);
		if (trackerIds != null && trackerIds.size() > 0) {
			Criteria criteria = new Criteria(TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Deleted, true));
			// Trimming first means a pattern of only whitespace adds no summary restriction at
			// all, so every deleted item of the trackers is returned.
			if ((searchPattern = StringUtils.trimToNull(searchPattern)) != null) {
				// The literal underscore and percent are escaped before the wildcard step, so user
				// text like "50%" matches only a literal percent and never acts as a SQL wildcard.
				searchPattern = searchPattern.replaceAll("_", "\\\\_").replaceAll("%", "\\\\%");
				// Text without '*' or '?' takes the case-insensitive ilike branch; a pattern with
				// either wildcard takes the like branch with the wildcards translated.
				if (StringUtils.containsNone(searchPattern, "*?")) {
					criteria.add(Restrictions.ilike("TASK.summary", searchPattern, 1));
				} else {
					// This runs only after the escaping above, so the underscores and percents it
					// produces stay live wildcards: "fix*" becomes "fix%", "a?c" becomes "a_c".
					searchPattern = searchPattern.replaceAll("\\*", "%").replaceAll("\\?", "_");
					criteria.add(Restrictions.like("TASK.summary", searchPattern, 3));
				}
			}

		    criteria = trackerItemDao.getOrderBy(page, criteria);

			if (page == null) {
				page = result;
			}
			// Page numbers are 1-based here while the DAO takes a 0-based page index, so page 1 is
			// passed as 0.
			result = trackerItemDao.findByCriteria(user, trackerIds, criteria, EnumSet.noneOf(TrackerItemDto.Flag.class), (page.getPageNumber() - 1), page.getObjectsPerPage());
			result.setSearchId(page.getSearchId());
			// An empty sort criterion falls back to "id", and a missing direction falls back to
			// descending.
			result.setSortCriterion(StringUtils.defaultIfEmpty(page.getSortCriterion(), "id"));
			result.setSortDirection(page.getSortDirection() != null ? page.getSortDirection() : SortOrderEnum.DESCENDING);
		}

		return result;
	}

	/**
	 * Returns children tracker items with the given flag for the given parent tracker item in the given tracker
	 */
	public Enumeration<TrackerItemDto> getItems(UserDto user, TrackerDto tracker, TrackerItemDto parent, Set<TrackerItemDto.Flag> flags) {
		Criteria criteria = new Criteria();

		// A parent without an id is treated like no parent, so the top-level items are returned.
		if (parent != null && parent.getId() != null) {
			criteria.add(Restrictions.eq("TASK.parent_id", parent.getId()));
		} else {
			criteria.add(Restrictions.isNull("TASK.parent_id"));
		}
		criteria.addOrder(new Order("TASK.id", true));

		return new TrackerItemEnumeration(user, tracker, criteria, flags);
	}

	/**
	 * Returns all tracker items with the given flag for the given tracker and filter
	 */
	public Enumeration<TrackerItemDto> getFilteredItems(UserDto user, TrackerDto tracker, TrackerViewDto filter, Set<TrackerItemDto.Flag> flags) {
		Criteria criteria = new Criteria();

		if (filter != null && filter.getId() != null) {
			if (filter.getId() > 0) {
				TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId());
				trackerViewManager.getTrackerViewCriteria(user, filter, layout, criteria);
				trackerViewManager.getTrackerViewOrderBy(filter, layout, criteria);
			} else {
				// A non-positive view id selects a predefined flag option by its absolute value,
				// so -3 and 3 map to the same option.
				TrackerItemFlagsOption flagOption = TrackerItemFlagsOption.FLAGS_BY_ID.get(Math.abs(filter.getId()));
				if (flagOption != null) {
					// the criteria is built from the flag option itself
					criteria = new Criteria();

					if (flagOption.getIncludes() != null && flagOption.getIncludes().size() > 0) {
						criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagOption.getIncludes(), true, flagOption.isAll()));
					}

					Set<TrackerItemDto.Flag> excluded = flagOption.getExcludes();
					if (excluded != null && excluded.size() > 0) {
						// When the caller's flags do not ask for deleted items, Deleted is dropped
						// from the excludes. The set is copied first so the shared option's own
						// exclude set is never changed.
						if (flags != null && !flags.contains(TrackerItemDto.Flag.Deleted)) {
							if (excluded.contains(TrackerItemDto.Flag.Deleted)) {
								excluded = EnumSet.copyOf(excluded);
								excluded.remove(TrackerItemDto.Flag.Deleted);
							}
						}

						// If Deleted was the only exclude, removing it leaves the set empty and no
						// exclude criterion is added.
						if (excluded.size() > 0) {
							criteria.add(TrackerItemRestrictions.getFlagsCriterion(excluded, false, true));
						}
					}
				}
			}
		}

		// Ordering by id is used only when neither the view nor the flag option gave an order, so
		// the enumeration always has a defined order.
		if (!criteria.hasOrderBy()) {
			criteria.addOrder(new Order("TASK.id", true));
		}

		return new TrackerItemEnumeration(user, tracker, criteria, flags);
	}

	public void createOrUpdate(HttpServletRequest request, UserDto user, final TransactionStatus transaction,
			TrackerDto tracker, List<TrackerItemDto> items,
			List<TrackerItemRevisionDto> revisions, List<ArtifactConfiguration> attachments,
			List<AssociationDto<?, ?>> associations,
			Predicate<TrackerItemDto> newItem, Predicate<ArtifactDto> newObject,
			TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter) throws Exception {

		Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap = new HashMap<Integer, Map<ReferenceDto<?>, ReferableDto>>(8);
		boolean resetOwner = false;
		request.setAttribute("transactionIsImport", Boolean.TRUE);

		// Classify/split the associations, but do not create them yet.
		// Create artifacts first, links later.
		final Map<Integer, List<AssociationDto<?, ?>>> assocActions = associationDao.split(associations, newObject);

		// Create the batch
		Map<ReferenceDto<ArtifactDto>, ArtifactDto> artifactRefs = artifactManager.createOrUpdate(transaction, user,
				resetOwner, attachments, null, newObject);

		if (artifactRefs != null && !artifactRefs.isEmpty()) {
			// The tracker itself is registered under its own id as an artifact reference, so
			// references to the tracker resolve during rewriting. The else branch builds an
			// immutable singleton map, so nothing may be added to artifactRefs after this point.
			artifactRefs.put(new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, tracker.getId()), tracker.clone());
		} else {
			artifactRefs = Collections.singletonMap(new ReferenceDto<ArtifactDto>(EntityCache.ARTIFACT_TYPE, tracker.getId()),
					tracker.clone());
		}
		refMap.put(EntityCache.ARTIFACT_TYPE, artifactRefs);

		if (items != null && items.size() > 0) {
			// The replacements read refMap when they are applied, so item references registered by
			// createPreliminarily below are resolved too.
			ReferenceReplacements replacements = ReferenceReplacements.byReferences(refMap);

			Map<ReferenceDto<?>, ReferableDto> trackerItemRefs = new HashMap<ReferenceDto<?>, ReferableDto>(128);
			refMap.put(EntityCache.TRACKER_ITEM_TYPE, trackerItemRefs);

			items = createPreliminarily(transaction, user, tracker, items, newItem,
					deferredItemIdSetter, trackerItemRefs, resetOwner);

			// rewrite custom fields
			for (TrackerItemDto item : items) {
				// Read-only items are skipped, and their custom field values are left unchanged.
				if (item != null && !(item instanceof ReadOnlyDto)) {
					Map<Integer, String> customFields = item.getCustomFields();
					if (customFields != null && customFields.size() > 0) {
						for (Map.Entry<Integer, String> field : customFields.entrySet()) {
							// Reference ids inside custom field text are rewritten in place to the
							// ids that were assigned on creation.
							field.setValue(RegexpUtils.replaceAllRegexpMatches(field.getValue(),
									ReferenceReplacements.REF_ID_PATTERN, replacements));
						}
					}
				}
			}

			setupTrackerItemHistory(transaction, revisions,
					(resetOwner ? replacements : null));
		}

		// Set permissions
		artifactManager.setItemAttachmentPermissions(transaction, user, attachments);

		// Update the links.
		Collection<? extends ArtifactDto> artifacts = (Collection<? extends ArtifactDto>) (Collection) refMap.get(
				EntityCache.ARTIFACT_TYPE).values();
		artifactManager.rewriteInterwikiReferences(request, transaction, user,
			artifacts, true, refMap);

		// Now create the deferred associations.
		for (Map.Entry<Integer, List<AssociationDto<?, ?>>> assocAction : assocActions.entrySet()) {
			associationDao.batch(transaction, assocAction.getKey(),
					assocAction.getValue());
		}

		// reindex the artifacts
		indexer.indexArtifacts();
	}

	/**
	 * Create the tracker items preliminarily.
	 * <p>Also creates the role staff permissions of the created items.</p>
	 *
	 * @param transaction the transaction status
	 * @param user the user who created the items
	 * @param tracker the tracker of the items to create
	 * @param items the items to create
	 * @param newItem the predicate to select the items to create
	 * @param deferredItemIdSetter the deferred ID setter
	 * @param itemRefs the item reference map
	 * @param resetOwner whether to reset the owner of the new items or not.
	 * @return the created items
	 * @throws Exception if something goes wrong during the creation
	 */
	protected List<TrackerItemDto> createPreliminarily(TransactionStatus transaction, UserDto user,
			TrackerDto tracker, Collection<TrackerItemDto> items, Predicate<TrackerItemDto> newItem,
			TrackerItemDaoImpl.DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter,
			Map<ReferenceDto<?>, ReferableDto> itemRefs, boolean resetOwner) throws Exception {

		List<TrackerItemDto> result = trackerItemDao.createPreliminarily(transaction, user, tracker, items,
				newItem, deferredItemIdSetter, itemRefs, resetOwner);

		// Only items that are TrackerItemConfiguration can carry staff. Each role and member pair
		// becomes one access permission in which the member's user id is stored in the field id.
		if (result != null && result.size() > 0) {
			List<TrackerFieldAccessPermissionDto> itemsStaff = new LinkedList<TrackerFieldAccessPermissionDto>();
			for (TrackerItemDto item : result) {
				if (item instanceof TrackerItemConfiguration) {
					TrackerItemConfiguration config = (TrackerItemConfiguration)item;
					Map<RoleDto, List<UserDto>> staff = config.getStaff();
					if (staff != null && staff.size() > 0) {
						for (Map.Entry<RoleDto, List<UserDto>> roleStaff : staff.entrySet()) {
							RoleDto role = roleStaff.getKey();
							List<UserDto> members = roleStaff.getValue();
							if (role != null && role.getId() != null && members != null) {
								for (UserDto member : members) {
									if (member != null && member.getId() != null) {
										// Entries with a null role, a role without an id, a null
										// member list, or a member without an id are skipped.
										AccessPermissionDto roleMember = new AccessPermissionDto(role.getId(), null, 0);
										roleMember.setFieldId(member.getId());
										itemsStaff.add(new TrackerFieldAccessPermissionDto(item.getTracker().getId(), item.getId(), roleMember));
									}
								}
							}
						}
					}
				}
			}

			// The batch size equals the list size, so all staff permissions go out in a single
			// batch, and the same list is then passed to the audit trail.
			batch(transaction, 1, itemsStaff.size(), "createArtifactAccessPermissions", itemsStaff);
			auditTrailSupport.logPermissionCreateOrUpdate(user, itemsStaff);
		}

		return result;
	}

	protected void setupTrackerItemHistory(TransactionStatus transaction, List<TrackerItemRevisionDto> revisions, ReferenceReplacements replacements) {
		if (revisions != null && revisions.size() > 0) {
			final List<ActivityLogEntryDto<TrackerItemDto>> logEntries = new ArrayList<ActivityLogEntryDto<TrackerItemDto>>(revisions.size());
			// The capacity assumes about 8 changes per revision; it is only a sizing hint, not a
			// limit.
			final List<TrackerItemHistoryEntryDto> allChanges = new ArrayList<TrackerItemHistoryEntryDto>(revisions.size() * 8); // 8 changes per revision

			for (TrackerItemRevisionDto revision : revisions) {
				TrackerItemDto item = revision.getDto();
				// An activity log entry is written only for items the DAO chooses to log, but the
				// field changes of every revision are still collected.
				if (trackerItemDao.doLog(item)) {
					ActivityLogEntryDto entry = new ActivityLogEntryDto(revision.getSubmitter(),
							revision.getSubmittedAt(), ActivityLogEntryDto.Type.Modify, item, null);
					entry.setVersion(revision.getVersion());
					logEntries.add(entry);
				}

				List<TrackerItemHistoryEntryDto> changes = revision.getChanges();
				if (changes != null && changes.size() > 0) {
					for (TrackerItemHistoryEntryDto change : changes) {
						if (replacements != null) {
							// we have to replace references inside the messages of the history
							change.setOldValue(RegexpUtils.replaceAllRegexpMatches(change.getOldValue(),
									ReferenceReplacements.REF_ID_PATTERN, replacements));
							change.setNewValue(RegexpUtils.replaceAllRegexpMatches(change.getNewValue(),
									ReferenceReplacements.REF_ID_PATTERN, replacements));
						}
						allChanges.add(change);
					}
				}
			}

			// Revision rows are batched before the field history and log entries, 200 at a time.
			batch(transaction, 1, 200, "createTrackerItemHistory", revisions);
			batch(transaction, 1, 200, "createTrackerItemFieldHistory", allChanges);
			batch(transaction, 1, 200, "createLogEntry", logEntries);

			allChanges.clear();
		}
	}

	public List<TrackerItemDto> findByTrackerAndView(UserDto user, TrackerDto tracker, TrackerViewDto view) {
		TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId());
		Criteria criteria = trackerViewManager.getTrackerViewCriteria(user, view, layout, null);
		TrackerItemFieldComparator orderBy = trackerViewManager.getTrackerViewOrderBy(view, layout, criteria);
		// When the view's order cannot be applied in SQL, the items are sorted in memory
		// afterwards.
		boolean ordered = isSortableBySQL(orderBy);

		List<TrackerItemDto> items = null;
		try {
			// The tracker restriction goes at position 0 so it comes first, ahead of the view's
			// own criteria.
			criteria.add(0, Restrictions.eq("TASK.type_id", tracker.getId()));
			items = trackerItemDao.findByCriteria(user, criteria);
		} catch (Exception ex) {
			// unable to create SQL statement from the given filter criteria
			log.warn("Unable to use criteria: " + criteria, ex);
			// If the view criteria cannot be turned into SQL, the result falls back to the
			// tracker's open items in memory order, and ordering is marked as not done so the
			// in-memory sort is applied.
			items = trackerItemDao.findByTrackers(user, Collections.singletonList(tracker.getId()), TrackerItemDao.ONLY_OPEN);
			ordered = false;
		}

		if (items != null && !ordered) {
			// sort in memory, if not sortable by SQL
			items = TrackerItemFieldComparator.sort(items, orderBy);
		}

		return items;
	}

	public PaginatedDtoList<TrackerItemDto> findByTrackerAndView(UserDto user, TrackerDto tracker, TrackerViewDto view, PaginatedDtoList<?> page) {
		TrackerLayoutDto layout = TrackerItemFieldHandler.getInstance(user).getBasicLayout(tracker.getId());
		Criteria criteria = trackerViewManager.getTrackerViewCriteria(user, view, layout, null);
		TrackerItemFieldComparator orderBy = trackerViewManager.getTrackerViewOrderBy(view, layout, criteria);
		boolean ordered = isSortableBySQL(orderBy);

		List<TrackerItemDto> items = null;
		PaginatedDtoList<TrackerItemDto> result = null;
		try {
			if (ordered) {
				// page is dereferenced here without a null check, so callers must always pass a
				// page.
				result = trackerItemDao.findByCriteria(user, Collections.singletonList(tracker.getId()), criteria, null, (page.getPageNumber() - 1), page.getObjectsPerPage());
			} else {
				criteria.add(0, Restrictions.eq("TASK.type_id", tracker.getId()));
				items = trackerItemDao.findByCriteria(user, criteria);
			}
			// This query runs on the ordered path too, and in the else branch the restriction was
			// already inserted before it.
			criteria.add(0, Restrictions.eq("TASK.type_id", tracker.getId()));
			items = trackerItemDao.findByCriteria(user, criteria);
		} catch (Exception ex) {
			// unable to create SQL statement from the given filter criteria
			log.warn("Unable to use criteria: " + criteria, ex);
			items = trackerItemDao.findByTrackers(user, Collections.singletonList(tracker.getId()), TrackerItemDao.ONLY_OPEN);
			ordered = false;
		}

		if (items != null && !ordered) {
			items = TrackerItemFieldComparator.sort(items, orderBy);
			// After an in-memory sort the page is cut from the full list, and that replaces any
			// SQL-paged result.
			result = PaginatedDtoList.getPage(items, page);
		}

		return result;
	}

	public List<TrackerItemDto> findRelatedIssues(UserDto user, Integer itemId) {
		List<TrackerItemDto> result = Collections.emptyList();

		TrackerItemDto item = trackerItemDao.findById(user, itemId);
		if (item != null) {
			// An unknown or unreadable item id gives an empty list instead of a lookup of related
			// issues.
			result = trackerItemDao.findRelatedIssues(user, itemId, null);
		}

		return result;
	}

	/**
	 * Adds filter criteria to the given {@link Criteria}, which will only select the items, which were modified on or
	 * after the given timestamp. If newerThen is null then given criteria will not be modified.
	 *
	 * @param criteria {@link Criteria} to add filter to.
	 * @param newerThen filter criteria will disjunctively match the items, which have been created or modified on or
	 *                  after this timestamp.
	 */
	public static void addNewerThenCriteria(Criteria criteria, Date newerThen) {
		if (newerThen != null) {
			// The timestamp is formatted in GMT so it can be compared with the stored date field
			// values.
			String value = TrackerLayoutLabelDto.getGMTDateTimeFormat().format(newerThen);
			List<Criterion> createdOrModifiedAfter = new ArrayList<Criterion>(2);
			createdOrModifiedAfter.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(4),
					">=", value));
			createdOrModifiedAfter.add(new TrackerItemFieldCriterion(new TrackerLayoutLabelDto(74),
					">=", value));
			// The two field criteria are added as one disjunction, so an item matches when either
			// field is on or after the timestamp.
			criteria.addDisjunction(createdOrModifiedAfter);
		}
	}
}
