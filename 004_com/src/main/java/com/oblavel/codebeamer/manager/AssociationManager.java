package com.oblavel.codebeamer.manager;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.AssociationListener;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * Manager class for TrackerAssociations.
 */
public class AssociationManager extends AbstractEntityManagerImpl {

	private static final Logger logger = Logger.getLogger(AssociationManager.class);

	/**
	 * The event for notifying created association.
	 */
	public static final Event<AssociationListener, BaseEvent<AssociationDto<?, ?>, Void, ActionData>> Created = new Event<AssociationListener, BaseEvent<AssociationDto<?, ?>, Void, ActionData>>(
			AssociationListener.class) {
		@Override
		public void notify(AssociationListener listener, BaseEvent<AssociationDto<?, ?>, Void, ActionData> event)
				throws VetoException {
			listener.associationCreated(event);
		}
	};

	/**
	 * The event for notifying updated association.
	 */
	public static final Event<AssociationListener, BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData>> Updated = new Event<AssociationListener, BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData>>(
			AssociationListener.class) {
		@Override
		public void notify(AssociationListener listener,
						   BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData> event) throws VetoException {
			listener.associationUpdated(event);
		}
	};

	/**
	 * The event for notifying deleted association.
	 */
	public static final Event<AssociationListener, BaseEvent<AssociationDto<?, ?>, Void, ActionData>> Deleted = new Event<AssociationListener, BaseEvent<AssociationDto<?, ?>, Void, ActionData>>(
			AssociationListener.class) {
		@Override
		public void notify(AssociationListener listener, BaseEvent<AssociationDto<?, ?>, Void, ActionData> event)
				throws VetoException {
			listener.associationDeleted(event);
		}
	};

	private static final AssociationManager instance = new AssociationManager();

	private AssociationDao associationDao;

	protected AssociationManager() {
	}

	/**
	 * @return the associationDao
	 */
	public AssociationDao getAssociationDao() {
		return associationDao;
	}

	/**
	 * @param associationDao
	 *            the associationDao to set
	 */
	public void setAssociationDao(AssociationDao associationDao) {
		this.associationDao = associationDao;
	}

	public static AssociationManager getInstance() {
		return instance;
	}

	/**
	 * Creates a new Association element.
	 *
	 * @param user
	 *            the user who makes the action
	 * @param dto
	 *            the Association to be saved
	 * @param actionData
	 *            additional causing action data
	 *
	 * @throws ChangeVetoedException
	 *             in case if some metadata constraints are not satisfied
	 */
	public void create(UserDto user, AssociationDto<?, ?> dto, ActionData actionData) throws ChangeVetoedException {
		// Changes by the anonymous user are silently ignored: no event is fired and no exception
		// is thrown.
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			logger.warn("Ignoring create() by anonymous user");
			return;
		}
		// Only a system administrator may keep a submitter already set on the dto; for anyone
		// else, or when no submitter id is given, the acting user becomes the submitter.
		if (dto.getSubmitter() == null || dto.getSubmitter().getId() == null
				|| !UserManager.getInstance().isSystemAdministrator(user)) {
			dto.setSubmitter(user);
		}
		String remoteAddress = getRemoteAddress(actionData);
		// The first fire (true) lets listeners veto before anything is stored; a non-null result
		// is the veto reason and aborts the create. The second fire (false) runs only after the
		// DAO write succeeded.
		String vetoed = eventMulticaster.fire(Created, new BaseEvent<AssociationDto<?, ?>, Void, ActionData>(true, dto,
				null, user, remoteAddress, actionData));
		if (vetoed != null) {
			logger.warn("Create of association [" + dto + "] denied: " + vetoed);
			throw new ChangeVetoedException(vetoed);
		}
		associationDao.create(dto);
		indexTrackerWhenAssociationChanges(dto);
		eventMulticaster.fire(Created, new BaseEvent<AssociationDto<?, ?>, Void, ActionData>(false, dto, null, user,
				remoteAddress, actionData));
	}

	/**
	 * Updates an Association element.
	 *
	 * @param user
	 *            the user who makes the action
	 * @param dto
	 *            the Association to be saved
	 * @param actionData
	 *            additional causing action data
	 *
	 * @throws ChangeVetoedException
	 *             in case if some metadata constraints are not satisfied
	 */
	public void update(UserDto user, AssociationDto<?, ?> dto, ActionData actionData) throws ChangeVetoedException {
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			logger.warn("Ignoring update() by anonymous user");
			return;
		}
		String remoteAddress = getRemoteAddress(actionData);
		// The same dto is passed as both new and old value, so listeners cannot compare against
		// the stored state.
		String vetoed = eventMulticaster.fire(Updated, new BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData>(true, dto, dto, user, remoteAddress, actionData));
		if (vetoed != null) {
			logger.warn("Update of association [" + dto + "] denied: " + vetoed);
			throw new ChangeVetoedException(vetoed);
		}
		associationDao.update(dto);
		// Reindexing is requested after the write and before the post-event, so listeners run
		// after the index request has been made.
		indexTrackerWhenAssociationChanges(dto);
		eventMulticaster.fire(Updated, new BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData>(false, dto, dto, user, remoteAddress, actionData));
	}

	/**
	 * Update the Tracker indexes, if necessary, when the association changes.
	 *
	 * @param association the changed association
	 */
	private void indexTrackerWhenAssociationChanges(AssociationDto<?, ?> association) {
		// Reindexes all tracker items if either end of the association is a tracker item; null
		// ends are ignored.
		if ((association.getFrom() != null && EntityCache.TRACKER_ITEM_TYPE.equals(association.getFrom().getTypeId()))
				|| (association.getTo() != null && EntityCache.TRACKER_ITEM_TYPE.equals(association.getTo().getTypeId()))) {
			logger.debug("Requesting indexing on Tracker(Item)s, because association changed:" + association);
			indexer.indexArtifacts(TrackerItemDto.class);
		}
	}

	/**
	 * Deletes an Association element.
	 *
	 * @param user
	 *            the user who makes the action
	 * @param associationId
	 *            Id of the Association to be deleted
	 * @param actionData
	 *            additional causing action data
	 *
	 * @throws ChangeVetoedException
	 *             in case if some metadata constraints are not satisfied
	 */
	public void delete(UserDto user, Integer associationId, ActionData actionData) throws ChangeVetoedException {
		if (IdentifiableDto.equals(user, Config.getAnonymousUser())) {
			logger.warn("Ignoring delete() by anonymous user");
			return;
		}
		String remoteAddress = getRemoteAddress(actionData);
		// The association is loaded first so that listeners and the reindex check still see it
		// after the DAO delete. An id the user cannot find is only logged, not reported as an
		// error.
		AssociationDto<?, ?> dto = findById(user, associationId);
		if (dto != null) {
			String vetoed = eventMulticaster.fire(Deleted, new BaseEvent<AssociationDto<?, ?>, Void, ActionData>(true,
					dto, null, user, remoteAddress, actionData));
			if (vetoed != null) {
				logger.warn("Delete of association [" + dto + "] denied: " + vetoed);
				throw new ChangeVetoedException(vetoed);
			}
			associationDao.delete(associationId);
			indexTrackerWhenAssociationChanges(dto);
			eventMulticaster.fire(Deleted, new BaseEvent<AssociationDto<?, ?>, Void, ActionData>(false, dto, null,
					user, remoteAddress, actionData));
		} else {
			logger.warn("Association: " + associationId + " is not avilable for: " + user);
		}
	}

	/**
	 * Returns all AssociationDto objects for a user.
	 *
	 * @param user
	 *            the user who makes the action.
	 *
	 * @return the list of AssociationDto objects.
	 */
	public List<AssociationDto<?, ?>> findAll(UserDto user) {
		return associationDao.findAll(user);
	}

	/**
	 * Returns an AssociationDto objects for a user by Id.
	 *
	 * @param user
	 *            the user who makes the action.
	 * @param associationId
	 * 			  the AssociationId.
	 *
	 * @return the found AssociationDto, or null if it is not available.
	 */
	public AssociationDto<?, ?> findById(UserDto user, Integer associationId) {
		return associationDao.findById(user, associationId);
	}

	/**
	 * Find all associations of an item.
	 *
	 * @param user
	 *            the user who makes the action.
	 * @param entityTypeId
	 *            id of the entity's type
	 * @param entityId
	 *            id of the entity
	 * @param bidirectional
	 *            if true then get the associations both directions. If false then get the associations
	 *            where item is the source.
	 * @return found associations
	 */
	public List<AssociationDto<?, ?>> findByEntity(final UserDto user, final Integer entityTypeId,
			final Integer entityId, final boolean bidirectional) {
		// entityTypeId is unboxed, so it must not be null; the user argument is not passed to the
		// DAO.
		return associationDao.findByItem(entityId, entityTypeId.intValue(), bidirectional);
	}

	/**
	 * Collects the "depends" links between the TrackerItems of a given set of TrackerItems/ids.
	 *
	 * @return the links between the items, stored as a table by source and target id
	 */
	public Table<Integer, Integer, Set<AssociationDto<?, ?>>> findLinksOfTypeBetween(UserDto user, Collection<?> trackerItemsOrIds, Integer associationType) {
		// Outer key is the source item id and inner key the target item id; a cell holds every
		// association of the given type between that ordered pair, so parallel links are kept together.
		final Table<Integer, Integer, Set<AssociationDto<?, ?>>> associationTable = HashBasedTable.create();
		final Set<Integer> trackerItemIds = PersistenceUtils.grabIdSet(trackerItemsOrIds);
		// An empty or null id set returns an empty table without querying the DAO.
		if (trackerItemIds != null && trackerItemIds.size() > 0) {
			List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, trackerItemIds,
					9, Collections.singleton(associationType), null, null, true);
			if (associations != null && associations.size() > 0) {
				for (final AssociationDto<?, ?> association : associations) {
					// Only links whose both ends are tracker items inside the requested set are
					// kept; links leading outside the set are dropped even though the query
					// returned them.
					if (association.getFrom() != null && EntityCache.TRACKER_ITEM_TYPE.equals(association.getFrom().getTypeId()) && trackerItemIds.contains(association.getFrom().getId())
							&& association.getTo() != null && EntityCache.TRACKER_ITEM_TYPE.equals(association.getTo().getTypeId()) && trackerItemIds.contains(association.getTo().getId())) {
						Set<AssociationDto<?, ?>> associationsBetween = associationTable.get(association.getFrom().getId(), association.getTo().getId());
						if (associationsBetween == null) {
							associationsBetween = new HashSet<>();
							associationTable.put(association.getFrom().getId(), association.getTo().getId(), associationsBetween);
						}
						associationsBetween.add(association);
					}
				}
			}
		}
		return associationTable;
	}

	/**
	 * Finds all suspect links (from and to other TrackerItems) for a given set of TrackerItems, and adds the
	 * IDs of the suspect linked items into the corresponding Maps.
	 */
	public void findSuspectLinks(UserDto user, Collection<TrackerItemDto> trackerItems, Map<Integer, Set<Integer>> incomingSuspectLinksByIssue, Map<Integer, Set<Integer>> outgoingSuspectLinksByIssue) {
		if (trackerItems != null && trackerItems.size() > 0 && incomingSuspectLinksByIssue != null && outgoingSuspectLinksByIssue != null) {
			// Each suspected association is recorded twice: under its target in the incoming map
			// and under its source in the outgoing map.
			List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, trackerItems, 9, Collections.singleton(AssociationTypeDto.DEPENDS), EnumSet.of(AssociationDto.Flag.PropagateSuspect, AssociationDto.Flag.Suspected), null, true);
			if (associations != null && associations.size() > 0) {
				for (final AssociationDto<?, ?> association : associations) {
					// The flag filter passed to the query is not relied on alone; only
					// associations that report isSuspected() are added.
					if (association != null && association.isSuspected()) {
						addAssociationToSuspectLinksMap(incomingSuspectLinksByIssue, association.getTo(), association.getFrom());
						addAssociationToSuspectLinksMap(outgoingSuspectLinksByIssue, association.getFrom(), association.getTo());
					}
				}
			}
		}
	}


	/**
	 * Finds all references (from and to other TrackerItems) for a given set of TrackerItems, and adds the
	 * linked items, grouped by association type name, into the corresponding Maps.
	 */
	public void findReferences(UserDto user, Collection<TrackerItemDto> trackerItems, Map<Integer, Map<String, List<TrackerItemDto>>> incomingReferencesByIssue, Map<Integer, Map<String, List<TrackerItemDto>>> outgoingReferencesByIssue) {
		// The outgoing map is required; a null incoming map is allowed and also turns off fetching
		// associations in the reverse direction.
		if (trackerItems != null && trackerItems.size() > 0 && outgoingReferencesByIssue != null) {
			List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, trackerItems, 9, null, null, null, incomingReferencesByIssue != null);
			if (associations != null && associations.size() > 0) {

				final Map<Integer, AssociationTypeDto> types = PersistenceUtils.createLookupMap(associationDao.findTypes());

				for (final AssociationDto<?, ?> association : associations) {

					// getFrom() is dereferenced without a null check here, so every returned
					// association must have a source reference.
					if (association != null && association.getTo() != null) {
						AssociationTypeDto type = types.get(association.getTypeId());
						final ReferableDto from = association.getFrom().getDto();
						final ReferableDto to = association.getTo().getDto();

						// Associations whose type id is missing from the type lookup are skipped,
						// as are those not linking two tracker items.
						if (from instanceof TrackerItemDto && to instanceof TrackerItemDto && type != null) {
							addReference((TrackerItemDto)from, type, (TrackerItemDto)to, outgoingReferencesByIssue, incomingReferencesByIssue);
						}
					}
				}
			}
		}
	}

	private void addReference(TrackerItemDto source, AssociationTypeDto type, TrackerItemDto target, Map<Integer, Map<String, List<TrackerItemDto>>> outgoingReferencesByIssue, Map<Integer, Map<String, List<TrackerItemDto>>> incomingReferencesByIssue) {
		addReferenceToReferenceMap(outgoingReferencesByIssue, source, type, target);
		if (incomingReferencesByIssue != null) {	// do this only, if the incomingReferences map has been specified!
			addReferenceToReferenceMap(incomingReferencesByIssue, target, type, source);
		}
	}

	/**
	 * Builds item id -> type name -> linked items. The TreeMap keeps type names sorted, and the
	 * list keeps duplicates in query order, so the same item linked twice appears twice.
	 */
	private static void addReferenceToReferenceMap(Map<Integer, Map<String, List<TrackerItemDto>>> referencesByIssue, TrackerItemDto key, AssociationTypeDto type, TrackerItemDto value) {
		List<TrackerItemDto> fieldRefs = null;
		Map<String, List<TrackerItemDto>> itemRefs = referencesByIssue.get(key.getId());
		if (itemRefs == null) {
			referencesByIssue.put(key.getId(), itemRefs = new TreeMap<String, List<TrackerItemDto>>());
		} else {
			fieldRefs = itemRefs.get(type.getName());
		}
		if (fieldRefs == null) {
			itemRefs.put(type.getName(), fieldRefs = new ArrayList<TrackerItemDto>());
		}
		fieldRefs.add(value);
	}

	/**
	 * Both ends must be tracker items, otherwise nothing is recorded; the set removes duplicate
	 * links between the same pair.
	 */
	private static void addAssociationToSuspectLinksMap(Map<Integer, Set<Integer>> suspectLinksByIssue, ReferenceDto<?> key, ReferenceDto<?> value) {
		if (key != null && EntityCache.TRACKER_ITEM_TYPE.equals(key.getTypeId())
				&& value != null && EntityCache.TRACKER_ITEM_TYPE.equals(value.getTypeId())) {
			// The association is internal to TrackerItems
			Set<Integer> suspectLinks = suspectLinksByIssue.get(key.getId());
			if (suspectLinks == null) {
				suspectLinksByIssue.put(key.getId(), suspectLinks = new HashSet<Integer>());	// Add the item's set, if missing
			}
			suspectLinks.add(value.getId());	// Add the linked item to the item's suspect links set
		}
	}

	/**
	 * Returns null when there is no action data or no request, so events then carry no remote
	 * address.
	 */
	private static String getRemoteAddress(ActionData actionData) {
		return actionData != null && actionData.getRequest() != null ? actionData.getRequest().getRemoteAddr() : null;
	}

}
