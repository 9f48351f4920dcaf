/*
 * Persists and queries tracker items and their revisions through named SQL statements, on top of
 * the versioned referable base DAO. Writes run in doInTransaction callbacks. They prepare the
 * DTOs, insert or update item rows, revisions, field values, references and associations in
 * batches, write activity and audit entries, and evict the touched items and their parents from
 * the session cache. Finders narrow trackers by view permission, add filter and exclude
 * parameters, page the query, and resolve references through a row handler and the entity cache.
 * Baseline methods rebuild items and references from snapshots, and the inner visitors rewrite
 * stored values after layout changes.
 */
package com.oblavel.codebeamer.persistence.dao.impl;
import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Throwables;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.controller.support.audittrail.AuditTrailSupport;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerFieldDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatusBasedReferenceDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.MultiTrackerFieldDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.ScmPullRequestDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerFieldAccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventListDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceDataDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemsWithFieldValuesDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableExtendedFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.NodeHierarchy;
import com.oblavel.codebeamer.persistence.util.Order;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemDeadlines;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.search.query.antlr.CbQLCriteria;
import com.oblavel.codebeamer.search.query.antlr.QueryContext;
import com.oblavel.codebeamer.search.query.antlr.impl.CbQLStringUtil;
import com.oblavel.codebeamer.search.query.antlr.impl.resolver.CbQLOrderbyResolver;
import com.oblavel.codebeamer.search.query.antlr.model.CbQLGroupByResultDto;
import com.oblavel.codebeamer.servlet.bugs.dynchoices.ReferenceHandlerSupport;
import com.oblavel.codebeamer.utils.CaseInsensitiveHashMap;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.Lock;
import javax.annotation.Nullable;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.ibatis.cache.Cache;
import org.apache.ibatis.cache.CacheKey;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;
import org.springframework.util.AutoPopulatingList;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singleton;
import static java.util.Collections.singletonList;

/**
 * DAO for tracker items. Every finder first narrows the trackers to those the user may view, and
 * the result pages are numbered from one, while the incoming page index counts from zero.
 *
 * Tracker item queries for user, referenced and referring items, including baseline revisions.
 *
 * DAO for tracker items and their revisions. The referring-item lookups below read either live
 * data or a baseline snapshot.
 */
@SuppressWarnings({ "unchecked" })
public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto> implements TrackerItemDao {
	private static final Logger logger = Logger.getLogger(TrackerItemDaoImpl.class);
	public static final int CBQL_RESULT_FETCH_LIMIT = 40000;
	public static final int CBQL_MAX_PAGE_SIZE = 500;
	// Number of rows read per round by findRecentTrackerItems; a round that returns fewer rows
	// than this ends the loop.
	public static final int PAGE_SIZE = 512;
	// Written into the ordinal of each pseudo item built by findTrackerItemBaselines, so those
	// entries carry this fixed negative ordinal.
	public static final int BASELINE_TAG_MARKER = -12;
	private static final String FIND_TRACKER_ITEMS = "findTrackerItems";
	private static final String COUNT_TRACKER_ITEMS = "countTrackerItems";
	// Added to the query cache key of findTrackerItemDtos whenever the row handler has no user, so
	// such queries still get a user part in their key.
	private static final Integer cacheNull = 0;

	// Orders outline entries by their type, which getOrdinals reads as the item's ordinal, and
	// breaks ties by id. For example, entries (type 2, id 7) and (type 2, id 5) come out as id 5
	// then id 7, and a type 1 entry comes before both.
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

	// Alias of the item id column in the rows of the grouped CbQL query;
	// findByGroupAndCbQlCriteria takes this same name out of each row before building the group
	// key.
	public static final String CBQL_GROUP_TASK_ID = "ret_task_id";
	// Created eagerly and handed out by getInstance. The DAO references below are filled only
	// through their setters or autowiring, so the methods that use them need that wiring done
	// first.
	private static final TrackerItemDaoImpl instance = new TrackerItemDaoImpl();
	// Size limit for caching in findTrackerItemDtos: a result with more rows is returned but not
	// stored. While it keeps its default of 0, only empty results are cached.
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

	// Prefix of the messages thrown when an update targets a revision that is not the head.
	// isAttemptToUpdateNonHeadRevision matches by this text, so the messages in prepareUpdate and
	// update must keep starting with it.
	public static final String ATTEMPT_TO_UPDATE_NON_HEAD_REVISION_MESSAGE = "Attempt to update non head revision";

	/**
	 * Get the singleton instance of the DAO.
	 */
	public static TrackerItemDao getInstance() {
		return instance;
	}

	// Protected, so the eager singleton is the usual instance; registers the entity type and the
	// mutable and read-only DTO classes with the base DAO.
	protected TrackerItemDaoImpl() {
		super(EntityCache.TRACKER_ITEM_TYPE, TrackerItemDto.class, ReadOnlyTrackerItemDto.class);
	}

	// Returns null when the argument or its id is null; otherwise reads the item with the
	// checkTrackerItem statement.
	@Override
	public TrackerItemDto checkItem(IdentifiableDto id) {
		return id != null && id.getId() != null ? findDtoById("checkTrackerItem", id.getId()) : null;
	}

	// Validates and normalizes the parent link before an item is written, unless the
	// DontCheckIssueParent option is set. An item cannot be its own parent, and a worklog cannot
	// be a parent. A parent id that cannot be loaded is replaced by null. A worklog without a
	// parent takes the first tracker item among its subjects as parent and is checked again; if
	// that subject does not load, the worklog is rejected. Worklogs lose their versions and
	// milestones.
	@Override
	public void checkParent(TrackerItemDto item) {
		boolean isNeedToCheckParent = !EntityCache.getInstance().hasOption(EntityCache.TRACKER_ITEM_TYPE, EntityCache.Option.DontCheckIssueParent);
		if (isNeedToCheckParent && item != null) {
			boolean isWorklog = TrackerTypeDto.WORKLOG.isInstance(item.getTracker());
			TrackerItemDto parent = null;
			if (item.getParent() != null) {
				if (IdentifiableDto.equals(item, item.getParent())) {
					throw new IllegalArgumentException(item + " cannot be it's own parent");
				}
				if ((parent = findById(item.getParent().getId())) != null) {
					if (TrackerTypeDto.WORKLOG.isInstance(parent.getTracker())) {
						throw new IllegalArgumentException(parent.getTypeName() + " " + parent + " cannot be parent of " + item);
					}
					if (!item.isBranchItem() && !isWorklog && !IdentifiableDto.equals(parent.getTracker(), item.getTracker())) {
						// Not branch, not Worklog, but different tracker specified than the parent's tracker
						// So set the parent's tracker
						item.setTracker(parent.getTracker());
					}
				}
				// Also runs when the lookup failed, so an unknown parent id leaves the item with a
				// null parent.
				item.setParent(parent);
			}
			if (isWorklog) {
				if (parent == null) {
					if (item.getSubjects() != null) {
						for (NamedDto subject : item.getSubjects()) {
							if (subject instanceof TrackerItemDto) {
								// Only a subject that can still be loaded becomes the parent.
								if ((parent = findById(((TrackerItemDto) subject).getId())) != null) {
									item.setParent(parent);
									// Re-checks with the parent now set, so the worklog-parent and
									// tracker rules above apply to the subject as well.
									checkParent(item);
								}
								// Only the first tracker item subject is tried, whether or not it
								// could be loaded.
								break;
							}
						}
					}
					if (parent == null) {
						throw new IllegalArgumentException(item.getTypeName() + " " + item + " must have a valid parent/subject");
					}
				}
				item.setVersions(null);
				item.setMilestones(null);
			}
		}
	}

	// Decides whether an activity log entry is written for the item. The item needs a tracker and
	// a project with an id. The entry is skipped for worklogs and for items with a parent in
	// repository-type or test run trackers. A null item gives false.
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

	// Single-item form of the bulk create; a null item does nothing.
	@Override
	public void create(TrackerItemDto item) {
		if (item != null) {
			create(PersistenceUtils.createSingleItemList(item));
		}
	}

	// Creates without a target tracker or deferred id setter, so each item is inserted on its own
	// inside the transaction.
	@Override
	public void create(final Collection<? extends TrackerItemDto> items) {
		create(null, items, null);
	}

	// Second phase of delayed id setting for a bulk create into one tracker. The items were first
	// inserted in batches of 250 with createTrackerItems. This callback then runs in the same
	// transaction to set their ids, before the field values, revisions and history rows for those
	// items are written.
	public static interface DeferredIdSetter<T extends TrackerDto, I extends TrackerItemDto> {
		public void setIds(TransactionStatus transaction, final T target, final Collection<I> items) throws Exception;
	}

	// Creates the items in two stages. Outside the transaction each item gets version 1, submit
	// and modify dates no later than now, a modifier, an assignment date, normalized data and a
	// checked parent. Items without an explicit ordinal are grouped per tracker and parent to
	// receive consecutive ordinals. Inside one transaction the items are inserted, unsaved
	// attachments are created, and field values, activity log, initial revisions, imported
	// history, notifications and audit entries are written. Cached parents are then evicted. A
	// non-null target requires every item to belong to that tracker.
	public <T extends TrackerDto, I extends TrackerItemDto> void create(final T target, final Collection<I> items, final DeferredIdSetter<T, I> idSetter) {
		if (items != null && items.size() > 0) {
			final Date now = new Date();
			final Map<TrackerDto, Map<TrackerItemDto, List<TrackerItemDto>>> itemsPerTrackerAndParent = new HashMap<TrackerDto, Map<TrackerItemDto, List<TrackerItemDto>>>(4);
			for (TrackerItemDto item : items) {
				// Every new item starts at version 1; imported history below can raise it.
				item.setVersion(1);
				if (target != null && !IdentifiableDto.equals(item.getTracker(), target)) {
					throw new IllegalArgumentException("The item " + item + " is not a " + target + " item");
				}
				if (item.getSubmittedAt() == null || item.getSubmittedAt().after(now)) {
					// In case the submitted datetime isn't set
					// or it's set to the future, use the current datetime instead
					item.setSubmittedAt(now);
				}
				// A new item counts as last modified by its submitter at submit time.
				item.setModifiedAt(item.getSubmittedAt());
				item.setModifier(item.getSubmitter());
				// Assigned items without an assignment date take the submit date.
				if (item.getAssignedAt() == null && item.getAssignedTo() != null && item.getAssignedTo().size() > 0) {
					item.setAssignedAt(item.getSubmittedAt());
				}
				// checkParent may move the item into its parent's tracker, so it has to run before
				// the items are grouped by tracker below.
				prepareData(item);
				checkParent(item);
				// Prepare ordinals
				if (item.getOrdinal() <= 0) {
					// Explicit ordinal not set, setting now
					List<TrackerItemDto> itemsPerParent = null;
					// Items are grouped first by tracker, then by parent item (null for top
					// level), so each group is numbered as one run of siblings.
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
			// For each group, getOrdinals returns ordinals keyed by item id that continue after
			// the last existing sibling. For example, two new children of a parent whose last
			// child has ordinal 3 get 4 and 5. Items whose id is not in the returned map keep
			// their ordinal.
			if (itemsPerTrackerAndParent.size() > 0) {
				for (Map.Entry<TrackerDto, Map<TrackerItemDto, List<TrackerItemDto>>> tracker : itemsPerTrackerAndParent.entrySet()) {
					for (Map.Entry<TrackerItemDto, List<TrackerItemDto>> parent : tracker.getValue().entrySet()) {
						List<TrackerItemDto> children = parent.getValue();
						ordinals = getOrdinals(tracker.getKey(), parent.getKey(), Position.Child, children);
						for (TrackerItemDto item : children) {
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
					// May be null, in which case no parent ids are collected and nothing is
					// evicted at the end.
					SessionCache cache = SessionCache.getInstance();

					List<TrackerItemRevisionDto> revisions = null;
					List<TrackerItemHistoryEntryDto> changes = null;
					List<ActivityLogEntryDto<TrackerItemDto>> logEntries = new ArrayList<ActivityLogEntryDto<TrackerItemDto>>(items.size());
					List<TrackerItemDto> initialize = new ArrayList<TrackerItemDto>(items.size());
					List<TrackerNotificationDto> notifications = new ArrayList<TrackerNotificationDto>(items.size());
					Set<Integer> parentIds = cache != null ? new HashSet<Integer>(items.size()) : null;
					Set<Integer> itemsWithHistory = new HashSet<Integer>(items.size());

					for (TrackerItemDto item : (Collection<TrackerItemDto>) items) {
						TrackerDto tracker = item.getTracker();

						// Without both a target and an id setter, each item is inserted
						// immediately, which gives it an id for the attachments and history
						// handled below. Otherwise the insert happens in bulk after this loop.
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

						// Only attachments without an id are new. They get a default type id, the
						// submitter as owner and the submit date when those are missing, and are
						// created one by one.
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

						if (TrackerTypeDto.PULL.equals(tracker.getType())) {
							// Submitter is signed in for notifications in case of Pull Requests
							TrackerNotificationDto notificationConfig = new TrackerNotificationDto();
							notificationConfig.setTrackerItem(item);
							notificationConfig.setUser(item.getSubmitter());
							notificationConfig.setNotified(Boolean.TRUE);
							// Collected here and inserted in one batch with
							// createTrackerNotification after the loop.
							notifications.add(notificationConfig);
						}

						// See if there is some bulk RevisionHistory
						List<? extends NamedDto> itemHistory = item.getChoiceList(8998);
						// Imported history is read only for items that already have an id. Each
						// revision with a positive version and a submit date is bound to the item
						// id and contributes its field changes, and an item with such revisions
						// gets no initial revision.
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
										// Only changes naming a field with an id are kept; each is
										// stamped with the revision's item id and version, so it
										// belongs to that revision's history.
										if (revision.getChanges() != null && revision.getChanges().size() > 0) {
											if (changes == null) {
												changes = new ArrayList<TrackerItemHistoryEntryDto>(items.size() * 40);
											}
											for (TrackerItemHistoryEntryDto change : revision.getChanges()) {
												if (change != null && change.getField() != null && change.getField().getId() != null) {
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
							// The history list is cleared from the item once read; choice list
							// 8999 is cleared for every item, with or without history.
							item.setChoiceList(8998, null);
						}
						item.setChoiceList(8999, null);

						// Items with imported revisions are left out of the initial revision
						// batch; their revision rows come from createTrackerItemHistory and are
						// then reset by resetTrackerItemRevision.
						if (item.getId() == null || !itemsWithHistory.contains(item.getId())) {
							// Prepare an initial item revision
							initialize.add(item);
						}
					}

					// In deferred mode the items only receive their ids here, before any later
					// step stores rows for them.
					if (target != null && idSetter != null) {
						// Delayed ID setting - Phase I
						batch(transaction, 1, 250, "createTrackerItems", items);
						// Delayed ID setting - Phase II
						idSetter.setIds(transaction, target, items);
					}

					// Create fields
					createItemFieldValues(transaction, null, items, false, false, null);

					// The field values were just written with a null user, so
					// createItemFieldValues took the acting user from the items' modifiers; the
					// activity entries collected above are logged next.
					log(transaction, logEntries);

					// Create item/revisions in bulk
					batch(transaction, 1, 1000, "createInitialItemRevision", initialize);

					// Create item history revisions/changes in bulk
					batch(transaction, 1, 1000, "createTrackerItemHistory", revisions);
					// Field history rows follow their revisions; the reset for items with imported
					// history runs after all of their revision and field history rows exist.
					batch(transaction, 1, 1000, "createTrackerItemFieldHistory", changes);

					// Create notifications in bulk
					batch(transaction, 1, 1000, "createTrackerNotification", notifications);

					// Reset item revisions for the items with bulk history
					batch(transaction, 2, 1000, "resetTrackerItemRevision", itemsWithHistory);

					// Audit entries are recorded after all rows of the new items were written.
					auditTrailSupport.logCreateItems(items);

					if (cache != null) {
						// Remove the cached parents, after the children have been created
						cache.remove(EntityCache.TRACKER_ITEM_TYPE, parentIds);
					}

					return null;
				}
			});
		}
	}
	// Creates a nested import inside the caller's transaction and returns every visited item in
	// depth-first order. createItemHierarchy walks the tree, registers each item under its
	// incoming id in itemRefs, and splits the items into new ones, per nesting level, and existing
	// ones. With a deferred id setter the new items are inserted level by level from level 0, so
	// each level has its ids before the next. Initial revisions, audit and, unless owners are
	// reset, activity entries follow. Existing items only get their modifier updated, without
	// history, and are evicted from the session cache.
	public List<TrackerItemDto> createPreliminarily(final TransactionStatus transaction, final UserDto user, final TrackerDto tracker, final Collection<TrackerItemDto> items, final Predicate<TrackerItemDto> newItem, final DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter, final Map<ReferenceDto<?>, ReferableDto> itemRefs, final boolean resetOwner) throws Exception {
		List<TrackerItemDto> result = Collections.emptyList();
		if (items != null && items.size() > 0) {
			// Grows on demand when createItemHierarchy asks for a deeper level; only level 0 is
			// presized to the top-level count.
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
				// Only when at least one level produced new items.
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
							// Each level list is emptied once its items were moved into
							// allNewItems.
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

			if (existing.size() > 0) {
				// Update the modifier of the existing items in bulk, without history
				batch(transaction, 2, 250, "updateTrackerItemUnsafe", existing);
				// Audit entries for the existing items follow their bulk modifier update, which
				// writes no revision.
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
	// Depth-first walk over items and their children. Each non-null item is normalized and
	// appended to flatList before its children. If it has an id, it is registered in itemRefs
	// under that id before the id may be cleared, so references to the incoming id can be resolved
	// to the object. Items accepted by newItem lose their id, get owner and dates, are inserted at
	// once unless ids are deferred, and go to the list of their level. Other items are collected
	// as existing. A root with one child puts the root at level 0 and the child at level 1.
	protected void createItemHierarchy(final UserDto user, final Date now, final boolean resetOwner, final Collection<TrackerItemDto> items, final Predicate<TrackerItemDto> newItem, final DeferredIdSetter<TrackerDto, TrackerItemDto> deferredItemIdSetter, final Map<ReferenceDto<?>, ReferableDto> itemRefs, final List<TrackerItemDto> flatList, final int level, final List<List<TrackerItemDto>> newItemsPerLevel, final List<TrackerItemDto> existing) {
		if (items != null && items.size() > 0) {
			for (TrackerItemDto item : items) {
				if (item != null) {
					prepareData(item);
					flatList.add(item);
					if (item.getId() != null) {
						itemRefs.put(new ReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, item.getId()), item);
					}
					if (newItem.apply(item)) {
						// the insert gives the new id (a pseudo id of an import is registered above)
						item.setId(null);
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
						// Inserted here, before the recursion into its children further down.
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
					// Children are one level deeper; a null or empty child list ends the
					// recursion.
					createItemHierarchy(user, now, resetOwner, item.getChildren(), newItem, deferredItemIdSetter, itemRefs, flatList, level + 1, newItemsPerLevel, existing);
				}
			}
		}
	}


	// Writes the field values and references collected from the items. Without replace they are
	// inserted as they are. With replace, each item's version is raised by one and its stored
	// references are read. An old reference missing from the new set is kept when the user cannot
	// see its target, while a visible one dropped by the edit marks its association for removal.
	// All stored values and references are then deleted. Tracker item references are saved as
	// associations, custom reference fields get their id strings rebuilt, and the remaining rows
	// are batch inserted.
	private void createItemFieldValues(TransactionStatus transaction, UserDto user, Collection<? extends TrackerItemDto> items, boolean replace,
			boolean updateBiDirectReverse, Map<Param, Object> updateParams) throws Exception {
		TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();

		for (TrackerItemDto item : items) {
			item.makeReferencesModifiable();

			collector.add(item);

			if (replace) {
				item.setVersion(item.getVersion() + 1);
			}

			// The first non-null modifier becomes the acting user when none is given; it drives
			// the visibility check and the owner of new associations.
			if (user == null) {
				user = item.getModifier();
			}
		}

		List<IdentifiableFieldValueDto> fieldValues = collector.getFieldValues();
		List<EntityReferenceDto<TrackerItemDto, ?>> references = collector.getReferences();
		// Hash set copy of the new references, for the membership test against each old reference.
		HashSet<EntityReferenceDto<TrackerItemDto, ?>> referencesLookupSet = new HashSet<>();

		if (references != null) {
			referencesLookupSet.addAll(references);
		}

		// Old associations, by association id, that the user can see but that the edit dropped.
		// Entries still present among the new references are taken out below, and the rest are
		// removed.
		Map<Integer, EntityReferenceDto<TrackerItemDto, ?>> visibleReferences = new HashMap<Integer, EntityReferenceDto<TrackerItemDto, ?>>();

		if (replace) {
			// Stored references are read for at most 1000 items per findItemFieldReferences call.
			List<List<TrackerItemDto>> itemParts = Lists.partition(new ArrayList<TrackerItemDto>(items), 1000);
			List<EntityReferenceDto<TrackerItemDto, ReferableDto>> existing = new ArrayList<EntityReferenceDto<TrackerItemDto, ReferableDto>>();

			for (List<? extends TrackerItemDto> currentPart : itemParts)

			{
				List<EntityReferenceDto<TrackerItemDto, ReferableDto>> currentResult = getSqlSession().selectList("findItemFieldReferences", currentPart);

				if (currentResult != null)

				{
					existing.addAll(currentResult);
				}
			}

			if (existing.size() > 0) {
				// Resolves the target DTOs of the old references through the cache without a user,
				// so targets the user may not see are still loaded for the per-user check.
				EntityCache.getInstance(null)
						.resolve(existing, true, new ReferenceAccessor[] { AbstractReferenceDto.ToReferences });

				if (existing.size() > 0) {
					EntityCache userCache = EntityCache.getInstance(user);

					for (EntityReferenceDto<TrackerItemDto, ReferableDto> oldRef : existing) {
						ReferenceDto<?> to = oldRef.getTo();

						// Only old references that are absent from the new set need a decision.
						if (to != null && (references == null || !referencesLookupSet.contains(oldRef))) {
							NamedDto dto;

							// field 88 holds attachments, which need their own permission check
							if (oldRef.getFieldId() == 88 && to.getDto() instanceof ArtifactDto) {
								dto = TrackerItemFieldHandler.getInstance(userCache)
										.checkAttachmentPermissions(user, userCache.getTrackerItem(oldRef.getFrom().getId()), (ArtifactDto) to.getDto());
							} else {
								dto = userCache.get(to.getTypeId(), to.getId());
							}

							// The user's cache returns nothing for this target, so the reference
							// is carried into the new set and written again after the delete.
							if (dto == null) {
								if (references == null || references.isEmpty()) {
									references = new ArrayList<EntityReferenceDto<TrackerItemDto, ?>>();
								}

								references.add(oldRef);

								referencesLookupSet.add(oldRef);
							} else {
								if (oldRef.getId() != null) {
									visibleReferences.put(oldRef.getId(), oldRef);
								}
							}
						}
					}
				}
			}

			// Runs only with replace, after the old references were read; it clears every stored
			// value and reference of these items before the new rows are inserted.
			batch(transaction, 3, 4000, "deleteItemFieldValues", items);
			batch(transaction, 3, 4000, "deleteItemFieldReferences", items);
		}

		List<Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>>> newAssociationContainer =
				new ArrayList<Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>>>();

		if (references != null) {
			// Ids of existing associations behind tracker item references, loaded in one call so
			// old and new state can be compared.
			Set<Integer> oldAssocIdsToLoad = new HashSet<Integer>();

			for (EntityReferenceDto<TrackerItemDto, ?> currentReference : references) {
				Object toData = currentReference.getTo()
						.getDto();

				if (toData instanceof TrackerItemDto) {
					Integer assocId = currentReference.getId();

					if (assocId != null) {
						oldAssocIdsToLoad.add(assocId);
					}
				}
			}

			Map<Integer, ArtifactDto> oldAssociationsLookup = new HashMap<Integer, ArtifactDto>();

			if (!oldAssocIdsToLoad.isEmpty()) {
				List<ArtifactDto> oldAssociations = ArtifactDaoImpl.getInstance()
						.findById(oldAssocIdsToLoad);

				if (oldAssociations != null) {
					oldAssociationsLookup = PersistenceUtils.createLookupMap(oldAssociations);
				}
			}

			Iterator<EntityReferenceDto<TrackerItemDto, ?>> referencesIterator = references.iterator();

			while (referencesIterator.hasNext()) {
				EntityReferenceDto<TrackerItemDto, ?> reference = referencesIterator.next();
				TrackerItemReferenceWrapperDto association = collector.getReferenceToAssociationMap()
						.get(reference);

				if (association == null && reference != null && //
						reference.getTo()
								.getTypeId() == 9) {
					// references of type 9 without an association are not saved
					referencesIterator.remove();

					continue;
				}

				Object toData = reference.getTo()
						.getDto();

				// Tracker item references are stored through associations. New ones are queued for
				// creation and existing ones are updated when something changed. All of them leave
				// the plain reference list at the end of this block.
				if (toData instanceof TrackerItemDto) {
					Integer assocId = reference.getId();

					// A new or changed association without an owner gets the acting user.
					if (reference.getAttributes()
							.getOwner() == null) {
						reference.getAttributes()
								.setOwner(user);
					}

					if (assocId == null) {
						newAssociationContainer.add(Pair.of(association, reference));
					} else

					{
						ArtifactDto oldAssociation = oldAssociationsLookup.get(assocId);

						// Items listed under EXCLUDE_FROM_SUSPECTED_UPDATE get no suspect marks
						// from this write.
						boolean omitSuspected = false;

						if (updateParams != null) {
							Collection<Integer> excludeIds = (Collection<Integer>) updateParams.get(Param.EXCLUDE_FROM_SUSPECTED_UPDATE);

							if (excludeIds != null && excludeIds.contains(reference.getFrom()
									.getId())) {
								omitSuspected = true;
							}
						}

						/**
						 * for reverse associations the suspect must be also reversed
						 */
						boolean reversePropagateAssociation = false;

						/**
						 * for bi-directional associations the suspect must be also propagated
						 * to the source if the incoming field is checked
						 */
						boolean biDirectIncomingPropagateAssociation = false;

						if (!omitSuspected) {
							// Only with updateBiDirectReverse and a stored association. A reverse
							// propagating reference that is not yet suspected, or a bidirectional
							// propagating one whose incoming side is not yet suspected, is marked
							// now.
							if (updateBiDirectReverse && oldAssociation != null) {
								TrackerItemReferenceDataDto assocRef = new TrackerItemReferenceDataDto();
								assocRef.setAssociactionArtifact(oldAssociation);

								reversePropagateAssociation = (assocRef.isReverse() && //
										(assocRef.isPropagatingSuspects()) && //
										(!assocRef.isSuspected()));

								biDirectIncomingPropagateAssociation = (assocRef.isBiDirectReference() && //
										(assocRef.isPropagatingSuspects()) && //
										(!assocRef.isBiDirectIncomingSuspected()));
							}
						}

						// True when the stored association artifact equals the one on the wrapper,
						// or when both are missing.
						boolean associationEquals = (oldAssociation != null ? oldAssociation.equals(association.getReferenceDataDto()
								.getAssociationArtifact()) : association.getReferenceDataDto()
										.getAssociationArtifact() == null)

						;

						// The association is rewritten when a suspect mark must be added, or when
						// its artifact, status or attributes differ from the stored one.
						if (reversePropagateAssociation || //
								biDirectIncomingPropagateAssociation || //
								!associationEquals || //
								!(IdentifiableDto.equals(oldAssociation.getStatus(), //
										association.getReferenceDataDto()
												.getAssociationArtifact()
												.getStatus())) || //
								!(oldAssociation.getAttributes()
										.equals(association.getReferenceDataDto()
												.getAssociationArtifact()
												.getAttributes()))) {
							// Works on a clone, so the reference in the list stays as collected;
							// the wrapper is then pointed at the updated artifact and its
							// referrer.
							AssociationDto associationToUpdate = reference.clone();

							associationToUpdate.getAttributes().setLastModifiedBy(user);
							associationToUpdate.getAttributes().setLastModifiedAt(new Date());

							// mark the association as suspected
							if (reversePropagateAssociation) {
								associationToUpdate.setSuspected(true);
							}

							// mark the association as suspected
							if (updateBiDirectReverse && //
									biDirectIncomingPropagateAssociation) {

								if (associationToUpdate.isBiDirectReference()) {
									associationToUpdate.setSuspected(true);

									associationToUpdate.setBiDirectIncomingSuspected(true);
								}
							}

							AssociationDaoImpl.getInstance()
									.update(associationToUpdate);

							association.getReferenceDataDto()
									.setAssociactionArtifact(associationToUpdate.getAttributes());

							association.getReferenceDataDto()
									.setReferrerItemId(reference.getFrom()
											.getId());
						}

						// Still referenced, so this association must not be removed.
						visibleReferences.remove(assocId);
					}

					// Taken out so that createEntityReferences below does not also write it as a
					// plain reference.
					referencesIterator.remove();
				}
			}
		}

		// New associations are created only after all existing ones were compared.
		bulkCreateAssociationsToReferences(transaction, newAssociationContainer);

		/**
		 * remove references and associations that are not existing any more
		 */
		if (!visibleReferences.isEmpty()) {
			// The keys are association ids, removed through ArtifactDaoImpl under the acting user.
			ArtifactDaoImpl.getInstance()
					.remove(transaction, user, visibleReferences.keySet(), false);
		}

		// What remains are references to other entity types, plus the invisible old ones that were
		// carried over.
		batch(transaction, 1, 1000, "createEntityReferences", references);

		Map<TrackerItemDto, Map<Integer, List<TrackerItemReferenceWrapperDto>>> customFieldReferences = collector.getCustomFieldReferences();
		Map<TrackerItemDto, Map<Integer, IdentifiableFieldValueDto>> customFieldValues = collector.getCustomFieldValues();

		// Custom reference fields store a string of referenced ids; this runs after the
		// associations were created, so the wrappers read here carry their new association ids.
		for (Map.Entry<TrackerItemDto, Map<Integer, List<TrackerItemReferenceWrapperDto>>> trackerItemDtoMapEntry : customFieldReferences.entrySet()) {
			Map<Integer, IdentifiableFieldValueDto> trackerItemCustomFields = customFieldValues.get(trackerItemDtoMapEntry.getKey());

			for (Map.Entry<Integer, List<TrackerItemReferenceWrapperDto>> currentField : trackerItemDtoMapEntry.getValue()
					.entrySet()) {
				IdentifiableFieldValueDto oldValue = trackerItemCustomFields.get(currentField.getKey());

				// A custom reference field without a collected value is only logged, not written.
				if (oldValue == null) {
					logger.warn("Broken custom reference: Field = " + currentField.getKey() + " in " +
							trackerItemDtoMapEntry.getKey()
									.getId()
							+ //
							"-" + trackerItemDtoMapEntry.getKey()
									.getName());
				} else {
					oldValue.setStringValue(ReferenceHandlerSupport.getReferenceIds(currentField.getValue()));

					// The item's in-memory custom field and reference list are set to match the
					// stored string.
					trackerItemDtoMapEntry.getKey()
							.setCustomField(TrackerLayoutLabelDto.getCustomFieldIndex(currentField.getKey()), oldValue.getStringValue());

					if (currentField.getValue() != null && !currentField.getValue()
							.isEmpty()) {
						trackerItemDtoMapEntry.getKey()
								.setCustomFieldReference(TrackerLayoutLabelDto.getCustomFieldIndex(currentField.getKey()), currentField.getValue());
					}
				}
			}
		}

		// Field values are inserted last, after the custom reference strings above were filled in.
		batch(transaction, 1, 4000, "createItemFieldValue", fieldValues);
	}

	// Creates the associations for new tracker item references. Each gets the DEPENDS type, the
	// project of its source item and artifact type id 17, and its artifact row is created one by
	// one. The association rows are then inserted together. Finally each wrapper receives the new
	// artifact, association id and referrer id, which exist only after those creates.
	void bulkCreateAssociationsToReferences(TransactionStatus transaction,
			List<Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>>> newAssociationContainer) throws Exception {
		if (newAssociationContainer != null &&
						newAssociationContainer.size() > 0) {
			AssociationTypeDto dependsType = AssociationDaoImpl.getInstance()
					.getTypeById(AssociationTypeDto.DEPENDS);
			List<AssociationDto<?, ?>> newAssociations = new ArrayList<AssociationDto<?, ?>>(newAssociationContainer.size());

			for (Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>> current : newAssociationContainer) {
				EntityReferenceDto<TrackerItemDto, ?> newAssociation = (EntityReferenceDto<TrackerItemDto, ?>) current.getRight();

				newAssociation.setType(dependsType);

				newAssociation.getAttributes()
						.setProject((((ProjectAwareDto) newAssociation.getFrom()
								.getDto()).getProject()));
				newAssociation.getAttributes()
						.setTypeId(17);

				/**
				 * create the artifact record of the association (with the association type id)
				 */
				ArtifactDaoImpl.getInstance()
						.create(newAssociation.getAttributes());

				newAssociations.add(newAssociation);
			}

			((AssociationDaoImpl) AssociationDaoImpl.getInstance()).createReferenceAssociations(transaction, newAssociations);

			for (Pair<TrackerItemReferenceWrapperDto, EntityReferenceDto<TrackerItemDto, ?>> currentAssociation : newAssociationContainer) {
				currentAssociation.getKey()
						.getReferenceDataDto()
						.setAssociactionArtifact(currentAssociation.getValue()
								.getAttributes());
				currentAssociation.getKey()
						.getReferenceDataDto()
						.setAssocId(currentAssociation.getValue()
								.getId());

				currentAssociation.getKey()
						.getReferenceDataDto()
						.setReferrerItemId(currentAssociation.getValue()
								.getFrom()
								.getId());
			}
		}
	}

	// Writes the ordinal of one item and evicts it from the session cache when a row changed.
	@Override
	public void updateOrdinal(TrackerItemDto item) {
		if (item != null) {
			if (update("updateTrackerItemOrdinal", item) > 0) {
				SessionCache session = SessionCache.getInstance();

				if (session != null) {
					session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
				}
			}
		}
	}

	// Batch form; evicts every given id when any row changed.
	@Override
	public void updateOrdinals(Collection<? extends TrackerItemDto> items) {
		if (batch(2, 1000, "updateTrackerItemOrdinal", items) > 0) {
			SessionCache session = SessionCache.getInstance();

			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(new Collection[] { items }));
			}
		}
	}

	// Marks the items as modified in batches of 1000 and evicts them from the session cache when
	// any row changed.
	@Override
	public void updateAsModified(Collection<? extends TrackerItemDto> items) {
		if (batch(2, 1000, "updateTrackerItemAsModified", items) > 0) {
			SessionCache session = SessionCache.getInstance();

			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(new Collection[] { items }));
			}
		}
	}

	@Override
	public void updateAsModified(TrackerItemDto item) {
		if (item != null) {
			if (update("updateTrackerItemAsModified", item) > 0) {
				SessionCache session = SessionCache.getInstance();

				if (session != null) {
					session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
				}
			}
		}
	}

	// Clears the stored flags in batches and evicts the items when any row changed.
	@Override
	public void clearFlags(Collection<? extends TrackerItemDto> items) {
		if (batch(2, 1000, "clearTrackerItemFlags", items) > 0) {
			SessionCache session = SessionCache.getInstance();

			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(new Collection[] { items }));
			}
		}
	}

	// Chooses the query shape by id count. Up to 500 ids go in as a list. With more ids and a
	// tracker id, the whole tracker is read from just below the smallest id when the id set is a
	// TreeSet, so other items of the tracker can appear: 600 ids starting at 1234 give
	// taskIdGreaterThan 1233. More ids without a tracker use one IN clause. With no ids, the whole
	// tracker is read.
	@Override
	public List<NamedDto> getTrackerItemNames(Integer trackerId, Collection<?> items, Integer idGreaterThan) {
		List<NamedDto> result = Collections.emptyList();
		Set<Integer> itemIds = PersistenceUtils.grabIdSet(new Collection[] { items });

		if ((trackerId != null) || (itemIds != null && itemIds.size() > 0))

		{
			Map<String, Object> params = new HashMap<String, Object>(4);

			if (itemIds != null && itemIds.size() > 0) {
				if (itemIds.size() <= 500) {
					params.put("taskIds", itemIds);
				} else {
					if (trackerId != null) {
						params.put("trackerId", trackerId);

						if ((idGreaterThan == null) && (itemIds instanceof TreeSet)) {
							idGreaterThan = new Integer(((TreeSet<Integer>) itemIds).first().intValue() - 1);
						}
					} else {
						params.put("taskIdInClause", getInClause("id", itemIds));
					}
				}
			} else {
				params.put("trackerId", trackerId);
			}

			if (idGreaterThan != null) {
				params.put("taskIdGreaterThan", idGreaterThan);
			}

			result = findList("findTrackerItemNames", params);
		}

		return result;
	}

	// Batch updates the stored names and evicts the items when any row changed.
	@Override
	public void updateTrackerItemName(Collection<? extends TrackerItemDto> items) {
		if (batch(2, 1000, "updateTrackerItemName", items) > 0) {
			SessionCache session = SessionCache.getInstance();

			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(new Collection[] { items }));
			}
		}
	}

	// Walks the whole cause chain, so a wrapped IllegalArgumentException from prepareUpdate or
	// update is still recognized by its message prefix.
	public static final boolean isAttemptToUpdateNonHeadRevision(Throwable ex) {
		for (Throwable cause : Throwables.getCausalChain(ex)) {
			if (cause instanceof IllegalArgumentException && StringUtils.startsWith(cause.getMessage(), "Attempt to update non head revision")) {
				return true;
			}
		}

		return false;
	}

	// Checks an item against its locked head before an update. Both must exist, and their versions
	// must match exactly, so a stale copy is rejected. A missing modifier is taken from the
	// session user and must end up with an id. The modification date is kept between the head's
	// last change and now: with the head modified at 10:00 and now at 10:05, a value of 09:00 or
	// 10:10 becomes 10:05. Normalization and the parent check then run.
	protected void prepareUpdate(TrackerItemDto item, TrackerItemDto head, Date now) {
		if (item == null || item.getId() == null) {
			throw new IllegalArgumentException("TrackerItem (ID) must not be null");
		}

		if (head == null) {
			throw new IllegalArgumentException("TrackerItem " + item + " to update not found");
		}

		if (IdentifiableDto.compareInteger(head.getVersion(), item.getVersion()) != 0) {
			throw new IllegalArgumentException("Attempt to update non head revision #" + item.getVersion() + " of " + head + "(head #"
					+ head.getVersion() + ")");
		}

		if (item.getModifier() == null) {
			SessionCache session = SessionCache.getInstance();

			item.setModifier(session != null ? session.getUser() : null);
		}

		if (item.getModifier() == null || item.getModifier()
				.getId() == null) {
			throw new IllegalArgumentException("TrackerItem last modifier (ID) must not be null");
		}

		// keep the modification date between the last update of the head and now
		Date lastUpdate = head.getModifiedAt() != null ? head.getModifiedAt() : head.getSubmittedAt();

		if (item.getModifiedAt() == null || item.getModifiedAt()
				.before(lastUpdate) || item.getModifiedAt()
						.after(now)) {
			item.setModifiedAt(now);
		}

		prepareData(item);

		checkParent(item);
	}

	/**
	 * Parameters of a tracker item update
	 */
	public enum Param {
		/**
		 * Keys of the update parameter map. INITIATOR holds an item whose links are skipped in the
		 * suspect search, and UPDATE_SUSPECTED a Boolean enabling suspect marking.
		 * EXCLUDE_FROM_SUSPECTED_UPDATE holds a collection of item ids left out of it, and
		 * CLEAR_SUSPECTED_REF a Boolean that turns off marking reverse and bidirectional
		 * associations.
		 */
		INITIATOR,
		UPDATE_SUSPECTED,
		EXCLUDE_FROM_SUSPECTED_UPDATE,
		CLEAR_SUSPECTED_REF
	}

	// Updates with suspect marking turned on.
	@Override
	public void update(TrackerItemDto item) {
		Map<Param, Object> params = new EnumMap<Param, Object>(Param.class);
		params.put(Param.UPDATE_SUSPECTED, Boolean.TRUE);

		update(item, params);
	}

	// Updates one item in a transaction: locks the head, checks it, and writes the row, a new
	// revision, the field values and, when enabled, suspect marks on linked items. params must be
	// a non-null mutable map, because a missing UPDATE_SUSPECTED key is added to it.
	// CLEAR_SUSPECTED_REF true turns off the reverse and bidirectional marking done while
	// associations are rewritten, and without suspect marking that step is off too. After commit,
	// the item and its old and new parent are evicted.
	@Override
	public void update(final TrackerItemDto item, final Map<Param, Object> params) {

		// Should we check and update references with potential SUSPECTED links?
		final boolean updateSuspected;
		if (MapUtils.isNotEmpty(params) && params.containsKey(Param.UPDATE_SUSPECTED)) {
			updateSuspected = (Boolean)params.get(Param.UPDATE_SUSPECTED);
		} else {
			params.put(Param.UPDATE_SUSPECTED, Boolean.TRUE);
			updateSuspected = true;
		}

		final boolean updateBiDirectReverse;
		if ( updateSuspected && MapUtils.isNotEmpty(params) && params.containsKey(Param.CLEAR_SUSPECTED_REF)) {
			updateBiDirectReverse = !(Boolean)params.get(Param.CLEAR_SUSPECTED_REF);
		} else {
			updateBiDirectReverse = updateSuspected;
		}

		if (item != null && item.getId() != null) {

			final SessionCache session = SessionCache.getInstance();
			TrackerItemDto prev = doInTransaction(new TransactionCallback<TrackerItemDto>() {

				@Override
				public TrackerItemDto doInTransaction(TransactionStatus transaction) throws Exception {

					// The head read by lockTrackerItem is the reference for the version check in
					// prepareUpdate.
					TrackerItemDto head = findObject("lockTrackerItem", item.getId());

					Date now = new Date();

					prepareUpdate(item, head, now);

					int updateCount = update("updateTrackerItem", item);
					// The write must touch exactly one row; any other count raises the non-head
					// error after the caches for the item are cleared.
					if (updateCount == 1) {
						create("createNewItemRevision", item);

						createItemFieldValues(transaction, null, Collections.singletonList(item), true,
								updateBiDirectReverse, params);

						if (doLog(item)) {
							log(item.getModifier(), item.getModifiedAt(), ActivityLogEntryDto.Type.Modify, item, null);
						}
						auditTrailSupport.logUpdateItems(Collections.singletonList(item));

						// Links are processed only when the item has a tracker and a project with
						// an id, and suspect marking was asked for.
						if(updateSuspectedCheck(item) && updateSuspected) {
							updateSuspectedItemLinks(transaction, Collections.singletonList(item), Collections.singletonList(item.getId()), params);
						}

					} else {
						// The stale item is dropped from the session and query caches, so that a
						// retry reads the current head.
						if (session != null) {
							session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
						}
						Cache cache = getCache();
						if (cache != null) {
							cache.removeObject(getCacheKey(item.getModifier(), item.getId()));
						}

						throw new IllegalArgumentException("Attempt to update non head revision #" + item.getVersion()
								+ " of " + item);
					}

					return head;
				}
			});

			// Evicts the item, its parent before the update and its parent now, so that both
			// parents are reloaded.
			if (session != null) {
				Set<Integer> affected = new HashSet<>(4);
				affected.add(item.getId());
				if (prev.getParent() != null && prev.getParent().getId() != null) {
					affected.add(prev.getParent().getId());
				}
				if (item.getParent() != null && item.getParent().getId() != null) {
					affected.add(item.getParent().getId());
				}
				session.remove(EntityCache.TRACKER_ITEM_TYPE, affected);
			}

		}
	}

	// True when the item has a tracker and a project with an id; a null item gives false.
	private boolean updateSuspectedCheck(final TrackerItemDto item) {
		boolean result = false;

		if(item != null) {
			TrackerDto tracker = item.getTracker();
			ProjectDto project = item.getProject();
			if (tracker != null && project != null && (project.getId() != null)) {
				result = true;
			}
		}

		return result;
	}

	// Bulk update with suspect marking turned on.
	@Override
	public void update(final Collection<? extends TrackerItemDto> items) {
		final Map<Param, Object> params = new EnumMap<>(Param.class);
		params.put(Param.UPDATE_SUSPECTED, Boolean.TRUE);
		update(items, params);
	}

	// Bulk update in one transaction. All heads are locked with one IN clause, and each item is
	// checked against its head. Rows are updated in batches of 250, then revisions, field values,
	// activity, suspect links and audit are written. Here the suspect flag also drives the reverse
	// and bidirectional marking, and CLEAR_SUSPECTED_REF is not read; params must be non-null and
	// mutable. If no row was updated, the caches for all ids are cleared and the non-head error is
	// thrown.
	@Override
	public void update(final Collection<? extends TrackerItemDto> items, final Map<Param, Object> params) {

		// Should we check and update references with potential SUSPECTED links?
		final boolean updateSuspected;
		if (MapUtils.isNotEmpty(params) && params.containsKey(Param.UPDATE_SUSPECTED)) {
			updateSuspected = (Boolean)params.get(Param.UPDATE_SUSPECTED);
		} else {
			params.put(Param.UPDATE_SUSPECTED, Boolean.TRUE);
			updateSuspected = true;
		}

		if (items != null && items.size() > 0) {
			final SessionCache session = SessionCache.getInstance();
			Set<Integer> affected = doInTransaction(new TransactionCallback<Set<Integer>>() {

				@Override
				public Set<Integer> doInTransaction(TransactionStatus transaction) throws Exception {

					Date now = new Date();

					List<Integer> rootIds = PersistenceUtils.grabIds(items);

					// Collected only when a session cache exists, and returned from the
					// transaction for eviction afterwards.
					Set<Integer> itemIds = session != null ? new HashSet<>(rootIds) : null;

					String taskIds = getInClause("TASK.id", rootIds);
					List<TrackerItemDto> _heads = getSqlSession().<TrackerItemDto>selectList("lockTrackerItems",
							taskIds);
					Map<Integer, TrackerItemDto> heads = PersistenceUtils.createLookupMap(_heads);

					for (TrackerItemDto item : items) {
						// A null item, or an id without a locked head, reaches prepareUpdate with
						// nulls and is rejected there.
						TrackerItemDto head = heads.get(item != null ? item.getId() : null);

						prepareUpdate(item, head, now);

						if (itemIds != null) {
							if (head.getParent() != null && head.getParent().getId() != null) {
								itemIds.add(head.getParent().getId());
							}
							if (item.getParent() != null && item.getParent().getId() != null) {
								itemIds.add(item.getParent().getId());
							}
						}
					}

					if (batch(transaction, 2, 250, "updateTrackerItem", items) > 0) {
						batch(transaction, 1, 1000, "createNewItemRevision", items);

						createItemFieldValues(transaction, null, items, true, updateSuspected, params);

						List<ActivityLogEntryDto<TrackerItemDto>> logEntries = new ArrayList<>(items.size());
						for (TrackerItemDto item : items) {
							if (item.getModifier() != null) {
								if (doLog(item)) {
									logEntries.add(new ActivityLogEntryDto<>(item.getModifier(), item.getModifiedAt(),
											ActivityLogEntryDto.Type.Modify, item, null));
								}
							}
						}
						log(transaction, logEntries);

						if (updateSuspected) {
							updateSuspectedItemLinks(transaction, items, rootIds, params);
						}
						
						auditTrailSupport.logUpdateItems(items);

						return itemIds;
					} else {
						if (session != null) {
							session.remove(EntityCache.TRACKER_ITEM_TYPE, rootIds);
						}
						TrackerItemDto item = items.iterator().next();
						Cache cache = getCache();
						if (cache != null) {
							for (Integer itemId : rootIds) {
								cache.removeObject(getCacheKey(item.getModifier(), itemId));
							}
						}
						throw new IllegalArgumentException("Attempt to update non head revision #" + item.getVersion()
								+ " of " + item);
					}
				}
			});

			if (session != null && affected != null && affected.size() > 0) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, affected);
			}
		}
	}

	/**
	 * Check for and update references with potential SUSPECTED links
	 */
	public void updateSuspectedItemLinks(TransactionStatus transaction, Collection<? extends TrackerItemDto> items, List<Integer> itemIds,
			Map<Param, Object> updateParams) {

		// Finds the links pointing at the updated items and marks them suspected on the source
		// side. Field-based links are changed by rewriting each source item with the wrapper of
		// the link marked suspected. The sources are then updated without further marking, and
		// their field history is recorded. Other links are marked directly on the association
		// artifacts. Nothing happens when the DontUpdateSuspectedLinks option is set for tracker
		// items.
		final boolean updateSuspected = !EntityCache.getInstance().hasOption(EntityCache.TRACKER_ITEM_TYPE,
				EntityCache.Option.DontUpdateSuspectedLinks);

		if (!updateSuspected) {
			if (logger.isDebugEnabled()) {
				logger.debug("Skipping update suspected links because global setting turned this off:" + items + "," + itemIds);
			}
			return;
		}

		// Items listed under EXCLUDE_FROM_SUSPECTED_UPDATE are filtered out of copies of both
		// inputs, leaving the caller's collections untouched.
		if (updateParams != null && updateParams.containsKey(Param.EXCLUDE_FROM_SUSPECTED_UPDATE)) {
			if (updateParams.get(Param.EXCLUDE_FROM_SUSPECTED_UPDATE) instanceof Collection) {

				@SuppressWarnings("unchecked")
				Collection<Integer> excludeIds = (Collection<Integer>)updateParams
						.get(Param.EXCLUDE_FROM_SUSPECTED_UPDATE);

				// filter on item id
				if (itemIds != null) {
					itemIds = new ArrayList<>(itemIds);
					Iterator<Integer> it = itemIds.iterator();
					while (it.hasNext()) {
						Integer currentItemId = it.next();
						if (excludeIds.contains(currentItemId)) {
							it.remove();
							if (logger.isDebugEnabled()) {
								logger.debug(
										"Skipping update suspected links because its tracker configuration :" + currentItemId);
							}
						}
					}
				}

				// filter on item
				if (items != null) {
					items = new ArrayList<>(items);
					Iterator<? extends TrackerItemDto> it = items.iterator();
					while (it.hasNext()) {
						TrackerItemDto currentItem = it.next();
						if (excludeIds.contains(currentItem.getId())) {
							it.remove();
							if (logger.isDebugEnabled()) {
								logger.debug(
										"Skipping update suspected links because its tracker configuration :" + currentItem);
							}
						}
					}
				}
			}
		}

		if (items != null && items.size() > 0) {

			final Date now = new Date();

			Map<String, Object> params = new HashMap<>();
			// The id list takes precedence over the items as the statement input.
			params.put("list", itemIds != null ? itemIds : items);
			params.put("toTypeId", EntityCache.TRACKER_ITEM_TYPE);
			params.put("fromTypeId", EntityCache.TRACKER_ITEM_TYPE);

			if (MapUtils.isNotEmpty(updateParams) && updateParams.containsKey(Param.INITIATOR)) {
				// Links coming from the initiating item are left out of the search.
				params.put("except", ((TrackerItemDto) updateParams.get(Param.INITIATOR)).getId());
			}

			List<EntityReferenceDto> suspectedLinks = findList("findSuspectedItemLinks", params);
			if (suspectedLinks != null && suspectedLinks.size() > 0) {
				List<EntityReferenceDto> notFieldAssociation = new ArrayList<>();
				// itemIds is used for sizing here, so it must be non-null once links were found.
				Set<Integer> fromTrackerItems = new HashSet<>(itemIds.size());
				Map<Integer, Set<EntityReferenceDto>> linksPerItem = new HashMap<>(itemIds.size());
				for (EntityReferenceDto link : suspectedLinks) {
					// A link with field id 0 is not stored in a reference field; those links are
					// handled at the end by updateNotFieldBasedSuspectedItemLinks.
					if (link.getFieldId() != 0) {

						// Accumulate Suspected Links per Source Items
						// (Artifact/TrackerItem)
						Set<EntityReferenceDto> itemLinks = linksPerItem.get(link.getFrom().getId());
						if (itemLinks == null) {
							linksPerItem.put(link.getFrom().getId(), itemLinks = new HashSet<>());
						}

						fromTrackerItems.add(link.getFrom().getId());
						itemLinks.add(link);

					} else {
						notFieldAssociation.add(link);
					}
				}

				// Updated items by id, used to tell whether a link's other end is one of them.
				Map<Integer, ? extends TrackerItemDto> targetItems = PersistenceUtils.createLookupMap(items);
				Map<Integer, TrackerItemDto> itemMap = new HashMap<>();
				// Source items are loaded through a cache without a user, so sources the current
				// user cannot see still get their marks; sources that do not load are dropped
				// next.
				EntityCache noPermissionCache = EntityCache.getInstance();
				noPermissionCache.load(EntityCache.TRACKER_ITEM_TYPE, fromTrackerItems);

				// Keep only the source items that could be loaded
				for (Integer currentItemId : fromTrackerItems) {
					TrackerItemDto currentItem = noPermissionCache.getTrackerItem(currentItemId);
					if (currentItem != null) {
						itemMap.put(currentItem.getId(), currentItem);
					}
				}

				fromTrackerItems.clear();
				fromTrackerItems.addAll(itemMap.keySet());

				// Now the actual work for Tracker Items
				List<TrackerItemDto> modified = new ArrayList<>(fromTrackerItems.size());
				List<TrackerItemHistoryEntryDto> allChanges = new ArrayList<>();

				for (Integer currentFromId : fromTrackerItems) {

					Set<EntityReferenceDto> itemLinks = linksPerItem.get(currentFromId);
					if (itemLinks != null && itemLinks.size() > 0) {

						final TrackerItemDto originalItem = itemMap.get(currentFromId);
						// Clone, so originalItem stays unchanged for the history comparison below.
						final TrackerItemDto fromItemModified = originalItem.clone();
						fromItemModified.makeReferencesModifiable();

						TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();

						collector.add(fromItemModified);

						Map<EntityReferenceDto, TrackerItemReferenceWrapperDto> references = collector
								.getReferenceToAssociationMap();

						for (EntityReferenceDto itemLink : itemLinks) {
							for (TrackerItemReferenceWrapperDto currentRefWrapper : references.values()) {
								// The stored link and the collected wrapper are matched by
								// association id.
								if (itemLink.getId().equals(currentRefWrapper.getReferenceDataDto().getAssocId())) {

									// Only propagating, non-reverse references that are neither
									// incoming bidirectional nor already suspected
									if(currentRefWrapper.getReferenceDataDto().isPropagatingSuspects() &&
										!currentRefWrapper.getReferenceDataDto().isReverse() && // Not a Reverse
										!isIncomingBiDirect(targetItems.get(currentRefWrapper.getId()), currentRefWrapper) && // Not a bidirectional link/reverse reference
										!isOutgoingSuspected(currentRefWrapper) ) {   //Not already SUSPECTED

										// Patch on a copy
										ArtifactDto associationArtifact = new ArtifactDto(currentRefWrapper.getReferenceDataDto().getAssociationArtifact());
										currentRefWrapper.getReferenceDataDto().setAssociactionArtifact(associationArtifact);

										currentRefWrapper.getReferenceDataDto().setSuspected(true);

										if (currentRefWrapper.getReferenceDataDto().isBiDirectReference()) {
											currentRefWrapper.getReferenceDataDto().setBiDirectOutgoingSuspected(true);
										}

										currentRefWrapper.getReferenceDataDto()
												.setReferrerItemId(fromItemModified.getId());

										// The source item is recorded as modified by the modifier
										// of the target item that triggered the mark.
										TrackerItemDto currentTargetItem = targetItems.get(currentRefWrapper.getId());
										if (currentTargetItem != null && currentTargetItem.getModifier() != null) {
											fromItemModified.setModifier(currentTargetItem.getModifier());
										}
									}

									break;
								}
							}
						}

						// Every source with links gets a new modification date and goes into the
						// update, even when none of its wrappers changed.
						fromItemModified.setModifiedAt(now);

						modified.add(fromItemModified);
					}
				}

				if (updateParams == null) {
					// In the unlikely event that someone passes in NULL
					updateParams = new EnumMap<>(Param.class);
				}
				// No suspect link propagation for this update
				updateParams.put(Param.UPDATE_SUSPECTED, Boolean.FALSE);
				// When a map was passed in, updateParams is the caller's own map, so the caller
				// also ends up with UPDATE_SUSPECTED set to false.
				update(modified, updateParams);

				// Now computing Items History changes for field changes analysis
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance();
				// Runs after the sources were written; each source's history is the difference
				// between its updated clone and the loaded original, per field of its tracker's
				// layout, stored together through TrackerItemHistoryDaoImpl.
				for (TrackerItemDto itemDto : modified) {
					final TrackerItemDto originalItem = itemMap.get(itemDto.getId());

					TrackerLayoutDto itemLayout = resolver.getTrackerLayout(itemDto.getTracker().getId());

					List<TrackerItemHistoryEntryDto> changes = TrackerItemPropertyComparator.compare(
						itemLayout.getFields(), itemDto, originalItem);

					allChanges.addAll(changes);
				}

				// Batch Tracker Item History
				TrackerItemHistoryDaoImpl.getInstance().create(allChanges);

				// Take care of not field based suspected links
				updateNotFieldBasedSuspectedItemLinks(transaction, items, itemIds, notFieldAssociation, EntityCache.TRACKER_ITEM_TYPE);
			}
		}
	}

	// For a bidirectional reference the outgoing suspect flag counts; for any other reference the
	// plain suspected flag counts.
	private boolean isOutgoingSuspected(TrackerItemReferenceWrapperDto currentRefWrapper) {
		return (currentRefWrapper.getReferenceDataDto().isBiDirectReference() && currentRefWrapper.getReferenceDataDto().isBiDirectOutgoingSuspected()) ||
			   (!currentRefWrapper.getReferenceDataDto().isBiDirectReference() && currentRefWrapper.getReferenceDataDto().isSuspected());
	}

	// True only for a bidirectional reference whose item, looked up among the updated items, is
	// not one of them.
	private boolean isIncomingBiDirect(TrackerItemDto trackerItemDto, TrackerItemReferenceWrapperDto currentRefWrapper) {
		return (trackerItemDto != null) ? false : currentRefWrapper.getReferenceDataDto().isBiDirectReference();
	}

	// Marks the links that are not field-based as suspected on their association artifacts. Each
	// link is grouped under the updated item it touches: its target if that is in itemIds,
	// otherwise its source. It is remembered as outgoing when the updated item is the target, and
	// as incoming otherwise. Associations with the PropagateSuspect flag get Suspected and, when
	// bidirectional, the matching direction flag, plus the item's modifier and date. typeId tells
	// whether the items are artifacts or tracker items.
	@Override
	public void updateNotFieldBasedSuspectedItemLinks(final TransactionStatus transaction,
			final Collection items, final List<Integer> itemIds, final List<EntityReferenceDto> suspectedLinks,
			final Integer typeId) {
		// check whether there are suspected links at all, if yes updates the links
		if (items != null && items.size() > 0 && suspectedLinks != null && suspectedLinks.size() > 0) {
			final Set<Integer> allLinks = new HashSet<Integer>(itemIds.size());
			final Map<Integer, Set<Integer>> linksPerItem = new HashMap<Integer, Set<Integer>>(itemIds.size());
			final Map<Integer, Set<Integer>> outgoingAssociation = new HashMap<Integer, Set<Integer>>();
			final Map<Integer, Set<Integer>> incomingAssociation = new HashMap<Integer, Set<Integer>>();

			for (EntityReferenceDto entityReferenceDto : suspectedLinks) {
				Integer linkItemId = itemIds.contains(entityReferenceDto.getTo().getId()) ?
						entityReferenceDto.getTo().getId() : entityReferenceDto.getFrom().getId();

				Set<Integer> itemLinks = linksPerItem.get(linkItemId);
				if (itemLinks == null) {
					linksPerItem.put(linkItemId, itemLinks = new HashSet<Integer>(8));
				}

				allLinks.add(entityReferenceDto.getId());
				itemLinks.add(entityReferenceDto.getId());
				if (itemIds.contains(entityReferenceDto.getTo().getId())) {
					Set<Integer> currentOutgoingAssociations = outgoingAssociation.get(entityReferenceDto.getTo().getId());
					if (currentOutgoingAssociations == null) {
						outgoingAssociation.put(entityReferenceDto.getTo().getId(),
								currentOutgoingAssociations = new HashSet<Integer>());
					}
					currentOutgoingAssociations.add(entityReferenceDto.getId());
				} else {
					Set<Integer> currentIncomingAssociations = incomingAssociation.get(entityReferenceDto.getFrom().getId());
					if (currentIncomingAssociations == null) {
						incomingAssociation.put(entityReferenceDto.getFrom().getId(),
								currentIncomingAssociations = new HashSet<Integer>());
					}
					currentIncomingAssociations.add(entityReferenceDto.getId());
				}
			}

			EntityCache cache = null;
			List<ArtifactDto> modified = new ArrayList<ArtifactDto>(allLinks.size());
			for (Object currentItem : items) {
				Integer id = null;
				UserDto modifiedBy = null;
				Date modifiedAt = null;
				// An item type other than artifact or tracker item leaves the id null, so no links
				// are found for it.
				if (typeId.intValue() == EntityCache.ARTIFACT_TYPE.intValue()) {
					ArtifactDto dto = (ArtifactDto) currentItem;
					id = dto.getId();
					modifiedBy = dto.getLastModifiedBy();
					modifiedAt = dto.getLastModifiedAt();
				} else if (typeId.intValue() == EntityCache.TRACKER_ITEM_TYPE.intValue()) {
					TrackerItemDto dto = (TrackerItemDto) currentItem;
					id = dto.getId();
					modifiedBy = dto.getModifier();
					modifiedAt = dto.getModifiedAt();
				}
				// The cache is made once, for the first item's modifier, and used for all items.
				if (cache == null) {
					cache = EntityCache.getInstance(modifiedBy);
					// we pre-load all associations
					cache.load(EntityCache.ARTIFACT_TYPE, allLinks);
				}

				Set<Integer> itemLinks = linksPerItem.get(id);
				if (itemLinks != null && itemLinks.size() > 0) {
					for (Integer linkId: itemLinks) {
						ArtifactDto attributes = cache.getArtifact(linkId);
						// we set the suspected flag for those associations having the propagate suspect flag set //
						if (attributes != null && attributes.getStatus() != null && attributes.getStatus().getId() != null
								&& AssociationDto.Flag.PropagateSuspect.check(attributes.getStatus().getId())) {
							// A clone is changed, with its comment cleared, so the cached
							// association stays as it was.
							attributes = attributes.clone();
							attributes.setLastModifiedAt(modifiedAt);
							attributes.setLastModifiedBy(modifiedBy);
							attributes.setComment(null);
							// The flags live in the status id. Each step builds a new status from
							// the previous id with one more bit set, so a bidirectional outgoing
							// link ends with both Suspected and BiDirectOutgoingSuspected set.
							attributes.setStatus(new ArtifactStatusDto(
									AssociationDto.Flag.Suspected.set(attributes.getStatus().getId()), null));
							if(AssociationDto.Flag.BiDirect.check(attributes.getStatus().getId())) {
								Set<Integer> currentOutgoingAssociations = outgoingAssociation.get(id);
								if (currentOutgoingAssociations != null && currentOutgoingAssociations.contains(linkId)) {
									attributes.setStatus(new ArtifactStatusDto(
											AssociationDto.Flag.BiDirectOutgoingSuspected.set(attributes.getStatus().getId()), null));
								}
								Set<Integer> currentIncomingAssociations = incomingAssociation.get(id);
								if (currentIncomingAssociations != null && currentIncomingAssociations.contains(linkId)) {
									attributes.setStatus(new ArtifactStatusDto(
											AssociationDto.Flag.BiDirectIncomingSuspected.set(attributes.getStatus().getId()), null));
								}
							}
							modified.add(attributes);
						}
					}
				}
			}
			artifactDao.update(modified);
		}
	}


	// Copy without the import flag.
	public void updateAfterCopying(TransactionStatus transaction, UserDto user,
			Collection<TrackerItemDto> tasks) throws Exception {
		updateAfterCopying(transaction, user, tasks, false);
	}

	// Second pass after copying items. Items with a non-blank description are rewritten in batches
	// of 100. All field values and references of the copies are then deleted in one batch and
	// written again with replace, which also raises each copy's version. Suspect marking on
	// associations is off for imports. Nothing happens without a transaction or items.
	public void updateAfterCopying(TransactionStatus transaction,
			UserDto user, Collection<TrackerItemDto> items, boolean isImport) throws Exception {
		if (transaction != null && items != null && items.size() > 0) {
			// updates transient description
			List<TrackerItemDto> toUpdate = new ArrayList<TrackerItemDto>(items.size());
			for (TrackerItemDto item: items) {
				if (item != null && item.getId() != null && StringUtils.isNotBlank(item.getDescription())) {
					toUpdate.add(item);
				}
			}
			// updates the tasks in batches
			batch(transaction, 2, 100, "updateTrackerItemAfterCopying", toUpdate);
			// deletes field values of the copied items
			batch(transaction, 3, items.size(), "deleteItemFieldValues", items);
			// deletes item field references
			batch(transaction, 3, items.size(), "deleteAllItemFieldReferences", items);
			// create item field values again in a second pass, for all copied items
			createItemFieldValues(transaction, user, items, true, !isImport, null);
		}
	}

	// Deletes one item and its subtree for good.
	@Override
	public Set<Integer> delete(Integer itemId, UserDto remover) {
		return removeOrDelete(null, PersistenceUtils.createSingleItemList(itemId), true, remover);
	}

	// Deletes the items and their subtrees for good and returns all affected ids.
	@Override
	public Set<Integer> delete(Collection<?> items, UserDto remover) {
		return removeOrDelete(null, items, true, remover);
	}

	// Marks one item and its subtree as removed.
	@Override
	public Set<Integer> remove(UserDto user, Integer itemId, UserDto remover) {
		return remove(user, PersistenceUtils.createSingleItemList(itemId), remover);
	}

	// Marks the items and their subtrees as removed, keeping their rows.
	@Override
	public Set<Integer> remove(UserDto user, Collection<?> items, UserDto remover) {
		return removeOrDelete(user, items, false, remover);
	}

	// Shared body of delete and remove. In one transaction it expands the root ids to all
	// descendants and clears navigation history and labels. Delete then removes every row of the
	// items: activities, associations and references in both directions, ratings, revisions, the
	// items, and attachments found orphaned. Remove sets the deleted flag, with a new revision and
	// a flags history entry. The returned set holds the roots and all descendants; with a session
	// cache, their former parents and the items are evicted.
	private Set<Integer> removeOrDelete(final UserDto user, final Collection<?> items, final boolean delete, final UserDto remover) {
		// TreeSet, so the returned ids come out sorted.
		final Set<Integer> taskIds = new TreeSet<Integer>();
		final List<Integer> rootIds = PersistenceUtils.grabIds(items);
		if (rootIds != null && !rootIds.isEmpty()) {
			final SessionCache session = SessionCache.getInstance();
			List<Integer> refreshIds = doInTransaction(new TransactionCallback<List<Integer>>(){
				@Override
				public List<Integer> doInTransaction(TransactionStatus transaction) throws Exception {
					// step I, find parent tasks for removed/deleted tasks
					List<Integer> parentIds = Collections.emptyList();
					if (session != null) {
						parentIds = getSqlSession().selectList("findParentTaskIds", getInClause("id", rootIds));
					}
					// step II, collects child tasks as well for removed/deleted tasks
					List<Integer> nextIds = new ArrayList<Integer>(rootIds);
					// Breadth-first walk: each round drops ids already collected, then fetches the
					// children of the new ones. Roots [5] with children 6 and 7 and a grandchild 8
					// give {5, 6, 7, 8}. Dropping ids already seen also ends the loop if parent
					// links form a cycle.
					while (nextIds != null && nextIds.size() > 0) {
						nextIds.removeAll(taskIds);
						if (nextIds.size() > 0) {
							taskIds.addAll(nextIds);
							nextIds = getSqlSession().selectList("findChildTaskIds", getInClause("parent_id", nextIds));
						}
					}
					// step III, delete item related entries first (regardless of task is removed or deleted)
					batch(transaction, 3, 200, "deleteTrackerItemNavigationHistory", taskIds);
					batch(transaction, 3, 200, "deleteTrackerItemLabels", taskIds);

					if (delete) {
						// step IV, delete all delete tasks and anything linked to it
						Map<String, Object> parameters = new HashMap<String, Object>(4);
						parameters.put("itemIdsClause", getInClause("TASK.id", taskIds));
						// The trackers of the items are read before the rows disappear, for the
						// audit entries.
						List<TrackerItemDto> itemTrackers = findList("findTrackerIdsByItems", parameters);
						auditTrailSupport.logDeleteItems(itemTrackers, remover);

						auditTrailSupport.logRemoveOrDeleteItems(taskIds, remover, true);

						parameters = new HashMap<String, Object>(4);
						parameters.put("fromIdInClause", getInClause("ATT.from_id", taskIds));
						// Attachment ids are read before the references are deleted; afterwards,
						// only those returned by findOrphanedTrackerItemAttachments are deleted.
						List<Integer> attachmentIds = findList("findTrackerItemAttachmentIds", parameters);
						// delete activity logs
						batch(transaction, 3, 200, "deleteTrackerItemActivities", taskIds);
						// deletes associations before the tasks
						batch(transaction, 3, 200, "deleteTrackerItemAssociations", taskIds);
						batch(transaction, 3, 200, "deleteAssociationsToTrackerItem", taskIds);
						batch(transaction, 3, 200, "deleteTrackerItemReferences", taskIds);
						batch(transaction, 3, 200, "deleteReferencesToTrackerItem", taskIds);
						batch(transaction, 3, 200, "deleteTrackerItemRatings", taskIds);
						// deletes all item revisions before the item
						batch(transaction, 3, 200, "deleteTrackerItemRevisions", taskIds);
						batch(transaction, 3, 200, "deleteTrackerItem", taskIds);

						if (attachmentIds != null && attachmentIds.size() > 0) {
							parameters.clear();
							parameters.put("objIdInClause", getInClause("OBJ.id", attachmentIds));
							if ((attachmentIds = findList("findOrphanedTrackerItemAttachments", parameters)) != null &&
									attachmentIds.size() > 0) {
								artifactDao.delete(user, attachmentIds);
							}
						}
					} else {
						// step IV, mark all non-removed tasks as removed
						Map<String, Object> parameters = new HashMap<String, Object>(4);
						parameters.put("taskIdInClause", getInClause("id", taskIds));
						// Only items not yet marked deleted are changed, so removing an item twice
						// writes no second revision.
						List<TrackerItemDto> toRemove = findList("findNonRemovedItems", parameters);
						if (toRemove != null && toRemove.size() > 0) {
							// The acting user falls back to remover. When both are null, no
							// activity is logged and the modifier becomes a user with id 1.
							UserDto removeUser = user;
							if (removeUser == null) {
								removeUser = remover;
							}
							final Date now = new Date();
							if (removeUser != null) {
								// Only the root items are logged as deleted, not their
								// descendants.
								List<TrackerItemDto> removed = findById(null, rootIds, false, false, TrackerItemRowHandler.RESOLVE_NO_REFERENCES);
								log(transaction, removeUser, now, ActivityLogEntryDto.Type.Delete, removed, null);
							} else {
								removeUser = new UserDto((Integer)1, null);
							}
							auditTrailSupport.logRemoveOrDeleteItems(PersistenceUtils.grabIds(toRemove), remover, false);

							// we bulk edit items here
							TrackerLayoutLabelDto flagsField = new TrackerLayoutLabelDto(85);
							List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>(toRemove.size());
							for (TrackerItemDto item: toRemove) {
								TrackerItemHistoryEntryDto change = new TrackerItemHistoryEntryDto();
								change.setId(item.getId());
								// The history entry belongs to the revision written below, one
								// above the current version.
								change.setVersion(item.getVersion() + 1);
								change.setField(flagsField);
								change.setOldValue(String.valueOf(item.getFlags()));
								item.setModifiedAt(now);
								item.setModifier(removeUser);
								item.setDeleted(true);
								// Read after setDeleted, so the old and new values differ in the
								// deleted bit.
								change.setNewValue(String.valueOf(item.getFlags()));
								changes.add(change);
							}

							// Revisions and history are written only when the flag update touched
							// rows.
							if (batch(transaction, 2, 100, "updateTrackerItemFlags", toRemove) > 0) {
								batch(transaction, 1, 100, "createNewItemRevision", toRemove);
								batch(transaction, 1, 100, "createTrackerItemFieldHistory", changes);
							}

							// Delete/disable item status based references of the removed items
							trackerItemStatusBasedReferenceDao.removeItems(remover, toRemove);
						}
					}
					return parentIds;
				}});
			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, refreshIds);
				// also remove items marked as deleted from the cache
				session.remove(EntityCache.TRACKER_ITEM_TYPE, taskIds);
			}
		}
		return taskIds;
	}

	// Clears the deleted flag of the given items in one transaction and returns the ids to evict:
	// the restored items plus, with a session cache, their parents. Only items with an id that are
	// marked deleted are used, each id once, and they are cloned before any change. A restored
	// item whose parent lies in another tracker loses that parent, with a history entry for the
	// parent field. Status-based references of the restored items are enabled even when no row
	// changed. Nothing happens without a user id.
	@Override
	public Set<Integer> restore(UserDto user, final List<TrackerItemDto> items) {
		Set<Integer> result = Collections.emptySet();
		if (user != null && user.getId() != null && items != null && items.size() > 0) {
			final SessionCache session = SessionCache.getInstance();
			final UserDto restorer = user;
			result = doInTransaction(new TransactionCallback<Set<Integer>>(){
				@Override
				public Set<Integer> doInTransaction(TransactionStatus transaction) throws Exception {
					// current timestamp
					final Date now = new Date();
					// flags field
					final TrackerLayoutLabelDto flags = new TrackerLayoutLabelDto(85);
					// task IDs to refresh in the cache impacted by the operation (parent tasks)
					final Set<Integer> itemIds = new HashSet<Integer>(items.size());
					final List<TrackerItemDto> restored = new ArrayList<TrackerItemDto>(items.size());
					final List<TrackerItemHistoryEntryDto> changes = new ArrayList<TrackerItemHistoryEntryDto>(items.size());
					final TrackerLayoutLabelDto parentField = new TrackerLayoutLabelDto(76);
					for (TrackerItemDto item: items) {
						// itemIds.add returns false for a repeated id, so duplicates are skipped.
						if (item != null && item.getId() != null && item.isDeleted() && itemIds.add(item.getId())) {
							item = item.clone();
							TrackerItemHistoryEntryDto change = new TrackerItemHistoryEntryDto();
							change.setId(item.getId());
							change.setVersion(item.getVersion() + 1);
							change.setField(flags);
							change.setOldValue(String.valueOf(item.getFlags()));
							if (item.getParent() != null && !item.getTracker().equals(item.getParentItem().getTracker())) {
								TrackerItemHistoryEntryDto parentChange = new TrackerItemHistoryEntryDto();
								parentChange.setId(item.getId());
								parentChange.setVersion(item.getVersion() + 1);
								parentChange.setField(parentField);
								parentChange.setOldValue(TrackerItemPropertyComparator.toString(parentField, item.getParentItem()));
								parentChange.setNewValue(null);
								changes.add(parentChange);
								item.setParent(null);
							}
							item.setModifiedAt(now);
							item.setModifier(restorer);
							item.setDeleted(false);
							restored.add(item);
							change.setNewValue(String.valueOf(item.getFlags()));
							changes.add(change);
						}
					}
					if (batch(transaction, 2, 100, "updateTrackerItemFlagsParent", restored) > 0) {
						batch(transaction, 1, 100, "createNewItemRevision", restored);
						batch(transaction, 1, 100, "createTrackerItemFieldHistory", changes);

						auditTrailSupport.logRestoreItems(restored, restorer);

						log(transaction, restorer, now, ActivityLogEntryDto.Type.Restore, restored, null);
						if (session != null) {
							// also, collects parent task IDs for those restored
							for (TrackerItemDto item: restored) {
								if (item.getParent() != null && item.getParent().getId() != null) {
									itemIds.add(item.getParent().getId());
								}
							}
						}
					}

					// Enable item status based references of the restored items
					trackerItemStatusBasedReferenceDao.restoreItems(restorer, restored);

					return itemIds;
				}});
			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, result);
			}
		}
		return result;
	}

	// Counts, per tracker, the items that hold a value in any of the given fields, and returns up
	// to resultItemLimit of those items. Pseudo fields are ignored. Fields stored in a column of
	// the item row are checked by column name, table fields by their 100 sub-field ids,
	// user-defined and choice fields by stored values, and user reference and choice fields by
	// stored references.
	@Override
	public TrackerItemsWithFieldValuesDto countTrackerItemsWithFieldValues(UserDto user, Collection<?> trackerIds,
			Collection<?> fieldIds, int resultItemLimit) {
		TrackerItemsWithFieldValuesDto result = new TrackerItemsWithFieldValuesDto();

		Map<Integer, Integer> stat = Collections.emptyMap();
		Set<Integer> trackersWhereSearch = PersistenceUtils.grabIdSet(trackerIds);
		Set<Integer> fieldsToSearch = PersistenceUtils.grabIdSet(fieldIds);

		if (trackersWhereSearch != null && trackersWhereSearch.size() > 0
				&& fieldsToSearch != null && fieldsToSearch.size() > 0) {
			List<NamedDto> columns = new ArrayList<NamedDto>();
			Set<Integer> values = new TreeSet<Integer>();
			Set<Integer> refs = new TreeSet<Integer>();
			for (Integer fieldId: fieldsToSearch) {
				// do not add pseudo fields
				if (fieldId != null && !TrackerLayoutLabelDto.pseudoFields.contains(fieldId)) {
					String column = TrackerItemRestrictions.getSqlColumnName(fieldId);
					if (column != null && column.contains(".")) {
						columns.add(new NamedDto(fieldId, StringUtils.substringAfter(column, ".")));
					} else if (TrackerLayoutLabelDto.isTableColumn(fieldId)) {
						for (int i = 1; i <= 100; i++) {
							values.add(fieldId + i * 100);
						}
					} else if (!TrackerLayoutLabelDto.isForeignKey(fieldId)) {
						if (TrackerLayoutLabelDto.isUserDefined(fieldId) || TrackerLayoutLabelDto.isChoiceField(fieldId)) {
							values.add(fieldId);
						}
						if (TrackerLayoutLabelDto.isUserReferenceField(fieldId) || TrackerLayoutLabelDto.isChoiceField(fieldId)) {
							refs.add(fieldId);
						}
					}
				}
			}
			if (columns.size() > 0 || values.size() > 0 || refs.size() > 0) {
				Map<String, Object> params = new HashMap<String, Object>(8);
				params.put("trackerIds", trackersWhereSearch);
				params.put("columns", columns);
				params.put("values", values);
				params.put("refs", refs);
				List<ReferenceDto> found = findList("countTrackerItemsWithFieldValues", params);
				if (found != null && found.size() > 0) {
					stat = new HashMap<Integer, Integer>(found.size());
					// Each row carries the tracker id in its type id and the item count in its id.
					for (ReferenceDto tracker: found) {
						if (tracker != null && tracker.getTypeId() != null) {
							stat.put(tracker.getTypeId(), tracker.getId());
						}
					}
					// item limit from the upper limit, just in case
					List<Integer> itemIds = findList("findTrackerItemsWithFieldValues", params, 0, resultItemLimit);

					// Items are loaded with the user's permissions and only permission references.
					// Ids of items that are not returned still get an entry below, with a null
					// DTO, in query order.
					List<TrackerItemDto> items = findById(user, itemIds,
							false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
					Map<Integer, TrackerItemDto> itemMap = items != null ? PersistenceUtils.createLookupMap(items) : Collections.<Integer, TrackerItemDto> emptyMap();

					// add found item refs to result object
					List<ReferenceDto<TrackerItemDto>> resultItems = new ArrayList<ReferenceDto<TrackerItemDto>>(itemMap.size());
					for(Integer currentItemId : itemIds) {
						ReferenceDto<TrackerItemDto> currentRef = new ReferenceDto<TrackerItemDto>();
						currentRef.setTypeId(EntityCache.TRACKER_ITEM_TYPE);
						currentRef.setId(currentItemId);
						currentRef.setDto(itemMap.get(currentItemId));
						resultItems.add(currentRef);
					}

					result.setItems(resultItems);
				}
			}
		}
		result.setStatistic(stat);
		return result;
	}

	// Nulls the given columns for all items of a tracker. When rows changed, every tracker item is
	// dropped from the session cache, since any of them may hold the old values.
	@Override
	@Deprecated
	public void clearColumns(Integer trackerId, List<NamedDto> columns) {
		if (trackerId != null && columns != null && !columns.isEmpty()) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("columns", columns);
			if (update("clearUndefinedTrackerItemColumns", params) > 0) {
				final SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				}
			}
		}
	}

	// Deletes stored values of the given fields in a tracker, and drops all tracker items from the
	// session cache when rows were deleted.
	@Override
	@Deprecated
	public void deleteFieldValues(Integer trackerId, List<Integer> fieldIds) {
		if (trackerId != null && fieldIds != null && fieldIds.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("fieldIds", fieldIds);
			if (delete("deleteUndefinedTrackerItemFieldValues", params) > 0) {
				final SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				}
			}
		}
	}

	// Same as deleteFieldValues, for stored references.
	@Override
	@Deprecated
	public void deleteFieldReferences(Integer trackerId, List<Integer> fieldIds) {
		if (trackerId != null && fieldIds != null && fieldIds.size() > 0) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("fieldIds", fieldIds);
			if (delete("deleteUndefinedTrackerItemFieldReferences", params) > 0) {
				final SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				}
			}
		}
	}

	// Empties this DAO's query cache while holding the cache's write lock.
	@Override
	public void clearCache() {
		final Cache cache = getCache();
		if (cache != null) {
			final Lock write = cache.getReadWriteLock().writeLock();
			write.lock();
			try {
				cache.clear();
			} finally {
				write.unlock();
			}
		}
	}

	// Default outline, cached when a cache exists.
	@Override
	public Directory getTrackerOutline(final Integer trackerId) {
		return getTrackerOutline(trackerId, false);
	}

	// The full outline is built fresh on every call; the default outline is cached per tracker
	// under the trackerOutline key.
	@Override
	public Directory getTrackerOutline(final Integer trackerId, final boolean full) {
		Directory outline = null;
		if (trackerId != null) {
			final Cache cache = getCache();
			if (cache != null && !full) {
				CacheKey cacheKey = getCacheKey("trackerOutline", trackerId);
				outline = getOrBuildCacheEntry(cache, cacheKey, new AbstractDao.CacheEntryBuilder<Directory>() {
					public Directory build() {
						return buildOutline(trackerId, full);
					}
				});
			} else {
				outline = buildOutline(trackerId, full);
			}
		}
		return outline;
	}

	// Loads the outline rows with fullTrackerOutline or findTrackerOutline and builds a Directory
	// ordered by ordinalComparator.
	protected Directory buildOutline(Integer trackerId, boolean full) {
		final List<DirectoryDto> items = findListById(full ? "fullTrackerOutline" : "findTrackerOutline", trackerId);
		return new Directory(trackerId, items, ordinalComparator);
	}

	// Paragraph numbers of the tracker's items, cached per tracker under the trackerParagraphs key
	// when a cache exists.
	@Override
	public Map<Integer, ReleaseId> getTrackerItemParagraphs(final Integer trackerId) {
		Map<Integer, ReleaseId> paragraphs = Collections.emptyMap();
		if (trackerId != null) {
			final Cache cache = getCache();
			if (cache != null) {
				final CacheKey cacheKey = getCacheKey("trackerParagraphs", trackerId);
				paragraphs = getOrBuildCacheEntry(cache, cacheKey, new AbstractDao.CacheEntryBuilder<Map<Integer, ReleaseId>>() {
					public Map<Integer, ReleaseId> build() {
						return buildTrackerItemParagraphs(trackerId);
					}
				});
			} else {
				paragraphs = buildTrackerItemParagraphs(trackerId);
			}
		}
		return paragraphs;
	}

	// Numbers the default outline from its root; gives an empty map when no outline exists.
	protected Map<Integer, ReleaseId> buildTrackerItemParagraphs(Integer trackerId) {
		Map<Integer, ReleaseId> paragraphs = Collections.emptyMap();
		if (trackerId != null) {
			Directory outline = getTrackerOutline(trackerId);
			if (outline != null) {
				paragraphs = new HashMap<Integer, ReleaseId>();
				addParagraphs(null, outline.getRoot().getChildren(), paragraphs);
			}
		}
		return paragraphs;
	}

	// Gives each child the next number under its parent's number and recurses into its children.
	// For root children A and B, where A has children C and D, A and B get 1 and 2 with no parent,
	// and C and D get 1 and 2 under A's number. A node that is already numbered is skipped and
	// does not use up a number.
	protected void addParagraphs(ReleaseId parent, List<Directory.Node> children, Map<Integer, ReleaseId> paragraphs) {
		if (children != null && children.size() > 0) {
			int childNo = 0;
			for (Directory.Node child : children) {
				if (child != null && !paragraphs.containsKey(child.getId())) {
					ReleaseId paragraph = new ReleaseId(parent, Integer.valueOf(++childNo));
					paragraphs.put(child.getId(), paragraph);
					addParagraphs(paragraph, child.getChildren(), paragraphs);
				}
			}
		}
	}

	// Computes ordinals, keyed by item id, for items placed relative to parent in the tracker
	// outline, and shifts existing siblings to make room. A parent with an id sets the tracker, or
	// its branch tracker for branch items. Child appends after the parent's last child, while
	// Before and After use parent as the anchor sibling. For siblings with ordinals 1, 2 and 3,
	// two items After the second get 3 and 4, and the third sibling moves to 5. Trackers without
	// an outline give an empty map.
	@Override
	public Map<Integer, Integer> getOrdinals(TrackerDto tracker, TrackerItemDto parent, Position position, Collection<? extends TrackerItemDto> items) {
		Map<Integer, Integer> ordinals = Collections.emptyMap();

		if (parent != null && parent.getId() != null) {
			tracker = parent.getTracker();
			if (parent.isBranchItem()) {
				tracker = trackerDao.findById(parent.getBranch().getId());
			}
		} else {
			parent = null;
		}

		if (position == null) {
			position = Position.Child; // default
		}

		if (trackerDao.hasOutline(tracker) && items != null && items.size() > 0) {
			Directory outline = getTrackerOutline(tracker.getId());
			if (outline != null) {
				List<Directory.Node> nodes = outline.getRoot().getChildren();
				int ordinal = -1;

				Directory.Node node = outline.getNode(parent);
				if (node != null)  {
					if (position == Position.Child) {
						nodes = node.getChildren();
					} else {
						Directory.Node parentNode = node.getParent();
						if (parentNode != null) {
							nodes = parentNode.getChildren();
						}

						ordinal = node.getType();

						int index = nodes.indexOf(node);
						if (position == Position.After) {
							++index;
							++ordinal;
						}

						if (index < nodes.size() && index >= 0) {
							// Siblings from the insert point on are renumbered after the new
							// items. Items that are themselves being placed are skipped, so moving
							// within the same list does not shift them.
							List<TrackerItemDto> toShift = new ArrayList<TrackerItemDto>(nodes.size() - index);

							// shift all items from index on
							int o = ordinal + items.size();
							for (int i = index; i < nodes.size(); ++i) {
								TrackerItemDto item = new TrackerItemDto(nodes.get(i).getId());
								if (!items.contains(item)) {
									item.setOrdinal(o++);
									toShift.add(item);
								}
							}

							updateOrdinals(toShift);
						}
					}
				}

				// With the Child position, or when the anchor is not found, numbering continues
				// after the last node of the list, or starts at 1 in an empty list.
				if (ordinal < 0) {
					ordinal = nodes.isEmpty() ? 1 : nodes.get(nodes.size() - 1).getType() + 1;
				}

				ordinals = new HashMap<Integer, Integer>(items.size());
				for (TrackerItemDto item : items) {
					ordinals.put(item.getId(), ordinal++);
				}
			}
		}

		return ordinals;
	}

	// Reads stored ordinals by id and chooses the query shape as getTrackerItemNames does: a list
	// for up to 500 ids; for more ids, the tracker from just below the smallest id, or an IN
	// clause without a tracker; and the whole tracker when there are no ids.
	@Override
	public Map<Integer, Integer> getOrdinals(Integer trackerId, Collection<?> items, Integer idGreaterThan) {
		Map<Integer, Integer> result = Collections.emptyMap();

		final Set<Integer> itemIds = PersistenceUtils.grabIdSet(new Collection[] {items});
		if (trackerId != null || (itemIds != null && itemIds.size() > 0)) {
			final Map<String, Object> params = new HashMap<String, Object>(4);
			if (itemIds != null && itemIds.size() > 0) {
				if (itemIds.size() <= 500) {
					params.put("taskIds", itemIds);
				} else {
					if (trackerId != null) {
						params.put("trackerId", trackerId);
						// only query ids from the smallest requested id on
						if (idGreaterThan == null && itemIds instanceof TreeSet) {
							idGreaterThan = new Integer(((TreeSet<Integer>)itemIds).first() - 1);
						}
					} else {
						// use the SQL-"in" clause
						params.put("taskIdInClause", getInClause("id", itemIds));
					}
				}
			} else {
				params.put("trackerId", trackerId);
			}
			if (idGreaterThan != null) {
				params.put("taskIdGreaterThan", idGreaterThan);
			}
			List<IdentifiableFieldValueDto> found = findList("findTrackerItemOrdinals", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<Integer, Integer>(found.size());
				for (IdentifiableFieldValueDto item : found) {
					if (item != null && item.getId() != null) {
						result.put(item.getId(), item.getOrdinal());
					}
				}
			}
		}

		return result;
	}

	// A criteria query without a user is not offered.
	@Override
	public List<TrackerItemDto> findByCriteria(Criteria criteria) {
		throw new UnsupportedOperationException();
	}

	// Excludes deleted items by default.
	@Override
	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria) {
		return findByCriteria(user, criteria, EnumSet.of(TrackerItemDto.Flag.Deleted));
	}

	// Resolves all references by default.
	@Override
	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags) {
		return findByCriteria(user, criteria, flags, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
	}

	// Runs findTrackerItems with the raw criteria, its order and the flag filter, through the
	// query cache; with null flags, deleted items are excluded. When the flags let deleted items
	// through, the entity cache ignores the deleted flag for the duration, and the old options are
	// restored in finally. Only fully resolved results are put into the user's entity cache.
	// criteria must be non-null.
	@Override
	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags, List<Integer> resolveRefs) {
		final HashMap<String, Object> parameters = new HashMap<String, Object>(4);
		final String orderBy = criteria.getOrderBy();
		if (orderBy != null && orderBy.length() != 0) {
			parameters.put("orderBy", orderBy);
		}
		final String expression = criteria.getCriteria();
		parameters.put("criteria", expression);
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));

		EntityCache cache = EntityCache.getInstance(user);
		EnumSet<EntityCache.Option> options = null;
		if (flags != null && !flags.contains(TrackerItemDto.Flag.Deleted)) {
			options = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
		}

		List<TrackerItemDto> result = Collections.emptyList();
		try {
			result = findTrackerItemDtos(user, "findTrackerItems", parameters, true, resolveRefs, false);
			if (resolveRefs == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
				result = cache.put(EntityCache.TRACKER_ITEM_TYPE, result);
			}
		} finally {
			if (options != null) {
				cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
			}
		}
		return result;
	}

	// Reads only the reference columns, with the default order when the criteria has none.
	@Override
	public List<TrackerItemDto> findOnlyReferenceColumnsByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags) {
		return findWithoutReferencesByCriteria(user, criteria, flags, "selectOnlyItemReferenceColumns", true, false);
	}

	// Shared query for the reduced column sets. An explicit order wins; otherwise
	// useDefaultOrderBy is passed on, and trackerTypeCriteria adds forceTaskTypeIndex. Only
	// permission references are resolved, and the query cache is bypassed.
	private List<TrackerItemDto> findWithoutReferencesByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags, final String selectId, final boolean useDefaultOrderBy, boolean trackerTypeCriteria) {
		final HashMap<String, Object> parameters = new HashMap<String, Object>(4);
		final String orderBy = criteria.getOrderBy();
		if (orderBy != null && orderBy.length() != 0) {
			parameters.put("orderBy", orderBy);
		}
		else {
			parameters.put("useDefaultOrderBy", useDefaultOrderBy);
		}
		final String expression = criteria.getCriteria();
		parameters.put("criteria", expression);
		if(trackerTypeCriteria) {
			parameters.put("forceTaskTypeIndex", Boolean.TRUE);
		}
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
		return findTrackerItemDtos(user, selectId, parameters, true, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS, false);
	}

	@Override
	public List<TrackerItemDto> findAllColumnsWithoutReferencesByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags, final boolean useDefaultOrderBy) {
		return findWithoutReferencesByCriteria(user, criteria, flags, "findAllColumnsWithoutReferencesByCriteria", useDefaultOrderBy, false);
	}

	@Override
	public List<TrackerItemDto> findAllColumnsWithoutReferencesByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags, final boolean useDefaultOrderBy, boolean trackerTypeCriteria) {
		return findWithoutReferencesByCriteria(user, criteria, flags, "findAllColumnsWithoutReferencesByCriteria", useDefaultOrderBy, trackerTypeCriteria);
	}

	// Also passes descriptionSize to the statement, and resolves the permission references plus
	// extraReferenceFields without duplicates.
	@Override
	public List<TrackerItemDto> findOnlyReferenceColumnsAndDescriptionByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags, Integer descriptionSize, List<Integer> extraReferenceFields) {
		final HashMap<String, Object> parameters = new HashMap<String, Object>(4);
		final String orderBy = criteria.getOrderBy();
		if (orderBy != null && orderBy.length() != 0) {
			parameters.put("orderBy", orderBy);
		}
		final String expression = criteria.getCriteria();
		parameters.put("criteria", expression);
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
		parameters.put("descriptionSize", descriptionSize);

		final Set<Integer> referenceFieldsToLoad = new HashSet<Integer>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		if(extraReferenceFields != null) {
			referenceFieldsToLoad.addAll(extraReferenceFields);
		}

		List<TrackerItemDto> result = findTrackerItemDtos(user, "findOnlyReferenceColumnsAndDescriptionByCriteria", parameters, true,
			new ArrayList<Integer>(referenceFieldsToLoad), false);
		return result;
	}

	/**
	 * Reduces the given tracker IDs to the trackers accessible for the user. For the trackers
	 * where the user may not view items of others, the "viewerId" (user ID) and the
	 * "restricted" tracker IDs are added to the given "parameters" map.
	 * @return The accessible tracker IDs, or null if "trackerIds" was null
	 */
	public List<Integer> addUserViewRestrictions(UserDto user, Collection<Integer> trackerIds, final Map<String, Object> parameters) {
		// The trackers that the user's entity cache returns for these ids count as the accessible
		// ones. Ids [1, 2, 3], where 2 is not returned and 3 lacks issue_view_not_own, give [1,
		// 3], with viewerId and a restricted clause for 3. Without a user, or with no ids, the
		// input comes back unchanged (copied into a list if needed); when none is accessible, the
		// result is empty.
		if (user != null && user.getId() != null && trackerIds != null && trackerIds.size() > 0) {
			EntityCache cache = EntityCache.getInstance(user);
			List<TrackerDto> trackers = cache.get(TrackerDto.class, EntityCache.TRACKER_TYPE, trackerIds);
			if (trackers != null && trackers.size() > 0) {
				List<Integer> accessible = new ArrayList<Integer>(trackers.size());
				List<Integer> restricted = new ArrayList<Integer>(trackers.size());
				for (TrackerDto tracker : trackers) {
					accessible.add(tracker.getId());
					if (!cache.hasAccess(tracker, TrackerPermission.issue_view_not_own.bit())) {
						restricted.add(tracker.getId());
					}
				}

				trackerIds = accessible;
				if (restricted.size() > 0) {
					parameters.put("viewerId", user.getId());
					parameters.put("restricted", getInClause("", restricted));
				}
			} else {
				// empty list, no access
			    trackerIds = Collections.emptyList();
			}
		}

		return trackerIds instanceof List ? (List)trackerIds
			: trackerIds != null ? trackerIds.isEmpty() ? Collections.<Integer>emptyList()
					: new ArrayList<Integer>(trackerIds) : null;
	}

	/**
	 * Finds the staffed tracker items matching the given parameters and adds the IDs of those
	 * items that are not readable for the user to "excludeIds" in the given parameters.
	 */
	protected void addExclude(Map<String, Object> parameters, UserDto user) {
		// The staffed rows are read without a user and with only permission references. When
		// forceTaskTypeIndex is present, a count runs first, and a zero count skips the load.
		// onlyStaffedItems is removed in finally, so the same parameters serve the caller's main
		// query afterwards.
		if (user != null) {
			List<TrackerItemDto> found = null;
			TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), (UserDto)null, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
			try {
				parameters.put("onlyStaffedItems", Boolean.TRUE);
				boolean checkStaffedItems = true;
				if (parameters.containsKey("forceTaskTypeIndex")) {
					// skip loading the staffed items if the check finds none
					Integer staffedCount = (Integer) findObject("checkStaffedIdsByTracker", parameters);
					if (staffedCount == null || staffedCount.intValue() == 0) {
						checkStaffedItems = false;
					}
				}
				if(checkStaffedItems) {
					findWithRowHandler("findStaffedItems", parameters, rowHandler);
					found = rowHandler.getRows();
				}
			} finally {
				parameters.remove("onlyStaffedItems");
				rowHandler.close();
			}

			if (found != null && found.size() > 0) {
				Map<Integer, Set<Integer>> itemsPerTracker = new HashMap<Integer, Set<Integer>>();
				for (TrackerItemDto item : found) {
					// These rows carry the tracker id in their version property, as both the
					// grouping here and the getTracker call below read it.
					Set<Integer> itemIds = itemsPerTracker.get(item.getVersion());
					if (itemIds == null) {
						itemsPerTracker.put(item.getVersion(), itemIds = new HashSet<Integer>(found.size()));
					}
					itemIds.add(item.getId());
				}

				EntityCache cache = EntityCache.getInstance(user);
				cache.load(EntityCache.TRACKER_TYPE, itemsPerTracker.keySet());
				TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(cache);
				// Loads the staff of all items at once, per tracker, before the readability check
				// of each item.
				handler.getItemsStaff(itemsPerTracker);

				List<Integer> excludeIds = new ArrayList<Integer>(found.size());
				for (TrackerItemDto item : found) {
					// resolve the tracker of the item
					item.setTracker(cache.getTracker(item.getVersion()));
					if (!handler.isReadable(user, item)) {
						excludeIds.add(item.getId());
					}
				}

				if (excludeIds.size() > 0) {
					parameters.put("excludeIds", excludeIds);
				}
			}
		}
	}

	// A null tracker list from addUserViewRestrictions (no user, or no trackers given) counts
	// without a tracker restriction; an empty one gives 0.
	@Override
	public int countByCriteria(UserDto user, Collection<Integer> trackers, Criteria criteria, Set<TrackerItemDto.Flag> flags) {
		Integer result = null;
		HashMap<String, Object> parameters = new HashMap<String, Object>(8);
		final List<Integer> trackerIds = addUserViewRestrictions(user, trackers, parameters);
		if (trackerIds == null || trackerIds.size() > 0) {
			addFilters(parameters, user, trackerIds, flags, 0, criteria);
			addExclude(parameters, user);
			result = (Integer)findObject("countTrackerItems", parameters);
		}
		return result != null ? result.intValue() : 0;
	}

	// Resolves all references by default.
	@Override
	public PaginatedDtoList<TrackerItemDto> findByCriteria(UserDto user, Collection<Integer> trackers, Criteria criteria, Set<TrackerItemDto.Flag> flags, int page, int pageSize) {
		return findByCriteria(user, trackers, criteria, flags, page, pageSize, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
	}

	// Counts with countTrackerItems, and loads the requested page only when the count is positive.
	// The page is then resolved with all references and put into the entity cache, ignoring the
	// deleted flag while the flags let deleted items through. No accessible tracker gives an empty
	// page.
	public PaginatedDtoList<TrackerItemDto> findByCriteria(final UserDto user, final Collection<Integer> trackers, final Criteria criteria, final Set<TrackerItemDto.Flag> flags, final int page, final int pageSize, final List<Integer> resolveRefs) {
		final Map<String, Object> parameters = new HashMap<>(8);

		// Filter for permissions
		final List<Integer> trackerIds = addUserViewRestrictions(user, trackers, parameters);
		if (trackerIds != null && trackerIds.isEmpty()) {
			return new PaginatedDtoList<>(page + 1, pageSize, Collections.<TrackerItemDto>emptyList(), 0);
		}

		// Filter for tracker
		addFilters(parameters, user, trackerIds, flags, 0, criteria);

		// Filter for exclude
		addExclude(parameters, user);

		// Query
		List<TrackerItemDto> found = Collections.emptyList();
		Integer total = (Integer)findObject("countTrackerItems", parameters);
		if (total != null && total.intValue() > 0 && (found = findList("findTrackerItems", parameters, page, pageSize)) != null && !found.isEmpty()) {
			// Resolve the dependencies to references
			final TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
			final EntityCache cache = rowHandler.getEntityCache();
			EnumSet<EntityCache.Option> options = null;

			// We should put altogether even those entities which are marked as deleted
			// if there is nocriteria to fetch them too. (It is the default behavior of the EntityCache.)
			if (flags != null && !flags.contains(TrackerItemDto.Flag.Deleted)) {
				options = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
			}
			try {
				found = cache.put(EntityCache.TRACKER_ITEM_TYPE, rowHandler.addItems(found).getRows());
			} finally {
				rowHandler.close();

				if (options != null) {
					// restore the original option value afterwards
					cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
				}
			}
		}
		return new PaginatedDtoList<>(page + 1, pageSize, found, total != null ? total.intValue() : 0);
	}

	// Runs a CbQL query in two steps. First up to 40000 matching ids are fetched, optionally
	// sorted with the criteria's predefined comparator, and the page is sliced from them in
	// memory: page 2 with pageSize 25 takes positions 50 to 74. Then only those items are loaded
	// in IN clause chunks, resolved, and sorted back into the id order. The reported total is the
	// number of fetched ids, so it is capped by the fetch limit.
	@Override
	public PaginatedDtoList<TrackerItemDto> findByCbQlCriteria(final UserDto user, final CbQLCriteria criteria, final Set<TrackerItemDto.Flag> flags, final int page, final int pageSize,
			final Collection<?> trackerTypes, final Boolean visibleTracker, final Set<Integer> trackerIds, final Set<Integer> projectIds, final List<Integer> resultFields,
			final boolean fullTextSearch, final boolean showBranchItems, final boolean onlyBranchItems) {

		final int MAX_ITEMS = 40000;
		final Map<String, Object> parameters = new HashMap<>(8);

		// Filter for tracker
		final Set<Integer> issueViewTrackers = findCbQlTrackerIdsWhereUserHasAccess(user, trackerTypes, visibleTracker, TrackerPermission.issue_view_not_own.bit() | TrackerPermission.issue_view.bit(),
				trackerIds, projectIds, showBranchItems, onlyBranchItems);
		final List<Integer> finalTrackerIds = addUserViewRestrictions(user, issueViewTrackers, parameters);
		// Not null: the access lookup returns a set, and addUserViewRestrictions returns null only
		// for a null input.
		if (finalTrackerIds.isEmpty()) {
			return new PaginatedDtoList<>(page + 1, pageSize, Collections.emptyList(), 0);
		}

		// Filter for tracker
		addFilters(parameters, user, finalTrackerIds, flags, 0, criteria);

		// Filter for exclude
		addExclude(parameters, user);
		// Full-text search drops the tracker index hint that addFilters put in.
		if (fullTextSearch) {
			parameters.remove("forceTaskTypeIndex");
		}

		// Query
		List<TrackerItemDto> found = Collections.emptyList();
		final List<Integer> total = findList("findTrackerItemIdsCbQl", parameters, 0, MAX_ITEMS);
		if (total != null && total.size() > 0) {
			if (criteria.getPredefinedNoGroupComparator() != null) {
				Collections.sort(total, criteria.getPredefinedNoGroupComparator());
			}
			final int from = Math.max(0, page * pageSize);
			final int to = Math.min(total.size(), (page + 1) * pageSize);
			// A page past the end returns an empty list with total 0.
			if (from >= to) {
				return new PaginatedDtoList<>(page + 1, pageSize, Collections.emptyList(), 0);
			}
			final List<Integer> idsOnPage = total.subList(from, to);

			// save the order
			final Map<Integer, Integer> order = new HashMap<>();
			for (int i = 0; i < idsOnPage.size(); ++i) {
				order.put(idsOnPage.get(i), i);
			}

			parameters.clear();
			found = new ArrayList<>();
			for (final String currentClause : getInClauses("TASK.id", idsOnPage)) {
				parameters.put("taskIdInClause", currentClause);
				List<TrackerItemDto> currentResult = findList("findTrackerItems", parameters);
				if (currentResult != null) {
					found.addAll(currentResult);
				}
			}

			if (!found.isEmpty()) {

				// Resolve the dependencies to references
				final boolean addToCache;
				final List<Integer> fieldsToResolve;
				// When result fields are named, only those and the permission references are
				// resolved, and the partly resolved items are kept out of the entity cache.
				if (resultFields == null || resultFields.isEmpty()) {
					fieldsToResolve = TrackerItemRowHandler.RESOLVE_ALL_REFERENCES;
					addToCache = true;
				} else {
					final Set<Integer> tmp = new HashSet<>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
					tmp.addAll(resultFields);
					fieldsToResolve = new ArrayList<>(tmp);
					addToCache = false;
				}
				final TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, true, fieldsToResolve);
				final EntityCache cache = rowHandler.getEntityCache();
				EnumSet<EntityCache.Option> options = null;
				// We should put altogether even those entities which are marked as deleted
				// if there is no criteria to fetch them too. (It is the default behavior of the EntityCache.)
				if (flags != null && !flags.contains(TrackerItemDto.Flag.Deleted)) {
					options = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
				}
				try {
					if (addToCache) {
						found = cache.put(EntityCache.TRACKER_ITEM_TYPE, rowHandler.addItems(found).getRows());
					} else {
						found = rowHandler.addItems(found).getRows();
					}
				} finally {
					rowHandler.close();
					if (options != null) {
						// restore the original option value afterwards
						cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
					}
				}
			}

			// The chunked IN queries return rows in their own order, so the saved positions
			// restore the page order.
			Collections.sort(found, new Comparator<TrackerItemDto>() {

				@Override
				public int compare(TrackerItemDto o1, TrackerItemDto o2) {
					return (order.get(o1.getId())).compareTo(order.get(o2.getId()));
				}
			});
		}
		return new PaginatedDtoList<>(page + 1, pageSize, found, total != null ? total.size() : 0);
	}

	// Builds the filter parameters for the grouped CbQL queries from the trackers and projects the
	// criteria uses, with the same permission, filter and exclude steps as findByCbQlCriteria;
	// gives null when no tracker is accessible.
	@Override
	public Map<String, Object> collectCbQLGroupParameters(final UserDto user, final CbQLCriteria criteria, final Set<TrackerItemDto.Flag> flags, final Collection<?> trackerTypes,
			final Boolean visibleTracker, final boolean fullTextSearch, final boolean showBranchItems, final boolean onlyBranchItems) {
		final Map<String, Object> parameters = new HashMap<>();
		final Set<Integer> issueViewTrackers = findCbQlTrackerIdsWhereUserHasAccess(user, trackerTypes, visibleTracker, TrackerPermission.issue_view_not_own.bit() | TrackerPermission.issue_view.bit(),
				criteria.getUsedTrackerIds(), criteria.getUsedProjectIds(), showBranchItems, onlyBranchItems);
		final List<Integer> finalTrackerIds = addUserViewRestrictions(user, issueViewTrackers, parameters);

		if (finalTrackerIds.isEmpty()) {
			return null;
		}

		// Filter for tracker
		addFilters(parameters, user, finalTrackerIds, flags, 0, criteria);

		// Filter for exclude
		addExclude(parameters, user);
		if (fullTextSearch) {
			parameters.remove("forceTaskTypeIndex");
		}
		return parameters;
	}

	// Returns up to 40000 group rows for a criteria with a group select clause, and an empty list
	// otherwise. The parameters are copied, so the caller's map stays as built by
	// collectCbQLGroupParameters; each optional clause is passed only when the criteria has it.
	@Override
	public List<LinkedHashMap<String, Serializable>> findGroupsBasedOnTrackerItemByCbQlCriteria(final CbQLCriteria criteria, final Map<String, Object> parameters) {
		final int MAX_ITEMS = 40000;
		Map<String, Object> localParameters = new HashMap<String, Object>(parameters);

		if (criteria.getGroupSelectClause() != null) {
			localParameters.put("groupSelectClause", criteria.getGroupSelectClause().getExpression());
			localParameters.put("groupOuterSelectClause", criteria.getGroupOuterSelect().getExpression());
			if (criteria.getGroupJoin() != null) {
				localParameters.put("groupJoinClause", criteria.getGroupJoin().getExpression());
			}

			if (criteria.getGroupGroupByClause() != null) {
				localParameters.put("groupGroupByClause", criteria.getGroupGroupByClause().getExpression());
			}

			if (criteria.getGroupHavingClause() != null) {
				localParameters.put("groupHavingClause", criteria.getGroupHavingClause().getExpression());
			}

			if (criteria.getGroupGroupingSelection() != null) {
				localParameters.put("groupGroupingSelection", criteria.getGroupGroupingSelection().getExpression());
			}

			if (criteria.getHavingInnerSelectProjection() != null) {
				localParameters.put("havingSelectClause", criteria.getHavingInnerSelectProjection().getExpression());
			}

			if (criteria.getHavingJoin() != null) {
				localParameters.put("havingJoinClause", criteria.getHavingJoin().getExpression());
			}

			if (criteria.getGroupByClause() != null) {
				localParameters.put("groupByClause", criteria.getGroupByClause().getExpression());
			}

			if (criteria.getHavingInnerSelectProjection() != null) {
				localParameters.put("havingSelectClause", criteria.getHavingInnerSelectProjection().getExpression());
			}

			if (criteria.getHavingJoin() != null) {
				localParameters.put("havingJoinClause", criteria.getHavingJoin().getExpression());
			}

			if (criteria.getHavingClause() != null) {
				localParameters.put("havingClause", criteria.getHavingClause().getExpression());
			}

			if (criteria.getHavingGroupItemJoin() != null) {
				localParameters.put("havingGroupItemJoin", criteria.getHavingGroupItemJoin().getExpression());
			}

			return findList("findGroupsBasedOnTrackerItemByCbQl", localParameters, 0, MAX_ITEMS);
		} else {
			return Collections.emptyList();
		}

	}

	// Pages a grouped CbQL result. Up to 40000 rows, each an item id plus its group values, are
	// fetched, sorted with the predefined group comparator if there is one, and sliced to the page
	// in memory. Rows are gathered by group key in first-seen order, and the page's items are
	// loaded, resolved and attached to their groups. Rows (1, A), (2, A), (3, B) give group A with
	// items 1 and 2, and group B with item 3. The total counts rows, not groups.
	@Override
	public PaginatedDtoList<CbQLGroupByResultDto> findByGroupAndCbQlCriteria(final UserDto user, final CbQLCriteria criteria, final Set<TrackerItemDto.Flag> flags, final int page, final int pageSize,
			final Map<String, Object> parameters, final List<Integer> resultFields, final QueryContext queryContext) {
		final int MAX_ITEMS = 40000;

		List<CbQLGroupByResultDto> resultList = Collections.emptyList();

		Map<String, Object> localParameters = new HashMap<String, Object>(parameters);
		if (criteria.getSelectClause() != null && !StringUtils.isBlank(criteria.getSelectClause().getExpression())) {
			localParameters.put("selectClause", criteria.getSelectClause().getExpression());
		}

		// An aggregate order or a having clause also needs the inner grouping clauses.
		if (criteria.isAggregateOrder() || criteria.isHasHavingClause()) {
			if (criteria.getGroupSelectClause() != null) {
				localParameters.put("groupSelectClause", criteria.getGroupSelectClause().getExpression());
				localParameters.put("groupOuterSelectClause", criteria.getGroupOuterSelect().getExpression());

			}
			if (criteria.getGroupJoin() != null) {
				localParameters.put("groupJoinClause", criteria.getGroupJoin().getExpression());
			}
			if (criteria.getGroupGroupByClause() != null) {
				localParameters.put("groupGroupByClause", criteria.getGroupGroupByClause().getExpression());
			}
			if (criteria.getGroupGroupingSelection() != null) {
				localParameters.put("groupGroupingSelection", criteria.getGroupGroupingSelection().getExpression());
			}
		}

		if (criteria.getGroupByClause() != null) {
			localParameters.put("groupByClause", criteria.getGroupByClause().getExpression());
		}

		if (criteria.isHasHavingClause()) {
			if (criteria.getHavingInnerSelectProjection() != null) {
				localParameters.put("havingSelectClause", criteria.getHavingInnerSelectProjection().getExpression());
			}

			if (criteria.getHavingJoin() != null) {
				localParameters.put("havingJoinClause", criteria.getHavingJoin().getExpression());
			}

			if (criteria.getHavingInnerSelectProjection() != null) {
				localParameters.put("havingSelectClause", criteria.getHavingInnerSelectProjection().getExpression());
			}

			if (criteria.getHavingJoin() != null) {
				localParameters.put("havingJoinClause", criteria.getHavingJoin().getExpression());
			}

			if (criteria.getHavingClause() != null) {
				localParameters.put("havingClause", criteria.getHavingClause().getExpression());
			}

			if (criteria.getHavingGroupItemJoin() != null) {
				localParameters.put("havingGroupItemJoin", criteria.getHavingGroupItemJoin().getExpression());
			}

		}

		if (criteria.getJoin() != null) {
			localParameters.put("joinClause", criteria.getJoin().getExpression());
		}
		if (criteria.getOrderBy() != null) {
			localParameters.put("orderByClause", criteria.getOrderBy());
		}
		if (criteria.getGroupingSelection() != null) {
			localParameters.put("groupingSelection", criteria.getGroupingSelection().getExpression());
		}
		if (criteria.isAggregateOrder()) {
			localParameters.put("orderByAggregation", Boolean.TRUE);
		}

		final List<LinkedHashMap<String, Serializable>> total = findList("findTrackerItemByGroupFieldByCbQl", localParameters, 0, MAX_ITEMS);
		if (total != null && total.size() > 0) {
			final int from = Math.max(0, page * pageSize);
			final int to = Math.min(total.size(), (page + 1) * pageSize);
			if (from >= to) {
				return new PaginatedDtoList<>(page + 1, pageSize, resultList, 0);
			}

			// Before sorting, the first-seen order of the values per group alias is saved into the
			// query context under the DEFAULT filter name.
			if (criteria.getPredefinedGroupComparator() != null) {
				CaseInsensitiveHashMap<LinkedHashSet<Serializable>> groupDefaultOrder = new CaseInsensitiveHashMap<>();
				for (LinkedHashMap<String, Serializable> currentRowRaw : total) {
					CaseInsensitiveHashMap<Serializable> currentRow = new CaseInsensitiveHashMap<>(currentRowRaw);
					for (String currentGroupAlias : criteria.getGroupByAliases()) {
						Serializable aliasValue = currentRow.get(currentGroupAlias);
						LinkedHashSet<Serializable> aliasValues = groupDefaultOrder.get(currentGroupAlias);
						if (aliasValues == null) {
							groupDefaultOrder.put(currentGroupAlias, aliasValues = new LinkedHashSet<>());
						}
						aliasValues.add(aliasValue);
					}
				}
				queryContext.addPredefinedOrder(CbQLOrderbyResolver.SPECIAL_ORDER_BY_FILTER.DEFAULT.getFilterName(), groupDefaultOrder);
				Collections.sort(total, criteria.getPredefinedGroupComparator());
			}

			final List<LinkedHashMap<String, Serializable>> currentPageData = total.subList(from, to);
			final List<Integer> idsOnPage = new ArrayList<>(currentPageData.size());
			final Map<String, List<Integer>> trackerItemsInGroups = new HashMap<>();
			final LinkedHashMap<String, CbQLGroupByResultDto> groups = new LinkedHashMap<>();
			for (final LinkedHashMap<String, Serializable> currentData : currentPageData) {
				final CaseInsensitiveHashMap<Serializable> currentRow = new CaseInsensitiveHashMap<>(currentData);
				// The id is taken out of the row, so the group key and the group's values hold
				// only the grouping columns.
				final Integer trackerItemId = Integer.valueOf(currentRow.remove("ret_task_id").toString());
				idsOnPage.add(trackerItemId);
				final String groupKey = CbQLStringUtil.generateGroupKey(currentRow);
				CbQLGroupByResultDto group = groups.get(groupKey);
				if (group == null) {
					group = new CbQLGroupByResultDto(new CaseInsensitiveHashMap<>(currentRow));
					groups.put(groupKey, group);
				}
				List<Integer> trackerItemGroups = trackerItemsInGroups.get(groupKey);
				if (trackerItemGroups == null) {
					trackerItemGroups = new ArrayList<>();
					trackerItemsInGroups.put(groupKey, trackerItemGroups);
				}
				trackerItemGroups.add(trackerItemId);
			}

			// save the order
			final Map<Integer, Integer> order = new HashMap<>();
			for (int i = 0; i < idsOnPage.size(); ++i) {
				order.put(idsOnPage.get(i), i);
			}

			localParameters.clear();
			List<TrackerItemDto> found = new ArrayList<>();
			for (final String currentClause : getInClauses("TASK.id", idsOnPage)) {
				localParameters.put("taskIdInClause", currentClause);
				List<TrackerItemDto> currentResult = findList("findTrackerItems", localParameters);
				if (currentResult != null) {
					found.addAll(currentResult);
				}
			}

			if (!found.isEmpty()) {
				// Resolve the dependencies to references
				final List<Integer> fieldsToResolve;
				if (resultFields == null || resultFields.isEmpty()) {
					fieldsToResolve = TrackerItemRowHandler.RESOLVE_ALL_REFERENCES;
				} else {
					final Set<Integer> tmp = new HashSet<>(TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
					tmp.addAll(resultFields);
					fieldsToResolve = new ArrayList<>(tmp);
				}
				final TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, true, fieldsToResolve);
				final EntityCache cache = rowHandler.getEntityCache();
				EnumSet<EntityCache.Option> options = null;
				// We should put altogether even those entities which are marked as deleted
				// if there is no criteria to fetch them too. (It is the default behavior of the EntityCache.)
				if (flags != null && !flags.contains(TrackerItemDto.Flag.Deleted)) {
					options = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
				}
				try {
					found = cache.put(EntityCache.TRACKER_ITEM_TYPE, rowHandler.addItems(found).getRows());
				} finally {
					rowHandler.close();
					if (options != null) {
						// restore the original option value afterwards
						cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
					}
				}
				Collections.sort(found, new Comparator<TrackerItemDto>() {

					@Override
					public int compare(TrackerItemDto o1, TrackerItemDto o2) {
						return (order.get(o1.getId())).compareTo(order.get(o2.getId()));
					}
				});

				// Lookup for attaching the items to their groups; groups keep their first-seen
				// order.
				final Map<Integer, TrackerItemDto> itemMap = new HashMap<>();
				for (TrackerItemDto trackerItemDto : found) {
					itemMap.put(trackerItemDto.getId(), trackerItemDto);
				}

				resultList = new ArrayList<>(groups.size());
				for (Map.Entry<String, CbQLGroupByResultDto> currentGroup : groups.entrySet()) {
					List<Integer> groupItems = trackerItemsInGroups.get(currentGroup.getKey());
					for (Integer groupItem : groupItems) {
						currentGroup.getValue().addItem(itemMap.get(groupItem));
					}
					resultList.add(currentGroup.getValue());
				}

			}
		}

		return new PaginatedDtoList<>(page + 1, pageSize, resultList, total != null ? total.size() : 0);
	}

	// Tracker ids the user can reach with the given access bits, limited by type, visibility,
	// trackers and projects. A null type list means any type, and an empty one means none. Trunk
	// trackers are read unless onlyBranchItems is set. When branch items are shown or requested,
	// branch trackers are added, queried with checkBranches, an empty type set in place of null,
	// and no visibility filter. Without a user, or with access 0 or less, the set is empty.
	Set<Integer> findCbQlTrackerIdsWhereUserHasAccess(final UserDto user, final Collection<?> types, final Boolean visible, final int access, final Set<Integer> trackerIds,
			final Set<Integer> projectIds, final boolean showBranchItems, final boolean onlyBranchItems) {
		Set<Integer> result = Collections.emptySet();
		Set<Integer> typeIds = TrackerTypeDto.grabIds(types);
		if (user != null && user.getId() != null) {
			if (typeIds == null || typeIds.size() > 0) {
				if (access > 0) {
					final Map<String, Object> parameters = new HashMap<>(8);
					parameters.put("indirect", Boolean.TRUE);
					parameters.put("typeIds", typeIds);
					parameters.put("visible", visible);
					parameters.put("userId", user.getId());
					parameters.put("access", access);
					if (trackerIds != null && !trackerIds.isEmpty()) {
						parameters.put("targetTrackerIds", trackerIds);
					}
					if (projectIds != null && !projectIds.isEmpty()) {
						parameters.put("targetProjectIds", projectIds);
					}
					// First try trunk items
					if (!onlyBranchItems) {
						final List<Integer> found = findList("findTrackerIdsWhereUserHasAccessForCbQl", parameters);
						if (found != null && found.size() > 0) {
							result = new HashSet<>(found);
						}
					}
					// Then try branch items
					if (showBranchItems || onlyBranchItems) {
						if (typeIds == null) {
							typeIds = new HashSet<>();
						}
						parameters.put("checkBranches", Boolean.TRUE);
						parameters.put("typeIds", typeIds);
						parameters.remove("visible");
						final List<Integer> found = findList("findTrackerIdsWhereUserHasAccessForCbQl", parameters);
						if (found != null && found.size() > 0) {
							if (result.isEmpty()) {
								result = new HashSet<>(found);
							} else {
								result.addAll(found);
							}
						}
					}
				}
			}
		}
		return result;
	}

	// Reads items for indexing, 1000 per page. When isOracleProvider is true the row window is
	// passed as fromIndex and toIndex, so page 3 gives 3000 and 4000; otherwise the regular paging
	// of findList is used.
	@Override
	public List<TrackerItemDto> findNotIndexed(final boolean onlyNotIndexed, final Date fromDate, final Date toDate, final int page, final Criteria criteria) {
		final Map<String, Object> params = new HashMap<>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);
		params.put("notIncremental", !onlyNotIndexed);
		params.put("toDateIndex", toDate);
		params.put("fromDateIndex", fromDate);
		if (DatabaseProviderFactory.isOracleProvider()) {
			params.put("fromIndex", page * 1000);
			params.put("toIndex", (page + 1) * 1000);
			return findList("findNotIndexedTrackerItems", params);
		} else {
			return findList("findNotIndexedTrackerItems", params, page, 1000);
		}

	}

	// Field values and references of the given items that take part in indexing, without children.
	public List<IdentifiableExtendedFieldValueDto> findFieldValuesToIndex(final Collection<?> items) {
		List<IdentifiableExtendedFieldValueDto> result = Collections.emptyList();
		Set<Integer> itemIds = PersistenceUtils.grabIdSet(items);
		if (itemIds != null && itemIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("taskIds", itemIds);
			params.put("resolveFieldValues", Boolean.TRUE);
			params.put("resolveReferences", Boolean.TRUE);
			params.put("onlyRefsToIndex", Boolean.TRUE);
			params.put("resolveChildren", Boolean.FALSE);
			result = findList("findTrackerItemReferences", params);
		}
		return result;
	}


	// Resolves all references.
	protected List<TrackerItemDto> findListByIds(UserDto user, Collection<Integer> itemIds) {
		return findListByIds(user, itemIds, false);
	}

	// Loads items by id through a row handler without a user. More than 500 ids are split into IN
	// clauses, and a single id uses the taskId parameter.
	private List<TrackerItemDto> findListByIds(UserDto user, Collection<Integer> itemIds, boolean onlyPermissionRef) {
		List<TrackerItemDto> result = Collections.emptyList();
		if (itemIds != null && itemIds.size() > 0) {
			// Resolve only the permission references or all references
			TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), (UserDto)null, true, 
					onlyPermissionRef ? TrackerItemRowHandler.RESOLVE_PERMISSION_REFS : TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
			try {
				Map<String, Object> parameters = new HashMap<>(4);
				// If there are too many IDs, then split the query into N parts
				if (itemIds.size() > 500) {
					for (String taskIdInClause : getInClauses("TASK.id", itemIds)) {
						parameters.put("taskIdInClause", taskIdInClause);
						findWithRowHandler("findTrackerItems", parameters, rowHandler);
					}
				} else {
					if (itemIds.size() == 1) {
						parameters.put("taskId", itemIds.iterator().next());
					} else {
						parameters.put("taskIds", itemIds);
					}
					findWithRowHandler("findTrackerItems", parameters, rowHandler);
				}

				result = rowHandler.getRows();
			} finally {
				rowHandler.close();
			}
		}
		return result;
	}

	// Rebuilds the child lists of items as they were in a baseline. Parent-field references in the
	// baseline are read for the revisions' ids in IN clause chunks; each row gives a child id as
	// its int value and the parent id as its id. The children are loaded with reference columns
	// only and attached to the matching revision DTOs, and each child gets that DTO as parent.
	protected void restoreBaselineItemReferences(final Baseline baseline, final List<TrackerItemRevisionDto> revisions) {
		if (baseline != null && revisions != null && revisions.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("tagId", baseline.getId());
			params.put("fieldId", TrackerItemFieldHandler.PARENT_LABEL_ID);
			params.put("checkChild", Boolean.TRUE);
			List<IdentifiableFieldValueDto> children = new ArrayList<IdentifiableFieldValueDto>();
			List<String> inClauses = getInClauses("task_id", PersistenceUtils.grabIds(revisions));
			if (inClauses != null) {
				for (String currentInClause : inClauses) {
					params.put("taskIdInClause", currentInClause);
					// Same id list, qualified with the item alias, for the child part of the
					// statement.
					params.put("taskChIdInClause", currentInClause.replaceAll("task_id", "item.task_id"));
					List<IdentifiableFieldValueDto> currentChildren = findList("findBaselineReferences", params);
					if (currentChildren != null) {
						children.addAll(currentChildren);
					}
				}
			}
			// Children are ordered by child id, highest first, before the child-to-parent map is
			// built.
			Collections.sort(children, new Comparator<IdentifiableFieldValueDto>() {
				public int compare(final IdentifiableFieldValueDto o1, final IdentifiableFieldValueDto o2) {
					return ObjectUtils.compare(o2.getIntValue(), o1.getIntValue());
				}
			} );
			if (children.size() > 0) {
				// Create a map between two ids (Child : Parent)
				Map<Integer, Integer> parentMap = new HashMap<Integer, Integer>(children.size());
				for (IdentifiableFieldValueDto child : children) {
					parentMap.put(child.getIntValue(), child.getId());
				}
				// Find revisions for children
				params.clear();
				params.put("taskIdInClause", getInClause("TASK.id", parentMap.keySet()));
				List<TrackerItemDto> childItems = findTrackerItemDtos(null, "selectOnlyItemReferenceColumns", params, 
						false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS, false);

				if (childItems != null && childItems.size() > 0) {
					Map<Integer, List<TrackerItemDto>> childMap = new HashMap<Integer, List<TrackerItemDto>>(revisions.size());
					for (TrackerItemDto childItem : childItems) {
						Integer parentId = parentMap.get(childItem.getId());
						if (parentId != null) {
							List<TrackerItemDto> childList = childMap.get(parentId);
							if (childList == null) {
								childMap.put(parentId, childList = new ArrayList<TrackerItemDto>());
							}
							childList.add(childItem);
						}
					}
					for (TrackerItemRevisionDto revision : revisions) {
						if (revision != null && revision.getDto() != null) {
							TrackerItemDto parent = revision.getDto();
							List<TrackerItemDto> childList = childMap.get(revision.getId());
							if (childList != null) {
								for (TrackerItemDto childItem : childList) {
									childItem.setParent(parent);
								}
								parent.setChildren(childList);
							}
						}
					}
				}
			}
		}
	}

	// Groups the revisions by baseline and restores the child lists per baseline; revisions
	// without a baseline are left out.
	protected void restoreBaselineItemReferences(final List<TrackerItemRevisionDto> revisions) {
		Map<Baseline, List<TrackerItemRevisionDto>> baselines = null;
		for (TrackerItemRevisionDto revision : revisions) {
			if (revision.getBaseline() != null) {
				List<TrackerItemRevisionDto> baseline = null;
				if (baselines == null) {
					baselines = new HashMap<Baseline, List<TrackerItemRevisionDto>>(4);
				} else {
					baseline = baselines.get(revision.getBaseline());
				}
				if (baseline == null) {
					baselines.put(revision.getBaseline(), baseline = new ArrayList<TrackerItemRevisionDto>(revisions.size()));
				}
				baseline.add(revision);
			}
		}
		if (baselines != null && baselines.size() > 0) {
			for (Map.Entry<Baseline, List<TrackerItemRevisionDto>> baseline : baselines.entrySet()) {
				restoreBaselineItemReferences(baseline.getKey(), baseline.getValue());
			}
			baselines.clear();
		}
	}

	// A revision in a baseline without an id also counts as head.
	protected boolean isHeadRevision(TrackerItemRevisionDto ref) {
		return super.isHeadRevision(ref) || (ref.getBaseline() != null && ref.getBaseline().getId() == null);
	}

	// Gets the head item from the query cache or the database, caching a database hit. Its fields
	// are then rolled back to the requested version, and, for a baseline revision, its child list
	// is rebuilt.
	@Override
	protected TrackerItemDto loadObjectRevision(final UserDto user, final TrackerItemRevisionDto revision) {
		TrackerItemDto item = getFromIbatisCache(getCache(), user, revision.getId());
		if (item == null && (item = findObjectById(user, revision.getId())) != null) {
			putIntoIbatisCache(user, PersistenceUtils.createSingleItemList(item));
		}
		if (item != null && revision.getVersion() != null) {
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance();
			item = handler.restore(item, revision);

			if (revision.getBaseline() != null) {
				restoreBaselineItemReferences(revision.getBaseline(), Collections.singletonList(revision));
			}
		}
		return item;
	}

	// Batch form. The id set is passed to the cache lookup, and the ids it still holds afterwards
	// are read from the database and cached. Field values are then restored from the revisions,
	// and the baseline child lists are rebuilt.
	@Override
	protected void loadObjectRevisions(final UserDto user, final List<TrackerItemRevisionDto> revisions) {
		Set<Integer> missing = PersistenceUtils.grabIdSet(revisions);
		List<TrackerItemDto> items = getFromIbatisCache(user, missing);
		// Fetch missing items from the database...
		if (missing.size() > 0) {
			List<TrackerItemDto> found = findListByIds(user, missing);
			putIntoIbatisCache(user, found);
			items.addAll(found);
		}
		// Restore all the data field from revisions
		if (items != null && items.size() > 0) {
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance();
			handler.restore(items, revisions);

			restoreBaselineItemReferences(revisions);
		}
	}

	// Same, but with onlyPermissionRef the database items resolve only permission references; such
	// partial items are neither cached nor given baseline child lists.
	void loadObjectRevisions(final UserDto user, final List<TrackerItemRevisionDto> revisions, boolean onlyPermissionRef) {
		Set<Integer> missing = PersistenceUtils.grabIdSet(revisions);
		List<TrackerItemDto> items = getFromIbatisCache(user, missing);
		// Fetch missing items from the database...
		if (missing.size() > 0) {
			List<TrackerItemDto> found = findListByIds(user, missing, onlyPermissionRef);
			if (!onlyPermissionRef) {
				putIntoIbatisCache(user, found);
			}
			items.addAll(found);
		}
		// Restore all the data field from revisions
		if (items != null && items.size() > 0) {
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance();
			handler.restore(items, revisions);

			if (!onlyPermissionRef) {
				restoreBaselineItemReferences(revisions);
			}
		}
	}

	// Baseline revisions are keyed by baseline id and others by version, so item 42 at version 3
	// and item 42 in baseline 900 get different keys.
	@Override
	protected CacheKey getCacheKey(UserDto user, TrackerItemRevisionDto revision) {
		CacheKey key = getCacheKey(user, revision.getId());
		if (revision.getBaseline() != null) {
			key.update(revision.getBaseline().getId());
		} else {
			key.update(revision.getVersion());
		}
		return key;
	}

	// Accepts a revision DTO as it is; any other id form goes to the base class.
	public TrackerItemRevisionDto getRevisionInfo(final Object id) {
		return (id instanceof TrackerItemRevisionDto) ? (TrackerItemRevisionDto)id : super.getRevisionInfo(id);
	}

	// A version number that names a baseline is replaced by the item's revision in that baseline,
	// and the baseline is kept on the result.
	@Override
	protected TrackerItemRevisionDto createReference(final Integer itemId, Integer version) {
		Baseline baseline = null;
		if (artifactDao.isBaseline(version) && (baseline = artifactDao.getBaseline(version)) != null) {
			// The version is actually a baseline - convert to item revision
			version = baseline.getItemRevision(itemId);
		}
		return new TrackerItemRevisionDto(itemId, version, baseline);
	}

	// Uses the query cache.
	public List<TrackerItemDto> findById(final UserDto user, final Collection<?> items, final boolean allColumns, final boolean resolveParent, final List<Integer> references) {
		return findById(user, items, allColumns, resolveParent, references, true);
	}

	// Loads items by id with a chosen column set and reference resolution. Full columns with the
	// parent and all references go to the regular findById. No ids returns an empty list with a
	// warning, and one id uses taskId. More ids are read in chunks of 500, each passed through
	// extendIntegerList first.
	private List<TrackerItemDto> findById(final UserDto user, final Collection<?> items, final boolean allColumns, final boolean resolveParent, final List<Integer> references, boolean useCache) {
		// If allColumns = true, resolveParent = true and references are resolved as well, it is same as findById
		if (allColumns && resolveParent && references == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
			return findById(user, items);
		}
		Set<Integer> itemIds = PersistenceUtils.grabIdSet(items);
		if (itemIds == null || itemIds.isEmpty()) {
			getLogger().warn("No ID is given");
			return Collections.emptyList();
		}
		Map<String, Object> parameters = new HashMap<String, Object>(); 
		if (itemIds.size() == 1) {
			parameters.put("taskId", itemIds.iterator().next());

			return findTrackerItemDtos(user, allColumns ? "findTrackerItems" : "selectOnlyItemReferenceColumns", parameters, resolveParent, references, useCache);
		}

		List<TrackerItemDto> result = new ArrayList<TrackerItemDto>(itemIds.size());

		List<List<Integer>> partitions = Lists.partition(new ArrayList<Integer>(itemIds), 500);
		for (List<Integer> partition : partitions) {
			partition = AbstractDao.extendIntegerList(partition, 500);
			parameters.put("taskIds", partition);

			result.addAll(findTrackerItemDtos(user, allColumns ? "findTrackerItems" : "selectOnlyItemReferenceColumns", parameters, resolveParent, references, useCache));
		}

		return result;
	}

	// Children in the parent's own tracker, with deleted ones excluded.
	public List<TrackerItemDto> findSubItems(final UserDto user, final TrackerItemDto parent) {
		return findSubItems(user, parent, parent != null ? Collections.singletonList(parent.getTracker()) : null, null);
	}

	public List<TrackerItemDto> findSubItems(final UserDto user, final TrackerItemDto parent, final Set<TrackerItemDto.Flag> flags) {
		return findSubItems(user, parent, parent != null ? Collections.singletonList(parent.getTracker()) : null, flags);
	}

	// Loads the direct children of parent in the given trackers through the query cache, without a
	// user. parent is set on each child, and the children are put into the user's entity cache.
	// Null flags exclude deleted items.
	public List<TrackerItemDto> findSubItems(final UserDto user, final TrackerItemDto parent, final Collection<?> trackers, final Set<TrackerItemDto.Flag> flags) {
		List<TrackerItemDto> result = Collections.emptyList();
		if (parent != null && parent.getId() != null) {
			HashMap<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("parentId", parent.getId());
			parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
			List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
			if (trackerIds != null && trackerIds.size() > 0) {
				parameters.put("trackerIds", trackerIds);
			}
			// Fetch all the references of the sub items...
			result = findTrackerItemDtos(null, "findTrackerItems", parameters, false, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, true);
			if (result != null && !result.isEmpty()) {
				for (TrackerItemDto child : result) {
					child.setParent(parent);
				}
				// Put all children into user's cache (in order to avoid reload)
				result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
			}
		}
		return result;
	}


	// A page of children submitted after the given date, using the caller's page size and sort, or
	// page 1 of 25. Trackers default to the parent's tracker and are narrowed by view permission;
	// excluded items are filtered out, and the page is read with findTrackerItemPage. A parent
	// without an id or a tracker gives the empty page.
	public PaginatedDtoList<TrackerItemDto> getChildrenPage(final UserDto user, final TrackerItemDto parent, final Collection<?> trackers, final Set<TrackerItemDto.Flag> flags, final Date submittedAfter, final PaginatedDtoList<?> page) {
		PaginatedDtoList<TrackerItemDto> result = new PaginatedDtoList<TrackerItemDto>(
				(page != null) ? page.getPageNumber() : 1,
				(page != null) ? page.getObjectsPerPage() : 25,
				Collections.<TrackerItemDto>emptyList(), 0);
		if (page != null) {
			result.setSortCriterion(page.getSortCriterion());
			result.setSortDirection(page.getSortDirection());
		}
		if (parent  != null && parent.getId() != null && parent.getTracker() != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(8);
			parameters.put("parentId", parent.getId());
			parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
			parameters.put("submittedAfter", submittedAfter);
			// Add an extra filter for the sub trackers of given parent item
			List<Integer> trackerIds = addUserViewRestrictions(user, 
					trackers == null ? Collections.singletonList(parent.getTracker().getId()) : PersistenceUtils.grabIds(trackers), 
					parameters);
			if (trackerIds != null && trackerIds.size() > 0) {
				addFilters(parameters, user, trackerIds, flags, 0, null);
				addExclude(parameters, user);
				// Get the sub items only...
				result = findTrackerItemPage(user, "countTrackerItems", "findTrackerItems", parameters, 
						true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, result);
			}
		}
		return result;
	}

	// For a baseline revision, the children come from the baseline's parent references, newest
	// referrer first, each at its revision in that baseline and loaded through findRevisions.
	// Otherwise the current children of the head item are wrapped as revisions.
	public List<TrackerItemRevisionDto> getChildrenRevisions(final UserDto user, final Object parentId) {
		List<TrackerItemRevisionDto> result = Collections.emptyList();
		TrackerItemRevisionDto parent = getRevisionInfo(parentId);
		if (parent != null && parent.getId() != null) {
			if (parent.getBaseline() != null) {
				Map<String, Object> params = new HashMap<String, Object>(8);
				params.put("tagId", parent.getBaseline().getId());
				params.put("taskId", parent.getId());
				params.put("fieldId", TrackerItemFieldHandler.PARENT_LABEL_ID);
				params.put("checkChild", Boolean.TRUE);
				params.put("orderBy", "referrer_id DESC");
				List<IdentifiableFieldValueDto> children = findList("findBaselineReferences", params);
				if (children != null && children.size() > 0) {
					result = new ArrayList<TrackerItemRevisionDto>(children.size());
					// Ensure that revisions of the referenced baseline which contains the found children are loaded
					parent.getBaseline().getItemRevisions(PersistenceUtils.grabIds(children));
					for (IdentifiableFieldValueDto child : children) {
						result.add(new TrackerItemRevisionDto(child.getIntValue(), 
								parent.getBaseline().getItemRevision(child.getIntValue()),
								parent.getBaseline()));
					}
					result = findRevisions(user, result);
				}
			} else {
				// Find children...
				result = TrackerItemRevisionDto.wrap(findSubItems(user, findById(user, parent.getId()), null));
			}
		}
		return result;
	}

	// Pages the children of a head item or baseline revision, sorted by sortId, descending unless
	// the page says otherwise. In a baseline, a user without issue_view_not_own on the parent's
	// tracker gets all visible children loaded and paged in memory, reversed for ascending order
	// since they arrive descending. Other users get a count and one page query. At head, the
	// children submitted after the revision's submit date are paged.
	public PaginatedDtoList<TrackerItemRevisionDto> getChildrenRevisionsPage(final UserDto user, final Object parentId, final PaginatedDtoList<?> page) {
		PaginatedDtoList<TrackerItemRevisionDto> result = new PaginatedDtoList<TrackerItemRevisionDto>(
				(page != null) ? page.getPageNumber() : 1,
				(page != null) ? page.getObjectsPerPage() : 25,
				Collections.<TrackerItemRevisionDto> emptyList(), 0);
		result.setSortCriterion("sortId");
		result.setSortDirection(page != null ? page.getSortDirection() : SortOrderEnum.DESCENDING);
		TrackerItemRevisionDto parent = getRevisionInfo(parentId);
		if (parent != null && parent.getId() != null && parent.getDto() != null) {
			if (parent.getBaseline() != null) {
				// Without permission to view items of others, load all children and page them in memory
				if (user != null && !EntityCache.getInstance(user).hasAccess(parent.getDto().getTracker(), TrackerPermission.issue_view_not_own.bit())) {
					List<TrackerItemRevisionDto> childRevisions = getChildrenRevisions(user, parent);
					if (childRevisions != null && childRevisions.size() > 0) {
						if (childRevisions.size() > 1 && result.getSortDirection() == SortOrderEnum.ASCENDING) {
							Collections.reverse(childRevisions);
						}
						result = PaginatedDtoList.getPage(childRevisions, result);
					}
				} else {
					Map<String, Object> params = new HashMap<String, Object>(8);
					params.put("tagId", parent.getBaseline().getId());
					params.put("taskId", parent.getId());
					params.put("fieldId", TrackerItemFieldHandler.PARENT_LABEL_ID);
					params.put("checkChild", Boolean.TRUE);
					Integer total = (Integer)findObject("countBaselineReferences", params);
					if (total != null && total.intValue() > 0) {
						params.put("orderBy", "referrer_id " + (result.getSortDirection() == SortOrderEnum.ASCENDING ? "ASC" : "DESC"));
						List<IdentifiableFieldValueDto> children = findList("findBaselineReferences", params, 
								result.getPageNumber() - 1, result.getObjectsPerPage());
						if (children != null && children.size() > 0) {
							List<TrackerItemRevisionDto> childRevisions = new ArrayList<TrackerItemRevisionDto>(children.size());
							// Ensure that revisions of the referenced baseline which contains the found children are loaded
							parent.getBaseline().getItemRevisions(PersistenceUtils.grabIds(children));
							for (IdentifiableFieldValueDto child : children) {
								childRevisions.add(new TrackerItemRevisionDto(child.getIntValue(), 
										parent.getBaseline().getItemRevision(child.getIntValue()),
										parent.getBaseline()));
							}
							result.setList(findRevisions(user, childRevisions));
						}
						result.setFullListSize(total.intValue());
					}
				}
			} else {
				PaginatedDtoList<TrackerItemDto> found = getChildrenPage(user, parent.getDto(), null, null, parent.getSubmittedAt(), page);
				if (found != null) {
					result.setFullListSize(found.getFullListSize());
					result.setList(TrackerItemRevisionDto.wrap(found.getList()));
				}
			}
		}
		return result;
	}

	/**
	 * Fetch all the work-logs of given item, submitter and start-date interval
	 * @param user site user who requests the action
	 * @param item to find the work-logs for
	 * @param workers collection of submitters
	 * @param from start date (from)
	 * @param until start date (before)
	 * @param flags work-logs excluded by flags
	 * @param resolveRefs references to resolve
	 */
	public List<TrackerItemDto> getWorkLog(final UserDto user, final TrackerItemDto item, final Collection<?> workers, final Date from, final Date until, final Set<TrackerItemDto.Flag> flags, List<Integer> resolveRefs) {
		// A null workers collection means any submitter, and an empty one gives no result. Found
		// worklogs get item as parent and sole subject, go into the user's entity cache, and are
		// sorted by start date, then end date, then id, newest first.
		List<TrackerItemDto> result = Collections.emptyList();
		List<Integer> workerIds = PersistenceUtils.grabIds(workers);
		if (item != null && item.getId() != null && (workerIds == null || workerIds.size() > 0)) {
			HashMap<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("parentId", item.getId());
			parameters.put("trackerTypeId", TrackerTypeDto.WORKLOG.getId());
			parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
			if (workerIds != null) {
				parameters.put("submitterIds", workerIds);
			}
			if (from != null) {
				parameters.put("startDateFrom", from);
			}
			if (until != null) {
				parameters.put("startDateBefore", until);
			}
			// Fetch the work-logs with the requested references...
			result = findTrackerItemDtos(user, "findTrackerItems", parameters, false, resolveRefs, false);
			if (result != null && result.size() > 0) {
				List<TrackerItemDto> subjects = PersistenceUtils.createSingleItemList(item);
				for (TrackerItemDto worklog : result) {
					worklog.setParent(item);
					worklog.setSubjects(subjects);
				}
				result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
				// Sort the result...
				if (result.size() > 1) {
					Collections.sort(result, new Comparator<TrackerItemDto>() {
						public int compare(final TrackerItemDto item1, final TrackerItemDto item2) {
							int diff = AbstractCommentDto.compareDates(item2.getStartDate(), item1.getStartDate());
							if (diff == 0) {
								if ((diff = AbstractCommentDto.compareDates(item2.getEndDate(), item1.getEndDate()))	== 0) {
									diff = IdentifiableDto.compare(item2, item1);
								}
							}
							return diff;
						}
					});
				} 
			}
		}
		return result;
	}

	// Counts the items created after since.
	public Integer findCreatedAfterCount(Date since) {
		HashMap<String, Object> parameters = new HashMap<String,Object>(2);
		parameters.put("since", since);
		return (Integer)super.findObject("findTrackerItemCreatedAfterCount", parameters);
	}

	// Null for a null tracker id.
	public Integer findLastItemId(Integer trackerId) {
		Integer result = null;
		if (trackerId != null) {
			result = getSqlSession().selectOne("findLastTrackerItem",trackerId);
		}
		return result;
	}

	// All items of one tracker, without a user or permission filter, with all references resolved.
	public List<TrackerItemDto> findByTracker(Integer trackerId) {
		List<Integer> trackerIds = PersistenceUtils.createSingleItemList(trackerId);
		HashMap<String, Object> parameters = new HashMap<String,Object>(4);
		parameters.put("trackerIdInClause", getInClause("TASK.type_id", trackerIds));
		return findTrackerItemDtos(null, "findTrackerItems", parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, PaginatedDtoList<?> page) {
		return findByTrackers(user, trackers, flags, 0, true, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, int timeFilter, PaginatedDtoList<?> page) {
		return findByTrackers(user, trackers, flags, timeFilter, true, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);
	}

	// Unlike countByCriteria, both a null and an empty tracker list after the view check return an
	// empty page here.
	@Override
	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, int timeFilter,
			boolean allColumns, boolean resolveParent, List<Integer> resolveRefs, PaginatedDtoList<?> page)
	{
		PaginatedDtoList<TrackerItemDto> result = null;
		Map<String, Object> parameters = new HashMap<String, Object>(8);
		List<Integer> trackerIds = addUserViewRestrictions(user, PersistenceUtils.grabIds(trackers), parameters);
		if (trackerIds == null || trackerIds.isEmpty()) {
			// no accessible tracker IDs, return an empty page
			result = new PaginatedDtoList<TrackerItemDto>(1, 0, Collections.EMPTY_LIST, 0);
		} else {
			addFilters(parameters, user, trackerIds, flags, timeFilter, null);
			addExclude(parameters, user);
			result = findTrackerItemPage(user, "countTrackerItems", allColumns ? "findTrackerItems" : "selectOnlyItemReferenceColumns", parameters, resolveParent, resolveRefs, page);
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags) {
		return findByTrackers(user, trackers, flags, 0);
	}

	@Override
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, int timeFilter) {
		return findByTrackers(user, trackers, flags, timeFilter, null, true, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
	}

	@Override
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, int timeFilter, boolean allColumns, boolean resolveParent, List<Integer> resolveRefs) {
		return findByTrackers(user, trackers, flags, timeFilter, null, allColumns, resolveParent, resolveRefs);
	}

	// Applies the flag, time and criteria filters, but no view restriction or exclude step; only
	// fully resolved results enter the entity cache.
	@Override
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags, int timeFilter, Criteria criteria, boolean allColumns, boolean resolveParent, List<Integer> resolveRefs) {
		List<TrackerItemDto> result = Collections.emptyList();
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.size() > 0) {
			Map<String, Object> parameters = new HashMap<String, Object>(8);
			addFilters(parameters, user, trackerIds, flags, timeFilter, criteria);
			result = findTrackerItemDtos(user, allColumns ? "findTrackerItems" : "selectOnlyItemReferenceColumns", parameters, resolveParent, resolveRefs, false);

			if (allColumns && resolveParent && resolveRefs == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
				// only cache fully resolved items
				result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
			}
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection<?> trackers, int maxRows) {
		return findRecentTrackerItems(user, trackers, maxRows, null);
	}

	// Collects the latest modified items in rounds of PAGE_SIZE, until the row handler reaches
	// maxRows or a round comes back short; with maxRows 600, the second round is cut off at 600.
	// The found items are then reloaded with all references and replaced in place, keeping the
	// order and dropping items no longer returned. A null tracker list means all trackers, and an
	// empty one gives nothing.
	@Override
	public List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection<?> trackers, int maxRows, Date modifiedAfter) {
		List<TrackerItemDto> result = Collections.emptyList();
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.isEmpty()) {
			return Collections.emptyList();
		}
		Map<String, Object> params = new HashMap<String, Object>(3);
		addFilters(params, user, trackerIds, null, 0, null);
		if (modifiedAfter != null) {
			params.put("modifiedAfter", modifiedAfter);
		}
		TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		try {
			rowHandler.setMaxRows(maxRows);
			for (int i = 0; !rowHandler.isTruncated(); i++) {
				List<TrackerItemDto> found = findList("selectLatestModifiedTrackerItems", params, i, PAGE_SIZE);
				rowHandler.addItems(found);
				if (found.size() < PAGE_SIZE) {
					break; // no more items
				}
			}
			result = rowHandler.getRows();
			if (!result.isEmpty()) {
				params.clear();
				params.put("taskIdInClause", getInClause("TASK.id", PersistenceUtils.grabIds(result)));
				rowHandler.reset();
				rowHandler.setResolveReferences(TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
				findWithRowHandler("findTrackerItems", params, rowHandler);
				// replace the items in the original list...
				List<TrackerItemDto> items = rowHandler.getRows();
				Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(items);
				ListIterator<TrackerItemDto> it = result.listIterator();
				while (it.hasNext()) {
					TrackerItemDto item = it.next();
					item = lookup.get(item.getId());
					if (item != null) {
						it.set(item);
					} else {
						it.remove();
					}
				}
				lookup.clear();
			}
		} finally {
			rowHandler.close();
		}
		return result;
	}

	// Items related to taskId, read through the query cache.
	@Override
	public List<TrackerItemDto> findRelatedIssues(UserDto user, Integer taskId, List<Integer> resolveRefs) {
		List<TrackerItemDto> result = Collections.emptyList();
		if (taskId != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(2);
			parameters.put("taskId", taskId);
			result = findTrackerItemDtos(user, "findRelatedIssues", parameters, true, resolveRefs, true);
		}
		return result;
	}

	// Normalizes an item before it is written. The name is cut to 255 characters and the flags are
	// derived from the item's state. A closed item without a closing date gets its modification
	// date or now, while an open item loses any closing date.
	protected void prepareData(TrackerItemDto item) {
		// make sure we do not store a too big value into the summary field
		item.setName(PersistenceUtils.truncateString(item.getName(), 255));

		TrackerItemFlagHandler.setFlags(item);
		// make sure we populate closed at with a valid value if needed
		if (item.isClosed()) {
			if (item.getClosedAt() == null) {
				item.setClosedAt(item.getModifiedAt() != null ? item.getModifiedAt() : new Date());
			}
		} else {
			item.setClosedAt(null);
		}
	}

	// Adds the shared filter parameters and returns the same map. One tracker id goes in as a list
	// and several as an IN clause, and either one sets the tracker index hint. Null flags exclude
	// deleted items, and non-blank criteria and order are copied. timeFilter 1 to 9 sets one
	// deadline flag, and any positive value adds the deadline dates.
	public Map<String, Object> addFilters(Map<String, Object> parameters, UserDto user, Collection<Integer> trackerIds, Set<TrackerItemDto.Flag> flags, int timeFilter, Criteria criteria) {
		if (trackerIds != null) {
			if (trackerIds.size() == 1) {
				parameters.put("trackerIds", trackerIds);
			} else {
				parameters.put("trackerIdInClause", getInClause("TASK.type_id", trackerIds));
			}
			parameters.put("forceTaskTypeIndex", Boolean.TRUE);
		}
		parameters.put("flags", TrackerItemFlagHandler.encodeFlags(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
		if (criteria != null) {
			if (criteria.hasCriteria()) {
				String whereClause = StringUtils.trimToNull(criteria.getCriteria());
				if (whereClause != null) {
					parameters.put("criteria", whereClause);
				}
			}
			if (criteria.hasOrderBy()) {
				String orderBy = StringUtils.trimToNull(criteria.getOrderBy());
				if (orderBy != null) {
					parameters.put("orderBy", orderBy);
				}
			}
		}
		if (timeFilter > 0) {
			// add the time filter flag
			switch (timeFilter) {
			case 1:
				parameters.put("onlyOverdue", Boolean.TRUE);
				break;
			case 2:
				parameters.put("onlyToday", Boolean.TRUE);
				break;
			case 3:
				parameters.put("onlyTodayAndOverdue", Boolean.TRUE);
				break;
			case 4:
				parameters.put("onlyTomorrow", Boolean.TRUE);
				break;
			case 5:
				parameters.put("onlyNext7Days", Boolean.TRUE);
				break;
			case 6:
				parameters.put("onlyNext7DaysAndOverdue", Boolean.TRUE);
				break;
			case 7:
				parameters.put("onlyCurrentMonth", Boolean.TRUE);
				break;
			case 8:
				parameters.put("onlyOvertime", Boolean.TRUE);
				break;
			case 9:
				parameters.put("onlyDelayed", Boolean.TRUE);
				break;
			}
			// add specific dates which might be needed by any of the above filters
			new TrackerItemDeadlines(user).addTo(parameters);
		}
		return parameters;
	}

	// Builds the parameters of the per-user queries, or null when nothing can match: no subject
	// id, no fields, or an empty project or tracker list. The submitter and subscriber pseudo
	// fields become flags, and the other fields go in as labelIds. View restrictions apply only
	// when the viewer is not the subject, and more than 1000 project ids go in as an IN clause.
	// The shared filters are added last.
	protected Map<String, Object> getUserQueryParams(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, Collection<?> restricted) {
		if (subject == null || subject.getId() == null) {
			getLogger().warn("No subject ID is given");
			return null;
		}
		List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
		if (fieldIds == null || fieldIds.isEmpty()) {
			getLogger().warn("At least one member field must be specified");
			return null;
		}
		List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		if (projectIds != null && projectIds.isEmpty()) {
			// empty list, no results
			return null;
		}
		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.isEmpty()) {
			// empty list, no results
			return null;
		}

		Map<String, Object> parameters = new HashMap<String, Object>();
		parameters.put("userId", subject.getId());
		if (fieldIds.remove(TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID)) {
			parameters.put("submittedByUser", Boolean.TRUE);
		}
		if (fieldIds.remove(TrackerItemFieldHandler.SUBSCRIBED_BY_LABEL_ID)) {
			parameters.put("subscribedByUser", Boolean.TRUE);
		}
		if (fieldIds.size() > 0) {
			parameters.put("labelIds", fieldIds);
			parameters.put("onlyDirectUserItems", onlyDirectUserItems);
		}
		if (user != null && user.getId() != null && !user.getId().equals(subject.getId())) {
			restricted = PersistenceUtils.grabIds(restricted);
			if (restricted != null && restricted.size() > 0) {
				parameters.put("viewerId", user.getId());
				parameters.put("restricted", getInClause("", restricted));
			}
		}
		if (projectIds != null) {
			// large project lists are passed as an IN clause
			if (projectIds.size() > 1000) {
				parameters.put("projectIdsClause", getInClause("TRACKER.proj_id", projectIds));
			} else {
				parameters.put("projectIds", projectIds);
			}
		}
		if (cmdb != null) {
			parameters.put("cmdb", cmdb);
		}
		if (criteria != null && criteria.hasCriteria()) {
			parameters.put("criteria", criteria.getCriteria());
		}

		// append the rest of the filters
		addFilters(parameters, user, trackerIds, flags, timeFilter, null);

		return parameters;
	}

	// Uses the layout's fields, or none without a layout.
	@Override
	public TrackerItemFieldComparator getOrderBy(PaginatedDtoList<?> page, TrackerLayoutDto layout) {
		return getOrderBy(page, layout != null ? layout.getFields() : Collections.EMPTY_LIST);
	}

	// Turns the page's sort property into a comparator for the first matching field of the list. A
	// leading "sort" is stripped, so sortModifiedAt becomes modifiedAt before the label id lookup.
	// Gives null when the page has no sort or the field is not in the list.
	@Override
	public TrackerItemFieldComparator getOrderBy(PaginatedDtoList<?> page, Collection<? extends TrackerLayoutLabelDto> fields) {
		TrackerItemFieldComparator orderBy = null;
		if (page != null && StringUtils.isNotBlank(page.getSortCriterion())) {
			String sortProperty = page.getSortCriterion();
			if (sortProperty.startsWith("sort")) {
				sortProperty = StringUtils.uncapitalize(sortProperty.substring(4));
			}
			Integer sortFieldId = trackerItemPropertyLabelIdTranslator.getLabelId(sortProperty);
			if (sortFieldId != null && fields != null) {
				for (TrackerLayoutLabelDto field : fields) {
					if (sortFieldId.equals(field.getId())) {
						boolean desc = SortOrderEnum.DESCENDING.equals(page.getSortDirection());
						orderBy = new TrackerItemFieldComparator(field, !desc);
						break;
					}
				}
			}
		}
		return orderBy;
	}

	/**
	 * Determines whether a chain of sort fields can be sorted using SQL criteria.
	 *
	 * @param chain
	 *            the sort field chain, the first {@link TrackerItemFieldComparator} contains
	 *            the primary sorting field.
	 * @return <code>true</code> if all fields of the chain can be sorted in the SQL database.
	 */
	public static boolean isSortableBySQL(TrackerItemFieldComparator chain) {
		// go through the sorting fields, for checking whether they can be sorted in DB
		for (TrackerItemFieldComparator sorter = chain; sorter != null; sorter = sorter.getNext()) {
			TrackerLayoutLabelDto field = sorter.getField();
			// special check for the multi reference field, all trackers on which this field is
			// used must be same
			if (field instanceof MultiTrackerFieldDto) {
				for (TrackerLayoutLabelDto trackerField : ((MultiTrackerFieldDto)field).getTrackerFields().values()) {
					if (!IdentifiableDto.equals(trackerField, field)) {
						return false;
					}
				}
			}
			if (!TrackerItemRestrictions.canSortInDatabase(field)) {
				return false;
			}
		}
		return true;
	}

	// Appends each field of the chain to criteria as an order, only when the whole chain can be
	// sorted in the database. The summary column sorts case-insensitively, fields without an order
	// column are skipped, and criteria is created on demand.
	@Override
	public Criteria getSQLOrderBy(TrackerItemFieldComparator orderBy, Criteria criteria) {
		if (isSortableBySQL(orderBy)) {
			// add the items in chain
			for (TrackerItemFieldComparator sorter = orderBy; sorter != null; sorter = sorter.getNext()) {
				String column = TrackerItemRestrictions.getSqlOrderByName(sorter.getField());
				if (column != null) {
					if ("TASK.summary".equals(column)) {
						column = getDatabaseProvider().caseInsensitiveSort(column);
					}
					if (criteria == null) {
						criteria = new Criteria();
					}
					criteria.addOrder(new Order(column, sorter.isAscending()));
				}
			}
		}
		return criteria;
	}

	// Splits the sort criterion on commas and adds an order for each known property, all in the
	// page's direction; "priority, modifiedAt" descending gives two descending orders.
	@Override
	public Criteria getOrderBy(PaginatedDtoList<?> page, Criteria criteria) {
		if (page != null && StringUtils.isNotBlank(page.getSortCriterion())) {
			StringTokenizer parser = new StringTokenizer(page.getSortCriterion(), ",");
			while (parser.hasMoreTokens()) {
				String sortProperty = StringUtils.trimToNull(parser.nextToken());
				if (sortProperty != null) {
					if (sortProperty.startsWith("sort")) {
						sortProperty = StringUtils.uncapitalize(sortProperty.substring(4));
					}
					Integer sortFieldId = trackerItemPropertyLabelIdTranslator.getLabelId(sortProperty);
					if (sortFieldId != null) {
						String column = TrackerItemRestrictions.getSqlOrderByName(sortFieldId.intValue());
						if (column != null) {
							if ("TASK.summary".equals(column)) {
								column = getDatabaseProvider().caseInsensitiveSort(column);
							}
							if (criteria == null) {
								criteria = new Criteria();
							}
							criteria.addOrder(new Order(column, !SortOrderEnum.DESCENDING.equals(page.getSortDirection())));
						}
					}
				}
			}
		}
		return criteria;
	}

	// Order string built from the page alone, or null.
	protected String getOrderBy(PaginatedDtoList<?> page) {
		Criteria ordered = getOrderBy(page, (Criteria)null);
		return ordered != null ? ordered.getOrderBy() : null;
	}

	// Items linked to subject through the given fields. They are ordered by priority and then
	// modification date, descending, when the criteria has no order. The items are fully resolved
	// and put into the user's entity cache.
	@Override
	public List<TrackerItemDto> findByUser(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		List<TrackerItemDto> result = Collections.emptyList();

		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, timeFilter, null);
		if (parameters != null) {
			if (criteria == null || StringUtils.isBlank(criteria.getOrderBy())) {
				// apply default ordering
				PaginatedDtoList<TrackerItemDto> page = new PaginatedDtoList<TrackerItemDto>(1, 1, null, 0);
				page.setSortCriterion("priority, modifiedAt");
				page.setSortDirection(SortOrderEnum.DESCENDING);
				parameters.put("orderBy", getOrderBy(page));
			}
			result = findTrackerItemDtos(user, "findTrackerItems", parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);

			// add to the entity cache
			result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
		}
		return result;
	}

	// Per-key counts: each row gives the key in its type id and the count in its id.
	@Override
	public Map<Integer, Integer> findByUserStats(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		Map<Integer, Integer> result = Collections.emptyMap();

		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, timeFilter, null);
		if (parameters != null) {
			List<ReferenceDto> resultStats = findList("getTrackerItemResultStats", parameters);
			if (resultStats != null && resultStats.size() > 0) {
				result = new HashMap<Integer, Integer>(resultStats.size());
				for (ReferenceDto resultStat : resultStats) {
					result.put(resultStat.getTypeId(), resultStat.getId());
				}
			}
		}
		return result;
	}

	// Counts the matches after the exclude step; 0 when the parameters cannot match.
	public int countByUser(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, Collection<?> restricted) {
		int result = 0;
		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags, criteria, timeFilter, restricted);
		if (parameters != null) {
			addExclude(parameters, user);
			Integer total = (Integer)findObject("countTrackerItems", parameters);
			if (total != null) {
				result = total;
			}
		}
		return result;
	}




	/**
	 * Finds a page of items by the given user.
	 *
	 * @param user - the performer to search for
	 * @param fields - an optional list of tracker field ids to return, if null all predefined fields will be returned
	 * @param subject - the subject user to search for or null if not a particular user data is searched
	 * @param onlyDirectUserItems - search for items directly related to user only if true
	 * @param projectIds - an optional list of project ids
	 * @param trackerIds - an optional list of tracker ids
	 * @param cmdb - TRUE for CMDB item, FALSE for tracker item or NULL for both
	 * @param flags - the flags of the items to return
	 * @param criteria - the criteria to search for
	 * @param timeFilter - the time filter to use
	 * @param restricted - optional restrictions passed on to the user query, or null
	 * @param page - a non-null sorted object with pagination information
	 * @return a filled page of items
	 */
	@Override
	public PaginatedDtoList<TrackerItemDto> findByUser(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projectIds, Collection<?> trackerIds, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, Collection<?> restricted, PaginatedDtoList<TrackerItemDto> page) {
		// page must be non-null when the parameters can match; an unsorted page is switched to
		// modification date, descending.
		PaginatedDtoList<TrackerItemDto> result = null;
		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projectIds, trackerIds, cmdb, flags, criteria, timeFilter, restricted);

		if (parameters == null) {
			result = new PaginatedDtoList<TrackerItemDto>(1, 0, emptyList(), 0);
		} else {
			addExclude(parameters, user);
			if (page.getSortCriterion() == null) {
				// if default arguments then change to recently modified first
				page.setSortCriterion("sortModifiedAt");
				page.setSortDirection(SortOrderEnum.DESCENDING);
			}
			result = findTrackerItemPage(user, "countTrackerItems", "findTrackerItems", parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);
		}
		return result;
	}

	/**
	 * Finds the most recently modified items of the given user.
	 * @param user - the performer to search as
	 * @param fields - an optional list of tracker field ids to return, if null all predefined fields will be returned
	 * @param subject - the subject user to search for or null if not a particular user data is searched
	 * @param onlyDirectUserItems - search for items directly related to user only if true
	 * @param projectIds - an optional list of project ids
	 * @param trackerIds - an optional list of tracker ids
	 * @param cmdb - TRUE for CMDB item, FALSE for tracker item or NULL for both
	 * @param flags - the flags of the items to return
	 * @param criteria - the criteria to search for
	 * @param maxRows - the number of rows to query or 0 (or less) for all
	 *
	 * @return the list of items
	 */
	@Override
	public List<TrackerItemDto> findRecentUserItems(UserDto user, Collection<?> fields, UserDto subject, boolean onlyDirectUserItems, Collection<?> projectIds, Collection<?> trackerIds, Boolean cmdb, Set<TrackerItemDto.Flag> flags, Criteria criteria, int maxRows) {
		// The rows from selectLatestModifiedTrackerItems are reloaded with findById for the user,
		// and rows that are not returned are dropped, so the recency order stays.
		List<TrackerItemDto> result = emptyList();
		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projectIds, trackerIds, cmdb, flags, criteria, 0, null);
		if (parameters != null) {
			result = findList("selectLatestModifiedTrackerItems", parameters, 0, maxRows);
			if (result != null && result.size() > 0) {
				// re-select the items and skip the ones that cannot be found anymore
				List<TrackerItemDto> items = findById(user, result);
				Map<Integer, TrackerItemDto> lookup = PersistenceUtils.createLookupMap(items);

				ListIterator<TrackerItemDto> it = result.listIterator();
				while (it.hasNext()) {
					TrackerItemDto item = it.next();
					item = lookup.get(item.getId());
					if (item != null) {
						it.set(item);
					} else {
						it.remove();
					}
				}
				lookup.clear();
			}
		}
		return result;
	}

	/**
	 * Returns the items referenced by the given issue.
	 *
	 * @param user - the performer to return objects for
	 * @param itemId - the id of the issue to return the referenced items for
	 * @param fields - an optional list of tracker field ids to return, if null all predefined fields will be returned
	 * @param types - the tracker category types to load/search
	 * @param flags - the flags of the items to return
	 * @param criteria - the criteria to search for
	 * @param timeFilter - the time filter to use
	 * @return the referenced items
	 */
	@Override
	public List<TrackerItemDto> getReferencedItems(UserDto user, Integer itemId, Collection<?> fields, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		return getReferencedItems(user, itemId != null ? singletonList(itemId) : null, fields, types, flags, criteria, timeFilter);
	}

	/**
	 * Returns the items referenced by the given issue/documents.
	 *
	 * @param user - the performer to return objects for
	 * @param itemIds - the list of issue/document ids to return the referenced items for
	 * @param fields - an optional list of tracker field ids to return, if null all predefined fields will be returned
	 * @param types - the tracker category types to load/search
	 * @param flags - the flags of the items to return
	 * @param criteria - the criteria to search for
	 * @param timeFilter - the time filter to use
	 * @return the referenced items
	 */
	@Override
	public List<TrackerItemDto> getReferencedItems(UserDto user, Collection<?> itemIds, Collection<?> fields, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		// Null fields or types mean any, and empty ones mean none. Fewer than 1000 ids go in as a
		// list, more as an IN clause. A negative timeFilter reads only reference columns and
		// resolves only permission references.
		List<TrackerItemDto> result = emptyList();
		Set<Integer> idSet = PersistenceUtils.grabIdSet(itemIds);
		Set<Integer> fieldIdSet = PersistenceUtils.grabIdSet(fields);
		Set<Integer> typeIdSet = PersistenceUtils.grabIdSet(types);
		if (idSet != null && idSet.size() > 0) {
			if (fieldIdSet == null || fieldIdSet.size() > 0) {
				if (typeIdSet == null || typeIdSet.size() > 0) {
					Map<String, Object> params = new HashMap<String, Object>();
					if (idSet.size() < 1000) {
						params.put("targetIds", idSet);
					} else {
						params.put("taskIdInClause", getInClause("TGT.id", idSet));
					}
					params.put("refFieldIds", fieldIdSet);
					params.put("typeIds", typeIdSet);
					addFilters(params, user, null, flags, timeFilter, criteria);

					result = findList(timeFilter < 0 ? "findReferencedItemReferenceColumns" : "findReferencedItems", params);

					if (result != null && result.size() > 0) {
						TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, true, timeFilter < 0 ? TrackerItemRowHandler.RESOLVE_PERMISSION_REFS : TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
							@Override
							public void postProcess(TrackerItemDto item) {
								// do not resolve referrer-to-referenced and vice versa
								List<? extends IdentifiableDto> referers = item.getReferers();
								item.setReferers(null);
								super.postProcess(item);
								item.setReferers(referers);
							}
						};
						try {
							result = rowHandler.addItems(result).getRows();
						} finally {
							rowHandler.close();
						}
					}
				}
			}
		}
		return result;
	}

	// Inverts the referenced items by their referers, in ascending referrer order; an item
	// referenced by items 5 and 7 appears in both lists.
	@Override
	public Map<Integer, List<TrackerItemDto>> getReferencedItemsPerReferrer(UserDto user, Collection<?> itemIds, Collection<?> fields, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		Map<Integer, List<TrackerItemDto>> result = emptyMap();
		List<TrackerItemDto> referencedItems = getReferencedItems(user, itemIds, fields, types, flags, criteria, timeFilter);

		if (referencedItems != null && referencedItems.size() > 0) {
			result = new TreeMap<Integer, List<TrackerItemDto>>();
			for (TrackerItemDto item : referencedItems) {
				List<? extends IdentifiableDto> referers = item.getReferers();
				if (referers != null && referers.size() > 0) {
					for (IdentifiableDto referer : referers) {
						if (referer != null && referer.getId() != null) {
							List<TrackerItemDto> referencedItemsPerReferrer = result.get(referer.getId());
							if (referencedItemsPerReferrer == null) {
								result.put(referer.getId(), referencedItemsPerReferrer = new ArrayList<TrackerItemDto>());
							}
							referencedItemsPerReferrer.add(item);
						}
					}
				}
			}
		}
		return result;
	}

	// Referenced revisions of one item, in its baseline if it has one.
	@Override
	public List<TrackerItemRevisionDto> getReferencedItemRevisions(UserDto user, TrackerItemRevisionDto item, Collection<?> fields, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter) {
		List<TrackerItemRevisionDto> result = emptyList();

		if (item != null && item.getId() != null) {
			result = getReferencedItemRevisions(user, item.getBaseline(), singleton(item.getId()), fields, types, flags, timeFilter);
		}
		return result;
	}

	// In a baseline, the references of the given referrers are read from the snapshot, and each
	// referenced item is loaded at its baseline revision. Items failing the flag, type or deadline
	// filters are dropped. Without types, repository trackers are left out, and deadlines are
	// checked as of the baseline's creation. Read-only items are copied before their referers are
	// set. Without a baseline, the head query is used and its items are wrapped.
	@Override
	public List<TrackerItemRevisionDto> getReferencedItemRevisions(UserDto user, Baseline baseline, Collection<?> itemIds, Collection<?> fields, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter) {
		List<TrackerItemRevisionDto> result = emptyList();

		if (baseline != null) {
			Set<Integer> idSet = PersistenceUtils.grabIdSet(itemIds);
			Set<Integer> fieldIdSet = PersistenceUtils.grabIdSet(fields);
			Set<Integer> typeIdSet = PersistenceUtils.grabIdSet(types);

			if (idSet != null && idSet.size() > 0) {
				if (fieldIdSet == null || fieldIdSet.size() > 0) {
					if (typeIdSet == null || typeIdSet.size() > 0) {
						Map<String, Object> params = new HashMap<String, Object>(4);
						params.put("tagId", baseline.getId());
						params.put("referrerIds", idSet);
						if (fieldIdSet != null) {
							params.put("fieldIds", fieldIdSet);
							// Parent field references also need the child side checked.
							if (fieldIdSet.contains(TrackerItemFieldHandler.PARENT_LABEL_ID))
								params.put("checkChild", Boolean.TRUE);
						} else {
							params.put("onlyRefFields", Boolean.TRUE);
							params.put("checkChild", Boolean.TRUE);
						}

						List<IdentifiableFieldValueDto> references = findList("findBaselineReferences", params);

						if (references != null && references.size() > 0) {
							Map<Integer, List<IdentifiableFieldValueDto>> taskReferrers = new TreeMap<Integer, List<IdentifiableFieldValueDto>>();
							for (IdentifiableFieldValueDto reference : references) {
								List<IdentifiableFieldValueDto> referrers = taskReferrers.get(reference.getId());
								if (referrers == null) {
									taskReferrers.put(reference.getId(), referrers = new ArrayList<>());
								}
								// Keyed by referenced item; each entry names the referrer and the
								// field.
								referrers.add(new IdentifiableFieldValueDto(reference.getIntValue(), reference.getFieldId(), null, null));
							}


							result = new ArrayList<TrackerItemRevisionDto>(taskReferrers.size());
							baseline.getItemRevisions(PersistenceUtils.grabIds(taskReferrers.keySet()));
							for (Integer taskId : taskReferrers.keySet()) {
								result.add(new TrackerItemRevisionDto(taskId, baseline.getItemRevision(taskId), baseline));
							}


							if ((result = findRevisions(user, result)) != null && result.size() > 0) {
								TrackerItemDeadlines deadlines = timeFilter > 0 ? new TrackerItemDeadlines(user, baseline.getCreatedAt()) : null;
								Iterator<TrackerItemRevisionDto> it = result.iterator();
								while (it.hasNext()) {
									TrackerItemRevisionDto rev = it.next();
									TrackerItemDto item;
									if (rev == null || (item = rev.getDto()) == null || item.getTracker() == null || item.getTracker().getType() == null || (flags != null && !flags.apply(item)) || (typeIdSet == null ? TrackerTypeDto.isRepositoryType(item.getTracker().getType()) : !typeIdSet.contains(item.getTracker().getType().getId())) || (deadlines != null && !deadlines.check(item, timeFilter))) {
										it.remove();
										continue;
									}
									if (item instanceof ReadOnlyTrackerItemDto) {
										item = new TrackerItemDto(item);
										rev.setDto(item);
									}
									item.setReferers(taskReferrers.get(item.getId()));
								}
							}
						}
					}
				}
			}
		} else {
			List<TrackerItemDto> found = getReferencedItems(user, itemIds, fields, types, flags != null ? flags.getExcludes() : null, null, timeFilter);
			if (found != null && found.size() > 0) {
				result = new ArrayList<TrackerItemRevisionDto>(found.size());
				for (TrackerItemDto item : found) {
					result.add(new TrackerItemRevisionDto(item, null, null));
				}
			}
		}
		return result;
	}

	// Inverts the referenced revisions by referrer id, in ascending order.
	@Override
	public Map<Integer, List<TrackerItemRevisionDto>> getReferencedItemRevisionsPerReferrer(UserDto user, Baseline baseline, Collection<?> itemIds, Collection<?> fields, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter) {
		Map<Integer, List<TrackerItemRevisionDto>> result = emptyMap();
		List<TrackerItemRevisionDto> referencedItemRevisions = getReferencedItemRevisions(user, baseline, itemIds, fields, types, flags, timeFilter);

		if (referencedItemRevisions != null && referencedItemRevisions.size() > 0) {
			result = new TreeMap<Integer, List<TrackerItemRevisionDto>>();
			for (TrackerItemRevisionDto itemRevision : referencedItemRevisions) {
				List<? extends IdentifiableDto> referers = itemRevision.getDto().getReferers();
				if (referers != null && referers.size() > 0) {
					for (IdentifiableDto referer : referers) {
						if (referer != null && referer.getId() != null) {
							List<TrackerItemRevisionDto> referencedItemsPerReferrer = result.get(referer.getId());
							if (referencedItemsPerReferrer == null) {
								result.put(referer.getId(), referencedItemsPerReferrer = new ArrayList<TrackerItemRevisionDto>());
							}
							referencedItemsPerReferrer.add(itemRevision);
						}
					}
				}
			}
		}
		return result;
	}

	// No field exclusions and no reference field list.
	@Override
	public PaginatedDtoList<TrackerItemDto> getReferringIssuesPage(UserDto user, TrackerItemDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, boolean allColumns, PaginatedDtoList<?> page) {
		return getReferringIssuesPage(user, target, refFieldsInTrackers, types, flags, criteria, timeFilter, allColumns, page, null, null);
	}

	// A page of items referring to target. Candidate trackers are those target is referred from,
	// or those using the requested reference fields. With a user they are narrowed by view
	// permission, and if none is left the page is empty. The count runs first. The page is then
	// read, ordered by the page's sort or by id descending, and post-processed by
	// fetchReferringIssues for the single target.
	@Override
	public PaginatedDtoList<TrackerItemDto> getReferringIssuesPage(final UserDto user, TrackerItemDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, boolean allColumns, PaginatedDtoList<?> page, List<Integer> excludeFields, List<Integer> refFields) {
		Set<Integer> typeIdSet = PersistenceUtils.grabIdSet(types);
		PaginatedDtoList<TrackerItemDto> result = new PaginatedDtoList<>(page != null ? page.getPageNumber() : 1, page != null ? page.getObjectsPerPage() : 25, Collections.emptyList(), 0);
		if (page != null) {
			result.setSortCriterion(page.getSortCriterion());
			result.setSortDirection(page.getSortDirection());
		}

		if (target != null && target.getId() != null && target.getTracker() != null && target.getTracker().getId() != null) {
			if (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0) {
				if (typeIdSet == null || typeIdSet.size() > 0) {
					Map<String, Object> params = new HashMap<String, Object>(8);
					Set<Integer> possbileTrackerIds;
					if (refFieldsInTrackers == null) {
						possbileTrackerIds = PersistenceUtils.grabIdSet(trackerDao.findReferredTrackersByItemIds(user, null, singletonList(target.getId())));
					} else {
						possbileTrackerIds = getReferencingTrackerIds(target.getTracker().getId(), refFieldsInTrackers);
					}
					List<Integer> trackerIds = user != null && user.getId() != null ? addUserViewRestrictions(user, possbileTrackerIds, params) : null;
					if (trackerIds == null || !trackerIds.isEmpty()) {
						params.put("targetId", target.getId());
						params.put("typeIdInClause", getInClause("TRACKER.desc_id", typeIdSet));
						if (refFieldsInTrackers != null) {
							params.put("refFieldIds", refFieldsInTrackers.keySet());
							for (Map.Entry<Integer, List<Integer>> refField : refFieldsInTrackers.entrySet()) {
								if (refField.getKey() != null && refField.getValue() != null && refField.getValue().size() > 0) {
									params.put("refFieldsInTrackers", refFieldsInTrackers);
									break;
								}
							}
						}
						if (excludeFields != null) {
							params.put("excludeFields", excludeFields);
						}
						addFilters(params, user, trackerIds, flags, timeFilter, criteria);

						Integer total = (Integer) findObject("countReferringIssues", params);
						if (total != null && total.intValue() > 0) {
							if (!params.containsKey("orderBy")) {
								String orderBy = getOrderBy(page);
								if (orderBy == null) {
									// default ordering is by ID descending
									orderBy = TrackerItemRestrictions.getSqlOrderByName(0) + " DESC";
									result.setSortCriterion("id");
									result.setSortDirection(SortOrderEnum.DESCENDING);
								}
								params.put("orderBy", orderBy);
							}

							List<TrackerItemDto> found = findList(allColumns ? "findReferringIssues" : "findReferringIssuesReferenceColumns", params, result.getPageNumber() - 1, result.getObjectsPerPage());
							if ((found = fetchReferringIssues(user, singletonList(target.getId()), found, allColumns, refFields).get(target.getId())) != null && found.size() > 0) {
								result.setList(found);
							}
							result.setFullListSize(total);
						}
					}
				}
			}
		}
		return result;
	}

	// Never returns null; a missing or empty entry becomes an empty list.
	@Override
	public List<TrackerItemDto> getReferringIssues(UserDto user, Integer targetId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		List<TrackerItemDto> result = null;
		if (targetId != null) {
			result = getReferringIssues(user, singletonList(targetId), refFieldsInTrackers, types, flags, criteria, timeFilter).get(targetId);
		}
		return result != null ? result : emptyList();
	}

	@Override
	public Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> ids, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		return getReferringIssues(user, ids, null, refFieldsInTrackers, types, flags, criteria, timeFilter);
	}

	@Override
	public Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> ids, Integer targetTrackerId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {
		return getReferringIssues(user, ids, targetTrackerId, refFieldsInTrackers, types, flags, criteria, timeFilter, null);
	}

	@Override
	public Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> ids, Integer targetTrackerId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, Boolean allColumns) {
		return getReferringIssues(user, ids, targetTrackerId, refFieldsInTrackers, types, flags, criteria, timeFilter, allColumns, true);
	}

	// Reads the referring items for the targets in slices of 250 ids; an item found in several
	// slices is kept once, with the referers of all of them combined. With fetch the items are
	// resolved and split per target; without it they are returned unresolved under the single key
	// Integer.MAX_VALUE. Full columns are used unless allColumns is FALSE or timeFilter is
	// negative.
	@Override
	public Map<Integer, List<TrackerItemDto>> getReferringIssues(UserDto user, Collection<?> ids, Integer targetTrackerId, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, Boolean allColumns, boolean fetch) {
		List<Integer> targetIdList = PersistenceUtils.grabIds(ids);
		List<Integer> typeIdList = PersistenceUtils.grabIds(types);

		Map<Integer, List<TrackerItemDto>> result = emptyMap();
		if (targetIdList != null && targetIdList.size() > 0) {
			if (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0) {
				if (typeIdList == null || typeIdList.size() > 0) {
					Map<String, Object> params = new HashMap<>();
					// The shared filters are set once; each slice only replaces its own target and
					// type clauses.
					addFilters(params, user, null, flags, timeFilter, criteria);

					List<TrackerItemDto> referringIssues = null;
					if (targetIdList == null || targetIdList.isEmpty()) {
						referringIssues = findReferringItems(targetTrackerId, refFieldsInTrackers, timeFilter, allColumns, targetIdList, typeIdList, params);
					} else {
						List<List<Integer>> partitions = Lists.partition(targetIdList, 250);
						referringIssues = new ArrayList<>();
						Map<Integer, TrackerItemDto> referringItemLookupMap = new HashMap<>();
						for (List<Integer> partition : partitions) {
							List<TrackerItemDto> found = findReferringItems(targetTrackerId, refFieldsInTrackers, timeFilter, allColumns, partition, typeIdList, params);
							if (found != null) {
								for (TrackerItemDto currentFound : found) {
									TrackerItemDto currentReferringItem = referringItemLookupMap.get(currentFound.getId());
									if (currentReferringItem != null) {
										List<IdentifiableDto> referrersList = new ArrayList<>();
										if (currentReferringItem.getReferers() != null) {
											referrersList.addAll(currentReferringItem.getReferers());
										}
										if (currentFound.getReferers() != null) {
											referrersList.addAll(currentFound.getReferers());
										}
										currentReferringItem.setReferers(referrersList);
									} else {
										referringItemLookupMap.put(currentFound.getId(), currentFound);
										referringIssues.add(currentFound);
									}
								}
							}
						}
					}

					if (fetch) {
						result = fetchReferringIssues(user, targetIdList, referringIssues, !Boolean.FALSE.equals(allColumns) && timeFilter >= 0, null);
					} else {
						result = new HashMap<Integer, List<TrackerItemDto>>();
						result.put(Integer.MAX_VALUE, referringIssues);
					}
				}
			}
		}
		return result;
	}

	// Targets are given by tracker when targetTrackerId is set, and by id otherwise. A negative
	// timeFilter reads reference columns unless allColumns is TRUE, and allColumns FALSE reads
	// reference columns in any case. So timeFilter -1 with allColumns null uses
	// findReferringIssuesReferenceColumns, and timeFilter 0 with TRUE uses findReferringIssues.
	private List<TrackerItemDto> findReferringItems(Integer targetTrackerId, Map<Integer, List<Integer>> refFieldsInTrackers, int timeFilter, Boolean allColumns, List<Integer> targetIds, List<Integer> typeIds, Map<String, Object> params) {
		if (targetTrackerId != null) {
			params.put("targetTrackerId", targetTrackerId);
		} else {
			params.put("taskIdInClause", getInClause("TGT.id", targetIds));
		}
		params.put("typeIdInClause", getInClause("TRACKER.desc_id", typeIds));

		if (refFieldsInTrackers != null) {
			params.put("refFieldIds", refFieldsInTrackers.keySet());

			// The per tracker field map is only passed on if at least one entry is usable
			for (Map.Entry<Integer, List<Integer>> refField : refFieldsInTrackers.entrySet()) {
				if (refField.getKey() != null && refField.getValue() != null && refField.getValue().size() > 0) {
					params.put("refFieldsInTrackers", refFieldsInTrackers);
					break;
				}
			}
		}

		String sqlId = timeFilter < 0 ? "findReferringIssuesReferenceColumns" : "findReferringIssues";

		if (allColumns != null && allColumns && (timeFilter < 0)) {
			sqlId = "findReferringIssues";
		}
		if (allColumns != null && !allColumns) {
			sqlId = "findReferringIssuesReferenceColumns";
		}

		return findList(sqlId, params);
	}


	// Resolves the referring items and sorts them per target, with every target starting from an
	// empty list. For one target, the referers of each item are replaced by the layout fields they
	// come through, and items left without any are dropped. For several targets, each item is
	// cloned per target, each clone carrying only that target's fields. An item referring to
	// target 1 by field A and to target 2 by fields A and B yields a clone with A under 1 and one
	// with A and B under 2.
	protected Map<Integer, List<TrackerItemDto>> fetchReferringIssues(final UserDto user, List<Integer> targetIds, List<TrackerItemDto> referringIssues, boolean allColumns, List<Integer> loadRefFields) {
		Map<Integer, List<TrackerItemDto>> result = Collections.emptyMap();
		if (targetIds != null && targetIds.size() > 0) {
			result = new HashMap<Integer, List<TrackerItemDto>>(targetIds.size());
			for (Integer targetId : targetIds) {
				result.put(targetId, Collections.<TrackerItemDto>emptyList());
			}

			if (referringIssues != null && referringIssues.size() > 0) {
				// Full columns with no field list resolves all references; otherwise only
				// loadRefFields are resolved.
				TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, allColumns, allColumns && loadRefFields == null ? TrackerItemRowHandler.RESOLVE_ALL_REFERENCES : loadRefFields) {
					@Override
					public void postProcess(TrackerItemDto item) {
						List<? extends IdentifiableDto> referers = item.getReferers();
						// The referers are taken off during the base post-processing and put back
						// afterwards, converted to layout fields when there is a single target.
						item.setReferers(null);
						super.postProcess(item);

						if (referers != null && referers.size() > 0) {
							if (targetIds.size() == 1) {
								TrackerLayoutDto layout = getFieldHandler().getBasicLayout(item.getTracker().getId());
								List<TrackerLayoutLabelDto> refFields = new ArrayList<TrackerLayoutLabelDto>(referers.size());

								for (IdentifiableDto referer : referers) {
									if (referer instanceof IdentifiableFieldValueDto) {
										TrackerLayoutLabelDto field = layout.getField(((IdentifiableFieldValueDto) referer).getFieldId());
										if (field != null) {
											refFields.add(field);
										}
									}
								}

								item.setReferers(refFields);
							} else {
								item.setReferers(referers);
							}
						}
					}
				};

				try {
					referringIssues = rowHandler.addItems(referringIssues).getRows();
				} finally {
					rowHandler.close();
				}
			}

			if (referringIssues != null && referringIssues.size() > 0) {
				if (targetIds.size() > 1) {
					TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
					for (TrackerItemDto item : referringIssues) {
						List<? extends IdentifiableDto> referers = item.getReferers();
						if (referers != null && referers.size() > 0) {
							TrackerLayoutDto layout = fieldHandler.getBasicLayout(item.getTracker().getId());
							Map<Integer, List<TrackerLayoutLabelDto>> refFieldsPerTarget = new HashMap<Integer, List<TrackerLayoutLabelDto>>();

							for (IdentifiableDto referer : referers) {
								if (referer instanceof IdentifiableFieldValueDto) {
									TrackerLayoutLabelDto field = layout.getField(((IdentifiableFieldValueDto) referer).getFieldId());
									if (field != null) {
										List<TrackerLayoutLabelDto> refFields = refFieldsPerTarget.get(referer.getId());
										if (refFields == null) {
											refFieldsPerTarget.put(referer.getId(), refFields = new ArrayList<TrackerLayoutLabelDto>());
										}
										refFields.add(field);
									}
								}
							}

							for (Map.Entry<Integer, List<TrackerLayoutLabelDto>> targetRef : refFieldsPerTarget.entrySet()) {
								List<TrackerItemDto> referersPerTarget = result.get(targetRef.getKey());
								// The pre-filled empty list cannot take items, so it is replaced
								// by a new list on first use.
								if (referersPerTarget == null || referersPerTarget.isEmpty()) {
									result.put(targetRef.getKey(), referersPerTarget = new ArrayList<TrackerItemDto>(referringIssues.size()));
								}

								TrackerItemDto referer = item.clone();
								referer.setReferers(targetRef.getValue());
								referersPerTarget.add(referer);
							}
						}
					}
				} else {
					for (Iterator<TrackerItemDto> it = referringIssues.iterator(); it.hasNext(); ) {
						TrackerItemDto item = it.next();
						if (item.getReferers() == null || item.getReferers().isEmpty()) {
							it.remove();
						}
					}

					result.put(targetIds.get(0), referringIssues);
				}
			}
		}
		return result;
	}



	// Resolves one reference filter of an item. With a field id, the items stored in that field of
	// item itself are returned, filtered by flags, tracker type and deadline, if the user may read
	// the field; repository trackers are left out when no types are given. The name Parent returns
	// the children, with include flags applied afterwards. Any other name looks up the referencing
	// fields of that name and returns the items referring to item through them.
	@Override
	public List<TrackerItemDto> getReferringIssues(UserDto user, TrackerItemDto item, TrackerItemReferenceFilterDto which) {
		List<TrackerItemDto> result = Collections.emptyList();
		if (item != null && item.getTracker() != null && which != null && (which.getId() != null || (which.getName() != null && item.getId() != null))) {
			Integer refFieldId = which.getId();

			Set<Integer> typeIds = which.getTypeIds();
			TrackerItemFlagsOption flagsOption = which.getFlags() != null ? TrackerItemFlagsOption.FLAGS_BY_ID.get(which.getFlags()) : null;
			int timeFilter = which.getFilter() != null ? which.getFilter().intValue() : 0;

			if (refFieldId != null) {
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				TrackerLayoutDto layout = resolver.getItemLayout(item);
				TrackerLayoutLabelDto field = layout.getField(refFieldId);

				// A resolver without a user skips the field access check.
				if (field != null && (resolver.getUser() == null || resolver.hasAccess(item, layout, field, 1))) {
					Object value = field.getValue(item);
					if (value instanceof TrackerItemDto) {
						value = Collections.singletonList(value);
					}

					if (value instanceof Collection<?>) {
						final Collection<?> objects = (Collection<?>) value;
						if (objects.size() > 0) {
							TrackerItemDeadlines deadlines = timeFilter > 0 ? new TrackerItemDeadlines(resolver.getUser(), null) : null;
							for (Object object : objects) {
								if (object instanceof TrackerItemDto) {
									TrackerItemDto check = (TrackerItemDto) object;

									if ((flagsOption == null || flagsOption.apply(check)) &&
										(typeIds == null ? !TrackerTypeDto.isRepositoryType(check.getTracker().getType()) : typeIds.contains(check.getTracker().getType().getId())) &&
										(deadlines == null || deadlines.check(check, timeFilter))) {
										if (result.isEmpty()) {
											result = new ArrayList<TrackerItemDto>(objects.size());
										}
										result.add(check);
									}
								}
							}
						}
					}
				}
			} else if (StringUtils.equals(which.getName(), "Parent")) {
				result = findSubItems(user, item, flagsOption != null ? flagsOption.getExcludes() : null);
				if (flagsOption != null && flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0 && result != null && result.size() > 0) {
					for (Iterator<TrackerItemDto> it = result.iterator(); it.hasNext(); ) {
						if (!flagsOption.apply(it.next())) {
							it.remove();
						}
					}
				}
			} else {
				Map<Integer, List<Integer>> refFieldsInTrackers = (Map) trackerLayoutDao.findReferencingFields(item.getTracker().getId()).get(which.getName());

				Criteria criteria = null;

				Set<TrackerItemDto.Flag> flags = null;

				if (flagsOption != null) {
					flags = flagsOption.getExcludes();
					if (flagsOption.getIncludes() != null && flagsOption.getIncludes().size() > 0) {
						criteria = new Criteria();
						criteria.add(TrackerItemRestrictions.getFlagsCriterion(flagsOption.getIncludes(), true, flagsOption.isAll()));
					}
				}

				result = getReferringIssues(user, item.getId(), refFieldsInTrackers, typeIds, flags, criteria, timeFilter);
			}
		}

		return result;
	}

	// Works only in a baseline: a target without a baseline gives an empty list. The referring
	// rows are read from the snapshot, and one revision per referrer is loaded. Referrers failing
	// the flag, type, deadline or field filters are dropped. Each kept item ends with its referers
	// set to the layout fields through which it refers to target.
	@Override
	public List<TrackerItemRevisionDto> getReferringIssues(UserDto user, TrackerItemRevisionDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter) {
		List<TrackerItemRevisionDto> result = Collections.emptyList();

		Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);
		Baseline baseline = null;
		if (target != null && target.getId() != null && (baseline = target.getBaseline()) != null && (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0) && (typeIds == null || typeIds.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("tagId", baseline.getId());
			params.put("taskId", target.getId());

			if (refFieldsInTrackers != null) {
				params.put("fieldIds", refFieldsInTrackers.keySet());
				if (refFieldsInTrackers.containsKey(TrackerItemFieldHandler.PARENT_LABEL_ID)) {
					params.put("checkChild", Boolean.TRUE);
				}
			} else {
				params.put("onlyRefFields", Boolean.TRUE);
				params.put("checkChild", Boolean.TRUE);
			}

			List<IdentifiableFieldValueDto> references = findList("findBaselineReferences", params);
			if (references != null && references.size() > 0) {
				Map<Integer, Set<Integer>> refFieldsPerReferrer = new HashMap<Integer, Set<Integer>>(references.size());
				result = new ArrayList<TrackerItemRevisionDto>(references.size());

				// Preload the baseline revisions of all referring items
				baseline.getItemRevisions(PersistenceUtils.grabIds(Collections2.transform(references, new Function<IdentifiableFieldValueDto, Integer>() {
					@Nullable
					@Override
					public Integer apply(@Nullable IdentifiableFieldValueDto identifiableFieldValueDto) {
						return identifiableFieldValueDto.getIntValue();
					}
				})));

				Integer referrerId;
				Set<Integer> refFields;
				for (IdentifiableFieldValueDto reference : references) {
					referrerId = reference.getIntValue();
					refFields = refFieldsPerReferrer.get(referrerId);
					if (refFields == null) {
						refFieldsPerReferrer.put(referrerId, refFields = new TreeSet<Integer>());
						result.add(new TrackerItemRevisionDto(referrerId, baseline.getItemRevision(referrerId), baseline));
					}

					refFields.add(reference.getFieldId());
				}

				if ((result = findRevisions(user, result)) != null && result.size() > 0) {
					TrackerItemDeadlines deadlines = timeFilter > 0 ? new TrackerItemDeadlines(user, baseline.getCreatedAt()) : null;
					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
					TrackerItemDto item;
					for (Iterator<TrackerItemRevisionDto> it = result.iterator(); it.hasNext(); ) {
						TrackerItemRevisionDto rev = it.next();
						// Read-only cached DTOs are cloned before setReferrers and checkRefFields
						// change them.
						if (rev != null && rev.getDto() != null && rev.getDto() instanceof ReadOnlyDto) {
							rev.setDto(rev.getDto().clone());
						}

						if (!(rev != null && (item = rev.getDto()) != null && item.getTracker() != null && item.getTracker().getType() != null
								&& (flags == null || flags.apply(item))
								&& (typeIds == null ? !TrackerTypeDto.isRepositoryType(item.getTracker().getType()) : typeIds.contains(item.getTracker().getType().getId()))
								&& (deadlines == null || deadlines.check(item, timeFilter))
								&& (refFieldsInTrackers == null || TrackerItemStatisticsDaoImpl.checkRefField(setReferrers(item, target.getId(), refFieldsPerReferrer.get(item.getId())), refFieldsInTrackers))
								&& checkRefFields(resolver, item, refFieldsPerReferrer.get(item.getId())))) {
							it.remove();
						}
					}
				}
			}
		}

		return result;
	}

	// In a baseline, all referrers are computed, sorted with the page's order on the target
	// tracker's basic layout, and paged in memory. At head the page query is delegated, with
	// include flags turned into a criterion and exclude flags used as the flag filter, and the
	// items are wrapped as revisions.
	@Override
	public PaginatedDtoList<TrackerItemRevisionDto> getReferringIssuesPage(UserDto user, TrackerItemRevisionDto target, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter, boolean allColumns, PaginatedDtoList<?> page) {
		Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);
		PaginatedDtoList<TrackerItemRevisionDto> result = new PaginatedDtoList<TrackerItemRevisionDto>(page != null ? page.getPageNumber() : 1, page != null ? page.getObjectsPerPage() : 25, Collections.<TrackerItemRevisionDto>emptyList(), 0);
		if (page != null) {
			result.setSortCriterion(page.getSortCriterion());
			result.setSortDirection(page.getSortDirection());
		}

		if (target != null && target.getId() != null && target.getDto() != null && target.getDto().getTracker() != null && target.getDto().getTracker().getId() != null && (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0) && (typeIds == null || typeIds.size() > 0)) {
			if (target.getBaseline() != null) {
				List<TrackerItemRevisionDto> items = getReferringIssues(user, target, refFieldsInTrackers, types, flags, timeFilter);
				if (items.size() > 1) {
					TrackerItemFieldComparator orderBy = getOrderBy(page, trackerLayoutDao.getBasicLayout(target.getDto().getTracker().getId()));
					TrackerItemFieldComparator.sortReferences(items, orderBy);
				}
				result = PaginatedDtoList.getPage(items, result);
			} else {
				Criteria criteria = null;
				if (flags != null) {
					if (flags.getIncludes() != null) {
						criteria = new Criteria();
						criteria.add(TrackerItemRestrictions.getFlagsCriterion(flags.getIncludes(), true, flags.isAll()));
					}
				}

				PaginatedDtoList<TrackerItemDto> found = getReferringIssuesPage(user, target.getDto(), refFieldsInTrackers, types, flags != null ? flags.getExcludes() : null, criteria, timeFilter, allColumns, page);

				if (found != null) {
					result.setFullListSize(found.getFullListSize());
					result.setList(TrackerItemRevisionDto.wrap(found.getList()));
				}
			}
		}

		return result;
	}

	// Referring revisions in a baseline for several targets, keyed by target id. Rows are grouped
	// by referrer, then target, then field ids. Each referrer is loaded once at its baseline
	// revision and then checked per target with that target's fields. A referrer of more than one
	// target gets a separate revision holding a read-only copy per target, since setReferrers
	// changes the same item for each target.
	@Override
	@SuppressWarnings("unchecked")
	public Map<Integer, List<TrackerItemRevisionDto>> getReferringIssues(UserDto user, Baseline baseline, Collection<?> targets, Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, TrackerItemFlagsOption flags, int timeFilter) {
		Map<Integer, List<TrackerItemRevisionDto>> result = Collections.emptyMap();
		Set<Integer> taskIds = PersistenceUtils.grabIdSet(targets);
		Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);

		if (baseline != null && taskIds != null && taskIds.size() > 0 && (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0) && (typeIds == null || typeIds.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("tagId", baseline.getId());
			params.put("taskIds", taskIds);

			if (refFieldsInTrackers != null) {
				params.put("fieldIds", refFieldsInTrackers.keySet());
				if (refFieldsInTrackers.containsKey(TrackerItemFieldHandler.PARENT_LABEL_ID)) {
					params.put("checkChild", Boolean.TRUE);
				}
			} else {
				params.put("onlyRefFields", Boolean.TRUE);
				params.put("checkChild", Boolean.TRUE);
			}

			List<IdentifiableFieldValueDto> references = findList("findBaselineReferences", params);
			if (references != null && references.size() > 0) {
				Set<Integer> refFields;
				// referrer id -> target id -> referencing field ids
				Map<Integer, Map<Integer, Set<Integer>>> referrerTargetRefFields = new TreeMap<Integer, Map<Integer, Set<Integer>>>();

				for (IdentifiableFieldValueDto reference : references) {
					Integer referrerId = reference.getIntValue();
					refFields = null;
					Map<Integer, Set<Integer>> targetRefFields = referrerTargetRefFields.get(referrerId);
					if (targetRefFields == null) {
						referrerTargetRefFields.put(referrerId, targetRefFields = new TreeMap<Integer, Set<Integer>>());
					} else {
						refFields = targetRefFields.get(reference.getId());
					}

					if (refFields == null) {
						targetRefFields.put(reference.getId(), refFields = new TreeSet<Integer>());
					}

					refFields.add(reference.getFieldId());
				}

				List<TrackerItemRevisionDto> referrers = new ArrayList<TrackerItemRevisionDto>(referrerTargetRefFields.size());
				baseline.getItemRevisions(referrerTargetRefFields.keySet());
				for (Integer referrerId : referrerTargetRefFields.keySet()) {
					referrers.add(new TrackerItemRevisionDto(referrerId, baseline.getItemRevision(referrerId), baseline));
				}

				if ((referrers = findRevisions(user, referrers)) != null && referrers.size() > 0) {
					TrackerItemDeadlines deadlines = timeFilter > 0 ? new TrackerItemDeadlines(user, baseline.getCreatedAt()) : null;
					TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
					result = new HashMap<Integer, List<TrackerItemRevisionDto>>(taskIds.size());
					TrackerItemDto item;

					for (TrackerItemRevisionDto rev : referrers) {
						if (rev != null && (item = rev.getDto()) != null && item.getTracker() != null && item.getTracker().getType() != null) {
							Map<Integer, Set<Integer>> targetRefFields = referrerTargetRefFields.get(rev.getId());

							if (targetRefFields != null && targetRefFields.size() > 0) {
								for (Map.Entry<Integer, Set<Integer>> target : targetRefFields.entrySet()) {

									if (item instanceof ReadOnlyTrackerItemDto) {
										item = new TrackerItemDto(item);
									}

									setReferrers(item, target.getKey(), target.getValue());
									if (!((flags == null || flags.apply(item)) &&
										  (typeIds == null ? !TrackerTypeDto.isRepositoryType(item.getTracker().getType()) : typeIds.contains(item.getTracker().getType().getId())) &&
										  (deadlines == null || deadlines.check(item, timeFilter)) &&
										  (refFieldsInTrackers == null || TrackerItemStatisticsDaoImpl.checkRefField(item, refFieldsInTrackers)) &&
										  checkRefFields(resolver, item, target.getValue()))) {
										continue;
									}

									List<TrackerItemRevisionDto> targetRefs = result.get(target.getKey());
									if (targetRefs == null) {
										result.put(target.getKey(), targetRefs = new ArrayList<TrackerItemRevisionDto>());
									}

									if (targetRefFields.size() > 1) {
										rev = new TrackerItemRevisionDto(new ReadOnlyTrackerItemDto(item), rev.getVersion(), baseline);
									}

									targetRefs.add(rev);
								}
							}

						}
					}
				}
			}
		}
		return result;
	}

	// Sets one referer entry per field id, each naming targetId; null or empty inputs leave the
	// item unchanged.
	private TrackerItemDto setReferrers(TrackerItemDto item, Integer targetId, Set<Integer> fieldIds) {
		if (item != null && targetId != null && fieldIds != null && fieldIds.size() > 0) {
			List<IdentifiableFieldValueDto> referers = new ArrayList<IdentifiableFieldValueDto>(fieldIds.size());
			for (Integer fieldId : fieldIds) {
				referers.add(new IdentifiableFieldValueDto(targetId, fieldId, null, null));
			}
			item.setReferers(referers);
		}
		return item;
	}

	// Replaces the item's referers with the layout fields for fieldIds found in its tracker's
	// basic layout, and tells whether any was found; no ids leave an empty list and give false.
	private boolean checkRefFields(TrackerItemFieldHandler resolver, TrackerItemDto item, Set<Integer> fieldIds) {
		List<TrackerLayoutLabelDto> refFields = Collections.emptyList();

		if (fieldIds != null && fieldIds.size() > 0) {
			TrackerLayoutDto layout = resolver.getBasicLayout(item.getTracker().getId());
			refFields = new ArrayList<TrackerLayoutLabelDto>(fieldIds.size());
			for (Integer fieldId : fieldIds) {
				TrackerLayoutLabelDto refField = layout.getField(fieldId);
				if (refField != null) {
					refFields.add(refField);
				}
			}
		}

		item.setReferers(refFields);
		return refFields.size() > 0;
	}

	// Trackers whose reference fields point at trackerId, optionally limited to the requested
	// fields and trackers. A requested field with a null list takes all its trackers, a non-empty
	// list is intersected, and an empty list adds none. Field 1000 used in trackers 3, 4 and 5,
	// with the request {1000: [4, 9]}, gives 4. A null request takes every referencing tracker.
	public Set<Integer> getReferencingTrackerIds(Integer trackerId, Map<Integer, List<Integer>> refFieldsInTrackers) {
		Set<Integer> result = Collections.emptySet();

		if (trackerId != null && (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0)) {
			Map<String, Map<Integer, List<Integer>>> referencingFields =
					trackerLayoutDao.findReferencingFields(trackerId);

			if (referencingFields != null && referencingFields.size() > 0) {
				// some refs found, fill result
				result = new TreeSet<Integer>();

				for (Map<Integer, List<Integer>> trackersPerField : referencingFields.values()) {
					if (trackersPerField != null && trackersPerField.size() > 0) {
						// check each referring field against the requested ones
						for (Map.Entry<Integer, List<Integer>> referenceField : trackersPerField.entrySet()) {
							if (refFieldsInTrackers == null || refFieldsInTrackers.containsKey(referenceField.getKey())) {
								List<Integer> trackerIds = referenceField.getValue();

								if (trackerIds != null && trackerIds.size() > 0) {
									List<Integer> requested =
											refFieldsInTrackers != null ? refFieldsInTrackers.get(referenceField.getKey()) : null;

									if (requested == null) {
										result.addAll(trackerIds);
									} else if (requested.size() > 0) {
										Set<Integer> intersect = new HashSet<Integer>(trackerIds);
										intersect.retainAll(requested);
										result.addAll(intersect);
									}
								}
							}
						}
					}
				}
			}
		}

		return result;
	}

	// Maps the stored value of a user-defined field to the id of the item holding it, within one
	// tracker; when a value repeats, the last row wins. Other fields give an empty map.
	@Override
	public Map<String, Integer> getItemIdLookupMap(Integer trackerId, Integer fieldId) {
		Map<String, Integer> result = Collections.emptyMap();

		if (trackerId != null && fieldId != null && TrackerLayoutLabelDto.isUserDefined(fieldId)) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("fieldId", fieldId);
			List<NamedDto> found = findList("findTrackerItemCustomFieldValues", params);
			if (found != null && found.size() > 0) {
				result = new HashMap<String, Integer>(found.size());
				for (NamedDto value : found) {
					if (value != null && value.getName() != null) {
						result.put(value.getName(), value.getId());
					}
				}
			}
		}

		return result;
	}

	// Names show the baseline's path.
	@Override
	public List<TrackerItemRevisionDto> findTrackerItemBaselines(UserDto user, TrackerItemDto item) {
		return findTrackerItemBaselines(user, item, true);
	}

	// Lists the baselines the item was tagged into, each as a pseudo item cloned from the item.
	// Each clone has the item's version in the baseline, the baseline's path or name, and the
	// baseline's owner and creation date. Custom fields 25 and 26 hold the baseline comment and
	// name, and the ordinal is BASELINE_TAG_MARKER. Baselines outside the item's project are
	// skipped, and each entry is wrapped with the baseline id as version.
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public List<TrackerItemRevisionDto> findTrackerItemBaselines(UserDto user, TrackerItemDto item, boolean showScope) {
		List<TrackerItemRevisionDto> result = Collections.emptyList();

		if (item != null && item.getId() != null) {
			// find baselines this item was tagged into
            Map<String, Object> param = new HashMap<String, Object>();
            param.put("taskId", item.getId());
            setMasterTrackerIdByTracker(param, item.getTracker().getId());
			List<VersionReferenceDto> found = findList("findTaskBaselines", param);

			if (found != null && found.size() > 0) {
				Map<Integer, ArtifactDto> baselines = PersistenceUtils.createLookupMap((List) artifactDao.findById(user, found));

				if (baselines != null && baselines.size() > 0) {
					result = new ArrayList<TrackerItemRevisionDto>(baselines.size());
					ArtifactDto baseline;
					boolean projectEquals;
					TrackerItemDto dto;

					for (VersionReferenceDto check : found) {
						// tag is fetched from the lookup of the loaded baselines
						baseline = baselines.get(check.getId());
						projectEquals = item.getProject() != null
								&& item.getProject().equals(baseline == null ? null : baseline.getProject());

						// skip baselines not in the item's project
						if (baseline != null && projectEquals) {
							dto = item.clone();
							dto.setVersion(check.getVersion());
							dto.setName(showScope ? artifactDao.getPath(baseline) : baseline.getName());
							dto.setSubmitter(baseline.getOwner());
							dto.setSubmittedAt(baseline.getCreatedAt());
							dto.setDescription(baseline.getDescription());
							dto.setDescriptionFormat(baseline.getDescriptionFormat());
							// reuse custom field for artifact
							dto.setCustomField(25, baseline.getComment());
							dto.setCustomField(26, baseline.getName());
							dto.setOrdinal(BASELINE_TAG_MARKER);
							dto.setChildren(null);

							result.add(new TrackerItemRevisionDto(dto, baseline.getId(), null));
						}
					}
				}
			}
		}

		return result;
	}

	// The returned list is a Guava transformed view, so getDto is called on each access rather
	// than once.
	@Override
	public List<TrackerItemDto> findItemsInBaselineByTracker(Integer baselineId, Integer trackerId, int page, int pageSize) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("tagId", baselineId);
		params.put("trackerId", trackerId);

		setMasterTrackerIdByTracker(params, trackerId);

		List<VersionReferenceDto> found = findList("findBaselineTrackerTasks", params, page, pageSize);
		List<TrackerItemRevisionDto> revisions = findRevisions(null, found);
		return Lists.transform(revisions, new Function<TrackerItemRevisionDto, TrackerItemDto>() {
			@Nullable
			@Override
			public TrackerItemDto apply(@Nullable TrackerItemRevisionDto trackerItemRevisionDto) {
				return trackerItemRevisionDto.getDto();
			}
		});
	}


	/**
	 * Returns items in the same tracker as the given item found in a certain baseline
	 *
	 * @param baselineId baseline identifier
	 * @param itemId item identifier
	 * @return found items
	 */
	@Override
	public List<VersionReferenceDto> findItemsInBaselineInSameTracker(Integer baselineId, Integer itemId) {
		// Requires exactly one row for the item in the baseline; that row's type id gives the
		// tracker.
		List<VersionReferenceDto> found = Collections.emptyList();
		List<VersionReferenceDto> itemInBaseline = findItemsInBaseline(baselineId, Collections.singletonList(itemId));

		if (itemInBaseline != null && itemInBaseline.size() == 1) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("tagId", baselineId);
			VersionReferenceDto currentResult = itemInBaseline.get(0);
			params.put("trackerId", currentResult.getTypeId());
			setMasterTrackerIdByTracker(params, currentResult.getTypeId());

			found = findList("findItemsInBaselineInSameTracker", params);
		}

		return found;
	}

	/**
	 * Returns items of the given tracker found in a certain baseline
	 *
	 * @param baselineId baseline identifier
	 * @param trackerId tracker identifier
	 * @return found items
	 */
	@Override
	public List<VersionReferenceDto> findItemsInBaselineInTracker(Integer baselineId, Integer trackerId) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("tagId", baselineId);
		params.put("trackerId", trackerId);
		setMasterTrackerIdByTracker(params, trackerId);
		return findList("findItemsInBaselineInTracker", params);
	}

	// Loads the tracker even if it is deleted, restoring the cache options afterwards. A branch
	// passes the tracker it was branched from, or its own id when that is unknown, as
	// masterTrackerId.
	private void setMasterTrackerIdByTracker(Map<String, Object> params, Integer trackerId) {
		EntityCache cache = EntityCache.getInstance(null);
		EnumSet<EntityCache.Option> options = cache.setOptions(EntityCache.TRACKER_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
		TrackerDto tracker = null;
		try {
			tracker = trackerDao.findById(null, trackerId);
		} finally {
			cache.setOptions(EntityCache.TRACKER_TYPE, options);
		}

		if (tracker != null && tracker.isBranch()) {
			BranchDto branch = (BranchDto) tracker;
			params.put("masterTrackerId", branch.getTrackerIdOfBranch() != null ? branch.getTrackerIdOfBranch() : trackerId);
		} else {
			params.put("masterTrackerId", trackerId);
		}
	}

	/**
	 * Returns items that were tagged from a certain baseline.
	 *
     * @param baselineId baseline identifier
	 * @param itemIds item ID list to check
	 * @return unsorted list of item identifiers in the given baseline
	 */
	@Override
	public List<VersionReferenceDto> findItemsInBaseline(Integer baselineId, Collection<Integer> itemIds) {
		// Null ids are removed from the caller's collection in place, so it must allow removal;
		// the remaining ids are queried in IN clause chunks.
		if (itemIds != null && !itemIds.isEmpty()) {
			// remove nulls from item IDs
			for (Iterator<Integer> it = itemIds.iterator(); it.hasNext(); ) {
				if (it.next() == null) {
					it.remove();
				}
			}

			List<VersionReferenceDto> result = new ArrayList<>(itemIds.size());
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("tagId", baselineId);

			// SQL IN restrict, split into several clauses
			for (String clause : getInClauses("r.task_id", itemIds)) {
				params.put("itemInClause", clause);
				List<VersionReferenceDto> found = findList("findItemsInBaseline", params);
				if (found != null) {
					result.addAll(found);
				}
			}

			return result;
		} else {
			return new ArrayList<VersionReferenceDto>();
		}
	}

	// Baseline artifacts holding this exact item revision, passed through
	// ArtifactDaoImpl.sortDescendingByDate.
	@SuppressWarnings("unchecked")
	@Override
	public List<ArtifactDto> findBaselinesContainingItemRevision(UserDto user,
			VersionReferenceDto<? extends TrackerItemDto> revision) {
		List<ArtifactDto> result = Collections.emptyList();

		if (revision != null && revision.getId() != null && revision.getVersion() != null) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("taskId", revision.getId());
			params.put("revision", revision.getVersion());

			result = ArtifactDaoImpl.sortDescendingByDate(
					artifactDao.findById(user, findList("findTaskRevisionTags", params)));
		}

		return result;
	}

	/**
	 * Returns only those items which are (possibly unsorted) visible by the given user and filtering parameters.
 	 *
 	 * @param user to check permissions for
 	 * @param projectIds to limit search
 	 * @param itemIds to check permissions for
 	 * @return item ID collection
 	 */
	public Collection<Integer> checkAccessPermissions(UserDto user, Collection<Integer> itemIds,
			Collection<Integer> projectIds, Collection<Integer> trackerIds) {
		// A null user or empty ids return the input. Up to 50 ids are checked by loading the items
		// for the user. More ids need project ids, or else the result is empty. When no trackers
		// are given they are taken from the projects, and the view, filter and exclude steps then
		// select the visible ids.
		Collection<Integer> result = itemIds;

		if (user != null && itemIds != null && itemIds.size() > 0) {
			result = Collections.emptySet();

			if (itemIds.size() <= 50) {
				// few items: check permissions by loading them
				result = PersistenceUtils.grabIdSet(findById(user, itemIds));

			} else {
				// many items: restrict the query to the given project(s) and itemIds
				if (projectIds != null && projectIds.size() > 0) {
					HashMap<String, Object> parameters = new HashMap<String, Object>(8);

					// filter on selected projects
					if (trackerIds == null || trackerIds.isEmpty()) {
						trackerIds = getSqlSession().selectList("findTrackerIdsByProjIdInClause", getInClause("proj_id", projectIds));
					}

					// check user view permission
					if ((trackerIds = addUserViewRestrictions(user, trackerIds, parameters)) != null && trackerIds.size() > 0) {
						addFilters(parameters, user, new ArrayList<Integer>(trackerIds), null, 0, null);

						addExclude(parameters, user);

						// filter on item IDs
						parameters.put("taskIdInClause", getInClause("TASK.id", itemIds));

						result = findList("findTrackerItemIds", parameters);
					}
				}
			}
		}

		return result;
	}


	@Override
	protected Logger getLogger() {
		return logger;
	}


	// History event lists of the given items; empty without ids.
	@Override
	public List<TrackerItemHistoryEventListDto> getItemHistoryEventsList(Collection<?> trackerItems) {
		List<Integer> trackerItemsIDs = PersistenceUtils.grabIds(trackerItems);

		if (trackerItemsIDs != null && ! trackerItemsIDs.isEmpty()) {
			HashMap<String, Object> parameters = new HashMap<String, Object>(2);

			parameters.put("taskIdInClause", getInClause("", trackerItemsIDs));

			return super.findList("getItemHistoryEventList", parameters);
		}

		return Collections.emptyList();
	}


	// Takes the first event of each list as its latest and sorts those events newest first.
	@Override
	public List<TrackerItemHistoryEventDto> getRecentItemHistoryEventsList(Collection<?> trackerItems) {
		List<TrackerItemHistoryEventDto> result = Collections.emptyList();
		List<TrackerItemHistoryEventListDto> fullList = getItemHistoryEventsList(trackerItems);

		if (!fullList.isEmpty()) {
			// grab only the lastest events
			result = new ArrayList<TrackerItemHistoryEventDto>(fullList.size());

			for (TrackerItemHistoryEventListDto item : fullList) {
				// the first event of each list is taken as the latest
				result.add(item.getEventList().get(0));
			}

			// sort by date, newest first
			Collections.sort(result, new Comparator<TrackerItemHistoryEventDto>() {
				@Override
				public int compare(TrackerItemHistoryEventDto obj1, TrackerItemHistoryEventDto obj2) {

					Date date1 = obj1.getSubmittedAt();
					Date date2 = obj2.getSubmittedAt();

					return date2.compareTo(date1);
				}});
		}

		return result;
	}

	/**
	 * Return all task identifiers in the given project
	 *
	 * @param project to search in
	 * @return list of task identifiers
	 */
	@Override
	public List<Integer> getAllTaskIdsInProject(ProjectDto project) {
		List<Integer> found = Collections.emptyList();

		if (project != null && project.getId() != null) {
			found = findListById("findAllTaskIdsInProject", project.getId());
		}

		return found;
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Integer> verifyTaskId(Collection<Integer> taskIds) {
		return findListByIds("verifyTaskId", taskIds);
	}

	// Ids that have commits; up to 500 ids go in as a list, more as one IN clause.
	@SuppressWarnings("unchecked")
	@Override
	public Set<Integer> getItemsHavingCommits(Collection<Integer> itemIds) {
		Set<Integer> result = Collections.emptySet();

		if (itemIds != null && itemIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(2);

			if (itemIds.size() <= 500) {
				params.put("taskIds", itemIds);
			} else {
				// single IN clause string
				params.put("taskIdInClause", getInClause("task_id", itemIds));
			}

			List<Integer> found = findList("findTasksHavingCommits", params);

			if (found != null && found.size() > 0) {
				result = new HashSet<Integer>(found);
			}
		}

		return result;
	}

	@Override
	public List<List<Integer>> findTrackerParentTaskHierarchy(Integer trackerId) {
		List<List<Integer>> result = Collections.emptyList();

		if (trackerId != null) {
			// Each row carries the item id in its id and its parent id in its field id, as the
			// level test below reads them.
			List<IdentifiableFieldValueDto> tasks = findListById("findParentTaskHierarchy", trackerId);

			if (tasks != null && ! tasks.isEmpty()) {
				List<Integer> children = null;

				result = new ArrayList<List<Integer>>();
				List<Integer> parents = null;

				// Each pass collects one level: first the rows with no parent, then the rows whose
				// parent is in the previous level. For example, rows (1,null), (2,1), (3,2),
				// (4,null) give [[1, 4], [2], [3]]. The loop ends when every row is placed, or when
				// a level places no row (a parent chain not leading to a row without a parent),
				// leaving the rest out.
				while (! tasks.isEmpty()) {
					result.add(children = new ArrayList<Integer>(tasks.size()));

					for (Iterator<IdentifiableFieldValueDto> it = tasks.iterator(); it.hasNext(); ) {
						IdentifiableFieldValueDto task = it.next();

						// either we are on top level, or the parent list contains the task's parent ID
						if ((parents == null && task.getFieldId() == null) ||
								(parents != null && parents.contains(task.getFieldId()))) {

							children.add(task.getId());
							it.remove();
						}
					}
					if (children.isEmpty()) {
						result.remove(result.size() - 1);
						break;
					}

					parents = children;
				}
			}
		}

		return result;
	}


	/**
	 * Maximum number of rows to keep in cache with a findTrackerItemDtos() call.
	 * @param maxCachedQueryRows larger results are not cached.
	 */
	public void setMaxCachedQueryRows(int maxCachedQueryRows) {
		this.maxCachedQueryRows = maxCachedQueryRows;
	}

	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	public void setTrackerFieldDao(TrackerFieldDao trackerFieldDao) {
		this.trackerFieldDao = trackerFieldDao;
	}

	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	// Runs a query through a row handler, optionally through the query cache. The cache key covers
	// the statement, the parameter map, the handler's row limit, the user id, and parent, child
	// and choice resolution, so the same query for another user or resolution is cached
	// separately. A fresh result is stored only when it has at most maxCachedQueryRows rows.
	protected List<TrackerItemDto> findTrackerItemDtos(UserDto user, String query, Map<String, Object> parameters,
			boolean resolveParent, List<Integer> resolveRefs, boolean cached) {
		List<TrackerItemDto> result = Collections.emptyList();
		TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, resolveParent, resolveRefs);
		Cache cache;

		try {
			if ((cache = cached ? getCache() : null) != null) {
				final CacheKey cacheKey = new CacheKey();

				cacheKey.update(query);
				cacheKey.update(parameters != null ? parameters : Collections.EMPTY_MAP);
				cacheKey.update(rowHandler.getMaxRows());
				cacheKey.update(rowHandler.getUser() != null ? rowHandler.getUser().getId() : cacheNull);
				cacheKey.update(rowHandler.isResolvingParent());
				cacheKey.update(rowHandler.isResolvingChildren());
				if (rowHandler.getResolveChoices() != null) {
					cacheKey.update(rowHandler.getResolveChoices());
				}

				if ((result = (List<TrackerItemDto>) cache.getObject(cacheKey)) == null) {
					findWithRowHandler(query, parameters, rowHandler);
					result = rowHandler.getRows();

					if (result.size() <= maxCachedQueryRows) {
						// cache it
						cache.putObject(cacheKey, result);
					}
				}

			} else {
				// process directly
				findWithRowHandler(query, parameters, rowHandler);
				result = rowHandler.getRows();
			}

		} finally {
			rowHandler.close();
		}

		return result;
	}

	// Reads the rows and hands them to the row handler for resolution.
	protected void findWithRowHandler(String sqlId, Map<String, Object> parameters, TrackerItemRowHandler rowHandler) {
		List<TrackerItemDto> found = findList(sqlId, parameters);

		rowHandler.addItems(found);
	}

	// Counts, then reads one page ordered by the page's sort or by id descending, and writes that
	// default sort back into page. page must be non-null, and its number starts at 1. The caller's
	// orderBy parameter is overwritten. Fully resolved findTrackerItems pages go into the user's
	// entity cache.
	@SuppressWarnings("unchecked")
	protected PaginatedDtoList<TrackerItemDto> findTrackerItemPage(UserDto user, String count, String query,
			Map<String, Object> parameters, boolean resolveParent, List<Integer> resolveRefs,
			PaginatedDtoList<?> page) {
		List<TrackerItemDto> items = Collections.emptyList();
		Integer total = (Integer) findObject(count, parameters);

		if (total != null && total.intValue() > 0) {
			String orderBy = getOrderBy(page);

			// order by id by default
			if (orderBy == null) {
				orderBy = TrackerItemRestrictions.getSqlOrderByName(0) + " DESC";

				page.setSortCriterion("id");
				page.setSortDirection(SortOrderEnum.DESCENDING);
			}

			// add items
			parameters.put("orderBy", orderBy);
			if ((items =  findList(query, parameters, page.getPageNumber() - 1,
					page.getObjectsPerPage())) != null && ! items.isEmpty()) {
				TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlSession(), user, resolveParent, resolveRefs);
				try {
					items = rowHandler.addItems(items).getRows();

				} finally {
					rowHandler.close();
				}

				// put fully resolved items into the entity cache
				if ("findTrackerItems".equals(query) &&
						resolveParent && resolveRefs == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
					items = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, items);
				}
			}
		}

		PaginatedDtoList<TrackerItemDto> result = new PaginatedDtoList<TrackerItemDto>(page.getPageNumber(),
				page.getObjectsPerPage(), items, total != null ? total.intValue() : 0);
		result.setSortCriterion(page.getSortCriterion());
		result.setSortDirection(page.getSortDirection());

		return result;
	}

	// Prepares permission data only when the cache has a user.
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerItemDto> items) {
		if (cache != null && cache.getUser() != null && items != null && items.size() > 0) {
			TrackerItemFieldHandler.getInstance(cache).preparePermissionCheck(cache, items);
		}
	}

	// Lets the field handler check the item, then hides deleted items from caches with a user
	// unless IgnoreDeletedFlag is set; without a cache or a user, deleted items pass.
	@Override
	public TrackerItemDto checkPermissions(EntityCache cache, TrackerItemDto item) {
		if (cache != null && item != null) {
			item = TrackerItemFieldHandler.getInstance(cache).checkPermissions(cache, item);
		}

		// do not return deleted items
		return item != null && (cache == null || cache.getUser() == null || ! item.isDeleted() ||
				cache.hasOption(getEntityTypeId(), EntityCache.Option.IgnoreDeletedFlag)) ? item : null;
	}

	@Override
	public void prepareRevisionCheck(EntityCache cache, Collection<TrackerItemRevisionDto> revisions) {
		if (cache != null && cache.getUser() != null && revisions != null && revisions.size() > 0) {
			TrackerItemFieldHandler.getInstance(cache).prepareRevisionCheck(cache, revisions);
		}
	}

	// For a baseline revision, the item is kept as a baseline entry only when both the baseline
	// artifact and the item are readable; otherwise its DTO is cleared. The version read first is
	// written back afterwards. Other revisions use the base check.
	@Override
	public void checkAccessibility(final EntityCache cache, final TrackerItemRevisionDto revision) {
		final TrackerItemDto item = revision.getDto();
		final Baseline baseline = revision.getBaseline();

		if (item != null && baseline != null) {
			final Integer version = revision.getVersion();
			final ArtifactDto tag = cache.getArtifact(baseline.getId());
			final TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(cache);

			if (tag != null && tag.isReadable() && handler.isReadable(cache.getUser(), item)) {
				revision.setDto(handler.createBaselineEntry(cache, baseline, item));
			} else {
				revision.setDto(null);
			}
			revision.setVersion(version);
		} else {
			super.checkAccessibility(cache, revision);
		}
	}

	// Preloads the references of all baseline items two levels deep, per baseline, then checks
	// each revision on its own.
	@Override
	public void checkAccessibility(final EntityCache cache, final List<TrackerItemRevisionDto> checkRefs) {
		final Map<Baseline, Set<Integer>> baselineItems = new HashMap<Baseline, Set<Integer>>();

		// group the baseline references by their baseline objects
		for (final TrackerItemRevisionDto ref : checkRefs) {
			if (ref.getBaseline() != null) {
				Set<Integer> items = baselineItems.get(ref.getBaseline());
				if (items == null) {
					baselineItems.put(ref.getBaseline(), items = new HashSet<Integer>());
				}
				items.add(ref.getId());
			}
		}

		// for each reference 2 levels deep, resolve items and necessary read permissions for their data
		if (!baselineItems.isEmpty()) {
			TrackerItemFieldHandler.getInstance(cache).preloadBaselineItemReferences2Level(baselineItems);
		}

		// and check accessibility of each baseline item
		for (final TrackerItemRevisionDto ref : checkRefs) {
			checkAccessibility(cache, ref);
		}
	}

	// Pull requests are cached as read-only pull request copies, plain items go through the base
	// class, and other subclasses are cached as clones.
	@Override
	public TrackerItemDto createIbatisCacheEntry(final TrackerItemDto object) {
		if (object instanceof ScmPullRequestDto) {
			return new ReadOnlyPullRequestDto(object);
		}

		if (TrackerItemDto.class.equals(object.getClass())) {
			return super.createIbatisCacheEntry(object);
		} else {
			return object.clone();
		}
	}

	// Makes a per-user copy only when the cache has a user.
	@Override
	public TrackerItemDto createCacheEntry(final EntityCache cache, final TrackerItemDto entry) {
		TrackerItemDto result = entry;

		if (cache != null && cache.getUser() != null && entry != null) {
			result = TrackerItemFieldHandler.getInstance(cache).createCacheEntry(cache, entry);
		}
		return result;
	}

	public void setTrackerItemPropertyLabelIdTranslator(TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator) {
		this.trackerItemPropertyLabelIdTranslator = trackerItemPropertyLabelIdTranslator;
	}

	// Brings stored item data in line with a new layout. The new revisions are dated 1001 ms
	// before the change, so 12:00:00.000 gives 11:59:58.999. With a scope, obsolete field
	// overrides are first removed down the hierarchy. Values are then mapped and flags reset for
	// the scope or the single tracker. Finally, all tracker items are dropped from the session
	// cache.
	@Override
	public void updateTrackerItemsAfterTrackerLayoutChange(UserDto user, Date updateDate, TrackerDto tracker, NodeHierarchy.Node scope,
			TrackerLayoutDto oldLayout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) {
		if (tracker == null || tracker.getId() == null || oldLayout == null) {
			return;
		}

		// timestamp of the new revisions, slightly before the change date
		Date tsDate = new Date((updateDate != null ? updateDate.getTime() : System.currentTimeMillis()) - 1001L);

		FieldValueMapper fieldValueMapper = new FieldValueMapper(user, tsDate, tracker, oldLayout, oldChoices);
		TrackerItemFlagUpdater flagUpdater = new TrackerItemFlagUpdater(tracker, null, oldChoices);

		if (scope != null) {
			scope.traverseDown(new OverridesCleaner(user, tracker, oldLayout), false);
			fieldValueMapper.execute(scope);
			flagUpdater.execute(scope);
		} else {
			fieldValueMapper.execute(tracker.getId());
			flagUpdater.execute(tracker.getId());
		}

		// remove tracker items from session cache
		SessionCache session = SessionCache.getInstance();

		if (session != null) {
			session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
		}
	}

	// Resets item fields whose choice options changed flags, for the given fields only; nothing
	// happens without fields or a tracker.
	@Override
	public void updateTrackerItemsAfterChoiceOptionChange(UserDto user, TrackerDto tracker, NodeHierarchy.Node scope,
			Set<Integer> fieldIds, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldValues) {
		if (tracker == null || tracker.getId() == null) {
			return;
		}
		if (fieldIds == null || fieldIds.size() <= 0) {
			return;
		}

		TrackerItemFlagUpdater flagUpdater = new TrackerItemFlagUpdater(tracker, fieldIds, oldValues);

		if (scope != null) {
			flagUpdater.execute(scope);
		} else {
			flagUpdater.execute(tracker.getId());
		}

		// remove tracker items from session cache
		SessionCache session = SessionCache.getInstance();

		if (session != null) {
			session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
		}
	}

	/**
	 * Returns the SQL expression for the column's value: the plain column name, a date to ISO string
	 * conversion or a varchar cast, depending on the field type.
	 */
	public String getColumnCastClause(NamedDto column) {
		// The type is taken from the column id alone: types 0 and 10 keep the name, 3 converts the
		// date, and any other type casts to varchar.
		String result = column.getName();

		switch (TrackerLayoutLabelDto.getType(column.getId(), null, null)) {
			case 0:
			case 10:
				break;
			case 3:
				result = getDatabaseProvider().getDateToISOStringClause(column.getName());
				break;
			default:
				result = getDatabaseProvider().getVarcharCastClaus(column.getName());
				break;
		}
		return result;
	}

	/**
	 * Class to map historical values of tracker fields to new ones
	 * or rather cleaning them up by deleting the values of not existing fields.
	 */
	public class FieldValueMapper implements NodeHierarchy.Visitor {
		private UserDto user;

		private Date date;

		/**
		 * Item row columns to clear, each with its column name.
		 */
		private List<NamedDto> columns;

		/**
		 * Stored value field id in the old layout mapped to the new field id; null marks values to
		 * delete.
		 */
		private Map<Integer, Integer> valMap;

		/**
		 * Same as valMap, for stored references.
		 */
		private Map<Integer, Integer> refMap;

		/**
		 * Per field, old choice id mapped to new choice id.
		 */
		private Map<Integer, Map<Integer, Integer>> valueMapping;

		/**
		 * When old choices are given, the explicit field mappings are registered first, so they
		 * win over the later pass. That pass pairs every old field with the same-id field of the
		 * new layout, and an old field missing from the new layout gets a null target.
		 */
		public FieldValueMapper(UserDto user, Date date, TrackerDto tracker, TrackerLayoutDto oldLayout, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) {
			this.user = user;
			this.date = date;
			this.columns = new ArrayList<NamedDto>();
			this.valMap = new TreeMap<Integer, Integer>();
			this.refMap = new TreeMap<Integer, Integer>();
			this.valueMapping = Collections.emptyMap();

			final Set<Integer> columnIds = new HashSet<Integer>(8);

			if (oldChoices != null) {
				final Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMap = trackerLayoutDao.getFieldMapping(tracker.getId(), oldLayout);

				if (fieldMap != null && fieldMap.size() > 0) {
					for (final Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fldMapping : fieldMap.entrySet()) {
						addMapping(fldMapping.getKey(), fldMapping.getValue(), columnIds);
					}

					this.valueMapping = trackerLayoutDao.getChoiceValueMapping(user, tracker, fieldMap, oldChoices);
				}
			}

			if (tracker != null && oldLayout != null) {
				final TrackerLayoutDto newLayout = trackerLayoutDao.getBasicLayout(tracker.getId());

				for (final TrackerLayoutLabelDto oldField : oldLayout.getFlatFieldList()) {
					if (oldField != null && oldField.getId() != null) {
						addMapping(oldField, newLayout.getField(oldField.getId()), columnIds);
					}
				}
			}
		}

		/**
		 * Records how one old field's data moves; identical fields need nothing, and the first
		 * mapping for an id wins. Item row fields only clear their column. Table fields map all
		 * 100 sub-field ids, so old 7 to new 9 maps 107 to 109 through 10007 to 10009, or to null
		 * without a new field. Foreign keys are skipped. User-defined and reference-configurable
		 * fields map values, and member choice and reference-configurable fields map references.
		 */
		protected void addMapping(TrackerLayoutLabelDto oldField, TrackerLayoutLabelDto newField, Set<Integer> columnIds) {
			if (oldField == null || oldField.getId() == null || IdentifiableDto.equals(oldField, newField)) {
				return;
			}
			final Integer newId = newField != null ? newField.getId() : null;

			switch (oldField.getId()) {
				case 5:
					// field 5 is stored in the column of field 29
					if (columnIds.add(29)) {
						columns.add(new NamedDto(29, StringUtils.substringAfter(TrackerItemRestrictions.getSqlColumnName(29), ".")));
					}
					if (!refMap.containsKey(oldField.getId())) {
						refMap.put(oldField.getId(), newId);
					}
					break;

				case 8:
				case 9:
				case 10:
				case 11:
				case 19:
				case 29:
					if (columnIds.add(oldField.getId())) {
						columns.add(new NamedDto(oldField.getId(), StringUtils.substringAfter(TrackerItemRestrictions.getSqlColumnName(oldField.getId()), ".")));
					}
					break;
				case 32:
					if (!refMap.containsKey(oldField.getId())) {
						refMap.put(oldField.getId(), newId);
					}
					break;
				default:
					if (oldField.isTableColumn()) {
						if (!refMap.containsKey(oldField.getId())) {
							final int oldColId = oldField.getId();
							final int newColId = (newId != null ? newId : 0);

							// each table field has 100 corresponding columns
							for (int i = 1; i <= 100; i++) {
								valMap.put(oldColId + i * 100, newColId > 0 ? newColId + i * 100 : null);
							}
							refMap.put(oldField.getId(), newId);
						}
					} else if (oldField.isForeignKey()) {
						// foreign key fields need no mapping
					} else {
						if ((oldField.isUserDefined() || oldField.isReferenceFieldConfigurationAllowed()) && !valMap.containsKey(oldField.getId())) {
							valMap.put(oldField.getId(), newId);
						}
						if ((oldField.isMemberChoice() || oldField.isReferenceFieldConfigurationAllowed()) && !refMap.containsKey(oldField.getId())) {
							refMap.put(oldField.getId(), newId);
						}
					}
					break;
			}
		}

		/**
		 * True when there is no column, value, reference or choice mapping to apply.
		 */
		public boolean isEmpty() {
			return columns.isEmpty() && valMap.isEmpty() && refMap.isEmpty() && valueMapping.isEmpty();
		}

		/**
		 * Applies the mappings to one tracker. New revisions are created and activated for the
		 * items with affected data, then columns are cleared and values and references are
		 * remapped or deleted. The choice value mapping runs once, either inside the custom field
		 * mapping or at the end. The acting user falls back to id 1.
		 */
		public void execute(Integer trackerId) {
			if (trackerId == null || isEmpty()) {
				return;
			}

			final Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("trackerId", trackerId);
			params.put("userId", user != null && user.getId() != null ? user.getId() : Integer.valueOf(1));
			params.put("date", date);

			boolean valuesMapped = false;

			if (columns.size() > 0 || valMap.size() > 0 || refMap.size() > 0) {
				params.put("columns", columns);
				params.put("values", valMap.keySet());
				params.put("refs", refMap.keySet());

				// create new revision for each TrackerItem in this Tracker
				final int revCount = create("createNewRevisonsForTrackerItemsWithFieldValues", params);

				if (revCount > 0) {
					// activate new revision for each TrackerItem
					update("activateNewRevisonsForTrackerItemsWithFieldValues", params);

					removeColumns(params);
					valuesMapped = mapCustomChoiceFields(params);
					mapReferenceFields(params);
				}

				// Clears the keys added in this step, so the choice mapping below runs with only
				// tracker, user and date.
				params.remove("fieldMapping");
				params.remove("fieldIds");
				params.remove("columns");
				params.remove("values");
				params.remove("refs");
			}

			if (!valuesMapped) {
				mapChoiceFieldValues(params);
			}
		}

		/**
		 * Records history for each column before clearing all of them.
		 */
		protected void removeColumns(Map<String, Object> params) {
			if (columns.size() > 0) {
				// first add history for columns to be removed
				for (final NamedDto column : columns) {
					params.put("column", column);
					params.put("columnValueExpr", getColumnCastClause(column));
					create("createHistoryForObsoleteTrackerItemColumn", params);
				}
				// reset them to be null
				update("clearUndefinedTrackerItemColumns", params);
			}
		}

		/**
		 * Splits valMap into obsolete and mapped fields, writes history for the obsolete values,
		 * and deletes them. Mapped values move to their new field ids, the choice mapping is
		 * applied, and history entries are rewritten to the new ids. Entries that could not be
		 * updated are added, and a shortfall is logged: 10 history values with 7 updated expect 3
		 * added. Returns true only when values were mapped.
		 */
		protected boolean mapCustomChoiceFields(Map<String, Object> params) {
			boolean valuesMapped = false;

			if (valMap.size() > 0) {
				final Set<Integer> obsolete = new TreeSet<Integer>();
				final Map<Integer, Integer> mapped = new TreeMap<Integer, Integer>();

				// divide custom fields which have to mapped to others or just deleted
				for (final Map.Entry<Integer, Integer> entry : valMap.entrySet()) {
					if (entry.getValue() != null) {
						mapped.put(entry.getKey(), entry.getValue());
					} else {
						obsolete.add(entry.getKey());
					}
				}
				// for obsolete fields add history records to their values
				create("createHistoryForObsoleteTrackerItemFieldValues", params);

				if (obsolete.size() > 0) {
					params.put("fieldIds", obsolete);
					delete("deleteUndefinedTrackerItemFieldValues", params);
				}

				// and finally changing fields ids of values
				if (mapped.size() > 0) {
					params.put("values", mapped.values());
					params.put("fieldIds", mapped.keySet());
					params.put("fieldMapping", mapped);
					update("mapChoiceValueFields", params);
					valuesMapped = mapChoiceFieldValues(params);
					List<IdentifiableFieldValueDto> mappedValues = findList("getTrackerItemFieldHistoryValues", params);

					if (mappedValues != null && mappedValues.size() > 0) {
						int updated = batch(2, mappedValues.size(), "setNewTrackerItemHistoryFieldValue", mappedValues);

						if (updated < mappedValues.size()) {
							params.put("excludeExistingEntries", Boolean.TRUE);

							try {
								int added = create("addNewTrackerItemHistoryFieldValue", params);

								if (added < mappedValues.size() - updated) {
									logger.warn("addNewTrackerItemHistoryFieldValue, actual: " + added + ", expected: " + (mappedValues.size() - updated));
								}

							} finally {
								params.remove("excludeExistingEntries");
							}
						}
					}
				}
			}
			return valuesMapped;
		}

		/**
		 * Same steps for references, without the choice value mapping.
		 */
		protected void mapReferenceFields(Map<String, Object> params) {
			if (refMap.size() > 0) {
				final Set<Integer> obsolete = new TreeSet<Integer>();
				final Map<Integer, Integer> mapped = new TreeMap<Integer, Integer>();

				for (final Map.Entry<Integer, Integer> entry : refMap.entrySet()) {
					if (entry.getValue() != null) {
						mapped.put(entry.getKey(), entry.getValue());
					} else {
						obsolete.add(entry.getKey());
					}
				}

				// add history items to obsolete field references
				create("createHistoryForObsoleteTrackerItemFieldReferences", params);

				if (obsolete.size() > 0) {
					params.put("fieldIds", obsolete);
					delete("deleteUndefinedTrackerItemFieldReferences", params);
				}

				if (mapped.size() > 0) {
					params.put("refs", mapped.values());
					params.put("fieldIds", mapped.keySet());
					params.put("fieldMapping", mapped);
					update("mapDynChoiceRefFields", params);
					List<IdentifiableFieldValueDto> mappedRefs = findList("getTrackerItemReferenceHistoryValues", params);
					if (mappedRefs != null && mappedRefs.size() > 0) {
						int updated = batch(2, mappedRefs.size(), "setNewTrackerItemHistoryFieldValue", mappedRefs);

						if (updated < mappedRefs.size()) {
							params.put("excludeExistingEntries", Boolean.TRUE);

							try {
								final int added = create("addNewTrackerItemReferenceHistoryValues", params);

								if (added < mappedRefs.size() - updated) {
									logger.warn("addNewTrackerItemReferenceHistoryValues, actual: " + added + ", expected: " + (mappedRefs.size() - updated));
								}
							} finally {
								params.remove("excludeExistingEntries");
							}
						}
					}
				}
			}
		}

		/**
		 * Rewrites choice ids per field, with a separate statement for the status field; returns
		 * true even when nothing was mapped.
		 */
		protected boolean mapChoiceFieldValues(Map<String, Object> params) {
			if (valueMapping.size() > 0) {
				for (final Map.Entry<Integer, Map<Integer, Integer>> fieldValueMapping : valueMapping.entrySet()) {
					final Integer fieldId = fieldValueMapping.getKey();
					final Map<Integer, Integer> valueMap = fieldValueMapping.getValue();

					if (valueMap != null && valueMap.size() > 0) {
						params.put("labelId", fieldId);
						params.put("valueIds", valueMap.keySet());
						params.put("valueMapping", valueMap);
						update(TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId) ? "mapTaskStatusValues" : "mapFieldChoiceValues", params);
					}
				}
			}
			return true;
		}

		/**
		 * Applies the mapping to this node and the nodes below it.
		 */
		public void execute(NodeHierarchy.Node tracker) {
			if (tracker == null || isEmpty()) {
				return;
			}

			// traverse downwards from this node
			tracker.traverseDown(this, true);
		}

		/**
		 * Returns 1 when there is nothing to do, and 0 after mapping the node's tracker.
		 */
		@Override
		public int visit(NodeHierarchy.Node node) {
			if (node == null || isEmpty()) {
				return 1;
			}

			execute(node.getId());
			return 0;
		}
	}

	// Removes the per-tracker field settings of fields that the new layout dropped, or that were
	// linked fields and no longer are; execute returns 1 when no field is obsolete, and 0
	// otherwise.
	public class OverridesCleaner implements NodeHierarchy.Visitor {
		private UserDto user;

		private Set<Integer> obsoleteFields;

		public OverridesCleaner(UserDto user, TrackerDto tracker, TrackerLayoutDto oldLayout) {
			this.obsoleteFields = new TreeSet<Integer>();
			this.user = user;

			final TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(tracker.getId());
			TrackerLayoutLabelDto newField = null;

			for (final TrackerLayoutLabelDto oldField : oldLayout.getFlatFieldList()) {
				newField = layout.getField(oldField.getId());

				if (newField == null || (oldField instanceof LinkedLayoutLabelDto && !(newField instanceof LinkedLayoutLabelDto))) {
					obsoleteFields.add(oldField.getId());
				}
			}
		}

		public int execute(Integer trackerId) {
			if (obsoleteFields.isEmpty()) {
				return 1;
			}

			// The tracker's field ids, keyed by field id, are narrowed to the obsolete fields, and
			// the values are removed as artifacts.
			final Map<Integer, Integer> fieldIds = trackerFieldDao.getTrackerFieldIds(trackerId, false);
			fieldIds.keySet().retainAll(obsoleteFields);
			artifactDao.remove(user, fieldIds.values());

			return 0;
		}

		@Override
		public int visit(NodeHierarchy.Node node) {
			return execute(node.getId());
		}
	}

	/**
	 * This class is responsible for the un-assignment of trackerItem fields if
	 * a value is removed from a global choice option Flag.
	 */
	public class TrackerItemFlagUpdater implements NodeHierarchy.Visitor {

		/**
		 * Per choice field, the choice ids whose flag bits differ between the old and new options.
		 */
		private Map<Integer, List<Integer>> fieldValues = new HashMap<Integer, List<Integer>>(TrackerLayoutLabelDto.choiceFieldFlags.size());
		
		/**
		 * Constructor finds if any tracker item is invalid due to a global choice
		 * flag change.
		 * 
		 * @param tracker
		 * @param fields
		 * @param oldValues
		 */
		public TrackerItemFlagUpdater(TrackerDto tracker, Set<Integer> fields, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldValues) {
			// For every choice field with flags, or only the given fields, compares the masked
			// flags of each old option with its new version; a removed option counts as 0. With
			// mask 4, old flags 6 and new flags 2 give 4 against 0, so that option is recorded.
			if (oldValues != null && oldValues.size() > 0) {
				Map<Integer, Map<Object, TrackerChoiceOptionDto>> newValues = trackerLayoutDao.getTrackerChoiceOptions(tracker);
				for (Map.Entry<Integer, Integer> choiceField : TrackerLayoutLabelDto.choiceFieldFlags.entrySet()) {
					// check if valid to check
					if (fields != null && !fields.contains(choiceField.getKey())) {
						continue;
					}
					Map<Object, TrackerChoiceOptionDto> oldChoices = oldValues.get(choiceField.getKey());
					Map<Object, TrackerChoiceOptionDto> newChoices = newValues.get(choiceField.getKey());
					
					if (oldChoices != null && oldChoices.size() > 0) {
						int flags = choiceField.getValue();
						// found some unassign or delete actions causing some invalid fields
						for (Map.Entry<Object, TrackerChoiceOptionDto> oldEntry : oldChoices.entrySet()) {
							// choice sets have to have value with Integer key
							if (oldEntry.getKey() instanceof Integer) {
								TrackerChoiceOptionDto oldChoice = oldEntry.getValue();
								TrackerChoiceOptionDto newChoice = newChoices != null ? newChoices.get(oldEntry.getKey()) : null;
								// check if unique value was removed, flag was removed.
								if ((newChoice != null ? (newChoice.getFlags() & flags) : 0) != (oldChoice.getFlags() & flags)) {
									List<Integer> choiceIds = fieldValues.get(choiceField.getKey());
									if (choiceIds == null) {
										fieldValues.put(choiceField.getKey(), choiceIds = new ArrayList<Integer>());
									}
									choiceIds.add(oldChoice.getId());
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Un-assign all field of the tracker where the old choice values are removed.
		 * 
		 * @param trackerId
		 */
		public void execute(Integer trackerId) {
			// For each field, resets it on the tracker's items that hold a recorded choice, using
			// the column name after its last dot.
			if (trackerId != null && fieldValues.size() > 0) {
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("trackerId", trackerId);
				for (Map.Entry<Integer, List<Integer>> field : fieldValues.entrySet()) {
					params.put("fieldId", field.getKey());
					params.put("columnName", StringUtils.substringAfterLast(TrackerItemRestrictions.getSqlColumnName(field.getKey()), "."));
					params.put("choiceId", field.getValue());
					params.put("flags", TrackerLayoutLabelDto.getChoiceFieldFlags(field.getKey()));
					update("resetTrackerItemFlags", params);
				}
			}
		}
		
		public void execute(NodeHierarchy.Node tracker) {
			// check tracker items only if job is needed
			if (tracker != null && fieldValues.size() > 0) {
				tracker.traverseDown(this, true);
			}
		}
		
		@Override
		public int visit(NodeHierarchy.Node node) {
			if (node != null && fieldValues.size() > 0) {
				execute(node.getId());
			} else {
				return 1;
			}
			return 0;
		}
		
	}

	/**
	 * Return referred and referring items.
	 * @param user, the current user.
	 * @param itemIds, the itemIds to look anchor.
	 * @param excludeItemIds, the ids to exclude from result.
	 * @param types, optional set of tracker to restrict.
	 * @param limit, the maximum amount of tracker items to return.
	 * @param baseline, the current baseline if in search.
	 * @param outgoingOnly, true if only the referred item are needed, false if only referrer item are needed, and null for all.
	 * @return a list of referrer/referred tracker item excluded the id and with possibly 
	 * no more element as the limit allows. But limit is in case of Version Dto result active/not the inner 
	 * artifact Dto result.
	 */
	@Override
	public Collection<TrackerItemDto> getReferredOrReferrerItems(UserDto user, Collection<Integer> itemIds, Collection<Integer> excludeItemIds, 
			Set<TrackerTypeDto> types, final Integer limit, Baseline baseline, Boolean outgoingOnly) {
		
		// The TreeMap keeps the collected items in ascending id order, and an item found in both
		// directions appears once. excludeItemIds must be non-null. The limit is checked only
		// between lists, so a whole list can push the count past it: with limit 10, 8 items
		// collected and a next list of 5, 13 are returned.
		TreeMap<Integer, TrackerItemDto> resultItems = new TreeMap<Integer, TrackerItemDto>(new Comparator<Integer>() {
			@Override
			public int compare(Integer o1, Integer o2) {
				return o1-o2;
			}
		});
		
		// outgoing first the referred items
		if (outgoingOnly==null || outgoingOnly) {
			List<TrackerItemDto> referencedItems;
			// timeFilter -1 reads only the reference columns.
			if (baseline == null) {
				// head referenced mode
				referencedItems = getReferencedItems(user, itemIds, null, types, null, null, -1);
			} else {
				// baseline referenced mode.
				List<TrackerItemRevisionDto> revisionResult = getReferencedItemRevisions(user, baseline, itemIds, null, types, null, -1);
				// get the inner item revision Dto and ignore of children
				referencedItems = new ArrayList<TrackerItemDto>(revisionResult.size());
				for (TrackerItemRevisionDto trackerItemRevisionDto : revisionResult) {
					if (trackerItemRevisionDto.getDto() != null) {
						referencedItems.add(trackerItemRevisionDto.getDto());
					}
				}
			}
			if (referencedItems != null) {
				resultItems.putAll(PersistenceUtils.createLookupMap(referencedItems));
			}
			//exclude the excluded ids from the result.
			resultItems.keySet().removeAll(excludeItemIds);
			// return if limit reached
			if (limit!=null && resultItems.size() >= limit) {
				return resultItems.values();
			}
		}

		// incoming than the the referring items
		if (outgoingOnly==null || !outgoingOnly) {
			if (baseline == null) {
				// filter only on the tracker item type
				Map<Integer, List<TrackerItemDto>> referringIssues = getReferringIssues(user, itemIds, null, null, types, null, null, -1, Boolean.FALSE);
				
				// and put them at the end.
				if (referringIssues != null) {
					for(List<TrackerItemDto> currentList: referringIssues.values()) {
						if (limit!=null && resultItems.size() >= limit) {
							break;
						}
						resultItems.putAll(PersistenceUtils.createLookupMap(currentList));
						//exclude the excluded ids from the result.
						resultItems.keySet().removeAll(excludeItemIds);
					}
				}

			} else {
				Map<Integer, List<TrackerItemRevisionDto>> referringIssuesRevisions = getReferringIssues(user, baseline, itemIds, null, null, null, -1);

				// and put them at the end. putting the head items as result.
				if (referringIssuesRevisions != null) {
					for(List<TrackerItemRevisionDto> currentList: referringIssuesRevisions.values()) {
						if (limit!=null && resultItems.size() >= limit) {
							break;
						}
						// put all the inner dto. ignore the children (nested tracker item).
						for (TrackerItemRevisionDto itemRevisionDto : currentList) {
							if (itemRevisionDto.getDto() != null) {
								resultItems.put(itemRevisionDto.getId(), itemRevisionDto.getDto()); 
							}
						}
						//exclude the excluded ids from the result.
						resultItems.keySet().removeAll(excludeItemIds);
					}
				}
			}
		}
		return resultItems.values();
	}
	
	/**
	 * Returns the first root tracker item by exact name
	 * @param trackerId
	 * @param name
	 */
	@Override
	public Integer findFirstRootTrackerItemByExactName(Integer trackerId, String name) {
		// Id of the first root item with exactly this name, or null.
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("trackerId", trackerId);
		params.put("name",name);
		List<Integer> ids = findList("rootTrackerItemsByExactName", params);
		return (CollectionUtils.isNotEmpty(ids)) ? ids.get(0) : null;
	}


	/**
	 * Returns the child tracker item ids by parent id
	 * @param trackerId
	 * @param id
	 */
	@Override
	public Map<String,Integer> findTrackerItemChildrenById(Integer trackerId, Integer id) {
		// Maps child summary to id; a later child with the same summary replaces the earlier one.
		Map<String,Integer> childrenMapBySummary = new HashMap<String,Integer>();
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("trackerId", trackerId);
		params.put("itemId", id);
		List<Map<String, Object>> children = findList("trackerItemChildrenByParentId", params);
		for (Map<String,Object> child: children) {
			childrenMapBySummary.put(String.valueOf(child.get("summary")), Integer.valueOf(String.valueOf(child.get("id"))));
		}
		return childrenMapBySummary;
	}

	// Returns, per source item and field, its references as they were in a baseline. Rows are
	// sorted by ordinal, nulls last, then by id. Tracker item references become wrappers whose
	// referred item is loaded at head, deleted ones included, and restored to its revision;
	// wrappers whose item could not be loaded are dropped. Other targets are resolved at the
	// baseline, and associations are attached at their baseline revisions. baseline must be
	// non-null.
	@Override
	public Map<Integer, Map<Integer, List<NamedDto>>> getItemBaselineReferences(UserDto user,
			List<Integer> itemIds, Baseline baseline) {
		final TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
		
		//get the references
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("baselineId", baseline.getId());
		param.put("fromIdClause", getInClause("r.from_id", itemIds));
		List<IdentifiableExtendedFieldValueDto> referencesInBaseline = findList("findTrackerItemsReferencesInBaseline", param);
		
		// processed during the load
		Map<Integer, Map<Integer, List<NamedDto>>> result = new HashMap<Integer, Map<Integer,List<NamedDto>>>();

		if (referencesInBaseline == null || referencesInBaseline.isEmpty()) {
			return result;
		}
		
		// sorting the result with the ordinal.
		Collections.sort(referencesInBaseline, new Comparator<IdentifiableExtendedFieldValueDto>() {

			@Override
			public int compare(IdentifiableExtendedFieldValueDto o1,
					IdentifiableExtendedFieldValueDto o2) {
				Integer ordinal1 = o1.getOrdinal();
				Integer ordinal2 = o2.getOrdinal();
				if (ordinal1 != null) {
					if (ordinal2 != null) {
						return ordinal1.compareTo(ordinal2);
					} else {
						return -1;
					}
				} else if (ordinal2 != null) {
					return 1;
				}
				return o1.getId().compareTo(o2.getId());
			}
		});

		// get the reference 
		Map<Integer, TrackerItemReferenceWrapperDto> associationReferenceHolder = new HashMap<Integer, TrackerItemReferenceWrapperDto>();
		List<VersionReferenceDto> associationsToLoad = new ArrayList<VersionReferenceDto>();		
		Set<Integer> referredItemIds= new HashSet<Integer>();
		List<TrackerItemReferenceWrapperDto> allWrapper = new ArrayList<TrackerItemReferenceWrapperDto>();
		
		for (IdentifiableExtendedFieldValueDto currentReference: referencesInBaseline) {
			Map<Integer, List<NamedDto>> currentItemReferences = result.get(currentReference.getId());
			if (currentItemReferences == null) {
				result.put(currentReference.getId(), currentItemReferences=new HashMap<Integer, List<NamedDto>>()); 
			}
			List<NamedDto> currentFieldReferences = currentItemReferences.get(currentReference.getFieldId());
			if (currentFieldReferences == null) {
				currentItemReferences.put(currentReference.getFieldId(), currentFieldReferences=new ArrayList<NamedDto>());
			}
			
			if (EntityCache.TRACKER_ITEM_TYPE.equals(currentReference.getTypeId())) {
				//create the internal wrapper
				TrackerItemReferenceWrapperDto refWrapper = new TrackerItemReferenceWrapperDto();
				// Each row names the referred item in its int value and the source item in its id.
				refWrapper.getReferenceDataDto().setReferredItemId(currentReference.getIntValue());
				refWrapper.getReferenceDataDto().setReferrerItemId(currentReference.getId());
				refWrapper.getReferenceDataDto().setRevision(currentReference.getRevision());
				refWrapper.getReferenceDataDto().setAssocId(currentReference.getAssocId());
				
				//add it to the item references.
				currentFieldReferences.add(refWrapper);
				allWrapper.add(refWrapper);
				
				referredItemIds.add(refWrapper.getReferenceDataDto().getReferredItemId());
				
				//collect the association ids.
				associationReferenceHolder.put(refWrapper.getReferenceDataDto().getAssocId(), refWrapper);
				
				associationsToLoad.add(new VersionReferenceDto(Integer.valueOf(5), refWrapper.getReferenceDataDto().getAssocId(), baseline.getId()));
			} else {
				VersionReferenceDto<? extends VersionedReferableDto> notItemRef = EntityResolver.getInstance().resolve(user, currentReference.getTypeId(), currentReference.getId(), baseline.getId());
				if (notItemRef != null && notItemRef.getDto() != null) {
					currentFieldReferences.add((NamedDto) notItemRef.getDto());
				}
			}
		}
		
		// Deleted referred items are loaded too, and the previous options are restored in finally.
		EntityCache entityCache = EntityCache.getInstance(user);
		EnumSet<EntityCache.Option> options = entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
		List<TrackerItemDto> referredItemsHead;
		try {
			referredItemsHead = findById(user, referredItemIds, false, false, TrackerItemRowHandler.RESOLVE_PERMISSION_REFS, false);
		} finally {
			entityCache.setOptions(EntityCache.TRACKER_ITEM_TYPE, options);
		}
		
		Map<Integer, TrackerItemDto> referredLookup = PersistenceUtils.createLookupMap(referredItemsHead);

		//restore revisions in batch mode
		for(TrackerItemReferenceWrapperDto currentWrapper: allWrapper) {
			TrackerItemDto head = referredLookup.get(currentWrapper.getReferenceDataDto().getReferredItemId());
			// The revision stored on the reference wins over the baseline's revision of the item.
			if (head != null) {
				//restore the version.
				Integer itemVersion = currentWrapper.getReferenceDataDto().getRevision() != null ? currentWrapper.getReferenceDataDto().getRevision() : baseline.getItemRevision(head.getId());
				TrackerItemDto revision = fieldHandler.restore(head, itemVersion, null, null);

				//link to the referred tracker item 
				currentWrapper.setOriginalTrackerItem(revision);
			}
		}

		// here we have all the association ids and the reference holder
		for (Map<Integer, List<NamedDto>> itemFieldReferences: result.values()) {
		    // go through the result and remove the association pointing to non refered item.
			for(List<NamedDto> fieldReferences: itemFieldReferences.values()) {
				// delete all pending wrapper.
				ListIterator<NamedDto> it = fieldReferences.listIterator();
				while (it.hasNext()) {
					NamedDto currentReference = it.next();
		    		if (currentReference instanceof TrackerItemReferenceWrapperDto && ((TrackerItemReferenceWrapperDto)currentReference).getOriginalTrackerItem() == null) {
		    			associationReferenceHolder.remove(((TrackerItemReferenceWrapperDto)currentReference).getReferenceDataDto().getAssocId());
		    			it.remove();
		    		}
		    	}
			}
		}
		
		//load the association into the reference and return if set.
		if (associationsToLoad.size() > 0) {
			// The baseline's nodes for the associations are loaded before their revisions are
			// read.
			baseline.loadNodes(PersistenceUtils.grabIds(associationsToLoad));
			List<ArtifactRevision<ArtifactDto>> associations = ArtifactDaoImpl.getInstance().findRevisions(associationsToLoad);
			for(ArtifactRevision<ArtifactDto> currentAssociation: associations) {
				TrackerItemReferenceWrapperDto currentRef = associationReferenceHolder.get(currentAssociation.getId());
				if (currentRef != null) {
					currentRef.getReferenceDataDto().setAssociactionArtifact(currentAssociation.getDto());
				}
			}
		}
		//done with the references.
		return result;
	}

	/**
	 * Returns the total number of referring issues
	 * 
	 * @param user
	 * @param target
	 * @param refFieldsInTrackers
	 * @param types
	 * @param flags
	 * @param criteria
	 * @param timeFilter
	 * @param excludeFields
	 * @return
	 */
	@Override
	public Integer countReferringItems(UserDto user, TrackerItemDto target,
			Map<Integer, List<Integer>> refFieldsInTrackers,
			Collection<?> types, Set<TrackerItemDto.Flag> flags,
			Criteria criteria, int timeFilter, List<Integer> excludeFields) {
		// Applies the same permission, type and field filters as getReferringIssuesPage, but here
		// the candidate trackers always come from getReferencingTrackerIds; an empty tracker list
		// after the view check gives 0.
		Set<Integer> typeIds = PersistenceUtils.grabIdSet(types);
		if (target == null || target.getId() == null || target.getTracker() == null 
				|| target.getTracker().getId() == null
				|| (refFieldsInTrackers != null && refFieldsInTrackers.size() <= 0)
				|| (typeIds != null && typeIds.size() <= 0)) {
			return 0;
		}
		Map<String, Object> params = new HashMap<String, Object>(8);
		// Restrict potential trackers to those referenced by any reference field pointing to tracker of the current item
		List<Integer> trackerIds = null;
		if (user != null && user.getId() != null) {
			trackerIds = addUserViewRestrictions(user, getReferencingTrackerIds(target.getTracker().getId(), refFieldsInTrackers), params); 
		}
		if (trackerIds != null && trackerIds.isEmpty()) {
			return 0;
		}
		params.put("targetId", target.getId());
		params.put("typeIdInClause", getInClause("TRACKER.desc_id", typeIds));
		if (refFieldsInTrackers != null) {
			params.put("refFieldIds", refFieldsInTrackers.keySet());
			for (Map.Entry<Integer, List<Integer>> refField : refFieldsInTrackers.entrySet()) {
				if (refField.getKey() != null && refField.getValue() != null && refField.getValue().size() > 0) {
					params.put("refFieldsInTrackers", refFieldsInTrackers);
					break;
				}
			}
		}
		if (excludeFields != null) {
			params.put("excludeFields", excludeFields);
		}
		addFilters(params, user, trackerIds, flags, timeFilter, criteria);
		return (Integer) findObject("countReferringIssues", params);
	}
	
	/**
	 * Returns array of fields those references contain at least one tracker item that should be deleted
	 * @param params
	 * @return
	 */
	@Override
	public List<TrackerFieldAccessPermissionDto> findInvalidTrackerItemsStaffForDelete(Map<String, Object> params) {
		return findList("findInvalidTrackerItemsStaffForDelete", params);
	}

	/**
	 * Get the count of tracker items in this instance.
	 * 
	 * @return
	 */
	@Override
	public Integer getItemCount() {
		return (Integer) findObject("getTrackerItemCount");
	}
	
	/**
	 * Fetches the version, in which given tracker item reference field values has been changed
	 * @param trackerItemIds
	 * @param fieldId
	 * @return
	 */
	@Override
	public Map<Integer, List<VersionReferenceDto>> getReferenceFieldHistory(Collection<Integer> trackerItemIds, Integer fieldId) {
		// Groups the stored references of the field by source item; each entry names the target's
		// type, id and version.
		if (trackerItemIds == null || trackerItemIds.isEmpty() || fieldId == null) {
			return Collections.emptyMap();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("sources", getInClause("ref.from_id", trackerItemIds));
		params.put("fieldId", fieldId);
		params.put("currentDate", new Date());
		List<EntityReferenceDto> references = findList("findReferenceFieldHistory", params);
		Map<Integer, List<VersionReferenceDto>> result = new HashMap<Integer, List<VersionReferenceDto>>();
		for (EntityReferenceDto reference: references) {
			List<VersionReferenceDto> currentItemReferences = result.get(reference.getFrom().getId());
			if (currentItemReferences == null) {
				result.put(reference.getFrom().getId(), currentItemReferences=new ArrayList<VersionReferenceDto>());
			}
			currentItemReferences.add(new VersionReferenceDto(reference.getTo().getTypeId(), reference.getTo().getId(), reference.getTo().getVersion()));
		}
		return result;
		
	}
}
