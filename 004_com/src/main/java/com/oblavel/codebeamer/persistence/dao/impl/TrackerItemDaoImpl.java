/*
 * Stores, loads and caches tracker items through named iBATIS SQL map statements. Writes such as
 * create, update, remove and delete run inside one transaction. They write item rows, revisions,
 * field values, references and activity log entries, then evict the touched items and their old
 * and new parents from the per-session cache. Queries fill a parameter map through addFilters,
 * addUserViewRestrictions and addExclude, run a named statement, and feed the rows to a
 * TrackerItemRowHandler that resolves parents and references before the results go into the user's
 * EntityCache. Tracker outlines and paragraph numbers are cached in the DAO's iBATIS cache model
 * per tracker id, and getOrdinals uses the outline to place new or moved items. The inner visitor
 * classes walk a tracker group hierarchy after a layout or choice option change and remap, purge
 * and re-flag stored field values.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.engine.cache.CacheKey;
import com.ibatis.sqlmap.engine.cache.CacheModel;
import com.oblavel.codebeamer.controller.TrackerItemFlagsOption;
import com.oblavel.codebeamer.manager.EntityReferenceManager;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerLayoutDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.DirectoryDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.LinkedLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyTrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerChoiceOptionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEventListDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractCommentDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableFieldValueDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.Position;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceFilterDto;
import com.oblavel.codebeamer.persistence.dto.base.ReleaseId;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.Criteria;
import com.oblavel.codebeamer.persistence.util.Directory;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemDeadlines;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;
import com.oblavel.codebeamer.persistence.util.TrackerItemFlagHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyLabelIdTranslator;
import com.oblavel.codebeamer.persistence.util.TrackerItemRestrictions;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.acl.Acl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.displaytag.properties.SortOrderEnum;
import org.springframework.transaction.TransactionStatus;

/**
 * DAO for tracker items.
 *
 */
public class TrackerItemDaoImpl extends AbstractVersionedReferableDaoImpl<TrackerItemDto, TrackerItemRevisionDto> implements
		TrackerItemDao {

	/**
	 * Returned by getLogger, so messages logged by the base DAO go to this class's category.
	 */
	private static final Logger logger = Logger.getLogger(TrackerItemDaoImpl.class);

	/**
	 * Rows fetched per page by findRecentTrackerItems and per evaluate call in
	 * getChoiceValueToReferenceMapping; both loops stop when a page comes back short or the full
	 * list size is covered.
	 */
	public final static int PAGE_SIZE = 512;

	/**
	 * The count and row statements are used as a pair by the paginated searches, which run both
	 * with the same parameter map, so any filter key must be understood by both statements.
	 */
	private final static String FIND_TRACKER_ITEMS = "findTrackerItems";
	private final static String COUNT_TRACKER_ITEMS = "countTrackerItems";

	/**
	 * DO NOT MODIFY this. It is used in cache indexing.
	 */
	private final static Integer cacheNull = Integer.valueOf(0);

	/**
	 * Orders outline siblings by the value held in their type, which getOrdinals reads as the
	 * ordinal, and then by id so equal ordinals still sort in a fixed order; e.g. (type 2, id 7)
	 * comes before (type 2, id 9), which comes before (type 3, id 1).
	 */
	private final static Comparator<DirectoryDto> ordinalComparator = new Comparator<DirectoryDto>() {
		@Override
		public int compare(DirectoryDto item1, DirectoryDto item2) {
			int result = item1.getType() - item2.getType();
			if (result == 0) {
				result = IdentifiableDto.compareInteger(item1.getId(), item2.getId());
			}
			return result;
		}
	};

	/**
	 * Built when the class loads and returned by getInstance; the collaborating DAOs, the
	 * translator and maxCachedQueryRows are only set later through the setters.
	 */
	private final static TrackerItemDaoImpl instance = new TrackerItemDaoImpl();

	/** Access to artifact DAO */
	private ArtifactDao artifactDao;

	/** The {@link TrackerDao} instance. */
	private TrackerDao trackerDao;

	/** The {@link TrackerLayoutDao} instance. */
	private TrackerLayoutDao trackerLayoutDao;

	/** The max. number of query result rows to cache. */
	private int maxCachedQueryRows;

	/** The translator to translate between the field properties on the DTO java bean and their label id counter parts. */
	private TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator;

	/**
	 * dependency injection
	 */
	private EntityReferenceManager entityReferenceManager;

	public static TrackerItemDao getInstance() {
		return instance;
	}

	/**
	 * Hands the entity type id 9, the DTO class, the name of the iBATIS cache model and the
	 * read-only DTO class to the versioned base DAO.
	 */
	protected TrackerItemDaoImpl() {
		super(Integer.valueOf(9), TrackerItemDto.class, "Tracker.item-cache", ReadOnlyTrackerItemDto.class);
	}

	/**
	 * Returns null without a query when the item or its id is null; otherwise the item is loaded
	 * through the checkTrackerItem statement.
	 */
	@Override
	public TrackerItemDto checkItem(IdentifiableDto item) {
		return (item != null && item.getId() != null) ? findDtoById("checkTrackerItem", item.getId()) : null;
	}

	/**
	 * Validates and normalises the parent link before an item is written. A self-reference is
	 * rejected, the parent is reloaded by id and replaces the caller's stub, a worklog parent is
	 * rejected, and a non-worklog child is moved into its parent's tracker. A worklog with no
	 * existing parent takes the first tracker item among its subjects as parent and is checked
	 * again; if none turns up, it is rejected. Called from create and prepareUpdate after
	 * prepareData.
	 */
	public void checkParent(TrackerItemDto item) {
		if (item != null) {
			// Worklog items may keep a tracker different from their parent's, but must end up with
			// a parent.
			boolean isWorklog = item.getTracker() != null ? TrackerTypeDto.DefaultTypes.WORKLOG.isInstance(item.getTracker()
					.getType()) : false;

			TrackerItemDto parent = null;
			if (item.getParent() != null) {
				if (IdentifiableDto.equals(item, item.getParent())) {
					throw new IllegalArgumentException(item + " cannot be it's own parent");
				}
				// The reload makes the tracker and type checks use stored data instead of whatever
				// the caller put on the parent stub.
				if ((parent = findById(item.getParent().getId())) != null) {
					if (parent.getTracker() != null && TrackerTypeDto.DefaultTypes.WORKLOG.isInstance(parent.getTracker().getType())) {
						throw new IllegalArgumentException(parent.getTypeName() + " " + parent + " cannot be parent of " + item);
					}
					// Ordinary children follow their parent; e.g. a child submitted to tracker 3
					// under a parent stored in tracker 5 is saved in tracker 5.
					if (!isWorklog && !IdentifiableDto.equals(parent.getTracker(), item.getTracker())) {
						item.setTracker(parent.getTracker());
					}
				}
				// A parent id that was not found is replaced by null here, so the item is saved
				// without that link.
				item.setParent(parent);
			}

			if (isWorklog && parent == null) {
				if (item.getSubjects() != null && item.getSubjects().size() > 0) {
					for (NamedDto subject : item.getSubjects()) {
						if (subject instanceof TrackerItemDto) {
							// Re-runs the check with the reloaded subject as parent. This applies the
							// worklog-parent rule to the subject. The recursion ends because the parent
							// is now set to an existing item.
							if ((parent = findById(((TrackerItemDto) subject).getId())) != null) {
								item.setParent(parent);
								checkParent(item);
							}
							// Only the first tracker item among the subjects is tried, whether or
							// not it could be loaded.
							break;
						}
					}
				}
				// Reached when the worklog had no parent and no loadable tracker item subject.
				if (parent == null) {
					throw new IllegalArgumentException(item.getTypeName() + " " + item + " must have a valid parent/subject");
				}
			}
		}
	}

	/**
	 * Wraps the single item in a one-element list so it takes the same batch path as several
	 * items.
	 */
	@Override
	public void create(final TrackerItemDto item) {
		if (item != null) {
			create(PersistenceUtils.createSingleItemList(item));
		}
	}

	/**
	 * Sets the initial version, submission/modification date and modifier, assigns the ordinals of the new items,
	 * and persists the new tracker items together with their field values, initial or restored revisions,
	 * attachments and default notification settings.
	 *
	 * @param items the tracker items to be created
	 */
	@Override
	public void create(final Collection<? extends TrackerItemDto> items) {
		// Null or empty input does nothing: no transaction is opened and no ordinals are assigned.
		if (items != null && items.size() > 0) {
			// One timestamp for the whole batch, so every item that is not given an earlier
			// submission date gets the same submission and modification time.
			final Date now = new Date();
			// Groups items without an ordinal by tracker and then by parent item, so each sibling
			// group is numbered by one getOrdinals call.
			Map<TrackerDto, Map<TrackerItemDto, List<TrackerItemDto>>> itemsPerTrackerAndParent = new HashMap<TrackerDto, Map<TrackerItemDto, List<TrackerItemDto>>>(
					4);
			for (TrackerItemDto item : items) {
				item.setVersion(1);

				// Submission dates in the future are clamped to now, while earlier dates are kept
				// as given.
				if (item.getSubmittedAt() == null || item.getSubmittedAt().after(now)) {
					item.setSubmittedAt(now);
				}
				// A new item starts with its last modification equal to its submission, by its
				// submitter, since no later change exists yet.
				item.setModifiedAt(item.getSubmittedAt());
				item.setModifier(item.getSubmitter());

				// The assignment time is taken from the submission time only when at least one
				// assignee is set and no time is given.
				if (item.getAssignedAt() == null && item.getAssignedTo() != null && item.getAssignedTo().size() > 0) {
					item.setAssignedAt(item.getSubmittedAt());
				}
				// prepareData normalises name, flags, closing date and priority first; checkParent
				// then may move the item into its parent's tracker, which decides the tracker
				// group used for ordinals below.
				prepareData(item);
				checkParent(item);

				// Only items without a positive ordinal get one assigned here; an ordinal given by
				// the caller is kept as is.
				if (item.getOrdinal() <= 0) {
					List<TrackerItemDto> itemsPerParent = null;
					Map<TrackerItemDto, List<TrackerItemDto>> itemsPerTracker = itemsPerTrackerAndParent.get(item.getTracker());
					if (itemsPerTracker == null) {
						itemsPerTrackerAndParent.put(item.getTracker(), itemsPerTracker = new HashMap<TrackerItemDto, List<TrackerItemDto>>());
					} else {
						// The grouping key is getParentItem(), which is null for top-level items;
						// a HashMap accepts that null key.
						itemsPerParent = itemsPerTracker.get(item.getParentItem());
					}
					if (itemsPerParent == null) {
						itemsPerTracker.put(item.getParentItem(), itemsPerParent = new ArrayList<TrackerItemDto>(items.size()));
					}
					itemsPerParent.add(item);
				}
			}
			if (itemsPerTrackerAndParent.size() > 0) {
				for (Map.Entry<TrackerDto, Map<TrackerItemDto, List<TrackerItemDto>>> tracker : itemsPerTrackerAndParent.entrySet()) {
					for (Map.Entry<TrackerItemDto, List<TrackerItemDto>> parent : tracker.getValue().entrySet()) {
						List<TrackerItemDto> children = parent.getValue();
						// The returned ordinals are keyed by item id and matched back per item; an
						// item with no entry keeps its current ordinal, e.g. when the tracker has
						// no outline and the map is empty.
						Map<Integer, Integer> ordinals = getOrdinals(tracker.getKey(), parent.getKey(), Position.Child, children);
						for (TrackerItemDto item : children) {
							Integer ordinal = ordinals.get(item.getId());
							if (ordinal != null) {
								item.setOrdinal(ordinal.intValue());
							}
						}
					}
				}
			}
			// All row writes below happen inside one doInTransaction callback, so item rows, field
			// values, revisions and notifications are written together.
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// The session cache may be absent; parent ids for eviction are then not
					// collected at all.
					SessionCache cache = SessionCache.getInstance();
					List<TrackerItemRevisionDto> revisions = null;
					List<TrackerItemHistoryEntryDto> changes = null;
					List<ActivityLogEntryDto<TrackerItemDto>> logEntries = new ArrayList<ActivityLogEntryDto<TrackerItemDto>>(items.size());
					List<TrackerItemDto> initialize = new ArrayList<TrackerItemDto>(items.size());
					List<TrackerNotificationDto> notifications = new ArrayList<TrackerNotificationDto>(items.size());

					// Parents of the new items are evicted at the end because their cached child
					// lists no longer match.
					Set<Integer> parentIds = cache != null ? new HashSet<Integer>(items.size()) : null;

					// Items with restored history skip the initial revision and get their revision
					// reset after the history rows are written.
					Set<Integer> itemsWithHistory = new HashSet<Integer>(items.size());
					for (TrackerItemDto item : items) {
						// Items are inserted one by one before the batched statements below, which
						// refer to the items by id.
						sqlMap.insert("createTrackerItem", item);
						// mark parent for cache flush:
						if (cache != null && item.getParent() != null) {
							parentIds.add(item.getParent().getId());
						}
						// link issue creation to user activity stream, excluding worklogs
						if (item.getProject() != null && item.getProject().getId() != null
								&& !TrackerTypeDto.DefaultTypes.WORKLOG.isInstance(item.getTracker().getType())) {
							// Worklogs and items without a project id get no creation entry; the
							// entries are collected and written by one log call after the field
							// values.
							logEntries.add(new ActivityLogEntryDto<TrackerItemDto>(item.getSubmitter(), item.getSubmittedAt(),
									ActivityLogEntryDto.Type.Create, item, null));
						}
						// handle attachments given with tracker
						if (item.getAttachments() != null && item.getAttachments().size() > 0) {
							// Only attachments not stored yet (null id) are created; a missing
							// type id becomes 15, a missing owner the item's submitter and a
							// missing creation time the item's submission time.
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

						// add default notification context
						TrackerNotificationDto notificationConfig = new TrackerNotificationDto();
						// The submitter of every new item gets a notification entry with notified
						// set to true.
						notificationConfig.setTrackerItem(item);
						notificationConfig.setUser(item.getSubmitter());
						notificationConfig.setNotified(Boolean.TRUE);
						notifications.add(notificationConfig);

						// restore history given with the item
						List<? extends NamedDto> itemHistory = item.getChoiceList(8998);
						// Choice list 8998 may carry revisions to restore; only
						// TrackerItemRevisionDto entries with a positive version and a submission
						// date are used, anything else in the list is ignored.
						if (itemHistory != null && itemHistory.size() > 0) {
							for (NamedDto dto : itemHistory) {
								if (dto instanceof TrackerItemRevisionDto) {
									TrackerItemRevisionDto revision = (TrackerItemRevisionDto) dto;

									if (revision.getVersion() != null && revision.getVersion().intValue() > 0
											&& revision.getSubmittedAt() != null) {

										// store item to revision for IDs
										revision.setId(item.getId());

										// keep the highest restored version on the item
										if (revision.getVersion().compareTo(item.getVersion()) > 0) {
											item.setVersion(revision.getVersion());
										}

										// A restored revision without a submitter is attributed to
										// the item's modifier, or to its submitter when there is
										// no modifier.
										if (revision.getSubmitter() == null) {
											revision.setSubmitter(item.getModifier() != null ? item.getModifier() : item.getSubmitter());
										}

										// The revision and change lists are created on first use
										// and stay null when nothing is restored.
										if (revisions == null) {
											revisions = new ArrayList<TrackerItemRevisionDto>(items.size() * 10);
										}
										revisions.add(revision);

										if (revision.getChanges() != null && revision.getChanges().size() > 0) {
											if (changes == null) {
												changes = new ArrayList<TrackerItemHistoryEntryDto>(items.size() * 40);
											}
											for (TrackerItemHistoryEntryDto change : revision.getChanges()) {
												// Changes without a field id are dropped; the kept
												// ones get the item id and revision version so they
												// line up with their revision row.
												if (change != null && change.getField() != null && change.getField().getId() != null) {
													change.setId(revision.getId());
													change.setVersion(revision.getVersion());
													changes.add(change);
												}
											}
										}
										// E.g. an item restored with versions 1 to 4 ends with
										// version 4, is marked here, and gets no initial revision.
										itemsWithHistory.add(item.getId());
									}
								}
							}
							// history is not stored as a field value
							item.setChoiceList(8998, null);
						}

						// changes are not stored as a field value
						item.setChoiceList(8999, null);

						// create initial revision for items without restored history
						if (!itemsWithHistory.contains(item.getId())) {
							// An item counts as having history only if at least one valid revision
							// was found, so a list with only unusable entries still gets an
							// initial revision.
							initialize.add(item);
						}
					}

					// Create field values
					createItemFieldValues(sqlMap, items, false);

					// Save the deferred item creation audits
					log(sqlMap, logEntries);

					// Create missing initial revisions
					batch(sqlMap, 1, 100, "createInitialItemRevision", initialize);

					// Restore history entries
					batch(sqlMap, 1, 100, "createTrackerItemHistory", revisions);
					// Field history rows are written right after the revision rows they belong to,
					// keyed by item id and version.
					batch(sqlMap, 1, 100, "createTrackerItemFieldHistory", changes);

					// Create default notification contexts
					batch(sqlMap, 1, 100, "createTrackerNotification", notifications);

					// Reset the revision of items with restored history
					batch(sqlMap, 2, 100, "resetTrackerItemRevision", itemsWithHistory);

					// Clean-up parent session cache
					if (cache != null) {
						// Only parent entries are evicted; the new items were not in the session
						// cache before.
						cache.remove(EntityCache.TRACKER_ITEM_TYPE, parentIds);
					}
					return null;
				}
			});
		}
	}

	/**
	 * Creates tracker item field value and field reference entries for mapped field values of the items
	 *
	 * @param sqlMap       iBATIS runtime for database interaction
	 * @param items        to operate on
	 * @param isRevision   <br>- <code>true</code> when updating items, version counters will be incremented and stored values replaced
	 *                     <br>- or <code>false</code> when item is created
	 * @throws SQLException in case of database error
	 */
	private void createItemFieldValues(SqlMapClient sqlMap, Collection<? extends TrackerItemDto> items, boolean isRevision)
			throws SQLException {
		// Collects the field values and reference rows of all items in one collector. In revision
		// mode it also raises each version, keeps stored references the modifier cannot see,
		// deletes the stored values and references, and writes everything again. The first
		// non-null modifier in the batch is the user for the visibility check of the whole batch.
		UserDto user = null;
		TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();
		for (TrackerItemDto item : items) {
			collector.add(item);

			// In update this runs after updateTrackerItem and createNewItemRevision used the old
			// version, so e.g. an item updated at version 3 leaves with version 4.
			if (isRevision) {
				item.setVersion(item.getVersion() + 1);
			}
			// Only the first non-null modifier is kept, even if later items have another modifier.
			if (user == null) {
				user = item.getModifier();
			}
		}

		List<IdentifiableFieldValueDto> fieldValues = collector.getFieldValues();
		List<EntityReferenceDto<TrackerItemDto, ?>> references = collector.getReferences();

		if (isRevision) {
			// Keep the stored references to targets not visible to the modifier
			List<EntityReferenceDto<TrackerItemDto, ReferableDto>> existing = sqlMap.queryForList("findItemFieldReferences", items);
			// Stored references are resolved with a user-less cache; a stored target that is
			// missing from the new references and not visible in the modifier's cache is put back,
			// so an editor who cannot see a target does not erase the link to it.
			if (existing != null && existing.size() > 0) {
				EntityCache.getInstance(null).resolve(existing, true, new ReferenceAccessor[] { AbstractReferenceDto.ToReferences });
				if (existing.size() > 0) {
					EntityCache userCache = EntityCache.getInstance(user);
					for (EntityReferenceDto<TrackerItemDto, ReferableDto> oldRef : existing) {
						if (oldRef.getTo() != null && (references == null || !references.contains(oldRef))
								&& userCache.get(oldRef.getTo().getTypeId(), oldRef.getTo().getId()) == null) {
							if (references == null || references.isEmpty()) {
								references = new ArrayList<EntityReferenceDto<TrackerItemDto, ?>>();
							}
							references.add(oldRef);
						}
					}
				}
			}

			// Clean-out stored fields
			batch(sqlMap, 3, 100, "deleteItemFieldValues", items);
			// The stored values and references are deleted before the inserts below, so the
			// rewritten rows replace the old ones instead of adding to them.
			batch(sqlMap, 3, 100, "deleteItemFieldReferences", items);
		}

		batch(sqlMap, 1, 100, "createItemFieldValue", fieldValues);
		batch(sqlMap, 1, 100, "createEntityReferences", references);
	}

	@Override
	public void updateOrdinal(final TrackerItemDto item) {
		// The item is evicted from the session cache only when the statement changed at least one
		// row.
		if (item != null) {
			if (update("updateTrackerItemOrdinal", item) > 0) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
				}
			}
		}
	}

	@Override
	public void updateAsModified(final Collection<? extends TrackerItemDto> items) {
		// batch returns the number of affected rows; with none, nothing is evicted.
		if (batch(2, "updateTrackerItemAsModified", items) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(items));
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

	@Override
	public void clearFlags(Collection<? extends TrackerItemDto> items) {
		// Same eviction rule as updateAsModified: the session entries of all given items are
		// dropped once any row changed.
		if (batch(2, "clearTrackerItemFlags", items) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(items));
			}
		}

	}

	/**
	 * Validates and prepares the thread-safe update of a tracker item.
	 *
	 * @param item    to operate on
	 * @param head    the locked latest revision of the item, must not be <code>null</code>
	 * @param updated the update date to set
	 * @throws IllegalArgumentException if validation fails
	 */
	protected void prepareUpdate(TrackerItemDto item, TrackerItemDto head, Date updated) {
		// Optimistic check against the row the caller locked: the item's version must equal the
		// stored head version, so e.g. submitting version 3 while the head is 4 fails.
		if (item != null && item.getId() != null) {
			if (head == null) {
				throw new IllegalArgumentException("TrackerItem " + item + " to update not found");
			}
			if (IdentifiableDto.compareInteger(head.getVersion(), item.getVersion()) != 0) {
				throw new IllegalArgumentException("Attempt to update non head revision #" + item.getVersion() + " of " + head
						+ "(head #" + head.getVersion() + ")");
			}
			// A missing modifier falls back to the active user; if there still is no modifier id,
			// the update is rejected.
			if (item.getModifier() == null) {
				item.setModifier(Acl.getActiveUser());
			}
			if (item.getModifier() != null && item.getModifier().getId() != null) {
				// The given modification time is kept only if it lies between the head's last
				// change and updated; e.g. with the head changed at 10:00 and updated at 10:05, a
				// given 09:59 or 10:06 becomes 10:05.
				Date lastUpdate = head.getModifiedAt() != null ? head.getModifiedAt() : head.getSubmittedAt();
				if (item.getModifiedAt() == null || item.getModifiedAt().before(lastUpdate) || item.getModifiedAt().after(updated)) {
					item.setModifiedAt(updated);
				}
				// Same normalisation as in create, run only after the version and modifier checks
				// passed.
				prepareData(item);
				checkParent(item);
			} else {
				throw new IllegalArgumentException("TrackerItem last modifier (ID) must not be null");
			}
		} else {
			throw new IllegalArgumentException("TrackerItem (ID) must not be null");
		}
	}

	/**
	 * Updates a single tracker item.
	 *
	 * @param item to operate on
	 * @see #prepareUpdate(TrackerItemDto, TrackerItemDto, Date)
	 */
	@Override
	public void update(final TrackerItemDto item) {
		if (item != null && item.getId() != null) {
			// Locks and validates inside the transaction and returns the locked head, so its old
			// parent is known for eviction afterwards.
			TrackerItemDto prev = doInTransaction(new TransactionCallback<TrackerItemDto>() {

				@Override
				public TrackerItemDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// lockTrackerItem returns the stored state of the item; a null result makes
					// prepareUpdate reject the update.
					TrackerItemDto head = (TrackerItemDto) sqlMap.queryForObject("lockTrackerItem", item.getId());
					prepareUpdate(item, head, new Date());
					// Exactly one changed row is expected; any other count is reported as a
					// non-head update and aborts the callback.
					if (sqlMap.update("updateTrackerItem", item) == 1) {
						// The new revision and the suspected links are written from the updated
						// item before createItemFieldValues raises the version and rewrites the
						// field values.
						sqlMap.insert("createNewItemRevision", item);
						sqlMap.update("createSuspectedItemLinks", item);
						createItemFieldValues(sqlMap, Collections.singletonList(item), true);
						// Worklog changes are not written to the activity stream.
						if (!TrackerTypeDto.DefaultTypes.WORKLOG.isInstance(item.getTracker().getType())) {
							log(sqlMap, item.getModifier(), item.getModifiedAt(), ActivityLogEntryDto.Type.Modify, item, null);
						}
						return head;
					} else {
						throw new IllegalArgumentException("Attempt to update non head revision #" + item.getVersion() + " of " + item);
					}
				}
			});
			// After the transaction returns, the item, its old parent taken from the locked head
			// and its new parent are evicted, since both parents' child lists may have changed.
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				Set<Integer> affected = new HashSet<Integer>(4);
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

	/**
	 * Batch update a set of tracker items.
	 * @see #prepareUpdate(TrackerItemDto, TrackerItemDto, Date)
	 *
	 * @param items to operate on
	 * @see #update(TrackerItemDto)
	 */
	@Override
	public void update(final Collection<? extends TrackerItemDto> items) {
		// Batch form of update: locks all rows through one IN clause, checks every item against
		// its own head with one shared timestamp, and collects the ids of the items and of their
		// old and new parents for eviction.
		if (items != null && items.size() > 0) {
			final SessionCache session = SessionCache.getInstance();
			Set<Integer> affected = doInTransaction(new TransactionCallback<Set<Integer>>() {
				@Override
				public Set<Integer> doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					Date now = new Date();
					List<Integer> rootIds = PersistenceUtils.grabIds(items);
					// Eviction ids are only collected when a session cache exists; otherwise
					// affected stays null and nothing is evicted.
					Set<Integer> itemIds = session != null ? new HashSet<Integer>(rootIds) : null;
					String taskIds = dataAccessSupport.getDatabaseProvider().getInClause("TASK.id", rootIds);
					Map<Integer, TrackerItemDto> heads = PersistenceUtils.createLookupMap(sqlMap.queryForList("lockTrackerItems",
							taskIds));
					for (TrackerItemDto item : items) {
						// A null item or an id with no locked row yields a null head, which
						// prepareUpdate rejects and which aborts the whole batch.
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
					// The batch aborts only when no row at all was updated, and then the first
					// item is named in the error.
					if (batch(sqlMap, 2, 100, "updateTrackerItem", items) > 0) {
						batch(sqlMap, 1, 100, "createNewItemRevision", items);
						batch(sqlMap, 2, 100, "createSuspectedItemLinks", items);
						createItemFieldValues(sqlMap, items, true);
						List<ActivityLogEntryDto<TrackerItemDto>> logEntries = new ArrayList<ActivityLogEntryDto<TrackerItemDto>>(items.size());
						for (TrackerItemDto item : items) {
							// Activity entries need a modifier and a project id, and worklogs are
							// left out, as in create.
							if (item.getModifier() != null && item.getProject() != null && item.getProject().getId() != null
									&& !TrackerTypeDto.DefaultTypes.WORKLOG.isInstance(item.getTracker().getType())) {
								logEntries.add(new ActivityLogEntryDto<TrackerItemDto>(item.getModifier(), item.getModifiedAt(),
										ActivityLogEntryDto.Type.Modify, item, null));
							}
						}
						log(sqlMap, logEntries);
						return itemIds;
					} else {
						TrackerItemDto item = items.iterator().next();
						throw new IllegalArgumentException("Attempt to update non head revision #" + item.getVersion() + " of " + item);
					}
				}
			});
			if (session != null && affected != null && affected.size() > 0) {
				session.remove(EntityCache.TRACKER_ITEM_TYPE, affected);
			}
		}
	}

	@Override
	public void delete(final Integer itemId) {
		// Hard delete of one item together with its descendants; no user is needed because nothing
		// is logged.
		removeOrDelete(null, PersistenceUtils.createSingleItemList(itemId), true);
	}

	@Override
	public void delete(final Collection<?> itemIds) {
		removeOrDelete(null, itemIds, true);
	}

	@Override
	public void remove(UserDto user, Integer itemId) {
		remove(user, PersistenceUtils.createSingleItemList(itemId));
	}

	@Override
	public void remove(UserDto user, Collection<?> itemIds) {
		// Soft removal: the items and their descendants are flagged as deleted and get a new
		// revision instead of losing their rows.
		removeOrDelete(user, itemIds, false);
	}

	/**
	 * Deletes completely, or only marks as removed (sets the "deleted" flag on) the given tracker item(s) and all their descendants.
	 * - navigation history and labels are deleted in both cases
	 * - for DELETE: activities, associations, references, ratings, revisions and orphaned attachments are deleted too
	 * - for REMOVE: a new revision recording the flags change is created
	 *
	 * Runs in a single transaction.
	 *
	 * @param user    who removes the items, only used when not deleting
	 * @param itemIds item(s) to handle
	 * @param delete <br>- <code>true</code> to DELETE, or <code>false</code> to only REMOVE
	 */
	private void removeOrDelete(UserDto user, final Collection<?> itemIds, final boolean delete) {
		// Runs its own transaction directly on the SQL map instead of doInTransaction; the
		// endTransaction call in finally ends it, and in iBATIS ending a transaction that was not
		// committed rolls it back.
		final List<Integer> rootIds = PersistenceUtils.grabIds(itemIds);
		if (rootIds != null && !rootIds.isEmpty()) {
			final SessionCache session = SessionCache.getInstance();
			final SqlMapClient sqlMap = getSqlMapInstance();
			try {
				sqlMap.startTransaction();
				List<Integer> parentIds = Collections.emptyList();
				// The parents of the roots are looked up before anything changes, and only when a
				// session cache needs them for eviction.
				if (session != null) {
					parentIds = sqlMap.queryForList("findParentTaskIds",
							dataAccessSupport.getDatabaseProvider().getInClause("id", rootIds));
				}

				// Collects the roots and all their descendants level by level: each round drops
				// ids already seen, adds the rest and queries their children. E.g. roots [1],
				// children of 1 are [2, 3], children of 2 and 3 are [4], 4 has none, giving {1, 2,
				// 3, 4}. Dropping seen ids also ends the loop if parent links form a cycle.
				Set<Integer> taskIds = new TreeSet<Integer>();
				List<Integer> nextIds = new ArrayList<Integer>(rootIds);
				while (nextIds != null && nextIds.size() > 0) {
					nextIds.removeAll(taskIds);
					if (nextIds.size() > 0) {
						taskIds.addAll(nextIds);
						nextIds = sqlMap.queryForList("findChildTaskIds",
								dataAccessSupport.getDatabaseProvider().getInClause("parent_id", nextIds));
					}
				}

				// Navigation history and labels are deleted in both modes, before the
				// mode-specific steps.
				batch(sqlMap, 3, 200, "deleteTrackerItemNavigationHistory", taskIds);
				batch(sqlMap, 3, 200, "deleteTrackerItemLabels", taskIds);

				if (delete) {
					Map<String, Object> parameters = new HashMap<String, Object>(4);
					// Attachment ids are read before the deletes below remove the rows that link
					// them to the items.
					parameters.put("fromIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("ATT.from_id", taskIds));
					List<Integer> attachmentIds = sqlMap.queryForList("findTrackerItemAttachmentIds", parameters);

					batch(sqlMap, 3, 200, "deleteTrackerItemActivities", taskIds);
					batch(sqlMap, 3, 200, "deleteTrackerItemAssociations", taskIds);
					batch(sqlMap, 3, 200, "deleteAssociationsToTrackerItem", taskIds);
					batch(sqlMap, 3, 200, "deleteTrackerItemReferences", taskIds);
					batch(sqlMap, 3, 200, "deleteReferencesToTrackerItem", taskIds);
					batch(sqlMap, 3, 200, "deleteTrackerItemRatings", taskIds);
					batch(sqlMap, 3, 200, "deleteTrackerItemRevisions", taskIds);
					// The item rows go last, after every other row that refers to them.
					batch(sqlMap, 3, 200, "deleteTrackerItem", taskIds);

					// Of the attachments found, only those that findOrphanedTrackerItemAttachments
					// still returns after the deletes are removed through the artifact DAO.
					if (attachmentIds != null && attachmentIds.size() > 0) {
						parameters.clear();
						parameters.put("objIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("OBJ.id", attachmentIds));
						if ((attachmentIds = sqlMap.queryForList("findOrphanedTrackerItemAttachments", parameters)) != null && attachmentIds.size() > 0) {
							artifactDao.delete(attachmentIds);
						}
					}
				} else {
					Map<String, Object> parameters = new HashMap<String, Object>(4);
					parameters.put("taskIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("id", taskIds));
					// Items already flagged as deleted are skipped, so a repeated remove writes no
					// extra revision.
					List<TrackerItemDto> toRemove = sqlMap.queryForList("findNonRemovedItems", parameters);
					if (toRemove != null && toRemove.size() > 0) {
						Date now = new Date();
						// With a user, a Delete activity is logged for the root items only, not
						// for their descendants; without one, the change is attributed to a
						// UserDto with id 1.
						if (user != null) {
							List<TrackerItemDto> removed = findById(null, rootIds, false, false, TrackerItemRowHandler.RESOLVE_NO_REFERENCES);
							log(sqlMap, user, now, ActivityLogEntryDto.Type.Delete, removed, null);
						} else {
							user = new UserDto(Integer.valueOf(1), null);
						}

						// Each history entry records field 85 going from the item's flags before
						// setDeleted(true) to its flags after it, on the version one above the
						// stored one.
						TrackerLayoutLabelDto flagsField = new TrackerLayoutLabelDto(85);
						List<TrackerItemHistoryEntryDto> removeHistory = new ArrayList<TrackerItemHistoryEntryDto>(toRemove.size());
						for (TrackerItemDto item : toRemove) {
							TrackerItemHistoryEntryDto historyEntry = new TrackerItemHistoryEntryDto();
							historyEntry.setId(item.getId());
							historyEntry.setVersion(item.getVersion().intValue() + 1);
							historyEntry.setField(flagsField);
							historyEntry.setOldValue(String.valueOf(item.getFlags()));
							item.setModifiedAt(now);
							item.setModifier(user);
							item.setDeleted(true);
							historyEntry.setNewValue(String.valueOf(item.getFlags()));
							removeHistory.add(historyEntry);
						}
						// The revision and history rows are only written if the removal changed at
						// least one item row.
						if (batch(sqlMap, 2, 100, "removeTrackerItem", toRemove) > 0) {
							batch(sqlMap, 1, 100, "createNewItemRevision", toRemove);
							batch(sqlMap, 1, 100, "createTrackerItemFieldHistory", removeHistory);
						}
					}
				}

				// Eviction runs only after the commit, and covers the handled items plus the
				// parents found at the start.
				sqlMap.commitTransaction();

				if (session != null) {
					taskIds.addAll(parentIds);
					session.remove(EntityCache.TRACKER_ITEM_TYPE, taskIds);
				}
			} catch (SQLException ex) {
				// SQL errors are logged and rethrown as PersistenceException; the finally block
				// then ends the uncommitted transaction.
				getLogger().error("iBATIS exception", ex);
				throw new PersistenceException(ex);
			} finally {
				try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					getLogger().fatal("iBATIS exception", ex);
				}
			}
		}
	}

	@Override
	public void clearColumns(Integer trackerId, List<NamedDto> columns) {
		// Clears the given columns for the tracker's items; when any row changes, all cached
		// tracker items are evicted from the session, because the affected items are not known one
		// by one.
		if (trackerId != null && columns != null && !columns.isEmpty()) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("columns", columns);
			if (update("clearUndefinedTrackerItemColumns", params) > 0) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				}
			}
		}
	}

	@Override
	public void deleteFieldValues(Integer trackerId, List<Integer> fieldIds) {
		// Deletes the stored values of the given fields for the whole tracker, evicting all
		// session tracker items when any row went away.
		if (trackerId != null && fieldIds != null && fieldIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("fieldIds", fieldIds);
			if (delete("deleteUndefinedTrackerItemFieldValues", params) > 0) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				}
			}
		}
	}

	@Override
	public void deleteFieldReferences(Integer trackerId, List<Integer> fieldIds) {
		// Same as deleteFieldValues, but for stored field references.
		if (trackerId != null && fieldIds != null && fieldIds.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("trackerId", trackerId);
			params.put("fieldIds", fieldIds);
			if (delete("deleteUndefinedTrackerItemFieldReferences", params) > 0) {
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
				}
			}
		}
	}

	@Override
	public void clearCache() {
		// Flushes the DAO's whole iBATIS cache model, which also drops the cached outlines,
		// paragraph maps and query results.
		CacheModel cacheModel = getCacheModel();
		if (cacheModel != null) {
			cacheModel.flush();
		}
	}

	@Override
	public Directory getTrackerOutline(Integer trackerId) {
		// Builds the tracker's item tree from findTrackerOutline, with siblings ordered by
		// ordinalComparator, and caches it under ("trackerOutline", trackerId); without a cache
		// model it is rebuilt on every call. A null tracker id gives null.
		Directory outline = null;
		if (trackerId != null) {
			CacheModel cacheModel = getCacheModel();
			if (cacheModel != null) {
				CacheKey cacheKey = getCacheKey("trackerOutline", trackerId);
				if ((outline = (Directory) cacheModel.getObject(cacheKey)) == null) {
					cacheModel.putObject(cacheKey,
							outline = new Directory(trackerId, findListById("findTrackerOutline", trackerId), ordinalComparator));
				}
			} else {
				outline = new Directory(trackerId, findListById("findTrackerOutline", trackerId), ordinalComparator);
			}
		}
		return outline;
	}

	@Override
	public Map<Integer, ReleaseId> getTrackerItemParagraphs(Integer trackerId) {
		// Maps item id to paragraph number, cached like the outline; a null tracker id gives an
		// empty, unmodifiable map.
		Map<Integer, ReleaseId> paragraphs = Collections.emptyMap();
		if (trackerId != null) {
			CacheModel cacheModel = getCacheModel();
			if (cacheModel != null) {
				CacheKey cacheKey = getCacheKey("trackerParagraphs", trackerId);
				if ((paragraphs = (Map<Integer, ReleaseId>) cacheModel.getObject(cacheKey)) == null) {
					cacheModel.putObject(cacheKey, paragraphs = buildTrackerItemParagraphs(trackerId));
				}
			} else {
				paragraphs = buildTrackerItemParagraphs(trackerId);
			}
		}
		return paragraphs;
	}

	protected Map<Integer, ReleaseId> buildTrackerItemParagraphs(Integer trackerId) {
		// Numbering starts from the children of the outline root, so the root itself gets no
		// paragraph.
		Map<Integer, ReleaseId> paragraphs = Collections.emptyMap();
		if (trackerId != null) {
			Directory outline = getTrackerOutline(trackerId);
			if (outline != null) {
				paragraphs = new HashMap<Integer, ReleaseId>(outline.getNodes().size());

				addParagraphs(null, outline.getRoot().getChildren(), paragraphs);
			}
		}
		return paragraphs;
	}

	protected void addParagraphs(ReleaseId parent, List<Directory.Node> children, Map<Integer, ReleaseId> paragraphs) {
		// Numbers depth first: siblings get 1, 2, 3 in outline order and a child's number extends
		// its parent's. E.g. root children A and B, with A having child C, gives A (1), C (1 under
		// A), B (2). An id that already has a number is skipped without using up a number, which
		// also stops recursion into repeated nodes.
		if (children != null && children.size() > 0) {

			int childNo = 0;
			for (Directory.Node child : children) {
				if (child != null && !paragraphs.containsKey(child.getId())) {
					ReleaseId paragraph = new ReleaseId(parent, ++childNo);
					paragraphs.put(child.getId(), paragraph);
					addParagraphs(paragraph, child.getChildren(), paragraphs);
				}
			}
		}
	}

	@Override
	public Map<Integer, Integer> getOrdinals(TrackerDto tracker, TrackerItemDto parent, Position position,
			Collection<? extends TrackerItemDto> items) {

		// Returns new ordinals keyed by item id, placing the items as children of parent (Child)
		// or before or after it among its siblings (Before, After). A parent with an id replaces
		// the given tracker with its own; a parent without an id counts as none, and a null
		// position means Child. Trackers without an outline, or null or empty items, give an empty
		// map.
		Map<Integer, Integer> ordinals = Collections.emptyMap();
		// In case parent is specified tracker belongs to parent item is used
		if (parent != null && parent.getId() != null) {
			tracker = parent.getTracker();
		} else {
			parent = null;
		}
		if (position == null) {
			position = Position.Child;
		}
		if (trackerDao.hasOutline(tracker) && items != null && items.size() > 0) {
			Directory outline = getTrackerOutline(tracker.getId());
			if (outline != null) {
				List<Directory.Node> nodes = outline.getRoot().getChildren();

				int ordinal = -1;
				Directory.Node node = outline.getNode(parent);
				if (node != null) {
					if (position == Position.Child) {
						// Appending to children mode
						nodes = node.getChildren();
					} else {
						// Inserting before or after the node among its siblings
						Directory.Node parentNode = node.getParent();
						if (parentNode != null) {
							nodes = parentNode.getChildren();
						}
						// Before inserts at the reference node's ordinal, After one above it.
						ordinal = node.getType();

						int index = nodes.indexOf(node);
						if (position == Position.After) {
							index++;
							ordinal++;
						}
						// E.g. siblings with ordinals 1, 2, 3, 4 and two items placed After the
						// second: index moves to the third sibling, ordinal becomes 3, the third
						// and fourth siblings are shifted to 5 and 6, and the new items get 3 and
						// 4.
						if (index < nodes.size()) {
							List<TrackerItemDto> toShift = new ArrayList<TrackerItemDto>(nodes.size() - index);
							int o = ordinal + items.size();
							for (int i = index; i < nodes.size(); i++) {
								TrackerItemDto item = new TrackerItemDto(nodes.get(i).getId());
								// Siblings that are among the items being placed are not shifted,
								// so moving an item next to its own position does not push it
								// aside.
								if (!items.contains(item)) {
									item.setOrdinal(o++);
									toShift.add(item);
								}
							}
							// The shift is written to the database right away, before the caller
							// stores the new ordinals, and the shifted items are evicted from the
							// session cache.
							if (batch(2, "updateTrackerItemOrdinal", toShift) > 0) {
								SessionCache session = SessionCache.getInstance();
								if (session != null) {
									session.remove(EntityCache.TRACKER_ITEM_TYPE, PersistenceUtils.grabIds(toShift));
								}
							}
						}
					}
				}
				// Child mode, or no matching node: the items are appended after the last sibling,
				// e.g. a last ordinal of 7 gives 8, 9 and so on; an empty sibling list starts at
				// 1.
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

	@Override
	public List<TrackerItemDto> findByCriteria(Criteria criteria) {
		// Always throws; only the overloads that take a user are supported.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria) {
		// Passes {Deleted} as the flag set, which excludes deleted items.
		return findByCriteria(user, criteria, EnumSet.of(TrackerItemDto.Flag.Deleted));
	}

	@Override
	public List<TrackerItemDto> findByCriteria(UserDto user, Criteria criteria, Set<TrackerItemDto.Flag> flags) {
		// Runs the criteria expression and ordering against findTrackerItems without the query
		// cache, then puts the resolved items into the user's EntityCache and returns the list
		// that call gives back.
		final HashMap<String, Object> parameters = new HashMap<String, Object>(4);

		String orderBy = criteria.getOrderBy();
		if (orderBy != null && orderBy.length() != 0) {
			parameters.put("orderBy", orderBy);
		}
		final String expression = criteria.getCriteria();
		parameters.put("criteria", expression);
		// encode_2 turns the flag set into the bit value the statement filters on; a null set
		// falls back to {Deleted}.
		parameters.put("flags", TrackerItemFlagHandler.encode_2(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));

		List<TrackerItemDto> result = findTrackerItemDtos(user, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);

		result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
		return result;
	}

	@Override
	public List<Integer> addUserViewRestrictions(UserDto user, Collection<Integer> trackerIds,
			final Map<String, Object> parameters) {

		// Sorts the trackers by the user's permissions: issue_view_not_own keeps a tracker open,
		// issue_view alone keeps it but limits it to the viewer's own items, anything else drops
		// it. E.g. {1: [issue_view_not_own], 2: [issue_view], 3: []} returns [1, 2] with 2
		// restricted. Restricted trackers go into the query as viewerId plus an IN clause. The
		// work is done on a copy, so the caller's collection stays unchanged.
		if (user != null && user.getId() != null && trackerIds != null && trackerIds.size() > 0) {
			Map<Integer, Set<String>> permissions = EntityCache.getInstance(user).getUserPermissions(EntityCache.TRACKER_TYPE,
					trackerIds);

			List<Integer> restricted = new ArrayList<Integer>(trackerIds.size());
			trackerIds = new ArrayList<Integer>(trackerIds);
			for (Iterator<Integer> it = trackerIds.iterator(); it.hasNext();) {
				Integer trackerId = it.next();
				Set<String> permission = permissions.get(trackerId);
				if (permission != null) {
					if (permission.contains("issue_view_not_own")) {
						continue;
					} else if (permission.contains("issue_view")) {
						restricted.add(trackerId);
					} else {
						it.remove();
					}
				} else {
					it.remove();
				}
			}

			if (restricted.size() > 0) {
				parameters.put("viewerId", user.getId());
				parameters.put("restricted", dataAccessSupport.getDatabaseProvider().getInClause("", restricted));
			}
		}
		// Without a user or trackers the input comes back as a list: the same object if it already
		// is a List, an empty list if empty, a copy otherwise, and null for null.
		return (trackerIds instanceof List<?>) ? (List<Integer>) trackerIds : (trackerIds != null ? (trackerIds.isEmpty() ? Collections.<Integer>emptyList() : new ArrayList<Integer>(trackerIds)) : null);
	}

	protected void addExclude(final Map<String, Object> parameters, UserDto user) {
		// Finds the items under the current filters that have staff restrictions, loads their
		// trackers and permissions, and puts the ids the user cannot read into excludeIds for the
		// main query. A null user adds nothing.
		if (user != null) {
			List<TrackerItemDto> found = null;
			TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlMapInstance(), (UserDto) null, false,
					TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
			try {
				// The flag is set only for this lookup and removed in finally, because the same
				// map is then used for the count and row queries.
				parameters.put("onlyStaffedItems", Boolean.TRUE);
				findWithRowHandler("findStaffedItems", parameters, rowHandler);
				found = rowHandler.getRows();
			} finally {
				parameters.remove("onlyStaffedItems");
				rowHandler.close();
			}
			if (found != null && found.size() > 0) {
				Set<Integer> trackerIds = new HashSet<Integer>();
				List<Integer> itemIds = new ArrayList<Integer>(found.size());
				for (TrackerItemDto item : found) {
					// The version value of each staffed row is used as its tracker id, here and
					// again when the tracker is set below.
					trackerIds.add(item.getVersion());
					itemIds.add(item.getId());
				}
				EntityCache cache = EntityCache.getInstance(user);
				cache.load(EntityCache.TRACKER_TYPE, trackerIds);
				// Trackers, their role permissions and the items' staff are loaded in bulk before
				// the per-item isReadable checks.
				cache.getAclCache().getObjectRolePermissions(EntityCache.TRACKER_TYPE, trackerIds);

				TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(cache);
				handler.getItemsStaff(itemIds);

				itemIds.clear();
				for (TrackerItemDto item : found) {
					item.setTracker(cache.getTracker(item.getVersion()));
					if (!handler.isReadable(user, item)) {
						itemIds.add(item.getId());
					}
				}
				if (itemIds.size() > 0) {
					parameters.put("excludeIds", itemIds);
				}
			}
		}
	}


	@Override
	public PaginatedDtoList<TrackerItemDto> findByCriteria(UserDto user, Collection<Integer> trackers, Criteria criteria,
			Set<TrackerItemDto.Flag> flags, int page, int pageSize) {

		// Page numbers are zero-based here: page 0 comes back as page number 1. When the
		// permission check leaves no tracker an empty page is returned, while a null tracker list
		// means no tracker filter.
		HashMap<String, Object> parameters = new HashMap<String, Object>(8);
		List<Integer> trackerIds = addUserViewRestrictions(user, trackers, parameters);
		if (trackerIds != null && trackerIds.isEmpty()) {
			return new PaginatedDtoList<TrackerItemDto>(page + 1, pageSize, Collections.<TrackerItemDto>emptyList(),
					0);
		}
		addFilters(parameters, user, trackerIds, flags, 0, criteria);
		addExclude(parameters, user);

		List<TrackerItemDto> found = Collections.emptyList();
		// The count runs first and rows are only fetched when it is positive; the returned total
		// is the count, not the page length.
		Integer total = (Integer) findObject(COUNT_TRACKER_ITEMS, parameters);
		if (total != null && total.intValue() > 0 && (found = findList(FIND_TRACKER_ITEMS, parameters, page, pageSize)) != null
				&& !found.isEmpty()) {
			TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlMapInstance(), user, true,
					TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
			try {
				// The page rows are post-processed with parents and all references resolved, then
				// put into the user's EntityCache.
				for (TrackerItemDto item : found) {
					rowHandler.handleRow(item);
				}
				found = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, rowHandler.getRows());
			} finally {
				rowHandler.close();
			}
		}

		return new PaginatedDtoList<TrackerItemDto>(page + 1, pageSize, found, total != null ? total.intValue() : 0);
	}

	@Override
	public List<TrackerItemDto> findNotIndexed(boolean onlyNotIndexed) {
		// Returns at most 500 items, from the first page of the statement.
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", Boolean.valueOf(onlyNotIndexed));
		return findList("findNotIndexedTrackerItems", params, 0, 500);
	}

	@Override
	public List<IdentifiableFieldValueDto> findNotIndexedFieldValues(Integer maxItemId, boolean onlyNotIndexed) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("maxItemId", maxItemId);
		params.put("onlyNotIndexed", Boolean.valueOf(onlyNotIndexed));
		return findList("findNotIndexedItemFieldValues", params);
	}

	@Override
	public void setIndexed(List<?> ids, boolean indexed) {
		// The ids are turned into a set first; null or empty input does nothing.
		Set<Integer> itemIds = PersistenceUtils.grabIdSet(ids);
		if (itemIds != null && itemIds.size() > 0) {
			update(indexed ? "updateTrackerItemAsIndexed" : "updateTrackerItemNotIndexed",
					dataAccessSupport.getDatabaseProvider().getInClause("id", itemIds));
		}
	}

	@Override
	public void setAllUnIndexed() {
		// Passes a null map instead of an IN clause, unlike setIndexed, which limits the statement
		// to the given ids.
		super.update("updateTrackerItemNotIndexed", (Map<String, ?>) null);
	}

	@Override
	protected List<TrackerItemDto> findListByIds(UserDto user, Collection<Integer> itemIds) {
		// Loaded with a null user and without the query cache, so the row handler applies no user
		// here.
		final Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("taskIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.id", itemIds));
		return findTrackerItemDtos(null, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);
	}

	/**
	 * Restores the children of the given item revisions as stored in the baseline.
	 *
	 * @param baseline  the revisions belong to
	 * @param revisions to restore the children of
	 */
	protected void restoreBaselineItemReferences(Baseline baseline, List<TrackerItemRevisionDto> revisions) {
		// Reads the parent references stored in the baseline for these items, loads the child
		// items with reference columns only, and sets them as children of each revision's DTO. The
		// rows are ordered by referrer_id descending; parentMap is keyed by child id, so a child
		// listed more than once keeps the last row read.
		if (baseline != null && revisions != null && revisions.size() > 0) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("tagId", baseline.getId());
			params.put("taskIds", PersistenceUtils.grabIds(revisions));
			params.put("fieldId", TrackerItemFieldHandler.PARENT_LABEL_ID);
			params.put("orderBy", "referrer_id DESC");
			List<IdentifiableFieldValueDto> children = findList("findBaselineReferences", params);
			if (children != null && children.size() > 0) {
				Map<Integer, Integer> parentMap = new HashMap<Integer, Integer>(children.size());
				for (IdentifiableFieldValueDto child : children) {
					parentMap.put(child.getIntValue(), child.getId());
				}
				params.clear();
				params.put("taskIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.id", parentMap.keySet()));
				List<TrackerItemDto> childItems = findTrackerItemDtos(null, "selectOnlyItemReferenceColumns", params, false,
						TrackerItemRowHandler.RESOLVE_PERMISSION_REFS, false);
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

	protected void restoreBaselineItemReferences(List<TrackerItemRevisionDto> revisions) {
		// Groups the revisions by baseline and restores each group with one query; revisions
		// without a baseline are skipped.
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

	@Override
	protected TrackerItemDto loadObjectRevision(UserDto user, TrackerItemRevisionDto revision) {
		// Takes the current item from the iBATIS cache, or loads and caches it, then lets the
		// field handler rebuild the requested revision from it; a baseline revision also gets its
		// stored children. With a null version the current item is returned unchanged.
		TrackerItemDto item = getFromIbatisCache(getCacheModel(), user, revision.getId());
		if (item == null && (item = super.findObjectById(user, revision.getId())) != null) {
			putIntoIbatisCache(user, PersistenceUtils.createSingleItemList(item));
		}
		if (item != null && revision.getVersion() != null) {
			item = TrackerItemFieldHandler.getInstance().restore(item, revision);
			if (revision.getBaseline() != null) {
				restoreBaselineItemReferences(revision.getBaseline(), Collections.singletonList(revision));
			}
		}
		return item;
	}

	@Override
	protected void loadObjectRevisions(UserDto user, List<TrackerItemRevisionDto> revisions) {
		// The lookup is expected to leave in missing only the ids it did not find, and those are
		// loaded in one query and cached.
		Set<Integer> missing = PersistenceUtils.grabIdSet(revisions);
		List<TrackerItemDto> items = getFromIbatisCache(user, missing);
		if (missing.size() > 0) {
			List<TrackerItemDto> found = findListByIds(user, missing);
			putIntoIbatisCache(user, found);
			items.addAll(found);
		}
		if (items != null && items.size() > 0) {
			TrackerItemFieldHandler.getInstance().restore(items, revisions);
			restoreBaselineItemReferences(revisions);
		}
	}

	@Override
	protected CacheKey getCacheKey(UserDto user, TrackerItemRevisionDto revision) {
		// The key is user plus item id plus either the baseline id or the version, so a baseline
		// and a plain version with the same number never share an entry.
		CacheKey key = getCacheKey(user, revision.getId());
		if (revision.getBaseline() != null) {
			key.update(revision.getBaseline().getId());
		} else {
			key.update(revision.getVersion());
		}
		return key;
	}

	@Override
	public TrackerItemRevisionDto getRevisionInfo(Object id) {
		// A revision DTO passes through unchanged and keeps its baseline; any other id goes to the
		// base class.
		return id instanceof TrackerItemRevisionDto ? (TrackerItemRevisionDto) id : super.getRevisionInfo(id);
	}

	@Override
	protected TrackerItemRevisionDto createReference(Integer itemId, Integer version) {
		// If the version number names a baseline, the revision that baseline records for the item
		// replaces it and the baseline is kept on the reference; otherwise the version is used as
		// given.
		Baseline baseline = null;
		if (artifactDao.isBaseline(version) && (baseline = artifactDao.getBaseline(version)) != null) {
			version = baseline.getItemRevision(itemId);
		}
		return new TrackerItemRevisionDto(itemId, version, baseline);
	}

	@Override
	public List<TrackerItemDto> findById(UserDto user, Collection<?> itemIds, boolean allColumns, boolean resolveParent,
			List<Integer> references) {
		// The fully resolved case goes to findById(user, itemIds); every other combination queries
		// directly with the query cache enabled.
		if (allColumns && resolveParent && references == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
			return findById(user, itemIds);
		}

		List<Integer> taskIds = PersistenceUtils.grabIds(itemIds);
		if (taskIds != null && !taskIds.isEmpty()) {
			final Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("taskIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.id", taskIds));
			List<TrackerItemDto> result = findTrackerItemDtos(user, allColumns ? FIND_TRACKER_ITEMS : "selectOnlyItemReferenceColumns",
					parameters, resolveParent, references, true);
			return result;
		}
		// No ids: a warning is logged and an empty list returned without a query.
		getLogger().warn("No ID is given");
		return Collections.emptyList();
	}

	@Override
	/* inheritDoc */
	public List<TrackerItemDto> findSubItems(UserDto user, TrackerItemDto parent) {
		// The tracker filter defaults to the parent's own tracker, so children in other trackers
		// are not found.
		return findSubItems(user, parent, parent != null ? Collections.singletonList(parent.getTracker()) : null, null);
	}

	@Override
	/* inheritDoc */
	public List<TrackerItemDto> findSubItems(UserDto user, TrackerItemDto parent, Set<TrackerItemDto.Flag> flags) {
		return findSubItems(user, parent, parent != null ? Collections.singletonList(parent.getTracker()) : null, flags);
	}

	@Override
	/* inheritDoc */
	public List<TrackerItemDto> findSubItems(UserDto user, TrackerItemDto parent, Collection<?> trackers, Set<TrackerItemDto.Flag> flags) {
		// Children are loaded with the query cache enabled but without parent resolution; the
		// given parent is set on each child instead, and the children go into the user's
		// EntityCache. A null or empty tracker collection leaves trackerIds unset, so children in
		// any tracker are returned.
		List<TrackerItemDto> result = Collections.emptyList();
		if (parent != null && parent.getId() != null) {
			HashMap<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("parentId", parent.getId());
			parameters.put("flags", TrackerItemFlagHandler.encode_2(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
			List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
			if (trackerIds != null && trackerIds.size() > 0) {
				parameters.put("trackerIds", trackerIds);
			}

			result = findTrackerItemDtos(null, FIND_TRACKER_ITEMS, parameters, false,
					TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, true);
			if (result != null && !result.isEmpty()) {
				for (TrackerItemDto child : result) {
					child.setParent(parent);
				}
				result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
			}
		}
		return result;
	}

	@Override
	public List<TrackerItemRevisionDto> getChildrenRevisions(UserDto user, Object parentId) {
		// For a baseline revision the children come from the parent references stored in the
		// baseline and are loaded at the revision the baseline records for each; otherwise the
		// current children of the current item are wrapped as revisions without version or
		// baseline.
		List<TrackerItemRevisionDto> result = Collections.emptyList();
		TrackerItemRevisionDto parent = getRevisionInfo(parentId);
		if (parent != null && parent.getId() != null) {

			if (parent.getBaseline() != null) {
				Map<String, Object> params = new HashMap<String, Object>(8);
				params.put("tagId", parent.getBaseline().getId());
				params.put("taskId", parent.getId());
				params.put("fieldId", TrackerItemFieldHandler.PARENT_LABEL_ID);
				params.put("orderBy", "referrer_id DESC");
				List<IdentifiableFieldValueDto> children = findList("findBaselineReferences", params);
				if (children != null && children.size() > 0) {
					result = new ArrayList<TrackerItemRevisionDto>(children.size());
					for (IdentifiableFieldValueDto child : children) {
						result.add(new TrackerItemRevisionDto(child.getIntValue(),
								parent.getBaseline().getItemRevision(child.getIntValue()), parent.getBaseline()));
					}
					result = findRevisions(user, result);
				}
			} else {
				// A null flag set excludes deleted children, as in findSubItems.
				List<TrackerItemDto> children = findSubItems(user, findById(user, parent.getId()), null);
				if (children != null && children.size() > 0) {
					result = new ArrayList<TrackerItemRevisionDto>(children.size());
					for (TrackerItemDto child : children) {
						result.add(new TrackerItemRevisionDto(child, null, null));
					}
				}
			}
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> getWorkLog(UserDto user, TrackerItemDto item, Collection<?> workers, Date from,
			Date until, Set<TrackerItemDto.Flag> flags) {
		List<TrackerItemDto> result = Collections.emptyList();

		List<Integer> workerIds = PersistenceUtils.grabIds(workers);

		// A null worker list means all workers, while an empty one returns nothing without a
		// query.
		if (item != null && item.getId() != null && (workerIds == null || workerIds.size() > 0)) {
			HashMap<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("parentId", item.getId());
			parameters.put("trackerTypeId", TrackerTypeDto.DefaultTypes.WORKLOG.getId());
			parameters.put("flags", TrackerItemFlagHandler.encode_2(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));
			if (workerIds != null) {
				parameters.put("submitterIds", workerIds);
			}
			if (from != null) {
				parameters.put("startDateFrom", from);
			}
			if (until != null) {
				parameters.put("startDateBefore", until);
			}

			// Worklogs are loaded without references; each gets the item as parent and as its only
			// subject before being cached.
			result = findTrackerItemDtos(user, FIND_TRACKER_ITEMS, parameters, false, TrackerItemRowHandler.RESOLVE_NO_REFERENCES, false);
			if (result != null && result.size() > 0) {
				List<TrackerItemDto> subjects = PersistenceUtils.createSingleItemList(item);
				for (TrackerItemDto worklog : result) {
					worklog.setParent(item);
					worklog.setSubjects(subjects);
				}

				result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);

				// Sorted newest start date first, then newest end date, then by
				// IdentifiableDto.compare in reverse.
				if (result.size() > 1) {
					Collections.sort(result, new Comparator<TrackerItemDto>() {
						@Override
						public int compare(TrackerItemDto item1, TrackerItemDto item2) {
							int diff = AbstractCommentDto.compareDates(item2.getStartDate(), item1.getStartDate());
							if (diff == 0 && (diff = AbstractCommentDto.compareDates(item2.getEndDate(), item1.getEndDate())) == 0) {
								diff = IdentifiableDto.compare(item2, item1);
							}

							return diff;
						}
					});
				}
			}
		}
		return result;
	}

	@Override
	public Integer findCreatedAfterCount(Date since) {
		HashMap<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("since", since);
		return (Integer) super.findObject("findTrackerItemCreatedAfterCount", parameters);
	}

	@Override
	public List<TrackerItemDto> findByTracker(Integer trackerId) {
		// Loads every item whose type_id is the tracker, uncached and with all references
		// resolved; only this one filter is put in the parameter map.
		List<Integer> trackerIds = PersistenceUtils.createSingleItemList(trackerId);
		HashMap<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("trackerIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("TASK.type_id", trackerIds));
		return findTrackerItemDtos(null, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags,
			PaginatedDtoList<?> page) {
		return findByTrackers(user, trackers, flags, 0, true, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags,
			int filter, PaginatedDtoList<?> page) {
		return findByTrackers(user, trackers, flags, filter, true, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);
	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags,
			int filter, boolean allColumns, boolean resolveParent, List<Integer> resolveRefs, PaginatedDtoList<?> page) {
		// Returns an empty page (number 1, size 0) when the permission check leaves no tracker,
		// and also when trackers is null, since addUserViewRestrictions then returns null.
		PaginatedDtoList<TrackerItemDto> result = null;

		Map<String, Object> parameters = new HashMap<String, Object>(8);
		List<Integer> trackerIds = addUserViewRestrictions(user, PersistenceUtils.grabIds(trackers), parameters);
		if (trackerIds != null && !trackerIds.isEmpty()) {
			addFilters(parameters, user, trackerIds, flags, filter, null);
			addExclude(parameters, user);

			result = findTrackerItemPage(user, COUNT_TRACKER_ITEMS, allColumns ? FIND_TRACKER_ITEMS : "selectOnlyItemReferenceColumns",
					parameters, resolveParent, resolveRefs, page);
		} else {
			result = new PaginatedDtoList<TrackerItemDto>(1, 0, Collections.<TrackerItemDto>emptyList(), 0);
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags) {
		return findByTrackers(user, trackers, flags, 0);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags,
			int filter) {
		return findByTrackers(user, trackers, flags, filter, null, true, true,
				TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags,
			int filter, boolean allColumns, boolean resolveParent, List<Integer> resolveRefs) {
		return findByTrackers(user, trackers, flags, filter, null, true, true,
				TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
	}

	public List<TrackerItemDto> findByTrackers(UserDto user, Collection<?> trackers, Set<TrackerItemDto.Flag> flags,
			int filter, Criteria criteria, boolean allColumns, boolean resolveParent, List<Integer> resolveRefs) {
		// Unlike the paginated form, no permission restriction or staff exclusion is added here;
		// only the fully resolved variant is put into the EntityCache.
		List<TrackerItemDto> result = Collections.emptyList();

		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		if (trackerIds != null && trackerIds.size() > 0) {
			Map<String, Object> parameters = new HashMap<String, Object>(8);
			addFilters(parameters, user, trackerIds, flags, filter, criteria);

			result = findTrackerItemDtos(user, allColumns ? FIND_TRACKER_ITEMS : "selectOnlyItemReferenceColumns", parameters, resolveParent,
					resolveRefs, false);
			if (allColumns && resolveParent && resolveRefs == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
				result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
			}
		}

		return result;
	}

	public List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection<?> trackers, int maxRows) {
		return findRecentTrackerItems(user, trackers, maxRows, null);
	}

	public List<TrackerItemDto> findRecentTrackerItems(UserDto user, Collection<?> trackers, int maxRows, Date modifiedAfter) {
		// Works in two phases: pages of 512 light rows from selectLatestModifiedTrackerItems go
		// through a permission-resolving row handler until it holds maxRows rows or the rows run
		// out; then the accepted items are reloaded with all references and replace the light rows
		// in place, dropping any the reload does not return.
		List<TrackerItemDto> result = Collections.emptyList();

		List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
		// An empty tracker list returns nothing, while null means no tracker filter.
		if (trackerIds != null && trackerIds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(3);
		addFilters(params, user, trackerIds, null, 0, null);
		if (modifiedAfter != null) {
			params.put("modifiedAfter", modifiedAfter);
		}

		TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlMapInstance(), user, false,
				TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
		try {
			rowHandler.setMaxRows(maxRows);
			int i = 0;

			// E.g. with maxRows 20 and enough readable items, the loop ends after the first page
			// of 512.
			while (!rowHandler.isTruncated()) {
				List<TrackerItemDto> found = findList("selectLatestModifiedTrackerItems", params, i, PAGE_SIZE);
				for (TrackerItemDto item : found) {
					rowHandler.handleRow(item);
				}
				if (found.size() < PAGE_SIZE) {
					break;
				}
				i++;
			}
			result = rowHandler.getRows();
			if (!result.isEmpty()) {
				// Load full DTOs
				params.clear();
				params.put("taskIdInClause",
						dataAccessSupport.getDatabaseProvider().getInClause("TASK.id", PersistenceUtils.grabIds(result)));

				// The same handler is reused for the full reload: reset drops the collected rows
				// and the reference resolution is widened to all references.
				rowHandler.reset();
				rowHandler.setResolveReferences(TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
				findWithRowHandler(FIND_TRACKER_ITEMS, params, rowHandler);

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

	@Override
	public List<TrackerItemDto> findRelatedIssues(UserDto user, Integer taskId, List<Integer> resolveRefs) {
		List<TrackerItemDto> result = Collections.emptyList();

		if (taskId != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(2);
			parameters.put("taskId", taskId);
			// Related items are loaded with parents resolved and the query cache enabled; a null
			// task id gives an empty list.
			result = findTrackerItemDtos(user, "findRelatedIssues", parameters, true, resolveRefs, true);
		}

		return result;
	}

	/**
	 * Truncates the name to 255 characters, sets the flags and the closing date,
	 * and defaults a missing priority to the first priority option of the tracker.
	 */
	protected void prepareData(TrackerItemDto item) {
		item.setName(PersistenceUtils.truncateString(item.getName(), 255));

		// Flags are recomputed from the item's fields before isClosed is read below.
		TrackerItemFlagHandler.setFlags(item);
		if (item.isClosed()) {
			// An existing closing date is kept; a newly closed item gets its modification time, or
			// now.
			if (item.getClosedAt() == null) {
				item.setClosedAt(item.getModifiedAt() != null ? item.getModifiedAt() : new Date());
			}
		} else {
			item.setClosedAt(null);
		}

		// The default priority is the first entry of the tracker's priority options in the map's
		// iteration order; with no options the priority stays null.
		if (item.getPriority() == null) {
			Map<Object, TrackerChoiceOptionDto> priorities = trackerLayoutDao.getTrackerChoiceOptions(item.getTracker()).get(
					TrackerItemFieldHandler.PRIORITY_LABEL_ID);
			if (priorities != null && priorities.size() > 0) {
				TrackerChoiceOptionDto priority = priorities.values().iterator().next();
				item.setNamedPriority(priority);
			}
		}
	}

	/**
	 * Adds basic filters regarding item flags and with optional tracker ID list to the given query parameter map.
	 *
	 * @param parameters  to modify
	 * @param user        to cope with
	 * @param trackerIds  to get valid subset from
	 * @param flags       filter, <code>null</code> to exclude deleted items only
	 * @param timeFilter  deadline filter, 0 means none
	 * @param criteria    and ordering to apply: only fragment is appended with AND to main query
	 * @return <code>parameters</code> given, filled with defaults
	 */
	public static Map<String, Object> addFilters(Map<String, Object> parameters, UserDto user, List<Integer> trackerIds,
			Set<TrackerItemDto.Flag> flags, int timeFilter, Criteria criteria) {
		// Fewer than 100 tracker ids go in as a list parameter, 100 or more as a prebuilt IN
		// clause on TASK.type_id.
		if (trackerIds != null) {
			if (trackerIds.size() < 100) {
				parameters.put("trackerIds", trackerIds);
			} else {
				parameters.put("trackerIdInClause",
						dataAccessSupport.getDatabaseProvider().getInClause("TASK.type_id", trackerIds));
			}
		}
		parameters.put("flags", TrackerItemFlagHandler.encode_2(flags != null ? flags : EnumSet.of(TrackerItemDto.Flag.Deleted)));

		if (criteria != null) {
			if (criteria.hasCriteria()) {
				// Blank criteria or ordering strings are not put in, so the statement's defaults
				// stay in effect.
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

		// Filters 1 to 9 each set one deadline switch; any positive value, including one with no
		// case, also adds the user's deadline parameters.
		if (timeFilter > 0) {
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
			new TrackerItemDeadlines(user).addTo(parameters);
		}
		return parameters;
	}

	/**
	 * Fills up SqlMap parameters for user related item retrievals.
	 *
	 * @param user            the current viewer
	 * @param fields 		  member fields to search in as template
	 * @param subject         , i.e. the user we are looking the unresolved issues
	 * @param onlyDirectUserItems
	 *                        determines if only the issues where the {@code userId} is a member of the {@code fieldIds} set will be returned or all the user's issues.
	 *                        F.e.: The {@code fieldIds} contains the following IDs {1, 2, 3} and the {@code userId} is 50.
	 *                        If the {@code onlyDirectUserItems} is set to true, then the issues which are assigned to the user with the ID 50 will be returned
	 *                        for which the users with the IDs 1, 2, 3 contains an user with the ID 50.
	 *                        If the {@code onlyDirectUserItems} is set to false, then all the issues will be returned for which the user with the ID 50 is related as an assigned to member.
	 * @param projects 		  filter, <code>null</code> includes all, empty excludes all
	 * @param trackers 		  filter, <code>null</code> includes all
	 * @param cmdb 		      filter, <code>null</code> DOES NOT consider flags
	 * @param flags           bits to select by, <code>null</code> excludes deleted by default
	 * @param criteria        to apply
	 * @param timeFilter      deadline flag, 0 means none
	 * @param restricted      trackers where the viewer may only see own items
	 * @return <code>parameters</code> with given values mapped, or <code>null</code> if no query
	 *
	 * @see #addFilters(Map, UserDto, List, Set, int, Criteria)
	 */
	protected Map<String, Object> getUserQueryParams(UserDto user,
			Collection<?> fields,
			UserDto subject, boolean onlyDirectUserItems,
			Collection<?> projects,
			Collection<?> trackers,
			Boolean cmdb, Set<TrackerItemDto.Flag> flags,
			Criteria criteria, int timeFilter,
			Collection<?> restricted) {
		// Returns null when there is no subject id or member field, or when projects or trackers
		// is given but empty, so callers treat the query as finding nothing.
		if (subject != null && subject.getId() != null) {
			List<Integer> fieldIds = PersistenceUtils.grabIds(fields);
			if (fieldIds != null && !fieldIds.isEmpty()) {
				List<Integer> projectIds = PersistenceUtils.grabIds(projects);
				if (projectIds != null && projectIds.isEmpty()) {
					// tracker browsing not possible
					return null;
				}
				List<Integer> trackerIds = PersistenceUtils.grabIds(trackers);
				if (trackerIds != null && trackerIds.isEmpty()) {
					// tracker browsing not possible
					return null;
				}


				Map<String, Object> parameters = new HashMap<String, Object>();
				parameters.put("userId", subject.getId());
				// The submitter field is taken out of the field list and becomes the
				// submittedByUser switch; e.g. fields [submitter, X] give submittedByUser true and
				// labelIds [X], while [submitter] alone gives no labelIds.
				if (fieldIds.remove(TrackerItemFieldHandler.SUBMITTED_BY_LABEL_ID)) {
					parameters.put("submittedByUser", Boolean.TRUE);
				}
				if (fieldIds.size() > 0) {
					parameters.put("labelIds", fieldIds);
					parameters.put("onlyDirectUserItems", onlyDirectUserItems);
				}
				// Restrictions only apply when a viewer looks at another user's items; looking at
				// one's own items is never restricted here.
				if (user != null && user.getId() != null && !user.getId().equals(subject.getId())) {
					restricted = PersistenceUtils.grabIds(restricted);
					if (restricted != null && restricted.size() > 0) {
						parameters.put("viewerId", user.getId());
						parameters.put("restricted", dataAccessSupport.getDatabaseProvider().getInClause("", restricted));
					}
				}
				if (projectIds != null) {
					parameters.put("projectIds", projectIds);
				}
				if (cmdb != null) {
					parameters.put("cmdb", cmdb);
				}

				if (criteria != null && criteria.hasCriteria()) {
					parameters.put("criteria", criteria.getCriteria());
				}
				// addFilters gets no criteria because the criteria were already put in above, and
				// ordering is set by the callers.
				addFilters(parameters, user, trackerIds, flags, timeFilter, null);
				return parameters;
			} else {
				getLogger().warn("At least one member field must be specified");
			}
		} else {
			getLogger().warn("No subject ID is given");
		}
		return null;
	}

	/**
	 * Composes "order by" SQL text for set search criterions.
	 *
	 * @param page
	 * @return <code>null</code> if no support
	 */
	protected String getOrderBy(PaginatedDtoList<?> page) {
		// Turns the page's comma-separated sort properties into SQL: a "sort" prefix is stripped
		// and the next letter lowercased, the property is translated to a label id and then to a
		// column, and all columns take the page's direction. E.g. "sortModifiedAt, priority"
		// descending gives the modifiedAt column DESC, then the priority column DESC. Properties
		// that do not translate are skipped, and null is returned if none do.
		StringBuilder orderBy = null;
		if (page != null && StringUtils.isNotBlank(page.getSortCriterion())) {
			StringTokenizer parser = new StringTokenizer(page.getSortCriterion(), ",");
			while (parser.hasMoreTokens()) {
				String sortProperty = StringUtils.trimToNull(parser.nextToken());
				if (sortProperty != null) {
					if (sortProperty.startsWith("sort")) {
						sortProperty = StringUtils.uncapitalize(sortProperty.substring("sort".length()));
					}
					Integer sortFieldId = trackerItemPropertyLabelIdTranslator.getLabelId(sortProperty);
					if (sortFieldId != null) {
						String column = TrackerItemRestrictions.getSqlOrderByName(sortFieldId.intValue());
						if (column != null) {
							if (orderBy == null) {
								orderBy = new StringBuilder(column.length() + 5);
							} else {
								orderBy.append(", ");
							}
							orderBy.append(column).append(page.getSortDirection() == SortOrderEnum.DESCENDING ? " DESC" : " ASC");
						}
					}
				}
			}
		}
		return orderBy != null ? orderBy.toString() : null;
	}

	@Override
	public List<TrackerItemDto> findByUser(UserDto user, Collection<?> fields, UserDto subject,
			boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb,
			Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter) {

		List<TrackerItemDto> result = Collections.emptyList();

		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags,
				criteria, timeFilter, null);

		if (parameters != null) {
			// The default order is priority, then modification time, both descending, built
			// through a throwaway page used only for getOrderBy.
			if (criteria == null || StringUtils.isBlank(criteria.getOrderBy())) {
				PaginatedDtoList<TrackerItemDto> page = new PaginatedDtoList<TrackerItemDto>(1, 1, null, 0);
				page.setSortCriterion("priority, modifiedAt");
				page.setSortDirection(SortOrderEnum.DESCENDING);
				parameters.put("orderBy", getOrderBy(page));
			}
			result = findTrackerItemDtos(user, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);
			result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
		}
		return result;

	}

	@Override
	public PaginatedDtoList<TrackerItemDto> findByUser(UserDto user, Collection<?> fields, UserDto subject,
			boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb,
			Set<TrackerItemDto.Flag> flags, Criteria criteria, int timeFilter, Collection<?> restricted, PaginatedDtoList<TrackerItemDto> page) {

		PaginatedDtoList<TrackerItemDto> result = null;

		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags,
				criteria, timeFilter, restricted);
		if (parameters == null) {
			result = new PaginatedDtoList<TrackerItemDto>(1, 0, Collections.<TrackerItemDto>emptyList(), 0);
		} else {
			addExclude(parameters, user);
			// The default sort, newest modification first, is written back into the caller's page.
			if (page.getSortCriterion() == null) {
				page.setSortCriterion("sortModifiedAt");
				page.setSortDirection(SortOrderEnum.DESCENDING);
			}
			result = findTrackerItemPage(user, COUNT_TRACKER_ITEMS, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, page);
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> findRecentUserItems(UserDto user, Collection<?> fields, UserDto subject,
			boolean onlyDirectUserItems, Collection<?> projects, Collection<?> trackers, Boolean cmdb,
			Set<TrackerItemDto.Flag> flags, Criteria criteria, int maxRows) {
		List<TrackerItemDto> result = Collections.emptyList();

		Map<String, Object> parameters = getUserQueryParams(user, fields, subject, onlyDirectUserItems, projects, trackers, cmdb, flags,
				criteria, 0, null);
		if (parameters != null) {
			// Fetches up to maxRows light rows from the first page, reloads them through findById
			// and keeps their order, dropping rows the reload did not return.
			result = findList("selectLatestModifiedTrackerItems", parameters, 0, maxRows);
			if (result != null && result.size() > 0) {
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

	@Override
	public List<TrackerItemDto> findSubscribedBy(UserDto user) {
		List<TrackerItemDto> result = Collections.emptyList();
		if (user != null && user.getId() != null) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("subscriber", user.getId());
			// Only open items the user subscribed to are returned, resolved and put into the
			// user's EntityCache.
			parameters.put("onlyOpen", Boolean.TRUE);
			result = findTrackerItemDtos(user, FIND_TRACKER_ITEMS, parameters, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES, false);
			result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, result);
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> getReferringIssues(UserDto user, Integer targetId,
			Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, Set<TrackerItemDto.Flag> flags,
			Criteria criteria, int timeFilter) {
		// Finds items that refer to targetId. refFieldsInTrackers maps a reference field id to
		// trackers, null meaning any field and empty meaning nothing to find; typeIds works the
		// same way. The per-field tracker entries are only passed when at least one entry has both
		// key and value.
		List<TrackerItemDto> result = Collections.emptyList();
		List<Integer> typeIds = PersistenceUtils.grabIds(types);
		if (targetId != null && (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0)
				&& (typeIds == null || typeIds.size() > 0)) {

			Map<String, Object> params = new HashMap<String, Object>();
			params.put("targetIds", Collections.singletonList(targetId));
			if (refFieldsInTrackers != null) {
				params.put("refFieldIds", new ArrayList<Integer>(refFieldsInTrackers.keySet()));
				for (Map.Entry<Integer, List<Integer>> refField : refFieldsInTrackers.entrySet()) {
					if (refField.getKey() != null && refField.getValue() != null) {
						params.put("refFieldsInTrackers", new ArrayList<Map.Entry<Integer, List<Integer>>>(refFieldsInTrackers.entrySet()));
						break;
					}
				}
			}
			params.put("typeIds", typeIds);
			addFilters(params, user, null, flags, timeFilter, criteria);

			if ((result = findList("findReferringIssues", params)) != null && result.size() > 0) {
				Set<Integer> trackerIdSet = new HashSet<Integer>();
				for (TrackerItemDto item : result) {
					if (item.getTracker() != null) {
						trackerIdSet.add(item.getTracker().getId());
					}
				}

				// This row handler turns the raw referrer rows of each item into the matching
				// fields of the item's tracker layout, so callers see through which fields the
				// item refers to the target; rows whose field is not in the layout are dropped.
				TrackerItemRowHandler rowHandler =
						new TrackerItemRowHandler(getSqlMapInstance(), user, true, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
							@Override
							public void postProcess(TrackerItemDto item) {
								List<? extends IdentifiableDto> referers = item.getReferers();
								item.setReferers(null); // referers are mapped to layout fields below

								super.postProcess(item);

								if (referers != null && referers.size() > 0) {
									List<TrackerLayoutLabelDto> refFields = new ArrayList<TrackerLayoutLabelDto>(
											referers.size());
									for (IdentifiableDto referer : referers) {
										if (referer instanceof IdentifiableFieldValueDto) {
											IdentifiableFieldValueDto refField = (IdentifiableFieldValueDto) referer;
											TrackerLayoutDto layout = getFieldHandler().getBasicLayout(
													item.getTracker().getId());
											TrackerLayoutLabelDto field = layout.getField(refField.getFieldId());
											if (field != null) {
												refFields.add(field);
											}
										}
									}
									item.setReferers(refFields);
								}
							}
						};
				try {
					// Load tracker DTOs for translation:
					rowHandler.getEntityCache().load(EntityCache.TRACKER_TYPE, trackerIdSet);

					// Peform row mapping:
					for (TrackerItemDto item : result) {
						rowHandler.handleRow(item);
					}
					result = rowHandler.getRows();
				} finally {
					rowHandler.close();
				}
			}
		}
		return result;
	}

	@Override
	public List<TrackerItemDto> getReferringIssues(UserDto user, TrackerItemDto item, TrackerItemReferenceFilterDto which) {
		// With a field id, the values of that field on the given item are filtered in memory by
		// flags, tracker types and deadlines, after checking the user may read the field. With
		// only a name, the referencing fields are looked up for the item's tracker and the
		// database search above does the work.
		List<TrackerItemDto> result = Collections.emptyList();

		if (item != null && item.getTracker() != null && which != null
				&& (which.getId() != null || (which.getName() != null && item.getId() != null))) {
			Integer refFieldId = which.getId();
			Set<Integer> typeIds = which.getTypeIds();

			TrackerItemFlagsOption flagsOption = which.getFlags() != null ? TrackerItemFlagsOption.FLAGS_BY_ID.get(which.getFlags())
					: null;

			int timeFilter = which.getFilter() != null ? which.getFilter().intValue() : 0;
			if (refFieldId != null) {
				TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(user);
				TrackerLayoutDto layout = resolver.getItemLayout(item);
				TrackerLayoutLabelDto field = layout.getField(refFieldId);
				if (field != null && (resolver.getUser() == null || resolver.hasAccess(item, layout, field, 1))) {
					Object value = field.getValue(item);
					if (value instanceof Collection<?>) {
						Collection<?> objects = (Collection<?>) value;
						if (objects.size() > 0) {
							int excludeBits = flagsOption != null && flagsOption.getExcludes() != null ? TrackerItemFlagHandler.encode_2(flagsOption.getExcludes()) : 0;
							int includeBits = flagsOption != null && flagsOption.getIncludes() != null ? TrackerItemFlagHandler.encode_2(flagsOption.getIncludes()) : 0;
							TrackerItemDeadlines deadlines = timeFilter > 0 ? new TrackerItemDeadlines(resolver.getUser(), null) : null;
							for (Object object : objects) {
								if (object instanceof TrackerItemDto) {
									TrackerItemDto check = (TrackerItemDto) object;

									// Excluded bits must all be clear; included bits must all be
									// set when isAll is true, otherwise at least one. E.g. with
									// include bits 0b0110, flags 0b0100 pass the any-of test but
									// fail the all-of test.
									if ((excludeBits == 0 || (check.getFlags() & excludeBits) == 0)
											&& (includeBits == 0
											|| (flagsOption.isAll() ? (check.getFlags() & includeBits) == includeBits
													: (check.getFlags() & includeBits) != 0))
											&& (typeIds == null
											|| typeIds.contains(check.getTracker().getType().getId()))
											&& (deadlines == null || deadlines.check(check, timeFilter))) {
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
			} else {
				// An unknown name gives null here, which the search treats as any reference field.
				Map<Integer, List<Integer>> refFieldsInTrackers =
						trackerLayoutDao.findReferencingFields(item.getTracker().getId()).get(which.getName());
				Criteria criteria = null;
				Set<TrackerItemDto.Flag> flags = null;
				if (flagsOption != null) {
					// Excluded flags become the flag filter, while included flags become a
					// criteria expression with the same all-of or any-of rule.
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

	@Override
	public List<TrackerItemRevisionDto> getReferringIssues(UserDto user, TrackerItemRevisionDto target,
			Map<Integer, List<Integer>> refFieldsInTrackers, Collection<?> types, TrackerItemFlagsOption flags,
			int timeFilter) {
		// Baseline form, for a target with a baseline: the references stored in that baseline are
		// loaded at the revisions the baseline records, then filtered in memory by the same flag
		// rule, written as removal conditions, by types, by reference fields and by deadlines
		// measured at the baseline's creation time.
		List<TrackerItemRevisionDto> result = Collections.emptyList();
		List<Integer> typeIds = PersistenceUtils.grabIds(types);
		if (target != null && target.getId() != null && target.getBaseline() != null
				&& (refFieldsInTrackers == null || refFieldsInTrackers.size() > 0)
				&& (typeIds == null || typeIds.size() > 0)) {

			Baseline baseline = target.getBaseline();
			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("tagId", baseline.getId());
			params.put("taskId", target.getId());
			if (refFieldsInTrackers != null) {
				params.put("fieldIds", new ArrayList<Integer>(refFieldsInTrackers.keySet()));
			} else {
				// Without a field map only the reference fields are searched.
				params.put("onlyRefFields", Boolean.TRUE);
			}
			List<IdentifiableFieldValueDto> references = findList("findBaselineReferences", params);
			if (references != null && references.size() > 0) {
				result = new ArrayList<TrackerItemRevisionDto>(references.size());
				for (IdentifiableFieldValueDto reference : references) {
					result.add(new TrackerItemRevisionDto(reference.getIntValue(),
							baseline.getItemRevision(reference.getIntValue()), baseline));
				}

				if ((result = findRevisions(user, result)) != null && result.size() > 0) {
					int excludeBits = flags != null && flags.getExcludes() != null ? TrackerItemFlagHandler.encode_2(flags.getExcludes()) : 0;
					int includeBits = flags != null && flags.getIncludes() != null ? TrackerItemFlagHandler.encode_2(flags.getIncludes()) : 0;
					TrackerItemDeadlines deadlines = timeFilter > 0 ? new TrackerItemDeadlines(user, baseline.getCreatedAt()) : null;
					for (Iterator<TrackerItemRevisionDto> it = result.iterator(); it.hasNext();) {
						TrackerItemRevisionDto rev = it.next();
						TrackerItemDto item;

						// Revisions with no DTO, tracker or tracker type after loading are dropped
						// along with the filtered ones.
						if (rev == null || (item = rev.getDto()) == null || item.getTracker() == null
								|| item.getTracker().getType() == null || (excludeBits != 0 && (item.getFlags() & excludeBits) != 0)
								|| (includeBits != 0
								&& (flags.isAll() ? (item.getFlags() & includeBits) != includeBits : (item.getFlags() & includeBits) == 0))
								|| (typeIds != null && !typeIds.contains(item.getTracker().getType().getId()))
								|| (refFieldsInTrackers != null
								&& !TrackerItemStatisticsDaoImpl.checkRefField(item, refFieldsInTrackers))
								|| (deadlines != null && !deadlines.check(item, timeFilter))) {
							it.remove();
						}
					}
				}
			}
		}
		return result;
	}


	@Override
	public List<TrackerItemRevisionDto> findTrackerItemBaselines(UserDto user, TrackerItemDto item) {
		// Lists the baselines that contain the item, each as a clone of the current item whose
		// version is the revision the baseline records and whose name, submitter, date and
		// description come from the baseline; custom field 25 gets the baseline comment, and
		// children and dependencies are cleared. Baselines the artifact DAO does not return for
		// the user are left out.
		List<TrackerItemRevisionDto> result = Collections.emptyList();
		if (item != null && item.getId() != null) {
			List<VersionReferenceDto> found = findListById("findTaskBaselines", item.getId());
			if (found != null && found.size() > 0) {
				Map<Integer, ArtifactDto> baselines = PersistenceUtils.createLookupMap(artifactDao.findById(user, found));
				if (baselines != null && baselines.size() > 0) {
					result = new ArrayList<TrackerItemRevisionDto>(baselines.size());
					for (VersionReferenceDto check : found) {
						ArtifactDto baseline = baselines.get(check.getId());
						if (baseline != null) {
							TrackerItemDto dto = item.clone();
							dto.setVersion(check.getVersion());
							dto.setName(baseline.getPath());
							dto.setSubmitter(baseline.getOwner());
							dto.setSubmittedAt(baseline.getCreatedAt());
							dto.setDescription(baseline.getDescription());
							dto.setDescriptionFormat(baseline.getDescriptionFormat());
							dto.setCustomField(25, baseline.getComment());
							dto.setChildren(null);
							dto.setDependency(null);
							result.add(new TrackerItemRevisionDto(dto, baseline.getId(), null));
						}
					}
				}
			}
		}
		return result;
	}

	@Override
	public List<ArtifactDto> findBaselinesContainingItemRevision(UserDto user, VersionReferenceDto<? extends TrackerItemDto> revision) {
		 // Needs an item id and a version; returns the baselines that record exactly that
		 // revision, sorted by ArtifactDaoImpl.sortDescendingByDate.
		 List<ArtifactDto> result = Collections.emptyList();
		 if (revision != null && revision.getId() != null && revision.getVersion() != null) {
			 Map<String, Object> params = new HashMap<String, Object>(4);
			 params.put("taskId", revision.getId());
			 params.put("revision", revision.getVersion());
			 result = ArtifactDaoImpl.sortDescendingByDate(artifactDao.findById(user, findList("findTaskRevisionTags", params)));
		 }
		 return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected Logger getLogger() {
		return logger;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TrackerItemHistoryEventListDto> getItemHistoryEventsList(Collection<?> trackerItems) {
		List<Integer> trackerItemsIDs = PersistenceUtils.grabIds(trackerItems);
		// Null or empty input returns an empty list without a query.
		if (trackerItemsIDs != null && !trackerItemsIDs.isEmpty()) {
			final HashMap<String, Object> parameters = new HashMap<String, Object>(2);
			parameters.put("taskIdInClause", dataAccessSupport.getDatabaseProvider().getInClause("", trackerItemsIDs));
			return super.findList("getItemHistoryEventList", parameters);
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<TrackerItemHistoryEventDto> getRecentItemHistoryEventsList(Collection<?> trackerItems) {
		// Takes the first event of each item's event list and sorts these newest submission first;
		// every list needs at least one event and every event a submission date for this to run.
		List<TrackerItemHistoryEventDto> result = Collections.emptyList();
		List<TrackerItemHistoryEventListDto> fullList = getItemHistoryEventsList(trackerItems);
		if (!fullList.isEmpty()) {
			result = new ArrayList<TrackerItemHistoryEventDto>(fullList.size());
			for (TrackerItemHistoryEventListDto item : fullList) {
				result.add(item.getEventList().get(0));
			}

			// sort the result according to the submitted field of the eventList's first element
			Collections.sort(result, new Comparator<TrackerItemHistoryEventDto>() {
				@Override
				public int compare(TrackerItemHistoryEventDto obj1, TrackerItemHistoryEventDto obj2) {
					Date date1 = obj1.getSubmittedAt();
					Date date2 = obj2.getSubmittedAt();
					return date2.compareTo(date1);
				}
			});
		}
		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<Integer> getAllTaskIdsInProject(ProjectDto project) {
		List<Integer> found = Collections.emptyList();
		if (project != null && project.getId() != null) {
			found = findListById("findAllTaskIdsInProject", project.getId());
		}
		return found;
	}

	@Override
	public Integer verifyTaskId(Integer taskId) {
		if (taskId != null) {
			// Returns whatever verifyTaskId selects for the id; a null id gives null without a
			// query.
			return (Integer) findObject("verifyTaskId", taskId);
		}
		return null;
	}

	@Override
	/* inheritDoc */
	@SuppressWarnings("rawtypes")
	public List<List<Integer>> findTrackerParentTaskHierarchy(Integer trackerId) {
		// Splits the tracker's tasks into levels, reading the task id from id and its parent id
		// from fieldId. Level 0 takes tasks with no parent; each following level takes tasks whose
		// parent is in the previous level. E.g. rows (1, none), (2, 1), (3, 2), (4, 9) give [[1],
		// [2], [3]].
		List<List<Integer>> result = Collections.emptyList();
		if (trackerId != null) {
			List<IdentifiableFieldValueDto> tasks = findListById("findParentTaskHierarchy", trackerId);
			if (tasks != null && !tasks.isEmpty()) {
				List<Integer> children = null;
				result = new ArrayList<List<Integer>>();
				List<Integer> parents = null;
				while (!tasks.isEmpty()) {
					result.add(children = new ArrayList(tasks.size()));
					for (Iterator<IdentifiableFieldValueDto> it = tasks.iterator(); it.hasNext();) {
						IdentifiableFieldValueDto task = it.next();
						if ((parents == null && task.getFieldId() == null)
								|| (parents != null && parents.contains(task.getFieldId()))) {
							children.add(task.getId());
							it.remove();
						}
					}
					// Tasks whose parent is not reachable from the levels above are left out.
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
	 * dependency injection
	 */
	public void setMaxCachedQueryRows(int maxCachedQueryRows) {
		// Query results with more rows than this are not put into the query cache; left at 0, only
		// empty results are cached.
		this.maxCachedQueryRows = maxCachedQueryRows;
	}

	/**
	 * dependency injection
	 */
	public void setTrackerDao(TrackerDao trackerDao) {
		this.trackerDao = trackerDao;
	}

	/**
	 * dependency injection
	 */
	public void setTrackerLayoutDao(TrackerLayoutDao trackerLayoutDao) {
		this.trackerLayoutDao = trackerLayoutDao;
	}

	/**
	 * dependency injection
	 */
	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	protected List<TrackerItemDto> findTrackerItemDtos(UserDto user, String query,
			Map<String, Object> parameters, boolean resolveParent,
			List<Integer> resolveRefs, boolean cached) {
		// Runs the named query through a row handler and, when cached is true and a cache model
		// exists, caches the processed list. The key covers statement, parameters, max rows, user
		// id, the parent, children and dependency switches and the resolved choices, so a result
		// is only reused for the same query seen the same way. The handler is closed in finally.
		List<TrackerItemDto> result = Collections.emptyList();
		TrackerItemRowHandler rowHandler = new TrackerItemRowHandler(getSqlMapInstance(), user, resolveParent, resolveRefs);
		try {
			CacheModel cacheModel = cached ? getCacheModel() : null;
			if (cacheModel != null) {
				CacheKey cacheKey = new CacheKey();
				cacheKey.update(query);
				cacheKey.update(parameters != null ? parameters : Collections.EMPTY_MAP);
				cacheKey.update(rowHandler.getMaxRows());
				// A user-less handler puts cacheNull into the key where a user id would go.
				cacheKey.update(rowHandler.getUser() != null ? rowHandler.getUser().getId() : TrackerItemDaoImpl.cacheNull);
				cacheKey.update(rowHandler.isResolvingParent());
				cacheKey.update(rowHandler.isResolvingChildren());
				cacheKey.update(rowHandler.isResolvingDependencies());
				if (rowHandler.getResolveChoices() != null) {
					cacheKey.update(rowHandler.getResolveChoices());
				}

				if ((result = (List<TrackerItemDto>) cacheModel.getObject(cacheKey)) == null) {
					findWithRowHandler(query, parameters, rowHandler);
					result = rowHandler.getRows();

					// Lists longer than maxCachedQueryRows are returned but not cached, so large
					// results are queried again next time.
					if (result.size() <= maxCachedQueryRows) {
						cacheModel.putObject(cacheKey, result);
					}
				}
			} else {
				findWithRowHandler(query, parameters, rowHandler);
				result = rowHandler.getRows();
			}
		} finally {
			rowHandler.close();
		}
		return result;
	}

	protected void findWithRowHandler(String sqlId, Map<String, Object> parameters,
			TrackerItemRowHandler rowHandler) {
		// The whole list is loaded first and then handed to the handler row by row.
		List<TrackerItemDto> found = findList(sqlId, parameters);
		if (found != null && found.size() > 0) {
			for (TrackerItemDto item : found) {
				rowHandler.handleRow(item);
			}
		}
	}

	protected PaginatedDtoList<TrackerItemDto> findTrackerItemPage(UserDto user, String count,
			String query, Map<String, Object> parameters, boolean resolveParent, List<Integer> resolveRefs, PaginatedDtoList<?> page) {

		// Counts first and loads rows only for a positive count. The page number here is one-based
		// and is passed to findList as a zero-based index, e.g. page 1 becomes index 0. Without a
		// usable sort, order falls back to column 0 of TrackerItemRestrictions descending,
		// recorded on the page as "id" descending. The result echoes the page's number, size and
		// sort even when empty.
		List<TrackerItemDto> items = Collections.emptyList();
		Integer total = (Integer) findObject(count, parameters);
		if (total != null && total.intValue() > 0) {
			String orderBy = getOrderBy(page);
			if (orderBy == null) {
				orderBy = TrackerItemRestrictions.getSqlOrderByName(0) + " DESC";
				page.setSortCriterion("id");
				page.setSortDirection(SortOrderEnum.DESCENDING);
			}

			// orderBy is written into the caller's parameter map, replacing any earlier value.
			parameters.put("orderBy", orderBy);
			if ((items = findList(query, parameters, page.getPageNumber() - 1, page.getObjectsPerPage())) != null
					&& !items.isEmpty()) {
				TrackerItemRowHandler rowHandler =
						new TrackerItemRowHandler(getSqlMapInstance(), user, resolveParent, resolveRefs);
				try {
					for (TrackerItemDto item : items) {
						rowHandler.handleRow(item);
					}
					items = rowHandler.getRows();
				} finally {
					rowHandler.close();
				}

				// Only full findTrackerItems rows with parents and all references resolved go into
				// the EntityCache.
				if (FIND_TRACKER_ITEMS.equals(query) && resolveParent && resolveRefs == TrackerItemRowHandler.RESOLVE_ALL_REFERENCES) {
					items = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_TYPE, items);
				}
			}
		}

		PaginatedDtoList<TrackerItemDto> result =
				new PaginatedDtoList<TrackerItemDto>(page.getPageNumber(), page.getObjectsPerPage(), items,
						total != null ? total.intValue() : 0);

		result.setSortCriterion(page.getSortCriterion());
		result.setSortDirection(page.getSortDirection());

		return result;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerItemDto> items) {
		// Skipped for caches without a user, which then get no permission preparation.
		if (cache != null && cache.getUser() != null && items != null && items.size() > 0) {
			TrackerItemFieldHandler.getInstance(cache).preparePermissionCheck(cache, items);
		}
	}

	/**
	 * {@inheritDoc}
	 * @see TrackerItemFieldHandler#checkPermissions(EntityCache, TrackerItemDto)
	 */
	@Override
	public TrackerItemDto checkPermissions(EntityCache cache, TrackerItemDto item) {
		if (cache != null && item != null) {
			item = TrackerItemFieldHandler.getInstance(cache).checkPermissions(cache, item);
		}
		// After field-level filtering, deleted items are hidden from caches with a user unless the
		// cache has IgnoreDeletedFlag for this entity type; with no cache or a user-less cache
		// they stay visible.
		return item != null && (cache == null || cache.getUser() == null || !item.isDeleted()
				|| cache.hasOption(getEntityTypeId(), EntityCache.Option.IgnoreDeletedFlag)) ? item : null;
	}

	@Override
	protected void prepareRevisionCheck(EntityCache cache, Collection<TrackerItemRevisionDto> revisions) {
		if (cache != null && cache.getUser() != null && revisions != null && revisions.size() > 0) {
			TrackerItemFieldHandler.getInstance(cache).prepareRevisionCheck(cache, revisions);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void checkAccessibility(EntityCache cache, TrackerItemRevisionDto revision) {
		// A baseline revision is checked against the baseline artifact: the baseline must be
		// readable and the item readable by the user, and the DTO is then replaced by a baseline
		// entry, otherwise set to null. Revisions without a baseline go to the base check.
		TrackerItemDto item = revision.getDto();
		Baseline baseline = revision.getBaseline();
		if (item != null && baseline != null) {

			// The version read here is written back after setDto, so the revision keeps its
			// baseline revision number.
			Integer version = revision.getVersion();
			ArtifactDto tag = cache.getArtifact(baseline.getId());
			TrackerItemFieldHandler handler = TrackerItemFieldHandler.getInstance(cache);
			if (tag != null && tag.isReadable() && handler.isReadable(cache.getUser(), item)) {
				item = handler.createBaselineEntry(cache, baseline, item);
			} else {
				item = null;
			}

			revision.setDto(item);
			revision.setVersion(version);
		} else {
			super.checkAccessibility(cache, revision);
		}
	}

	/**
	 * Instances of subclasses are cloned instead
	 */
	@Override
	protected TrackerItemDto createIbatisCacheEntry(TrackerItemDto object) {
		// An exact class match is needed, so any subclass takes the clone path.
		if (TrackerItemDto.class.equals(object.getClass())) {
			return super.createIbatisCacheEntry(object);
		} else {
			return object.clone();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public TrackerItemDto createCacheEntry(EntityCache cache, TrackerItemDto item) {
		// Only caches with a user get a field-handler-built entry; otherwise the item is returned
		// as given.
		if (cache != null && cache.getUser() != null && item != null) {
			item = TrackerItemFieldHandler.getInstance(cache).createCacheEntry(cache, item);
		}
		return item;
	}

	/**
	 * dependency injection
	 */
	public void setTrackerItemPropertyLabelIdTranslator(TrackerItemPropertyLabelIdTranslator trackerItemPropertyLabelIdTranslator) {
		this.trackerItemPropertyLabelIdTranslator = trackerItemPropertyLabelIdTranslator;
	}

	/**
	 * @param entityReferenceManager the entityReferenceManager to set
	 */
	public void setEntityReferenceManager(EntityReferenceManager entityReferenceManager) {
		this.entityReferenceManager = entityReferenceManager;
	}

	@Override
	/* inheritDoc */
	public Map<Integer, ReferenceDto<?>> getChoiceValueToReferenceMapping(Map<Object, TrackerChoiceOptionDto> choiceValues, Collection<? extends ReferenceFilterDto> filters) {
		// Matches choice options to referable objects by name: the reference filters are evaluated
		// page by page, 512 per page, and a result whose lowercased short description is a key of
		// choiceValues maps that option's id to a reference. Null is returned when either input is
		// empty. The loop ends when the pages cover the full list size, e.g. 1000 results need
		// pages 1 and 2.
		Map<Integer, ReferenceDto<?>> valueMap = null;

		if (choiceValues != null && choiceValues.size() > 0 && filters != null && filters.size() > 0) {
			int pageNo = 0;
			valueMap = new HashMap<Integer, ReferenceDto<?>>(choiceValues.size() / 2);

			PaginatedDtoList<? extends ReferableDto> page;
			do {
				page = entityReferenceManager.evaluate(null, filters, new PaginatedDtoList(++pageNo, TrackerItemDaoImpl.PAGE_SIZE, Collections.emptyList(), 0));
				if (page != null && page.getList() != null) {
					TrackerChoiceOptionDto choiceValue;
					String name;
					for (ReferableDto refValue : page.getList()) {
						// choiceValues must be keyed by lowercase names for a match; a mixed-case
						// key never matches.
						if (refValue instanceof IdentifiableDto && StringUtils.isNotBlank(name = refValue.getShortDescription())
								&& (choiceValue = choiceValues.get(name.toLowerCase())) != null) {
							valueMap.put(choiceValue.getId(), new ReferenceDto<ReferableDto>(refValue));
						}
					}
				}
			} while (page != null && page.getFullListSize() > pageNo * TrackerItemDaoImpl.PAGE_SIZE);
		}

		return valueMap;
	}

	@Override
	/* inheritDoc */
	@SuppressWarnings("unchecked")
	public Map<ReferenceDto<?>, Integer> getReferenceToChoiceValueMapping(TrackerLayoutLabelDto field) {
		// The reverse mapping: distinct references stored for the field in its tracker are
		// resolved and matched by lowercase short description to the field's choice options. A
		// name with no option gets a new option one above the highest integer key, saved through
		// setChoiceOptions; e.g. integer keys up to 7 and unmatched names "a" and "b" create
		// options 8 and 9. Returns null if the field does not allow reference configuration or
		// nothing is stored.
		Map<ReferenceDto<?>, Integer> valueMap = null;

		if (field != null && field.isReferenceFieldConfigurationAllowed() && field.getTracker() != null
				&& field.getTracker().getId() != null) {
			Map<String, Object> param = new HashMap<String, Object>(4);
			param.put("trackerId", field.getTracker().getId());
			param.put("labelId", field.getId());

			List<ReferenceDto<?>> refValues = findList("findDistinctTrackerItemFieldReferences", param);
			if (refValues != null && !refValues.isEmpty()) {
				List<TrackerChoiceOptionDto> missingChoices = new ArrayList<TrackerChoiceOptionDto>();

				Map<Object, TrackerChoiceOptionDto> choiceValues =
						trackerLayoutDao.getTrackerChoiceOptions(field.getTracker()).get(field.getId());

				int maxId = 0;

				if (choiceValues != null && !choiceValues.isEmpty()) {
					// The options are copied so names added below do not change the layout DAO's
					// map.
					choiceValues = new HashMap<Object, TrackerChoiceOptionDto>(choiceValues);
					for (Object key : choiceValues.keySet()) {
						if (key instanceof Integer) {
							maxId = Math.max(maxId, ((Integer) key).intValue());
						}
					}
				} else {
					choiceValues = new HashMap<Object, TrackerChoiceOptionDto>();
				}

				// Resolve the referenced objects to get their descriptions
				EntityCache.getInstance(null).resolve(refValues, false);

				valueMap = new HashMap<ReferenceDto<?>, Integer>(refValues.size());
				TrackerChoiceOptionDto choiceValue;

				String name;
				for (ReferenceDto<?> refValue : refValues) {
					if (StringUtils.isNotBlank(name = refValue.getShortDescription())) {
						// Try to lookup entry for lower-case name for match
						name = name.toLowerCase();
						// A name that matches no option gets a new one, which also serves later
						// references with the same name.
						if ((choiceValue = choiceValues.get(name)) == null) {
							choiceValue =
									new TrackerChoiceOptionDto(field.getTracker(), field.getId(), Integer.valueOf(++maxId),
											name, Integer.valueOf(maxId));
							missingChoices.add(choiceValue);
							choiceValues.put(name, choiceValue);
						}
						valueMap.put(refValue, choiceValue.getId());
					}
				}
				trackerLayoutDao.setChoiceOptions(missingChoices);
			}
		}

		return valueMap;
	}

	@Override
	/* inheritDoc */
	public void updateTrackerItemsAfterTrackerLayoutChange(
			UserDto user, TrackerDto tracker, GroupHierarchy.Node node, TrackerLayoutDto oldLayout,
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) throws SQLException {

		// All three helpers are built from the old layout before anything is written. With a
		// hierarchy node, obsolete field overrides are removed first, then values are remapped,
		// flags updated and the purger run over the subtree; without a node the same work runs for
		// the one tracker in the order mapper, purger, flags. All session tracker items are
		// evicted afterwards.
		if (tracker != null && tracker.getId() != null && oldLayout != null) {
			FieldValueMapper mapper = new FieldValueMapper(user, tracker, oldLayout, oldChoices);
			FieldValuePurger purger = new FieldValuePurger(tracker, oldLayout);
			TrackerItemFlagUpdater updater = new TrackerItemFlagUpdater(tracker, null, oldChoices);
			if (node != null) {
				if (oldLayout != null) {
					node.traverseDown(new OverridesCleaner(tracker.getId(), oldLayout), false);
				}
				mapper.execute(node);
				updater.execute(node);
				node.traverseDown(purger, true);
			} else {
				mapper.execute(tracker.getId());
				purger.execute(tracker.getId());
				updater.execute(tracker.getId());
			}
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
			}
		}
	}

	@Override
	/* inheritDoc */
	public void updateTrackerItemsAfterChoiceOptionChange(
			UserDto user, TrackerDto tracker, GroupHierarchy.Node node, Set<Integer> fields,
			Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldValues) throws SQLException {

		// Only flag-carrying choice fields among the given ones are compared; all session tracker
		// items are evicted afterwards.
		if (tracker != null && tracker.getId() != null && fields != null && fields.size() > 0) {
			TrackerItemFlagUpdater updater = new TrackerItemFlagUpdater(tracker, fields, oldValues);
			if (node != null) {
				updater.execute(node);
			} else {
				updater.execute(tracker.getId());
			}
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.removeAll(EntityCache.TRACKER_ITEM_TYPE);
			}
		}
	}

	/**
	 * Visitor that removes layout field entries, in each visited tracker, for fields dropped from
	 * the layout and for fields that were linked before and are no longer linked. The obsolete
	 * list is computed once against the layout of the tracker given to the constructor.
	 */
	public class OverridesCleaner implements GroupHierarchy.Visitor {

		/**
		 * One shared tracker stub; every obsolete field entry points to it, so setting its id
		 * retargets the whole batch.
		 */
		private TrackerDto tracker = new TrackerDto();
		private List<TrackerLayoutLabelDto> obsoleteFields = new ArrayList<TrackerLayoutLabelDto>();
		/**
		 * @param trackerId  whose current layout is compared with the old one
		 * @param oldLayout  the layout before the change
		 */
		public OverridesCleaner(Integer trackerId, TrackerLayoutDto oldLayout) {
			TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(trackerId);
			for (TrackerLayoutLabelDto oldField : oldLayout.getFields()) {
				TrackerLayoutLabelDto newField = layout.getField(oldField.getId());
				if (newField == null || (oldField instanceof LinkedLayoutLabelDto && !(newField instanceof LinkedLayoutLabelDto))) {
					TrackerLayoutLabelDto obsolete = new TrackerLayoutLabelDto();
					obsolete.setTracker(tracker);
					obsolete.setId(oldField.getId());
					obsoleteFields.add(obsolete);
				}
			}
		}

		/* inheritDoc */
		public int execute(Integer trackerId) {
			// Returns 1 when nothing is obsolete and 0 after the batch ran.
			if (obsoleteFields.isEmpty()) {
				return 1;
			}
			// The id must be set before the batch so every removed row names the visited tracker.
			tracker.setId(trackerId);
			batch(3, "removeTrackerLayoutField", obsoleteFields);
			return 0;
		}

		/* inheritDoc */
		public int visit(GroupHierarchy.Node node) {
			return execute(node.getObjectId());
		}
	}

	/**
	 * Visitor mapping the tracker item field values after a tracker layout change.
	 */
	public class FieldValueMapper implements GroupHierarchy.Visitor {

		private UserDto user;
		private TrackerLayoutDto oldLayout;
		private List<Integer> fieldIds;
		private List<Integer> removeIds;
		/**
		 * Pairs of old and new field ids for renumbered fields; fieldIds holds the same old ids
		 * for the IN condition.
		 */
		private List<Map.Entry<Integer, Integer>> fieldMapping;
		private Map<Integer, Map<Integer, Integer>> valueMapping;
		/**
		 * Static choice fields that became dynamic reference fields, old field to new field.
		 */
		private Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> refMapping;
		private Map<Integer, Map<Integer, ReferenceDto<?>>> refValueMap;
		private Map<Integer, Map<Object, TrackerChoiceOptionDto>> choiceValueMap;
		/**
		 * New ids of dynamic fields that became static choice fields.
		 */
		private List<Integer> staticMapping;
		/**
		 * Holds the most recent SQL failure during traversal, since visit cannot throw;
		 * execute(Node) rethrows it.
		 */
		private SQLException failure;

		/**
		 * Constructs a {@link TrackerItemDaoImpl#updateTrackerItemsAfterTrackerLayoutChange(UserDto, TrackerDto, GroupHierarchy.Node,
		 * TrackerLayoutDto, Map)} call-back wrapper to modify tracker item values according to updated tracker layout.
		 *
		 * @param user        who made the updates and thus responsible
		 * @param tracker     to operate on
		 * @param oldLayout   to recompile tracker item mapping
		 * @param oldChoices  choice option map before change
		 */
		public FieldValueMapper(UserDto user, TrackerDto tracker, TrackerLayoutDto oldLayout,
				Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldChoices) {
			// Derives the work from the old-to-new field map: fields with no new counterpart are
			// queued for value deletion, renumbered fields for id remapping, static-to-dynamic
			// fields for choice-to-reference conversion and dynamic-to-static fields for the
			// reverse; valueMapping holds the choice value renumbering per field.
			this.user = user;
			this.oldLayout = oldLayout;
			this.choiceValueMap = oldChoices;

			Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMap = trackerLayoutDao.getFieldMapping(tracker.getId(), oldLayout);
			if (fieldMap != null && fieldMap.size() > 0) {

				Map<Integer, Integer> fieldIdMap = new HashMap<Integer, Integer>(fieldMap.size());
				for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fldMapping : fieldMap.entrySet()) {
					TrackerLayoutLabelDto oldField = fldMapping.getKey();
					TrackerLayoutLabelDto newField = fldMapping.getValue();
					if (oldField == null || oldField.getId() == null) {
						continue;
					}
					if (newField == null || newField.getId() == null) {
						if (removeIds == null) {
							removeIds = new ArrayList<Integer>();
						}
						removeIds.add(oldField.getId());
					} else {
						if (!oldField.getId().equals(newField.getId())) {
							fieldIdMap.put(oldField.getId(), newField.getId());
						}
						if (oldField.isChoiceField() && !oldField.isDynamicChoice() && newField.isDynamicChoice()) {
							if (choiceValueMap == null) {
								// Old choice options are loaded when the caller passed none and a
								// conversion needs them.
								choiceValueMap = trackerLayoutDao.getTrackerChoiceOptions(tracker);
							}
							if (refMapping == null) {
								refMapping = new HashMap<TrackerLayoutLabelDto, TrackerLayoutLabelDto>();
							}
							refMapping.put(oldField, newField);
						} else if (oldField.isDynamicChoice() && newField.isChoiceField() && !newField.isDynamicChoice()) {
							if (staticMapping == null) {
								staticMapping = new ArrayList<Integer>();
							}
							staticMapping.add(newField.getId());
						}
					}
				}
				if (fieldIdMap.size() > 0) {
					fieldIds = new ArrayList<Integer>(fieldIdMap.keySet());
					fieldMapping = new ArrayList<Map.Entry<Integer, Integer>>(fieldIdMap.entrySet());
				}

				valueMapping = trackerLayoutDao.getChoiceValueMapping(tracker, fieldMap, oldChoices);
			}
		}

		/**
		 * Gets the value mapping for the specific tracker item field as {@link ReferenceDto} values.
		 *
		 * @param fieldId   to look for
		 * @param filters   delimiting the allowed map target
		 * @return given field ({@link TrackerLayoutLabelDto#getId()}')  map target values as {@link ReferenceDto} objects
		 */
		public Map<Integer, ReferenceDto<?>> getValueMapping(Integer fieldId, Collection<? extends ReferenceFilterDto> filters) {
			// Results are kept per old field id in refValueMap; a null result is not stored and is
			// worked out again next time.
			Map<Integer, ReferenceDto<?>> valueMap = null;
			if (fieldId != null && choiceValueMap != null
					&& (refValueMap == null || (valueMap = refValueMap.get(fieldId)) == null)
					&& (valueMap = getChoiceValueToReferenceMapping(choiceValueMap.get(fieldId), filters)) != null) {
				if (refValueMap == null) {
					refValueMap = new HashMap<Integer, Map<Integer, ReferenceDto<?>>>();
				}
				refValueMap.put(fieldId, valueMap);
			}
			return valueMap;
		}

		/**
		 * Completion call-back to execute auxiliary manipulations on traker level.
		 *
		 * @param trackerId to figure out affected items for
		 * @throws SQLException in case of JDBC failure
		 */
		public void execute(Integer trackerId) throws SQLException {
			// Per tracker: deletes values of removed fields, renumbers field ids in values,
			// history and dynamic-choice references, renumbers choice values (status values
			// through their own statement), converts choice values to references and back, and
			// deletes the converted source data. The guard looks only at fieldIds, removeIds and
			// valueMapping.
			if (trackerId != null && (fieldIds != null || removeIds != null || valueMapping != null)) {

				final SqlMapClient sqlMap = getSqlMapInstance();
				TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(trackerId);
				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("trackerId", trackerId);
				// Changes are attributed to the given user, or to id 1 when there is none.
				params.put("submittedBy", user != null && user.getId() != null ? user.getId() : Integer.valueOf(1));
				params.put("submittedAt", new Date());

				if (removeIds != null) {
					List<Integer> checkIds = removeIds;
					// For a tracker other than the one the old layout belongs to, the removal list
					// is checked against that tracker's own field mapping, and fields it still
					// maps are kept.
					if (!trackerId.equals(oldLayout.getTracker().getId())) {
						Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMap =
								trackerLayoutDao.getFieldMapping(trackerId, oldLayout);
						checkIds = new ArrayList<Integer>(removeIds);
						for (Iterator<Integer> checkId = checkIds.iterator(); checkId.hasNext();) {
							if (fieldMap.get(oldLayout.getField(checkId.next())) != null) {
								checkId.remove();
							}
						}
					}
					if (!checkIds.isEmpty()) {
						params.put("fieldIds", checkIds);
						sqlMap.delete("deleteUndefinedTrackerItemFieldValues", params);
					}
				}
				if (fieldIds != null) {
					params.put("fieldIds", fieldIds);
					params.put("fieldMapping", fieldMapping);
					sqlMap.update("mapChoiceValueFields", params);
					sqlMap.update("mapChoiceHistoryFields", params);
					sqlMap.update("mapDynChoiceRefFields", params);
					// Removed again because the same map is reused by the statements that follow.
					params.remove("fieldIds");
					params.remove("fieldMapping");
				}
				if (valueMapping != null) {
					Integer fieldId;
					Map<Integer, Integer> valueMap;
					for (Map.Entry<Integer, Map<Integer, Integer>> fieldValueMapping : valueMapping.entrySet()) {
						fieldId = fieldValueMapping.getKey();
						valueMap = fieldValueMapping.getValue();
						if (valueMap != null && valueMap.size() > 0) {
							params.put("labelId", fieldId);
							params.put("valueIds", new ArrayList<Integer>(valueMap.keySet()));
							params.put("valueMapping", new ArrayList<Map.Entry<Integer, Integer>>(valueMap.entrySet()));

							sqlMap.update(TrackerItemFieldHandler.STATUS_LABEL_ID.equals(fieldId) ? "mapTaskStatusValues"
									: "mapFieldChoiceValues", params);
						}
					}
				}
				if (refMapping != null) {
					List<Integer> obsoleteChoiceValues = new ArrayList<Integer>(refMapping.size());
					Map<Integer, ReferenceDto<?>> valueMap;
					TrackerLayoutLabelDto newField;
					for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fldMapping : refMapping.entrySet()) {
						newField = layout.getField(fldMapping.getValue().getId());
						// Converts only when the tracker's current field holds the very same
						// reference filter collection, compared by identity, as the mapping
						// target; other fields are skipped altogether.
						if (newField == null
								|| newField.getReferenceFilters() != fldMapping.getValue().getReferenceFilters()) {
							continue;
						}

						// Set reference values on fields
						valueMap = getValueMapping(fldMapping.getKey().getId(), fldMapping.getValue().getReferenceFilters());
						if (valueMap != null && valueMap.size() > 0) {
							params.put("labelId", newField.getId());
							// The reference type is taken from the first filter of the field.
							params.put("refTypeId", newField.getReferenceFilters().iterator().next().getTypeId());
							params.put("valueIds", new ArrayList<Integer>(valueMap.keySet()));
							params.put("valueMapping", new ArrayList<Map.Entry<Integer, ReferenceDto<?>>>(valueMap.entrySet()));

							sqlMap.insert("mapChoiceValuesToReferences", params);
						}
						// The field's old choice values are deleted once it was handled, even if
						// no value could be mapped.
						obsoleteChoiceValues.add(newField.getId());
					}
					deleteFieldValues(trackerId, obsoleteChoiceValues);
				}
				if (staticMapping != null) {
					List<Integer> obsoleteRefs = new ArrayList<Integer>(staticMapping.size());
					for (Integer fieldId : staticMapping) {
						TrackerLayoutLabelDto newField = layout.getField(fieldId);
						// Fields that are missing or still dynamic in this tracker's layout are
						// skipped and keep their references.
						if (newField == null || newField.isDynamicChoice()) {
							continue;
						}

						// Set choice values on fields
						Map<ReferenceDto<?>, Integer> valueMap = getReferenceToChoiceValueMapping(newField);
						if (valueMap != null && !valueMap.isEmpty()) {
							params.put("labelId", fieldId);
							params.put("valueMapping", new ArrayList<Map.Entry<ReferenceDto<?>, Integer>>(valueMap.entrySet()));

							sqlMap.insert("mapReferencesToChoiceValues", params);
						}
						obsoleteRefs.add(fieldId);
					}
					deleteFieldReferences(trackerId, obsoleteRefs);
				}
			}
		}

		/**
		 * Runs the field mapping visit on the whole subtree conveyed.
		 *
		 * @param tracker  hierarchy root to start traversal from
		 * @throws SQLException in case of storage problems
		 * @see #visit(GroupHierarchy.Node)
		 */
		public void execute(GroupHierarchy.Node tracker) throws SQLException {
			// Traverses only when there is renumbering or value mapping to do, the same test visit
			// applies; a failure recorded during the walk is rethrown afterwards.
			if (tracker != null && (fieldIds != null || valueMapping != null)) {
				tracker.traverseDown(this, true);
				if (failure != null) {
					throw failure;
				}
			}
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see #execute(Integer)
		 */
		@Override
		public int visit(GroupHierarchy.Node node) {
			// Returns 1 when there is nothing to do or the run failed, 0 after a successful run.
			if (node == null || (fieldIds == null && valueMapping == null)) {
				return 1;
			} else {
				try {
					execute(node.getObjectId());
					return 0;
				} catch (SQLException ex) {
					failure = ex;
					return 1;
				}
			}
		}
	}

	/**
	 * Completion visitor comparing {@link TrackerLayoutDto}s to clear the values of unmapped tracker item fields.
	 */
	public class FieldValuePurger implements GroupHierarchy.Visitor {

		/**
		 * Fixed item columns to clear, as field id plus column name without its table prefix; the
		 * two lists below hold field ids whose stored values or stored references are to be
		 * deleted.
		 */
		private List<NamedDto> columnsToClear = new ArrayList<NamedDto>(4);
		private List<Integer> valuesToClear = new ArrayList<Integer>();
		private List<Integer> refsToClear = new ArrayList<Integer>();

		/**
		 * Constructs a {@link TrackerItemDaoImpl#updateTrackerItemsAfterTrackerLayoutChange(UserDto, TrackerDto, GroupHierarchy.Node,
		 * TrackerLayoutDto, Map)} call-back wrapper according to the difference between two {@link TrackerLayoutDto}
		 * envelopes.
		 *
		 * @param tracker   whose current layout is compared with the old one
		 * @param oldLayout the layout before the change
		 */
		public FieldValuePurger(TrackerDto tracker, TrackerLayoutDto oldLayout) {
			// Compares the old layout with the current one: removed fields are sorted by id into
			// columns, references or values to clear, and fields that stay but switch between
			// static and dynamic choice lose their old kind of storage. Removing field 5 also
			// clears column 29 and field 5's references.
			if (tracker != null && oldLayout != null) {
				TrackerLayoutDto newLayout = trackerLayoutDao.getBasicLayout(tracker.getId());
				TrackerLayoutLabelDto newField;
				Set<Integer> columnIds = new HashSet<Integer>();
				for (TrackerLayoutLabelDto oldField : oldLayout.getFields()) {
					newField = newLayout.getField(oldField.getId());
					if (newField == null) {
						switch (oldField.getId()) {
						case 5:
							// substringAfter cuts the table prefix, e.g. "T.col" becomes "col";
							// columnIds keeps a column from being listed twice, e.g. when both 5
							// and 29 were removed.
							if (columnIds.add(Integer.valueOf(29))) {
								columnsToClear.add(new NamedDto(Integer.valueOf(29),
										StringUtils.substringAfter(TrackerItemRestrictions
												.getSqlColumnName(29), ".")));
							}
							refsToClear.add(oldField.getId());
							break;
						case 8:
						case 9:
						case 10:
						case 11:
						case 29:
							// Fields 8 to 11 and 29 only have their own column cleared.
							if (columnIds.add(oldField.getId())) {
								columnsToClear.add(new NamedDto(oldField.getId(),
										StringUtils.substringAfter(
												TrackerItemRestrictions.getSqlColumnName(oldField.getId().intValue()), ".")));
							}
							break;
						case 32:
							refsToClear.add(oldField.getId());
							break;
						default:
							// Other removed fields lose references if dynamic, or values if
							// user-defined or reference-configurable; any other removed field
							// keeps its data.
							if (oldField.isDynamicChoice()) {
								refsToClear.add(oldField.getId());
							} else if (oldField.isUserDefined() || oldField.isReferenceFieldConfigurationAllowed()) {
								valuesToClear.add(oldField.getId());
							}
						}
					} else if (oldField.isDynamicChoice() != newField.isDynamicChoice()) {
						// A field that stayed but changed kind loses the storage of its old kind:
						// references if it was dynamic, values otherwise.
						if (oldField.isDynamicChoice()) {
							refsToClear.add(oldField.getId());
						} else {
							valuesToClear.add(oldField.getId());
						}
					}
				}
			}
		}

		/**
		 * Completion call-back to execute auxiliary manipulations on traker level.
		 *
		 * @param trackerId to figure out affected items for
		 * @return 0 if anything was cleared, otherwise 2
		 */
		public int execute(Integer trackerId) {
			// Checks again against the visited tracker's own layout: columns whose field still
			// exists there, and values or references of fields still in its map table, are kept
			// for that tracker.
			TrackerLayoutDto layout = trackerLayoutDao.getBasicLayout(trackerId);
			int result = 2;
			if (columnsToClear.size() > 0) {
				List<NamedDto> columns = new ArrayList<NamedDto>(columnsToClear);
				for (Iterator<NamedDto> column = columns.iterator(); column.hasNext();) {
					TrackerLayoutLabelDto field = layout.getField(column.next().getId());
					if (field != null) {
						column.remove();
					}
				}
				if (columns.size() > 0) {
					clearColumns(trackerId, columns);
					result = 0;
				}
			}
			if (valuesToClear.size() > 0) {
				List<Integer> values = new ArrayList<Integer>(valuesToClear);
				values.removeAll(layout.getMapTable().keySet());
				if (values.size() > 0) {
					deleteFieldValues(trackerId, values);
					result = 0;
				}
			}
			if (refsToClear.size() > 0) {
				List<Integer> refs = new ArrayList<Integer>(refsToClear);
				refs.removeAll(layout.getMapTable().keySet());
				if (refs.size() > 0) {
					deleteFieldReferences(trackerId, refs);
					result = 0;
				}
			}
			return result;
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see #execute(Integer)
		 */
		@Override
		public int visit(GroupHierarchy.Node node) {
			return execute(node.getObjectId());
		}
	}

	/**
	 * Visitor to update the flags of the affected tracker items.
	 *
	 * @see #updateTrackerItemsAfterChoiceOptionChange(UserDto, TrackerDto, GroupHierarchy.Node, Set, Map)
	 */
	public class TrackerItemFlagUpdater implements GroupHierarchy.Visitor {

		/**
		 * Maps a choice field id to the old option ids whose flag bits changed.
		 */
		private Map<Integer, List<Integer>> fieldValues = new HashMap<Integer, List<Integer>>(TrackerLayoutLabelDto.choiceFieldFlags.size());
		private SQLException failure;

		/**
		 * Constructs a {@link TrackerItemDaoImpl#updateTrackerItemsAfterChoiceOptionChange(UserDto, TrackerDto, GroupHierarchy.Node,
		 * Set, Map)} call-back wrapper to update tracker item flags according to updated field choie value selectors.
		 *
		 * @param tracker   to operate on
		 * @param fields    modified to limit traversal
		 * @param oldValues choice option map before change
		 */
		public TrackerItemFlagUpdater(TrackerDto tracker, Set<Integer> fields, Map<Integer, Map<Object, TrackerChoiceOptionDto>> oldValues) {
			// For each flag-carrying choice field, limited to fields when given, compares the
			// masked flags of every integer-keyed old option with the current option's; a deleted
			// option counts as having no bits. E.g. with mask 0b01, an option going from 0b11 to
			// 0b10 is recorded, one going from 0b11 to 0b01 is not.
			if (oldValues != null && oldValues.size() > 0) {
				Map<Integer, Map<Object, TrackerChoiceOptionDto>> newValues = trackerLayoutDao.getTrackerChoiceOptions(tracker);

				Map<Object, TrackerChoiceOptionDto> oldChoices;
				Map<Object, TrackerChoiceOptionDto> newChoices;
				int flags;
				TrackerChoiceOptionDto oldChoice;
				TrackerChoiceOptionDto newChoice;
				for (Map.Entry<Integer, Integer> choiceField : TrackerLayoutLabelDto.choiceFieldFlags.entrySet()) {
					if (fields != null && !fields.contains(choiceField.getKey())) {
						continue;
					}
					oldChoices = oldValues.get(choiceField.getKey());
					newChoices = newValues.get(choiceField.getKey());

					if (oldChoices != null && oldChoices.size() > 0) {
						flags = choiceField.getValue().intValue();
						for (Map.Entry<Object, TrackerChoiceOptionDto> oldEntry : oldChoices.entrySet()) {
							if (oldEntry.getKey() instanceof Integer) {
								oldChoice = oldEntry.getValue();
								newChoice = newChoices != null ? newChoices.get(oldEntry.getKey()) : null;
								if ((newChoice != null ? newChoice.getFlags() & flags : 0) != (oldChoice.getFlags() & flags)) {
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
		 * Completion call-back to execute auxiliary manipulations on traker level.
		 *
		 * @param trackerId to figure out affected items for
		 * @throws SQLException in case of JDBC failure
		 */
		public void execute(Integer trackerId) throws SQLException {
			// Runs resetTrackerItemFlags once per field with the tracker, the changed option ids
			// and the field's flag mask, so only items holding those options are touched.
			if (trackerId != null && fieldValues.size() > 0) {

				Map<String, Object> params = new HashMap<String, Object>(4);
				params.put("trackerId", trackerId);

				for (Map.Entry<Integer, List<Integer>> field : fieldValues.entrySet()) {
					params.put("fieldId", field.getKey());
					// The column name is the part after the last dot of the SQL column name, e.g.
					// "T.col" gives "col".
					params.put("columnName", StringUtils.substringAfterLast(
							TrackerItemRestrictions.getSqlColumnName(field.getKey().intValue()), "."));
					params.put("choiceId", field.getValue());
					params.put("flags", TrackerLayoutLabelDto.getChoiceFieldFlags(field.getKey()));

					update("resetTrackerItemFlags", params);
				}
			}
		}

		/**
		 * Runs the flag update visit on the whole subtree conveyed.
		 *
		 * @param tracker  hierarchy root to start traversal from
		 * @throws SQLException in case of storage problems
		 * @see #visit(GroupHierarchy.Node)
		 */
		public void execute(GroupHierarchy.Node tracker) throws SQLException {
			if (tracker != null && fieldValues.size() > 0) {
				tracker.traverseDown(this, true);
				if (failure != null) {
					throw failure;
				}
			}
		}

		/**
		 * {@inheritDoc}
		 *
		 * @see #execute(Integer)
		 */
		@Override
		public int visit(GroupHierarchy.Node node) {
			// Returns 0 after a successful run and 1 when there is nothing to do or the run
			// failed; the failure is kept for execute(Node).
			if (node != null && fieldValues.size() > 0) {
				try {
					execute(node.getObjectId());
					return 0;
				} catch (SQLException ex) {
					failure = ex;
				}
			}
			return 1;
		}
	}
}
