package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dao.TrackerViewDao;
import com.oblavel.codebeamer.persistence.dao.WorkflowTransitionDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.WorkflowTransitionDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerViewDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Criterion;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.Restrictions;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.remoting.util.VersionComparatorByDate;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;

public class TrackerItemManager extends AbstractEntityManagerImpl
		implements PropertyChangeListener, FilterHandler<TrackerItemDto> {
	private static final Logger log = Logger.getLogger(TrackerItemManager.class);

	protected ArtifactDao artifactDao;

	protected TrackerManager trackerManager;

	protected TrackerViewManager trackerViewManager;

	protected TrackerLayoutDao trackerLayoutDao;

	protected TrackerItemDao trackerItemDao;

	protected TrackerViewDao trackerViewDao;

	protected TrackerDao trackerDao;

	protected WorkflowTransitionDao workflowTransitionDao;

	protected TrackerItemHistoryDao trackerItemHistoryDao;

	/**
	 * Keeps the changes of status fields and of the fields the user may read in the given field layout.
	 */
	public static class FieldChangeFilter implements Predicate {
		private TrackerItemFieldHandler resolver;
		private TrackerLayoutDto fields;
		private TrackerItemDto item;

		public FieldChangeFilter(TrackerItemFieldHandler resolver, TrackerLayoutDto fields, TrackerItemDto item) {
			this.resolver = resolver;
			this.fields = fields;
			this.item = item;
		}

		@Override
		public boolean evaluate(Object object) {
			TrackerItemHistoryEntryDto change = (TrackerItemHistoryEntryDto)object;

			// Changes with no field id cannot be checked against the layout, so they are always
			// kept.
			if (change.getField() == null || change.getField().getId() == null) {
				return true;
			}

			// These field ids are kept whatever the layout says. Every other field needs read
			// access (mode 1) in the layout of the status in question.
			switch(change.getField().getId()) {
			case 1:
			case 72:
			case 76:
				return true;

			default:
				return resolver.hasAccess(item, fields, fields.getField(change.getField().getId()), 1);
			}
		}
	}

	/**
	 * Filter the status-changes to retain only the new/old status value the user can see at that point in time.
	 */
	public static class TransitionChangeFilter implements Predicate {
		private FieldChangeFilter oldStatus;
		private FieldChangeFilter newStatus;

		public TransitionChangeFilter(FieldChangeFilter oldStatus, FieldChangeFilter newStatus) {
			this.oldStatus = oldStatus;
			this.newStatus = newStatus;
		}

		@Override
		public boolean evaluate(Object object) {
			TrackerItemHistoryEntryDto change = (TrackerItemHistoryEntryDto)object;

			// Each side is checked with the access rules of its own status. A value the user may
			// not see in that status is cleared, and the change is dropped only when both values
			// are gone.
			if (!oldStatus.evaluate(change)) {
				change.setOldValue(null);
			}

			if (!newStatus.evaluate(change)) {
				change.setNewValue(null);
			}

			// A change whose old and new values are both null counts as invisible and is removed,
			// so a change that was null on both sides to begin with is removed as well.
			return change.getOldValue() != null || change.getNewValue() != null;
		}
	}

	/**
	 * Converts the reference filter to criteria.
	 * Supports only "Tracker" and "Project" type references.
	 *
	 * @param user the actual user
	 * @param filters a collection of referenceFilter objects
	 * @param trackers collects the trackers referenced by the filters, if not null
	 * @return a complex criteria
	 */
	public Criteria getFilterCriteria(UserDto user, Collection<? extends ReferenceFilterDto> filters, Set<TrackerDto> trackers) {
		Criteria result = null;

		if (filters != null && filters.size() > 0) {
			List<Criteria> parts = new ArrayList<Criteria>(filters.size());

			for (ReferenceFilterDto filter : filters) {
				// Restrict filters of the actual entity-type
				if (filter == null ||
					!getEntityTypeId().equals(filter.getTypeId()) ||
					filter.getReference() == null ||
					filter.getReference().getId() == null) {
					continue;
				}

				Criteria criteria = new Criteria();

				if (EntityCache.TRACKER_TYPE.equals(filter.getReference().getTypeId())) {
					TrackerDto tracker = trackerDao.findById(user, filter.getReference().getId());

					if (tracker != null) {
						criteria.add(Restrictions.eq("TASK.type_id", tracker.getId()));

						if (trackers != null) {
							trackers.add(tracker);
						}

						TrackerViewDto view = null;

						if (filter.getFilter() != null) {
							view = trackerViewDao.findByName(null, tracker.getId(), TrackerViewDto.TRACKER_VIEW_TYPE, filter.getFilter().getName());
						}

						if (view != null) {
							TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());

							trackerViewManager.getTrackerViewCriteria(user, view, layout, criteria);
							trackerViewManager.getTrackerViewOrderBy(view, layout, criteria);
						} else {
							// A tracker reference with no named view shows only items that are not
							// Closed.
							criteria.add(TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Closed, false));
						}
					}
				} else if (EntityCache.PROJECT_TYPE.equals(filter.getReference().getTypeId())) {
					// A project reference is limited to that project's trackers matching the
					// filter's name. If no tracker matches, no criteria are added and the filter
					// contributes nothing.
					List<TrackerDto> projTrackers = trackerManager.findTrackers(user, filter.getReference().getId(), filter.getName());

					if (projTrackers != null && projTrackers.size() > 0) {
						criteria.add(Restrictions.in("TASK.type_id", PersistenceUtils.grabIds(projTrackers)));

						if (trackers != null) {
							trackers.addAll(projTrackers);
						}

						criteria.add(TrackerItemRestrictions.getFlagsCriterion(TrackerItemDto.Flag.Closed, false));
					}
				}

				// Filters whose reference could not be resolved add nothing. If none resolve, the
				// result is null.
				if (criteria.hasCriteria()) {
					parts.add(criteria);
				}
			}

			// With several filters, each one's WHERE text is wrapped in parentheses and OR-ed
			// together. Only the first filter that has an ORDER BY supplies the ordering.
			if (parts.size() > 1) {
				List<Criterion> orParts = new ArrayList<Criterion>(parts.size());
				result = new Criteria();

				for (Criteria part : parts) {
					orParts.add(new Criterion("(" + part.getCriteria() + ")"));

					if (!result.hasOrderBy() && part.hasOrderBy()) {
						for (Order order : part.getOrder()) {
							result.addOrder(order);
						}
					}
				}

				result.addDisjunction(orParts);
			} else if (parts.size() == 1) {
				result = parts.get(0);
			}

			// Results are ordered by summary when no view gave an ordering.
			if (result != null && !result.hasOrderBy()) {
				result.addOrder(new Order("TASK.summary", true));
			}
		}

		return result;
	}

	/**
	 * Checks if all trackers are "Version Categories".
	 *
	 * @param trackers list of trackers
	 * @return <b>true</b> if all trackers are <b>Version Category</b>s
	 */
	protected boolean allVersionCategories(Collection<TrackerDto> trackers) {
		// An empty or null collection counts as false, not as true.
		if (trackers != null && trackers.size() > 0) {
			for (TrackerDto tracker : trackers) {
				if (!tracker.isVersionCategory()) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Evaluates the reference filter to tracker-items.
	 *
	 * @param user the actual user
	 * @param filter a referenceFilter object
	 * @return list of tracker-items
	 */
	public List<TrackerItemDto> evaluate(UserDto user, ReferenceFilterDto filter) {
		// A filter of a different entity type gives an empty list without any query.
		return (filter != null && getEntityTypeId().equals(filter.getTypeId()) ?
				evaluate(user, Collections.<ReferenceFilterDto>singletonList(filter)) :
				Collections.<TrackerItemDto>emptyList());
	}

	/**
	 * Evaluates the reference filter to tracker-items.
	 *
	 * @param user the actual user
	 * @param filters a collection of referenceFilter objects
	 * @return list of tracker-items
	 */
	public List<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters) {
		return evaluate(user, filters, null).getList();
	}

	/**
	 * Evaluates the reference filter to tracker-items.
	 *
	 * @param user the actual user
	 * @param filters a collection of referenceFilter objects
	 * @param page a projection of the tracker-items
	 * @return list of tracker-items
	 */
	public PaginatedDtoList<TrackerItemDto> evaluate(UserDto user, Collection<? extends ReferenceFilterDto> filters, PaginatedDtoList<?> page) {
		Set<TrackerDto> trackers = new HashSet<TrackerDto>();
		Criteria criteria = getFilterCriteria(user, filters, trackers);
		List<TrackerItemDto> items = Collections.emptyList();
		PaginatedDtoList<TrackerItemDto> result = null;

		if (trackers.size() > 0 && criteria != null && criteria.hasCriteria()) {
			// Version-category results are never paginated in the database. They are fetched in
			// full and sorted by version date below, so the page is cut out in memory.
			if (page != null && !allVersionCategories(trackers)) {
				if (StringUtils.isNotBlank(page.getSortCriterion())) {
					// Any explicit sort criterion replaces the view ordering with a sort on
					// summary alone. Only the direction comes from the page.
					criteria.getOrder().clear();
					criteria.addOrder(new Order("TASK.summary", !SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
				}

				// The page number is 1-based, but the DAO takes a 0-based page index.
				result = trackerItemDao.findByCriteria(user, PersistenceUtils.grabIds(trackers), criteria, null, page.getPageNumber() - 1, page.getObjectsPerPage());
				result.setSearchId(page.getSearchId());
				result.setSortCriterion(StringUtils.defaultIfEmpty(page.getSortCriterion(), "shortDescription"));
				result.setSortDirection(page.getSortDirection() != null ? page.getSortDirection() : SortOrderEnum.ASCENDING);
			} else {
				items = trackerItemDao.findByCriteria(user, criteria);

				// Sort the items by version date in case all of them are stored in "Version Category" type trackers
				if (items != null && items.size() > 1 && allVersionCategories(trackers)) {
					Collections.sort(items, new VersionComparatorByDate());
				}
			}
		}

		// When no query ran, the result is an empty list wrapped by getPage with the given page,
		// which may be null.
		return (result != null ? result : PaginatedDtoList.getPage(items, page));
	}

	/**
	 * Retrieves all the change history of a tracker-item.
	 *
	 * @param user the auditor user
	 * @param item a tracker-item
	 * @param restoreDtos restores the full dto objects are set when <b>true</b>, only the values (old/new) otherwise
	 * @param ascending whether the versions are sorted in ascending order
	 * @return list of versions
	 */
	public List<TrackerItemRevisionDto> getRevisionHistory(UserDto user, TrackerItemDto item, boolean restoreDtos, boolean ascending) {
		List<TrackerItemRevisionDto> result = null;

		if (item != null && item.getId() != null && item.getTracker() != null) {
			result = getRevisionHistory(user, Collections.singletonList(item), null, restoreDtos, ascending).get(item.getId());
		}

		return (result != null ? result : Collections.<TrackerItemRevisionDto>emptyList());
	}

	/**
	 * Retrieves all the change history of the tracker-item-s.
	 *
	 * @param user the auditor user
	 * @param items a tracker-item collection
	 * @param fields array of fields to retrieve history for
	 * @param restoreDtos restores the full dto objects are set when <b>true</b>, only the values (old/new) otherwise
	 * @param ascending whether the versions are sorted in ascending order
	 * @return list of versions
	 */
	public Map<Integer, List<TrackerItemRevisionDto>> getRevisionHistory(UserDto user, Collection<TrackerItemDto> items, Collection<?> fields, boolean restoreDtos, boolean ascending) {
		Map<Integer, TrackerItemDto> itemMap = PersistenceUtils.createLookupMap(items);
		Map<Integer, List<TrackerItemRevisionDto>> result = trackerItemHistoryDao.getRevisionHistory(user, itemMap, null, fields, restoreDtos, ascending);

		if (result != null && result.size() > 0) {
			// Add the status change information related to the revisions
			TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
			// With no user there is no map of filters, and the access filtering below is skipped
			// entirely.
			Map<Integer, FieldChangeFilter> filters = (user != null ? new HashMap<Integer, FieldChangeFilter>(8) : null);
			Map<Integer, List<WorkflowTransitionDto>> workflow = new HashMap<Integer, List<WorkflowTransitionDto>>();

			for (Map.Entry<Integer, List<TrackerItemRevisionDto>> itemHistory : result.entrySet()) {
				TrackerItemDto item = itemMap.get(itemHistory.getKey());
				List<TrackerItemRevisionDto> revisions = itemHistory.getValue();

				if (item == null || item.getTracker() == null || revisions == null || revisions.size() <= 0) {
					continue;
				}

				TrackerDto tracker = item.getTracker();
				List<WorkflowTransitionDto> transitions = workflow.get(tracker.getId());

				if (transitions == null) {
					// Transitions are loaded once per tracker and shared by every item of that
					// tracker in this call.
					workflow.put(tracker.getId(), transitions = workflowTransitionDao.findByTrackerId(tracker.getId()));
				}

				// Translate status change value-pairs into "workflow transition"-s
				for (TrackerItemRevisionDto revision : revisions) {
					List<TrackerItemHistoryEntryDto> changes = revision.getChanges();

					// Version 1 always counts as the submit: it gets a synthetic "Submit"
					// transition, and its status changes are not turned into an "Edit" transition.
					if (revision.getVersion() == 1) {
						WorkflowTransitionDto submit = new WorkflowTransitionDto();
						submit.setName("Submit");
						revision.setTransition(submit);

						continue;
					}

					if (changes != null && changes.size() > 0) {
						for (TrackerItemHistoryEntryDto change : changes) {
							if (change.getField() != null && TrackerItemFieldHandler.STATUS_LABEL_ID.equals(change.getField().getId())) {
								WorkflowTransitionDto transition = new WorkflowTransitionDto();
								transition.setName("Edit");
								transition.setFromStatus((NamedDto)fieldHandler.decodeFieldValue(change.getField(), change.getOldValue()));
								transition.setToStatus((NamedDto)fieldHandler.decodeFieldValue(change.getField(), change.getNewValue()));

								// When the decoded from/to pair matches a transition defined in
								// the tracker's workflow, that one replaces the synthetic "Edit"
								// transition, so its real name and settings show up.
								WorkflowTransitionDto defined = WorkflowTransitionDaoImpl.findTransitionByAK(transitions, transition);

								if (defined != null) {
									transition = defined;
								}

								// When one revision holds several status-field changes, only the
								// last one stays as the revision's transition.
								revision.setTransition(transition);
							}
						}
					}
				}

				if (user != null) {
					for (TrackerItemRevisionDto revision : revisions) {
						List<TrackerItemHistoryEntryDto> changes = revision.getChanges();

						if (changes != null && changes.size() > 0) {
							// Items that are not config items and whose tracker has no workflow
							// are filtered with the status-less layout.
							if (!item.isConfigItem() && !item.getTracker().isUsingWorkflow()) {
								CollectionUtils.filter(changes, getFilter(item, (NamedDto)null, filters, fieldHandler));
							} else {
								WorkflowTransitionDto transition = revision.getTransition();

								// Filter the changes with the actual user's privileges having the "From"- and "To"-status
								if (transition != null) {
									CollectionUtils.filter(changes, new TransitionChangeFilter(
											getFilter(item, transition.getFromStatus(), filters, fieldHandler),
											getFilter(item, transition.getToStatus(), filters, fieldHandler)));
								} else {
									// The revision has no transition; filter with the status at that version
									NamedDto status = getStatusAt(item, revision.getVersion(), revisions, ascending);
									CollectionUtils.filter(changes, getFilter(item, status, filters, fieldHandler));
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * One filter is cached per status id, with null standing for "no status". The map covers every
	 * item in a single call, so the cache is only correct when a status id maps to the same layout
	 * for all of those items. Callers must pass a non-null map, which getRevisionHistory does only
	 * when a user is given.
	 */
	private FieldChangeFilter getFilter(TrackerItemDto item, NamedDto status, Map<Integer, FieldChangeFilter> filters, TrackerItemFieldHandler fieldHandler) {
		Integer statusId = (status != null ? status.getId() : null);
		FieldChangeFilter filter = filters.get(statusId);

		if (filter == null) {
			filters.put(statusId, filter = new FieldChangeFilter(fieldHandler, fieldHandler.getStatusLayout(
					item.getTracker().getId(), statusId), item));
		}

		return filter;
	}

	/**
	 * Retrieves the status of the tracker-item at the given version.
	 *
	 * @param trackerItem a tracker-item
	 * @param version the version-index
	 * @param revisions list of revisions
	 * @param ascending set equal to true in case the history is ordered by ascending versions, false otherwise
	 * @return the status at that version
	 */
	protected NamedDto getStatusAt(TrackerItemDto trackerItem, Integer version, List<? extends TrackerItemRevisionDto> revisions, boolean ascending) {
		NamedDto status = (trackerItem != null ? trackerItem.getStatus() : null);

		if (version != null && revisions != null && revisions.size() > 0) {
			for (TrackerItemRevisionDto revision : revisions) {
				if (revision == null || revision.getTransition() == null) {
					continue;
				}

				// With ascending order, the first later revision that has a transition gives its
				// "from" status, which is the status at the requested version. With descending
				// order, the first revision at or before the version gives its "to" status. When
				// no revision decides, the last value seen is returned, or the item's current
				// status when there are no transitions.
				if (IdentifiableDto.compareInteger(revision.getVersion(), version) > 0) {
					status = revision.getTransition().getFromStatus();

					if (ascending) {
						return status;
					}
				} else {
					status = revision.getTransition().getToStatus();

					if (!ascending) {
						return status;
					}
				}
			}

			return status;
		}

		return status;
	}

	/**
	 * Retrieves all the status changes of a tracker-item.
	 * The status changes are sorted in ascending order.
	 *
	 * @param user the auditor user
	 * @param itemId the tracker-item ID
	 * @param restoreDtos restores the full dto objects are set when <b>true</b>, only the values (old/new) otherwise
	 * @return list of versions
	 */
	public List<TrackerItemRevisionDto> getStateChangeHistory(UserDto user, Integer itemId, boolean restoreDtos) {
		Map<Integer, List<TrackerItemRevisionDto>> result = getStateChangeHistory(user, Collections.singletonList(itemId), restoreDtos);

		// Gives null, not an empty list, when the id is unknown or the item cannot be found.
		return (result != null ? result.get(itemId) : null);
	}

	/**
	 * Retrieves all the status changes of tracker-items.
	 * The status changes are sorted in ascending order.
	 *
	 * @param user the auditor user
	 * @param itemIds a tracker-items collection
	 * @param restoreDtos restores the full dto objects are set when <b>true</b>, only the values (old/new) otherwise
	 * @return list of versions
	 */
	public Map<Integer, List<TrackerItemRevisionDto>> getStateChangeHistory(UserDto user, Collection<?> itemIds, boolean restoreDtos) {
		Map<Integer, List<TrackerItemRevisionDto>> result = Collections.emptyMap();
		List<TrackerItemDto> items = trackerItemDao.findById(user, itemIds);

		if (items != null && items.size() > 0) {
			// Only the status field's history is loaded, in ascending order, so the first revision
			// holds the earliest status change.
			Map<Integer, List<TrackerItemRevisionDto>> statusChangesPerItem = getRevisionHistory(user, items, Collections.singleton(TrackerItemFieldHandler.STATUS_LABEL_ID), restoreDtos, true);

			result = new HashMap<Integer, List<TrackerItemRevisionDto>>(items.size());

			for (TrackerItemDto item : items) {
				NamedDto initialStatus = item.getStatus();
				List<TrackerItemRevisionDto> statusChanges = statusChangesPerItem.get(item.getId());

				if (statusChanges != null && !statusChanges.isEmpty()) {
					if (statusChanges.get(0).getTransition() != null) {
						// The first transition's "from" status is the status at submission.
						// Without any status change, the current status is used instead.
						initialStatus = statusChanges.get(0).getTransition().getFromStatus();
					}
				} else {
					statusChanges = new ArrayList<TrackerItemRevisionDto>(1);
				}

				WorkflowTransitionDto submit = new WorkflowTransitionDto();

				submit.setName("Submit");
				submit.setFromStatus(null);
				submit.setToStatus(initialStatus);

				TrackerItemRevisionDto initial = new TrackerItemRevisionDto(item, 1, null);

				initial.setSubmittedAt(item.getSubmittedAt());
				initial.setSubmitter(item.getSubmitter());
				initial.setTransition(submit);

				// A synthetic version-1 "Submit" revision is always put at the front, even for
				// items that have no history.
				statusChanges.add(0, initial);
				result.put(item.getId(), statusChanges);
			}
		}

		return result;
	}

	/**
	 * Looks up the choice option of a tracker field by its (lower-cased) value.
	 * @param resolver the field handler
	 * @param tracker the tracker
	 * @param labelId the field id
	 * @param value the option value
	 * @return the matching option, or null
	 */
	protected static TrackerChoiceOptionDto getOption(TrackerItemFieldHandler resolver, TrackerDto tracker, Integer labelId, String value) {
		if (resolver != null && labelId != null && StringUtils.isNotBlank(value)) {
			// Options are matched on the lower-cased value, and a blank value never matches.
			return resolver.getFieldChoiceOption(tracker, labelId, value.toLowerCase());
		}

		return null;
	}

	/**
	 * Adds the attached files as comment / attachment to the tracker-item.
	 *
	 * @param user the actual user
	 * @param item tracker-item
	 * @param actionData input data
	 * @return the created comments / attachments
	 */
	private List<ArtifactDto> addAttachments(UserDto user, TrackerItemDto item, ActionData actionData) {
		List<ArtifactDto> attachments = Collections.emptyList();

		if (actionData != null) {
			List<BinaryStreamDto> files = new ArrayList<BinaryStreamDto>();

			if (actionData.getAttachmentName() != null && actionData.getInput() != null) {
				BinaryStreamDto file = BinaryStreamDtoHelper.createFromStream(actionData.getInput());
				file.setFileName(actionData.getAttachmentName());

				files.add(file);
			}

			if (actionData.getUploads() != null && actionData.getUploads().size() > 0) {
				for (Map.Entry<String, File> upload : actionData.getUploads().entrySet()) {
					try {
						BinaryStreamDto blob = BinaryStreamDtoHelper.createFromFile(upload.getValue(), false, null);
						blob.setFileName(upload.getKey());

						files.add(blob);
					} catch (Exception ex) {
						log.error("Could not read attached file: " + upload.getKey(), ex);
					}
				}
			}

			if (actionData.getData() instanceof Collection<?>) {
				Collection<?> collection = (Collection<?>)actionData.getData();

				for (Object object : collection) {
					if (object instanceof BinaryStreamDto) {
						files.add((BinaryStreamDto)object);
					}
				}
			}

			String commentText = StringUtils.trimToNull(actionData.getComment());

			// Nothing is created when there is neither a non-blank comment nor any file.
			if (commentText != null || files.size() > 0) {
				ArtifactDto comment = new ArtifactDto();
				comment.setTypeId(15);
				comment.setProject(item.getProject());
				comment.setOwner(user);
				// The comment takes the item's modification time, so it lines up with the change
				// that produced it.
				comment.setCreatedAt(item.getModifiedAt());
				comment.setDescription(commentText);
				comment.setDescriptionFormat(actionData.getCommentFormat());

				CodeBeamerWikiContext wikiContext = null;

				// Process the wiki markup of the comment before saving
				if (StringUtils.isNotBlank(comment.getDescription()) && wikiMarkupProcessor.isWikiFormat(comment.getDescriptionFormat())) {
					wikiContext = new CodeBeamerWikiContext(actionData.getRequest(), comment.getProject(), comment, user);
					comment.setDescription(wikiMarkupProcessor.processBeforeSaving(actionData.getRequest(), comment.getDescription(), wikiContext));
				}

				attachments = new ArrayList<ArtifactDto>(Math.max(1, files.size()));

				if (files.isEmpty()) {
					// A comment with no files takes the attachment name, or a name based on the
					// current time.
					comment.setName(StringUtils.defaultIfEmpty(actionData.getAttachmentName(), "Comment-" + System.currentTimeMillis()));
					artifactDao.create(comment);

					if (wikiContext != null) {
						wikiMarkupProcessor.processAfterSaving(actionData.getRequest(), 80, comment.getDescription(), wikiContext);
					}

					attachments.add(comment);
				} else {
					for (BinaryStreamDto file : files) {
						// With files present, each file becomes its own artifact cloned from the
						// same comment, so the comment text is repeated on every attachment.
						ArtifactDto attachment = comment.clone();
						attachment.setName(file.getFileName());

						artifactDao.create(attachment, file);

						if (wikiContext != null) {
							// A fresh wiki context is built for each saved attachment so that
							// post-save processing refers to that artifact.
							wikiContext = new CodeBeamerWikiContext(actionData.getRequest(), attachment.getProject(), attachment, user);
							wikiMarkupProcessor.processAfterSaving(actionData.getRequest(), 80, attachment.getDescription(), wikiContext);
						}

						attachments.add(attachment);
					}
				}

				List<? extends ArtifactDto> existing = item.getAttachments();

				// New attachments are merged with the existing ones and the whole list is
				// re-sorted without regard to case. The item's list is replaced, not changed in
				// place.
				if (existing != null && existing.size() > 0) {
					List<ArtifactDto> newAttachments = new ArrayList<ArtifactDto>(existing);
					newAttachments.addAll(attachments);
					DtoComparator.IgnoreCase.sort(newAttachments);
					item.setAttachments(newAttachments);
				} else {
					DtoComparator.IgnoreCase.sort(attachments);
					item.setAttachments(attachments);
				}
			}
		}

		return attachments;
	}

}
