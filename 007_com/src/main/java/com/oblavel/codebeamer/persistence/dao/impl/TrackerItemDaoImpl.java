package com.oblavel.codebeamer.persistence.dao.impl;
import com.google.common.base.Predicate;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatusBasedReferenceDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.util.AutoPopulatingList;

public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto> implements TrackerItemDao {
	private static final Logger logger = Logger.getLogger(TrackerItemDaoImpl.class);
	public static final int CBQL_RESULT_FETCH_LIMIT = 40000;
	public static final int CBQL_MAX_PAGE_SIZE = 500;
	public static final int PAGE_SIZE = 512;
	public static final int BASELINE_TAG_MARKER = -12;
	private static final String FIND_TRACKER_ITEMS = "findTrackerItems";
	private static final String COUNT_TRACKER_ITEMS = "countTrackerItems";
	private static final Integer cacheNull = 0;

	/**
	 * Orders by type first, then by id.
	 */
	private static final Comparator<DirectoryDto> ordinalComparator = new Comparator<DirectoryDto>() {
		@Override
		public int compare(DirectoryDto item1, DirectoryDto item2) {
			int result = item1.getType() - item2.getType();
			if (result == 0) {
				result = IdentifiableDto.compareInteger(item1.getId(), item2.getId());
			}
			return result;
		}
	};

	public static final String CBQL_GROUP_TASK_ID = "ret_task_id";
	private static final TrackerItemDaoImpl instance = new TrackerItemDaoImpl();
	private int maxCachedQueryRows;
	private ArtifactDao artifactDao;
	private TrackerDao trackerDao;
	private TrackerFieldDao trackerFieldDao;
	private TrackerLayoutDao trackerLayoutDao;
	private TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;

	@Autowired
	private AuditTrailSupport auditTrailSupport;

	@Autowired
	private TrackerItemStatusBasedReferenceDao trackerItemStatusBasedReferenceDao;

	public static final String ATTEMPT_TO_UPDATE_NON_HEAD_REVISION_MESSAGE = "Attempt to update non head revision";

	/**
	 * Get the singleton instance of the DAO.
	 */
	public static TrackerItemDao getInstance() {
		return instance;
	}

	protected TrackerItemDaoImpl() {
		super(EntityCache.TRACKER_ITEM_TYPE, TrackerItemDto.class, ReadOnlyTrackerItemDto.class);
	}

	@Override
	public TrackerItemDto checkItem(IdentifiableDto id) {
		// Returns null when either the reference or its id is null.
		return id != null && id.getId() != null ? findDtoById("checkTrackerItem", id.getId()) : null;
	}

	@Override
	public void checkParent(TrackerItemDto item) {
		// The whole check is skipped when the entity cache has the DontCheckIssueParent option.
		boolean isNeedToCheckParent = !EntityCache.getInstance().hasOption(EntityCache.TRACKER_ITEM_TYPE, EntityCache.Option.DontCheckIssueParent);
		if (isNeedToCheckParent && item != null) {
			boolean isWorklog = TrackerTypeDto.WORKLOG.isInstance(item.getTracker());
			TrackerItemDto parent = null;
			if (item.getParent() != null) {
				if (IdentifiableDto.equals(item, item.getParent())) {
					throw new IllegalArgumentException(item + " cannot be it's own parent");
				}
				// A parent id that is not found leaves the item with no parent.
				if ((parent = findById(item.getParent().getId())) != null) {
					if (TrackerTypeDto.WORKLOG.isInstance(parent.getTracker())) {
						throw new IllegalArgumentException(parent.getTypeName() + " " + parent + " cannot be parent of " + item);
					}
					// A non-branch, non-worklog item is moved into its parent's tracker.
					if (!item.isBranchItem() && !isWorklog && !IdentifiableDto.equals(parent.getTracker(), item.getTracker())) {
						// Not branch, not Worklog, but different tracker specified than the parent's tracker
						// So set the parent's tracker
						item.setTracker(parent.getTracker());
					}
				}
				item.setParent(parent);
			}
			// A worklog must end up with a parent. Without one, the first tracker item among its
			// subjects becomes the parent and is checked again through the recursive call.
			if (isWorklog) {
				if (parent == null) {
					if (item.getSubjects() != null) {
						for (NamedDto subject : item.getSubjects()) {
							if (subject instanceof TrackerItemDto) {
								parent = (TrackerItemDto) subject;
								item.setParent(parent);
								checkParent(item);
								break;
							}
						}
					}
					if (parent == null) {
						throw new IllegalArgumentException(item.getTypeName() + " " + item + " must have a valid parent/subject");
					}
				}
				// Worklogs carry no versions or milestones.
				item.setVersions(null);
				item.setMilestones(null);
			}
		}
	}

	/**
	 * Activity is logged only for items with a tracker and a saved project. Worklogs are never
	 * logged, and neither are repository or test run items that have a parent.
	 */
	public boolean doLog(final TrackerItemDto item){
		if(item!=null){
			TrackerDto tracker = item.getTracker();
			ProjectDto project = item.getProject();
			return (tracker!=null && project!=null && project.getId()!=null 
					&& !TrackerTypeDto.WORKLOG.isInstance(tracker)
					&& !(TrackerTypeDto.isRepositoryType(tracker.getType()) && item.getParent()!=null)
					&& !(TrackerTypeDto.TESTRUN.equals(tracker.getType()) && item.getParent()!=null));
		}else{
			return false;
		}
	}

	@Override
	public void create(TrackerItemDto item) {
		if (item != null) {
			create(PersistenceUtils.createSingleItemList(item));
		}
	}

	@Override
	public void create(final Collection<? extends TrackerItemDto> items) {
		create(null, items, null);
	}

	public static interface DeferredIdSetter<T extends TrackerDto, I extends TrackerItemDto> {
		public void setIds(TransactionStatus transaction, final T target, final Collection<I> items) throws Exception;
	}

	/**
	 * Creates the items in one transaction. With both target and idSetter given, every item must
	 * belong to target, and ids are set in bulk instead of per-item inserts.
	 */
	public <T extends TrackerDto, I extends TrackerItemDto> void create(final T target, final Collection<I> items, final DeferredIdSetter<T, I> idSetter) {
		if (items != null && items.size() > 0) {
			final Date now = new Date();
			final Map<TrackerDto, Map<TrackerItemDto, List<TrackerItemDto>>> itemsPerTrackerAndParent = new HashMap<TrackerDto, Map<TrackerItemDto, List<TrackerItemDto>>>(4);
			for (TrackerItemDto item : items) {
				// Every new item starts at version 1; bulk history further down may raise it.
				item.setVersion(1);
				if (target != null && !IdentifiableDto.equals(item.getTracker(), target)) {
					throw new IllegalArgumentException("The item " + item + " is not a " + target + " item");
				}
				// A missing or future submit date is replaced by the current time, e.g. a date one
				// day ahead becomes now.
				if (item.getSubmittedAt() == null || item.getSubmittedAt().after(now)) {
					// In case the submitted datetime isn't set
					// or it's set to the future, use the current datetime instead
					item.setSubmittedAt(now);
				}
				// A new item starts as modified by its submitter at submit time.
				item.setModifiedAt(item.getSubmittedAt());
				item.setModifier(item.getSubmitter());
				if (item.getAssignedAt() == null && item.getAssignedTo() != null && item.getAssignedTo().size() > 0) {
					item.setAssignedAt(item.getSubmittedAt());
				}
				prepareData(item);
				// checkParent can move the item into its parent's tracker, so it runs before the
				// ordinal grouping below, which keys on the resulting tracker.
				checkParent(item);
				// Prepare ordinals
				if (item.getOrdinal() <= 0) {
					// Explicit ordinal not set, setting now
					List<TrackerItemDto> itemsPerParent = null;
					Map<TrackerItemDto, List<TrackerItemDto>> itemsPerTracker = itemsPerTrackerAndParent.get(item.getTracker());
					if (itemsPerTracker == null) {
						itemsPerTrackerAndParent.put(item.getTracker(), itemsPerTracker = new HashMap<TrackerItemDto, List<TrackerItemDto>>());
					} else {
						itemsPerParent = itemsPerTracker.get(item.getParentItem());
					}
					if (itemsPerParent == null) {
						itemsPerTracker.put(item.getParentItem(), itemsPerParent = new ArrayList<TrackerItemDto>(items.size()));
					}
					itemsPerParent.add(item);
				}
			}
			Map<Integer, Integer> ordinals;
			if (itemsPerTrackerAndParent.size() > 0) {
				for (Map.Entry<TrackerDto, Map<TrackerItemDto, List<TrackerItemDto>>> tracker : itemsPerTrackerAndParent.entrySet()) {
					for (Map.Entry<TrackerItemDto, List<TrackerItemDto>> parent : tracker.getValue().entrySet()) {
						List<TrackerItemDto> children = parent.getValue();
						ordinals = getOrdinals(tracker.getKey(), parent.getKey(), Position.Child, children);
						for (TrackerItemDto item : children) {
							// The ordinals are keyed by item id; an item with no entry keeps its
							// current ordinal.
							Integer ordinal = ordinals.get(item.getId());
							if (ordinal != null) {
								item.setOrdinal(ordinal);
							}
						}
					}
				}
			}

			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(TransactionStatus transaction) throws Exception {
					SessionCache cache = SessionCache.getInstance();

					List<TrackerItemRevisionDto> revisions = null;
					List<TrackerItemHistoryEntryDto> changes = null;
					List<ActivityLogEntryDto<TrackerItemDto>> logEntries = new ArrayList<ActivityLogEntryDto<TrackerItemDto>>(items.size());
					List<TrackerItemDto> initialize = new ArrayList<TrackerItemDto>(items.size());
					List<TrackerNotificationDto> notifications = new ArrayList<TrackerNotificationDto>(items.size());
					// Parent ids are only collected when a session cache exists.
					Set<Integer> parentIds = cache != null ? new HashSet<Integer>(items.size()) : null;
					Set<Integer> itemsWithHistory = new HashSet<Integer>(items.size());

					for (TrackerItemDto item : (Collection<TrackerItemDto>) items) {
						TrackerDto tracker = item.getTracker();

						// Each item is inserted one by one only when not in deferred mode, and
						// activity log entries are only collected then; deferred creation writes
						// no activity log.
						if (target == null || idSetter == null) {
							// Create the TrackerItem
							create("createTrackerItem", item);
							if(doLog(item)){
								logEntries.add(new ActivityLogEntryDto<TrackerItemDto>(item.getSubmitter(), item.getSubmittedAt(), ActivityLogEntryDto.Type.Create, item, null));
							}
						}
						if (cache != null && item.getParent() != null) {
							parentIds.add(item.getParent().getId());
						}

						// Only attachments without an id are created. They default to type id 15
						// and take the item's submitter as owner and its submit time as creation
						// time.
						if (item.getAttachments() != null && item.getAttachments().size() > 0) {
							for (ArtifactDto attachment : item.getAttachments()) {
								if (attachment != null && attachment.getId() == null) {
									if (attachment.getTypeId() == null) {
										attachment.setTypeId(15);
									}
									if (attachment.getOwner() == null) {
										attachment.setOwner(item.getSubmitter());
									}
									if (attachment.getCreatedAt() == null) {
										attachment.setCreatedAt(item.getSubmittedAt());
									}
									artifactDao.create(attachment);
								}
							}
						}

						// The submitter of a pull request is subscribed to its notifications.
						if (TrackerTypeDto.PULL.equals(tracker.getType())) {
							// Submitter is signed in for notifications in case of Pull Requests
							TrackerNotificationDto notificationConfig = new TrackerNotificationDto();
							notificationConfig.setTrackerItem(item);
							notificationConfig.setUser(item.getSubmitter());
							notificationConfig.setNotified(Boolean.TRUE);
							notifications.add(notificationConfig);
						}

						// See if there is some bulk RevisionHistory
						List<? extends NamedDto> itemHistory = item.getChoiceList(8998);
						// Bulk history is only taken for items that already have an id. A revision
						// counts only with a positive version and a submit date, and the item's
						// version is raised to the highest such revision.
						if (item.getId() != null && itemHistory != null && itemHistory.size() > 0) {
							for (NamedDto dto : itemHistory) {
								if (dto instanceof TrackerItemRevisionDto) {
									TrackerItemRevisionDto revision = (TrackerItemRevisionDto) dto;
									if (revision.getVersion() != null && revision.getVersion() > 0 && revision.getSubmittedAt() != null) {
										revision.setId(item.getId());
										if (revision.getVersion().compareTo(item.getVersion()) > 0) {
											// Raise the item's version to the latest revision's
											item.setVersion(revision.getVersion());
										}
										if (revision.getSubmitter() == null) {
											// Default the revision's submitter to the item's modifier (or submitter if no modifier)
											revision.setSubmitter(item.getModifier() != null ? item.getModifier() : item.getSubmitter());
										}
										if (revisions == null) {
											revisions = new ArrayList<TrackerItemRevisionDto>(items.size() * 10);
										}
										revisions.add(revision);
										if (revision.getChanges() != null && revision.getChanges().size() > 0) {
											if (changes == null) {
												changes = new ArrayList<TrackerItemHistoryEntryDto>(items.size() * 40);
											}
											for (TrackerItemHistoryEntryDto change : revision.getChanges()) {
												if (change != null && change.getField() != null && change.getField().getId() != null) {
													// Each change gets the revision's id, which is the
													// item's id, and the revision's version.
													change.setId(revision.getId());
													change.setVersion(revision.getVersion());
													changes.add(change);
												}
											}
										}
										itemsWithHistory.add(item.getId());
									}
								}
							}
							// The history list is cleared only after it was processed, so items
							// without an id keep it.
							item.setChoiceList(8998, null);
						}
						// Choice list 8999 is always cleared before the fields are written.
						item.setChoiceList(8999, null);

						// Items whose bulk history was stored get no initial revision here; their
						// revision row is rebuilt by resetTrackerItemRevision after the history
						// batches, so that reset must stay after them.
						if (item.getId() == null || !itemsWithHistory.contains(item.getId())) {
							// Prepare an initial item revision
							initialize.add(item);
						}
					}

					// In deferred mode the items are batch-inserted and then given their ids here,
					// before field values, revisions and history are written for them.
					if (target != null && idSetter != null) {
						// Delayed ID setting - Phase I
						batch(transaction, 1, 250, "createTrackerItems", items);
						// Delayed ID setting - Phase II
						idSetter.setIds(transaction, target, items);
					}

					// Create fields
					createItemFieldValues(transaction, null, items, false, false, null);

					log(transaction, logEntries);

					// Create item/revisions in bulk
					batch(transaction, 1, 1000, "createInitialItemRevision", initialize);

					// Create item history revisions/changes in bulk
					batch(transaction, 1, 1000, "createTrackerItemHistory", revisions);
					batch(transaction, 1, 1000, "createTrackerItemFieldHistory", changes);

					// Create notifications in bulk
					batch(transaction, 1, 1000, "createTrackerNotification", notifications);

					// Reset item revisions for the items with bulk history
					batch(transaction, 2, 1000, "resetTrackerItemRevision", itemsWithHistory);

					auditTrailSupport.logCreateItems(items);

					// Parents are evicted only after all children exist, so a reload sees the new
					// children.
					if (cache != null) {
						// Remove the cached parents, after the children have been created
						cache.remove(EntityCache.TRACKER_ITEM_TYPE, parentIds);
					}

					return null;
				}
			});
		}
	}
	/**
	 * Runs inside the caller's transaction. New items are collected per tree depth, and the levels
	 * are processed from the top down, so each level's deferred ids are set before the next level
	 * is inserted.
	 */
	public List<TrackerItemDto> createPreliminarily(final TransactionStatus transaction, final UserDto user, final TrackerDto tracker, final Collection<TrackerItemDto> items, final Predicate<TrackerItemDto> newItem, final DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter, final Map<ReferenceDto<?>, ReferableDto> itemRefs, final boolean resetOwner) throws Exception {
		List<TrackerItemDto> result = Collections.emptyList();
		if (items != null && items.size() > 0) {
			// get(level) creates an empty list for any depth not seen yet.
			List<List<TrackerItemDto>> newItemsPerLevel = new AutoPopulatingList(new AutoPopulatingList.ElementFactory<List<TrackerItemDto>>() {
				@Override
				public List<TrackerItemDto> createElement(int index) {
					return index == 0 ? new ArrayList<TrackerItemDto>(items.size()) : new ArrayList<TrackerItemDto>();
				}
			});
			List<TrackerItemDto> existing = new ArrayList<TrackerItemDto>(items.size() * 10);
			result = new ArrayList<TrackerItemDto>(items.size() * 10);

			// Build hierarchy
			createItemHierarchy(user, new Date(), resetOwner, items, newItem, deferredItemIdSetter, itemRefs, result, 0, newItemsPerLevel, existing);

			if (newItemsPerLevel.size() > 0) {
				int newItemTotal = 0;
				for (List<TrackerItemDto> newItems : newItemsPerLevel) {
					if (newItems != null && newItems.size() > 0) {
						newItemTotal += newItems.size();
					}
				}
				if (newItemTotal > 0) {
					List<TrackerItemDto> allNewItems = new ArrayList<TrackerItemDto>(newItemTotal);
					for (List<TrackerItemDto> newItems : newItemsPerLevel) {
						if (newItems != null && newItems.size() > 0) {
							if (deferredItemIdSetter != null) {
								// Delayed ID setting - Phase I
								batch(transaction, 1, 250, "createTrackerItems", newItems);
								// Delayed ID setting - Phase II
								deferredItemIdSetter.setIds(transaction, tracker, newItems);
							}
							allNewItems.addAll(newItems);
							newItems.clear();
						}
					}

					// Create item/revisions in bulk
					batch(transaction, 1, 1000, "createInitialItemRevision#1", allNewItems);

					auditTrailSupport.logCreateItems(allNewItems);

					// With resetOwner no activity log entries are written for the new items.
					if (!resetOwner) {
						List<ActivityLogEntryDto<TrackerItemDto>> logEntries = new ArrayList<ActivityLogEntryDto<TrackerItemDto>>(allNewItems.size());
						for (TrackerItemDto item : allNewItems) {
							if(doLog(item)){
								ActivityLogEntryDto entry = new ActivityLogEntryDto<TrackerItemDto>(item.getSubmitter(), item.getSubmittedAt(), ActivityLogEntryDto.Type.Create, item, null);
								entry.setVersion(1);
								logEntries.add(entry);
							}
						}
						log(transaction, logEntries);
					}

					allNewItems.clear();
				}
			}

			// Existing items are updated in bulk without history. Their cache entries are removed
			// only after all updates are done.
			if (existing.size() > 0) {
				// Update the modifier of the existing items in bulk, without history
				batch(transaction, 2, 250, "updateTrackerItemUnsafe", existing);
				auditTrailSupport.logUpdateItems(existing);

				// !!! Clear the cache when all the updates are finished
				SessionCache cache = SessionCache.getInstance();
				if (cache != null) {
					cache.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIdSet(existing));
				}
				existing.clear();
			}
		}
		return result;
	}
	/**
	 * Walks the tree depth first. flatList receives each item before its children, and depth 0 is
	 * the top level.
	 */
	protected void createItemHierarchy(final UserDto user, final Date now, final boolean resetOwner, final Collection<TrackerItemDto> items, final Predicate<TrackerItemDto> newItem, final DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter, final Map<ReferenceDto<?>, ReferableDto> itemRefs, final List<TrackerItemDto> flatList, final int level, final List<List<TrackerItemDto>> newItemsPerLevel, final List<TrackerItemDto> existing) {
		if (items != null && items.size() > 0) {
			for (TrackerItemDto item : items) {
				if (item != null) {
					prepareData(item);
					flatList.add(item);
					// Only ids present at this point are registered. Ids assigned by the insert
					// below or by a deferred setter are not added to itemRefs here.
					if (item.getId() != null) {
						itemRefs.put(new ReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, item.getId()), item);
					}
					if (newItem.apply(item)) {
						// resetOwner makes the given user the submitter and modifier at the given
						// time. Otherwise only missing values are filled, and a missing submitter
						// or date also sets the modifier or modified date.
						if (resetOwner) {
							item.setVersion(1);
							item.setSubmitter(user);
							item.setModifier(user);
							item.setSubmittedAt(now);
							item.setModifiedAt(now);
						} else {
							if (item.getSubmitter() == null) {
								item.setSubmitter(user);
								item.setModifier(user);
							}
							if (item.getSubmittedAt() == null) {
								item.setSubmittedAt(now);
								item.setModifiedAt(now);
							}
						}
						if (deferredItemIdSetter == null) {
							// Create the TrackerItem
							create("createTrackerItem", item);
						}
						newItemsPerLevel.get(level).add(item);
					} else {
						// It's an existing item - keep its submitter, set the modifier if missing or resetOwner
						if (resetOwner || item.getModifier() == null) {
							item.setModifier(user);
							item.setModifiedAt(now);
						}
						// Update modifier unsafely in bulk
						existing.add(item);
					}
					createItemHierarchy(user, now, resetOwner, item.getChildren(), newItem, deferredItemIdSetter, itemRefs, flatList, level + 1, newItemsPerLevel, existing);
				}
			}
		}
	}
}
