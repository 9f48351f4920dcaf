/*
 * Manages associations, the typed links between tracker items, artifacts and URLs, through a
 * single shared instance whose associationDao and artifactManager are supplied by setters and must
 * be set before use. Create, update and delete each follow the same order: ignore anonymous users,
 * check permission, fire a vetoable pre-event, adjust the suspected state, write through the DAO,
 * request tracker item reindexing, then fire a post-event. A second group of methods clears the
 * suspected flag of links, either directly on the association or, for reference associations,
 * through the source tracker item's reference fields. The query methods load associations of a set
 * of tracker items in one DAO call and group them by item id into caller-supplied maps or a Guava
 * table.
 */
package com.oblavel.codebeamer.manager;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.HashMultimap;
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
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.log4j.Logger;

/**
 * Entity manager for associations; all persistence goes through associationDao, and the three
 * static events let listeners veto or observe each write.
 */
public class AssociationManager extends AbstractEntityManagerImpl {
    /** log4j logger instance. */
    private static final Logger logger = Logger.getLogger(AssociationManager.class);

    /**
     * Injected through setArtifactManager; checkTypeForSuspected uses it to load artifact ends, so
     * it must be set before create or update meets an artifact end.
     */
    private ArtifactManager artifactManager;

    /**
     * Fired twice for each create: first with the flag true before anything is stored, where a
     * non-null message from fire() aborts the create, and again with false after the DAO write,
     * where the result is ignored.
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
     * Used by update; the shown calls pass the same association object as both the old and the new
     * value.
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
     * Fired by delete with the association loaded before removal, since the row no longer exists
     * when the second event runs.
     */
    public static final Event<AssociationListener, BaseEvent<AssociationDto<?, ?>, Void, ActionData>> Deleted = new Event<AssociationListener, BaseEvent<AssociationDto<?, ?>, Void, ActionData>>(
        AssociationListener.class) {
        @Override
        public void notify(AssociationListener listener, BaseEvent<AssociationDto<?, ?>, Void, ActionData> event)
                throws VetoException {
            listener.associationDeleted(event);
        }
    };

    /**
     * Built eagerly by the protected constructor, which sets neither the DAO nor the artifact
     * manager; callers of getInstance depend on both setters having run first.
     */
    private static final AssociationManager instance = new AssociationManager();

    /**
     * Every read and write in this class goes through this DAO; it stays null until
     * setAssociationDao is called.
     */
    private AssociationDao associationDao;

    /**
     * Request attribute key; addClearSuspectedLinksFieldId replaces its value with the
     * association's field id only when a caller has already put some value under this key.
     */
    public static final String CLEAR_SUSPECTED_LINKS_FIELD_ID = "clearSuspectedLinksFieldId";
    public static final String CLEAR_SUSPECTED_LINKS_FIELD_ID_SUCCESS = "clearSuspectedLinksFieldIdSuccess";

    /**
     * Create a new AssociationManager instance.
     */
    protected AssociationManager() {
        super();
    }

    public AssociationDao getAssociationDao() {
        return associationDao;
    }

    public void setAssociationDao(final AssociationDao associationDao) {
        this.associationDao = associationDao;
    }

    /**
     * @return static instance
     */
    public static AssociationManager getInstance() {
        return instance;
    }

    /**
     * <p>Create a new association</p>
     * 
     * 
     * @param user
     * @param association
     * @param actionData
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     */
    public void create(final UserDto user, final AssociationDto<?, ?> association, final ActionData actionData) throws AccessRightsException, ChangeVetoedException {
        // Anonymous callers get a silent no-op: nothing is stored, no event fires and no exception
        // reaches the caller.
        if (Config.isAnonymousUser(user)) {
            logger.warn("Ignoring create() by anonymous user");
            return;
        }

        checkPermission(user, association);
        // A submitter given by the caller is kept only when it has an id and the caller is a
        // system administrator; otherwise the caller becomes the submitter. A non-admin passing
        // submitter 42, for example, is recorded as submitter instead.
        if (association.getSubmitter() == null || association.getSubmitter().getId() == null || !UserManager.getInstance().isSystemAdministrator(user)) {
            association.setSubmitter(user);
        }

        // ActionData is optional; without it the events carry a null request.
        final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
        final String errorMessage = eventMulticaster.fire(Created, new BaseEvent<AssociationDto<?, ?>, Void, ActionData>(true, association, null, user, request, actionData));

        // A non-null message from the pre-event means a listener vetoed the change; throwing here
        // leaves the database untouched.
        if (errorMessage != null) {
            logger.warn("Create of association [" + association + "] denied: " + errorMessage);
            throw new ChangeVetoedException(errorMessage);
        }

        handlePropagateSuspect(user, association);

        associationDao.create(association);
        indexTrackerWhenAssociationChanges(association);

        // The post-event cannot veto anything because the association is already stored; its
        // return value is discarded.
        eventMulticaster.fire(Created, new BaseEvent<AssociationDto<?, ?>, Void, ActionData>(false, association, null, user, request, actionData));
    }

    /**
     * Clears the suspected flag of the association in some cases.
     * 
     * @param user
     * @param association
     */
    private void handlePropagateSuspect(final UserDto user, final AssociationDto<?, ?> association) {
        if (!checkTypeForSuspected(user, association.getFrom()) || !checkTypeForSuspected(user, association.getTo())) {
            final ArtifactStatusDto status = association.getAttributes().getStatus();
            if (status != null && status.getId() != null) {
                final int statusId = status.getId();
                if ((statusId & 0x01) == 1) {
                    status.setId(statusId - 1);
                }
            }
        }
    }

    /**
     * Checks if the given entity can be an end of a suspected link.
     * 
     * @param user
     * @param dto
     * @return
     */
    private boolean checkTypeForSuspected(final UserDto user, final VersionReferenceDto<?> dto) {
        boolean result = false;

        if (dto != null && dto.getId() != null) {
            if (EntityCache.TRACKER_ITEM_TYPE.equals(dto.getTypeId())) {
                result = true;
            } else if (EntityCache.ARTIFACT_TYPE.equals(dto.getTypeId())) {
                final ArtifactDto artifact = artifactManager.findById(user, dto.getId());
                if (artifact.isWikiPage() || artifact.isDashboard() || artifact.isA(1, 2, 13, 15)) {
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * <p>Updates an existing association</p>
     * 
     * 
     * @param user
     * @param association
     * @param actionData
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     */
    public void update(final UserDto user, final AssociationDto<?, ?> association, final ActionData actionData) throws AccessRightsException, ChangeVetoedException {
        if (Config.isAnonymousUser(user)) {
            logger.warn("Ignoring update() by anonymous user");
            return;
        }

        checkPermission(user, association);

        final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
        final String errorMessage = eventMulticaster.fire(Updated, new BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData>(true, association, association, user, request, actionData));

        if (errorMessage != null) {
            logger.warn("Update of association [" + association + "] denied: " + errorMessage);
            throw new ChangeVetoedException(errorMessage);
        }

        handlePropagateSuspect(user, association);

        // The main write must come first, because removeSuspectedLink clones this object and
        // writes again, and that copy has to include these changes.
        associationDao.update(association);

        removeSuspectedLink(user, association);
        indexTrackerWhenAssociationChanges(association);

        eventMulticaster.fire(Updated, new BaseEvent<AssociationDto<?, ?>, AssociationDto<?, ?>, ActionData>(false, association, association, user, request, actionData));
    }

    /**
     * Requests indexing on the Tracker(Item)s if an Association changes, which has a Tracker(Item) at origin or at target.
     * 
     * @param association
     */
    private void indexTrackerWhenAssociationChanges(final AssociationDto<?, ?> association) {
        if (((association.getFrom()!=null && EntityCache.TRACKER_ITEM_TYPE.equals(association.getFrom().getTypeId()))
                || (association.getTo()!=null && EntityCache.TRACKER_ITEM_TYPE.equals(association.getTo().getTypeId())))) {
            logger.debug("Requesting indexing on Tracker(Item)s, because association changed:"+association);

            indexer.indexArtifacts(TrackerItemDto.class);
        }
    }

    /**
     * <p>delete an association</p>
     * 
     * 
     * @param user
     * @param associationId
     * @param actionData
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     */
    public void delete(final UserDto user, final Integer associationId, final ActionData actionData) throws AccessRightsException, ChangeVetoedException {
        if (Config.isAnonymousUser(user)) {
            logger.warn("Ignoring delete() by anonymous user");
            return;
        }

        final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
        final AssociationDto<?, ?> association = findById(user, associationId);
        if (association != null) {
            // Permission is checked against the loaded association, not against anything the
            // caller supplies, so the stored origin decides access.
            checkPermission(user, association);

            final String errorMessage = eventMulticaster.fire(Deleted, new BaseEvent<AssociationDto<?, ?>, Void, ActionData>(true, association, null, user, request, actionData));

            if (errorMessage != null) {
                logger.warn("Delete of association [" + association + "] denied: " + errorMessage);
                throw new ChangeVetoedException(errorMessage);
            }

            associationDao.delete(user, associationId);

            // Uses the copy loaded before the delete, because the ends can no longer be read from
            // the database.
            indexTrackerWhenAssociationChanges(association);

            eventMulticaster.fire(Deleted, new BaseEvent<AssociationDto<?, ?>, Void, ActionData>(false, association, null, user, request, actionData));
        }
    }

    /**
     * Checks the permission for specified user to add/edit/delete association.
     * @param user
     * @param association
     * @throws AccessRightsException 
     */
    public void checkPermission(final UserDto user, final AssociationDto<?, ?> association) throws AccessRightsException {
        if (user == null) {
            throw new AccessRightsException("User must be specified");
        }
        if (association == null) {
            throw new IllegalArgumentException("Association must be specified");
        }
        final ReferenceDto<?> from;
        if ((from = association.getFrom()) == null || from.getTypeId() == null || from.getId() == null) {
            throw new IllegalArgumentException("Association must have an origin (from)");
        }
        if (!associationDao.hasAccess(user, association, true)) {
            throw new AccessRightsException("User " + user + " has no permission to edit associations from " + from);
        }
    }

    /**
     * Find all associations accessible by the user
     * @param user
     * @return the list of association or an empty list
     */
    public List<AssociationDto<?, ?>> findAll(final UserDto user) {
        return associationDao.findAll(user);
    }

    /**
     * Find an association by its unique id accessible by the user
     * @param user
     * @param associationId
     * @return the association or null
     */
    public AssociationDto<?, ?> findById(final UserDto user, final Integer associationId) {
        return associationDao.findById(user, associationId);
    }

    /**
     * Find associations connected to an item
     * @param user
     * @param entity the item
     * @param bidirectional
     * @return the list of association connected to the item or an empty list
     */
    public List<AssociationDto<?, ?>> findByEntity(final UserDto user, final ReferenceDto<?> entity, final boolean bidirectional) {
        return associationDao.findByItem(user, entity, bidirectional);
    }

    /**
     * Returns a table keyed by source id and target id, each cell holding the associations of the
     * given type between those two items. Only links with both ends tracker items inside the given
     * set are kept. Example: ids {1, 2, 3} keep link 1→2 in cell (1, 2) and drop 1→9. A null or
     * empty input returns an empty table without querying.
     */
    public Table<Integer, Integer, Set<AssociationDto<?, ?>>> findLinksOfTypeBetween(final UserDto user, final Collection<?> trackerItemsOrIds, final Integer associationType) {
        final Table<Integer, Integer, Set<AssociationDto<?, ?>>> associationTable = HashBasedTable.create();

        // grabIdSet accepts either tracker items or plain ids, which is why the parameter is an
        // untyped collection.
        final Set<Integer> trackerItemIds = PersistenceUtils.grabIdSet(trackerItemsOrIds);

        if (trackerItemIds != null && trackerItemIds.size() > 0) {
            // The query asks only for links of the given associationType.
            final List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, trackerItemsOrIds, EntityCache.TRACKER_ITEM_TYPE.intValue(), Collections.singleton(associationType), null, null, true);

            if (associations != null && associations.size() > 0) {
                for (final AssociationDto<?, ?> association : associations) {
                    // The query can return links whose other end lies outside the set or is not a
                    // tracker item; this test drops them so the table stays closed over the given
                    // ids.
                    if (association.getFrom() != null && EntityCache.TRACKER_ITEM_TYPE.equals(association.getFrom().getTypeId()) && trackerItemIds.contains(association.getFrom().getId())
                            && association.getTo() != null && EntityCache.TRACKER_ITEM_TYPE.equals(association.getTo().getTypeId()) && trackerItemIds.contains(association.getTo().getId())) {
                        Set<AssociationDto<?, ?>> associationsBetween = associationTable.get(association.getFrom().getId(), association.getTo().getId());

                        // Cells are created lazily, so the table only has cells for pairs that
                        // actually have a link.
                        if (associationsBetween == null) {
                            associationsBetween = new HashSet<AssociationDto<?, ?>>();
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
     * Finds suspect links connected to the given Tracker items.
     * @param user
     * @param trackerItems
     * @param incomingSuspectLinksByIssue an "output parameter" that will be filled with the result
     * @param outgoingSuspectLinksByIssue an "output parameter" that will be filled with the result
     */
    public void findSuspectLinks(final UserDto user, final Collection<TrackerItemDto> trackerItems, final Map<Integer, Set<Integer>> incomingSuspectLinksByIssue, final Map<Integer, Set<Integer>> outgoingSuspectLinksByIssue) {
        findSuspectLinks(user, trackerItems, null, incomingSuspectLinksByIssue, outgoingSuspectLinksByIssue);
    }

    /**
     * Finds suspect links connected to the given Tracker items in a specific version (baseline).
     * 
     * @param user
     * @param trackerItems
     * @param baseline
     * @param incomingSuspectLinksByIssue an "output parameter" that will be filled with the result
     * @param outgoingSuspectLinksByIssue an "output parameter" that will be filled with the result
     */
    public void findSuspectLinks(final UserDto user, final Collection<TrackerItemDto> trackerItems, final Baseline baseline, final Map<Integer, Set<Integer>> incomingSuspectLinksByIssue, final Map<Integer, Set<Integer>> outgoingSuspectLinksByIssue) {
        if (trackerItems != null && trackerItems.size() > 0 && incomingSuspectLinksByIssue != null && outgoingSuspectLinksByIssue != null) {
            final List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, trackerItems, EntityCache.TRACKER_ITEM_TYPE.intValue(), baseline, null, EnumSet.of(AssociationDto.Flag.PropagateSuspect, AssociationDto.Flag.Suspected), null, true, true, true);

            if (associations != null && associations.size() > 0) {
                for (final AssociationDto<?, ?> association : associations) {
                    if (association != null && association.isSuspected()) {
                        addAssociationToSuspectLinksMap(incomingSuspectLinksByIssue, association.getTo(), association.getFrom());
                        addAssociationToSuspectLinksMap(outgoingSuspectLinksByIssue, association.getFrom(), association.getTo());
                    }
                }
            }
        }
    }

    /**
     * Finds suspect links from a list of associations. It will fill in the two given maps but will not query the database.
     * @param user
     * @param associations
     * @param baseline
     * @param incomingSuspectLinksByIssue an "output parameter" that will be filled with the result
     * @param outgoingSuspectLinksByIssue an "output parameter" that will be filled with the result
     */
    public void findSuspectLinks(final UserDto user, final List<AssociationDto<?, ?>> associations, final Baseline baseline, final Map<Integer, Set<Integer>> incomingSuspectLinksByIssue, final Map<Integer, Set<Integer>> outgoingSuspectLinksByIssue) {
        if (incomingSuspectLinksByIssue != null && outgoingSuspectLinksByIssue != null && associations != null && associations.size() > 0) {
            for (final AssociationDto<?, ?> association : associations) {
                if (association != null && association.isSuspected()) {
                    addAssociationToSuspectLinksMap(incomingSuspectLinksByIssue, association.getTo(), association.getFrom());
                    addAssociationToSuspectLinksMap(outgoingSuspectLinksByIssue, association.getFrom(), association.getTo());
                }
            }
        }
    }

    /**
     * Finds suspect links and returns a pair of maps containing them.
     * @param user
     * @param trackerItems
     * @return a Pair (incomingSuspectLinks, outgoingSuspectLinks), both of them are mapping ItemId to List of suspect links
     * 
     */
    public Pair<Map<Integer, Set<Integer>>, Map<Integer, Set<Integer>>> findSuspectLinks(final UserDto user, final Collection<TrackerItemDto> trackerItems) {
        final Map<Integer, Set<Integer>> incomingSuspectLinksByIssue = new HashMap<Integer, Set<Integer>>();
        final Map<Integer, Set<Integer>> outgoingSuspectLinksByIssue = new HashMap<Integer, Set<Integer>>();

        findSuspectLinks(user, trackerItems, incomingSuspectLinksByIssue, outgoingSuspectLinksByIssue);

        return Pair.of(incomingSuspectLinksByIssue, outgoingSuspectLinksByIssue);
    }

    /**
     * @param fromId The id of the bi-directional suspected TrackerItem.
     * @param toId The id of the target TrackerItem
     */
    public void clearSuspectedLinks(final UserDto user, final Integer fromId, final Integer toId) {
        Collection<AssociationDto<?, ?>> associations = associationDao.findBetween(user, new ReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, fromId), new ReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, toId), null,
                EnumSet.of(AssociationDto.Flag.PropagateSuspect, AssociationDto.Flag.Suspected));

        // Keep only associations whose type supports suspected links
        associations = Collections2.filter(associations, new Predicate<AssociationDto<?, ?>>() {
            @Override
            public boolean apply(AssociationDto<?, ?> association) {
                return association.getType().supportsSuspected();
            }
        });

        if (!CollectionUtils.isEmpty(associations)) {
            for (final AssociationDto<?, ?> association : associations) {
                // Only associations whose target is the tracker item toId are cleared, so an
                // association found in the other direction is left as it is.
                if (association.getTo().getTypeId().equals(EntityCache.TRACKER_ITEM_TYPE) && association.getTo().getId().equals(toId)) {
                    //here we have 1 association from fromId, to toId

                    removeSuspectedLink(user, association);
                }
            }
        }
    }

    /** 
     * @param user
     * @param associationId
     * @param request
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     * @throws TimeoutException
     * 
     * @see #clearSuspectedLinks(UserDto, Integer, HttpServletRequest, boolean)
     */
    public void clearSuspectedLinks(final UserDto user, final Integer associationId, final HttpServletRequest request) throws AccessRightsException, ChangeVetoedException, TimeoutException {
        clearSuspectedLinks(user, associationId, request, true);
    }

    /**
     * <p>Clears the "suspect" flag of an association, then if it is a reference association then clears it in the Tracker Item's reference fields too.</p>
     */
    public void clearSuspectedLinks(final UserDto user, final Integer associationId, final HttpServletRequest request, final boolean updateSuspectedFlag) throws AccessRightsException, ChangeVetoedException, TimeoutException {
        clearSuspectedLinks(user, associationId, request, updateSuspectedFlag, null);
    }

    /**
     * <p>Clears the "suspect" flag of an association, then if it is a reference association then clears it in the Tracker Item's reference fields too.</p>
     */
    public void clearSuspectedLinks(final UserDto user, final Integer associationId, final HttpServletRequest request, final boolean updateSuspectedFlag, ActionData actionData) throws AccessRightsException, ChangeVetoedException, TimeoutException {
        if (associationId != null) {
            final AssociationDto<?, ?> association = associationDao.findById(user, associationId);

            if (association == null) {
                throw new IllegalArgumentException(getText(request, "assiciation.permission.denied.error", "User has no permission to access association", user, associationId));
            }
            // Runs before the branch so the request attribute is updated whichever path follows.
            addClearSuspectedLinksFieldId(request, association);
            if (association.isReferenceAssociation()) {
                final TrackerItemManager trackerItemManager = TrackerItemManager.getInstance();
                TrackerItemDto item = trackerItemManager.findById(user, association.getFrom().getId());

                // Changes below are made on a clone, not on the read-only instance that findById
                // returned.
                if (item instanceof ReadOnlyDto) {
                    item = item.clone();
                }
                item.makeReferencesModifiable();

                // The collector builds the map from each reference of the item to its wrapper,
                // which is how the wrapper tied to this association id is found.
                final TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();
                collector.add(item);

                final Map<EntityReferenceDto, TrackerItemReferenceWrapperDto> references = collector.getReferenceToAssociationMap();
                boolean foundAssoc = false;
                if (references != null) {
                    for (final TrackerItemReferenceWrapperDto referenceWrappers : references.values()) {
                        // The first wrapper whose association id matches wins; the loop stops
                        // there.
                        if (associationId.equals(referenceWrappers.getReferenceDataDto().getAssocId())) {
                            // With updateSuspectedFlag false the wrapper flags stay as they are,
                            // yet the item is still saved below with the two clearing parameters.
                            if (updateSuspectedFlag) {
                                referenceWrappers.getReferenceDataDto().setSuspected(false);
                                referenceWrappers.getReferenceDataDto().setBiDirectIncomingSuspected(false);
                                referenceWrappers.getReferenceDataDto().setBiDirectOutgoingSuspected(false);
                            }
                            foundAssoc = true;
                            break;
                        }
                    }
                }

                // With no matching reference wrapper nothing is written, and the call ends without
                // an error.
                if (foundAssoc) {
                    if (actionData == null) {
                        // Built from the request only when the caller passed none, so tracker item
                        // listeners still get request context.
                        actionData = new ActionData<>(request);
                    }

                    // These two parameters tell the tracker item DAO update to handle the
                    // suspected state and clear the suspected reference, rather than doing a plain
                    // field update.
                    final Map<TrackerItemDaoImpl.Param, Object> params = new EnumMap<TrackerItemDaoImpl.Param, Object>(TrackerItemDaoImpl.Param.class);
                    params.put(TrackerItemDaoImpl.Param.UPDATE_SUSPECTED, Boolean.TRUE);
                    params.put(TrackerItemDaoImpl.Param.CLEAR_SUSPECTED_REF, Boolean.TRUE);

                    trackerItemManager.update(user, item, actionData, params);
                }
            } else if (updateSuspectedFlag) {
                removeSuspectedLink(user, association);
            }
        }
    }

    /**
     * The attribute acts as a precondition: its value is overwritten with the association's field
     * id only when the request already holds it, and the association has a field id.
     */
    private void addClearSuspectedLinksFieldId(final HttpServletRequest request, final AssociationDto<?, ?> association) {
        if (association != null && association.getFieldId() != null && request != null && request.getAttribute(CLEAR_SUSPECTED_LINKS_FIELD_ID) != null) {
            request.setAttribute(CLEAR_SUSPECTED_LINKS_FIELD_ID, association.getFieldId());
        }
    }

    /**
     * Works on a clone, so the caller's association keeps its flags, comment and modifier. The
     * stored row gets the current user and time as last modifier, a null comment, and all three
     * suspected flags cleared.
     */
    private void removeSuspectedLink(final UserDto user, AssociationDto<?, ?> association) {
        association = association.clone();
        association.getAttributes().setLastModifiedBy(user);
        association.getAttributes().setLastModifiedAt(new Date());
        
        // the comment of the original association is not kept on this change
        association.getAttributes().setComment(null);

        // Flag.clear takes the current flag value and returns it without that flag, so each of the
        // three calls feeds its result into the next.
        association.setFlags(AssociationDto.Flag.Suspected.clear(association.getFlags()));
        association.setFlags(AssociationDto.Flag.BiDirectOutgoingSuspected.clear(association.getFlags()));
        association.setFlags(AssociationDto.Flag.BiDirectIncomingSuspected.clear(association.getFlags()));

        associationDao.update(association);
    }

    /**
     * Finds references.
     * @param user
     * @param trackerItems collection of Tracker Items
     * @param incomingReferencesByIssue an "output parameter" that will be filled with the result
     * @param outgoingReferencesByIssue an "output parameter" that will be filled with the result
     * @param urlReferencesByIssue an "output parameter" that will be filled with the result
     */
    public void findReferences(final UserDto user, final Collection<TrackerItemDto> trackerItems, final Map<Integer, Map<String, List<IdentifiableDto>>> incomingReferencesByIssue, final Map<Integer, Map<String, List<IdentifiableDto>>> outgoingReferencesByIssue, final Map<Integer, Map<String, List<String>>> urlReferencesByIssue) {
        if (trackerItems != null && trackerItems.size() > 0 && outgoingReferencesByIssue != null) {
            final List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, trackerItems, EntityCache.TRACKER_ITEM_TYPE.intValue(), null, null, null, incomingReferencesByIssue != null);

            if (associations != null && associations.size() > 0) {
                // Association types are loaded once and looked up by id for each association,
                // rather than queried per link.
                final Map<Integer, AssociationTypeDto> types = PersistenceUtils.createLookupMap(associationDao.findTypes());

                for (final AssociationDto<?, ?> association : associations) {
                    final AssociationTypeDto type = types.get(association.getTypeId());
                    final ReferableDto from = association.getFrom() == null ? null : association.getFrom().getDto();
                    final ReferableDto to = association.getTo() == null ? null : association.getTo().getDto();

                    // Links whose ends do not resolve to identifiable objects, and have no URL
                    // either, fall through both branches and are skipped.
                    if (from instanceof IdentifiableDto && to instanceof IdentifiableDto) {
                        if (from != null) {
                            addReferenceToReferenceMap(outgoingReferencesByIssue, (IdentifiableDto) from, type, (IdentifiableDto) to);
                        }
                        if (incomingReferencesByIssue != null && to != null) {
                            addReferenceToReferenceMap(incomingReferencesByIssue, (IdentifiableDto) to, type, (IdentifiableDto) from);
                        }
                    } else if (to == null && association.getUrl() != null) {
                        // URL links are grouped as item id, then type name, then the list of URLs,
                        // added in query order; this inner map is a HashMap, unlike the sorted one
                        // used for item references.
                        final IdentifiableDto item = (IdentifiableDto) from;
                        Map<String, List<String>> referencesByIssue = urlReferencesByIssue.get(item.getId());

                        if (referencesByIssue == null) {
                            referencesByIssue = new HashMap<String, List<String>>();
                            urlReferencesByIssue.put(item.getId(), referencesByIssue);
                        }

                        List<String> urls = referencesByIssue.get(type.getName());
                        if (urls == null) {
                            urls = new ArrayList<String>();
                            referencesByIssue.put(type.getName(), urls);
                        }
                        urls.add(association.getUrl());
                    }
                }
            }
        }
    }

    /**
     * Finds the associations of the given Tracker items, grouped by item id.
     * @param user
     * @param trackerItems
     * @param baseline
     * @param incomingReferencesByIssue an "output parameter" that will be filled with the result
     * @param outgoingReferencesByIssue an "output parameter" that will be filled with the result
     * @param urlReferencesByIssue an "output parameter" that will be filled with the result
     */
    public void findAssociations(final UserDto user, final Collection<TrackerItemDto> trackerItems, final Baseline baseline, final Map<Integer, Collection<AssociationDto<?, ?>>> incomingReferencesByIssue, final Map<Integer, Collection<AssociationDto<?, ?>>> outgoingReferencesByIssue, final Map<Integer, Collection<AssociationDto<?, ?>>> urlReferencesByIssue) {
        final HashMultimap<Integer, AssociationDto<?, ?>> outgoingMultimap = HashMultimap.create();
        final HashMultimap<Integer, AssociationDto<?, ?>> incomingMultimap = HashMultimap.create();
        final HashMultimap<Integer, AssociationDto<?, ?>> urlMultimap = HashMultimap.create();

        if (trackerItems != null && trackerItems.size() > 0) {
            final List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, trackerItems, EntityCache.TRACKER_ITEM_TYPE.intValue(), baseline, null, null, null, incomingReferencesByIssue != null);

            if (associations != null && associations.size() > 0) {
                for (final AssociationDto<?, ?> association : associations) {
                    final ReferableDto from = association.getFrom() == null ? null : association.getFrom().getDto();
                    final ReferableDto to = association.getTo() == null ? null : association.getTo().getDto();

                    if (from instanceof IdentifiableDto && to instanceof IdentifiableDto) {
                        if (from != null) {
                            outgoingMultimap.put(((IdentifiableDto) from).getId(), association);
                        }
                        if (to != null) {
                            incomingMultimap.put(((IdentifiableDto) to).getId(), association);
                        }
                    } else if (to == null && association.getUrl() != null) {
                        final IdentifiableDto item = (IdentifiableDto) from;
                        urlMultimap.put(item.getId(), association);
                    }
                }
            }
        }

        // putAll copies the multimap's asMap entries, whose values are collections backed by the
        // local multimaps rather than separate copies.
        if (outgoingReferencesByIssue != null)
            outgoingReferencesByIssue.putAll(outgoingMultimap.asMap());
        if (incomingReferencesByIssue != null)
            incomingReferencesByIssue.putAll(incomingMultimap.asMap());
        if (urlReferencesByIssue != null)
            urlReferencesByIssue.putAll(urlMultimap.asMap());
    }

    /**
     * <p>Finds all tracker item's references.</p>
     * @param user
     * @param trackerItems
     * @param incomingReferencesByIssue an "output parameter" that will be filled with the result
     * @param outgoingReferencesByIssue an "output parameter" that will be filled with the result
     */
    public void findTrackerItemReferences(final UserDto user, final Collection<TrackerItemDto> trackerItems, final Map<Integer, Map<String, List<TrackerItemDto>>> incomingReferencesByIssue, final Map<Integer, Map<String, List<TrackerItemDto>>> outgoingReferencesByIssue) {
        if (trackerItems != null && trackerItems.size() > 0 && outgoingReferencesByIssue != null) {
            final List<AssociationDto<?, ?>> associations = associationDao.findByItems(user, trackerItems, EntityCache.TRACKER_ITEM_TYPE.intValue(), null, null, null, incomingReferencesByIssue != null);

            if (associations != null && associations.size() > 0) {
                final Map<Integer, AssociationTypeDto> types = PersistenceUtils.createLookupMap(associationDao.findTypes());

                for (final AssociationDto<?, ?> association : associations) {
                    // A link with no target, such as a URL link, is skipped before its dtos are
                    // read.
                    if (association != null && association.getTo() != null) {
                        final AssociationTypeDto type = types.get(association.getTypeId());
                        final ReferableDto from = association.getFrom().getDto();
                        final ReferableDto to = association.getTo().getDto();

                        if (from instanceof TrackerItemDto && to instanceof TrackerItemDto && type != null) {
                            addReference((TrackerItemDto) from, type, (TrackerItemDto) to, outgoingReferencesByIssue, incomingReferencesByIssue);
                        }
                    }
                }
            }
        }
    }

    /**
     * The outgoing entry is always written; the reverse entry is added only when an incoming map
     * was supplied.
     */
    private void addReference(final TrackerItemDto source, final AssociationTypeDto type, final TrackerItemDto target, final Map<Integer, Map<String, List<TrackerItemDto>>> outgoingReferencesByIssue, final Map<Integer, Map<String, List<TrackerItemDto>>> incomingReferencesByIssue) {
        addReferenceToReferenceMap(outgoingReferencesByIssue, source, type, target);

        if (incomingReferencesByIssue != null) {
            addReferenceToReferenceMap(incomingReferencesByIssue, target, type, source);
        }
    }

    /**
     * Adds value under key id and type name in a two-level map, creating levels as needed. The
     * inner map is a TreeMap, so type names come out sorted, and lists keep duplicates in
     * insertion order. Example: key 10, type "Depends", value 20 into an empty map gives {10:
     * {"Depends": [20]}}.
     */
    private static <T extends IdentifiableDto> void addReferenceToReferenceMap(final Map<Integer, Map<String, List<T>>> referencesByIssue, final T key, final AssociationTypeDto type, final T value) {
        Map<String, List<T>> itemRefs = null;
        List<T> fieldRefs = null;

        itemRefs = referencesByIssue.get(key.getId());

        if (itemRefs == null) {
            referencesByIssue.put(key.getId(), itemRefs = new TreeMap<String, List<T>>());
        } else {
            // When the item map already exists the type list is looked up; a freshly created item
            // map cannot hold one, so the lookup is skipped.
            fieldRefs = itemRefs.get(type.getName());
        }

        if (fieldRefs == null) {
            itemRefs.put(type.getName(), fieldRefs = new ArrayList<T>());
        }

        fieldRefs.add(value);
    }

    /**
     * Records value's id under key's id only when both references are tracker items; links with
     * another end type are ignored. The inner HashSet keeps each linked id once even if several
     * suspected links join the same two items.
     */
    private static void addAssociationToSuspectLinksMap(final Map<Integer, Set<Integer>> suspectLinksByIssue, final ReferenceDto<?> key, final ReferenceDto<?> value) {
        if (key != null && EntityCache.TRACKER_ITEM_TYPE.equals(key.getTypeId()) && value != null && EntityCache.TRACKER_ITEM_TYPE.equals(value.getTypeId())) {
            Set<Integer> suspectLinks = suspectLinksByIssue.get(key.getId());

            if (suspectLinks == null) {
                suspectLinksByIssue.put(key.getId(), suspectLinks = new HashSet<Integer>());
            }

            suspectLinks.add(value.getId());
        }
    }

    /**
     * Must be called before create or update meets an artifact end, since checkTypeForSuspected
     * calls this manager without a null check.
     */
    public void setArtifactManager(ArtifactManager artifactManager) {
        this.artifactManager = artifactManager;
    }
}
