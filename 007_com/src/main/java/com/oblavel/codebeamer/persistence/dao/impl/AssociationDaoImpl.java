/*
 * Stores and queries associations: links from one referenced item to another item or to a URL,
 * whose extra data lives in an attributes artifact that shares the association's id. Writes first
 * run prepare, which resolves the type, rejects duplicates and sets the project. Inside a
 * transaction they then create or update the attributes before the association row and tell the
 * status-based reference DAO about plain links. Reads fill parameter maps for named queries, then
 * pass rows through process, resolveReferences and filterAssociations, which resolve entities,
 * drop unresolved ends and, when checkPermissions is on, drop what the user cannot view. A second
 * group of methods keeps a version-aware reference table and redirects associations to copied or
 * remapped targets.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.google.common.base.Predicate;
import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatusBasedReferenceDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.AbstractReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ProjectAwareDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceAccessor;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceHolderDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionedReferableDto;
import com.oblavel.codebeamer.persistence.util.ArtifactRevision;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.EnumSetHandler;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.persistence.util.exception.AssociationAlreadyExistsException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Collaborators arrive by setter (artifactDao, checkPermissions) and by field injection
 * (trackerItemStatusBasedReferenceDao). The write and propagation paths call them without null
 * checks, so they must be set on the object in use before those paths run.
 */
public class AssociationDaoImpl extends AbstractDao implements AssociationDao {

    private static final Logger log = Logger.getLogger(AssociationDaoImpl.class);

    /**
     * When false, read checks are skipped, but hasAccess still checks writes to tracker items
     * because of its !write term; filterAssociations and grabItemIds do no per-item filtering at
     * all.
     */
    private boolean checkPermissions;

    private ArtifactDao artifactDao;

    /**
     * Eagerly built instance returned by getInstance. Its fields start unset (checkPermissions
     * false, artifactDao null) until the setters are called on this same object.
     */
    private static AssociationDaoImpl instance = new AssociationDaoImpl();

    /**
     * Receives create, update and delete events only for plain associations, meaning a field id of
     * null or 0.
     */
    @Autowired
    private TrackerItemStatusBasedReferenceDao trackerItemStatusBasedReferenceDao;

    public static AssociationDao getInstance() {
        return instance;
    }

    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

    public boolean isCheckingPermissions() {
        return checkPermissions;
    }

    public void setCheckingPermissions(boolean checkPermissions) {
        this.checkPermissions = checkPermissions;
    }
    /**
     * Validates and prepares an Association for persisting.
     *
     * @param association    the Association to be persisted, not null
     * @throws IllegalArgumentException if the Association is not valid.
     */
    protected void prepare(final AssociationDto<?, ?> association) throws IllegalArgumentException {
        // Read once, up front. When the artifact-type cache has IgnoreAssociationTypeCheck, an
        // unknown type becomes a placeholder instead of an error, and the duplicate check below is
        // skipped as well.
        final boolean ignoreTypeCheck = EntityCache.getInstance().hasOption(EntityCache.ARTIFACT_TYPE, EntityCache.Option.IgnoreAssociationTypeCheck);

        Integer typeId = association.getTypeId();
        // A null type id falls back to DEPENDS for this lookup only; the local typeId stays null
        // and is what goes into the duplicate query and any placeholder.
        AssociationTypeDto type = this.getTypeById(typeId != null ? typeId : AssociationTypeDto.DEPENDS);
        if (type == null) {
            if (!ignoreTypeCheck) {
                throw new IllegalArgumentException("Association Type id=" + typeId + " not defined");
            }
            // The placeholder keeps the requested id with the SYSTEM name, so the association can
            // still be stored under a type the lookup did not find.
            type = new AssociationTypeDto(typeId, AssociationTypeDto.SYSTEM.toString());
        }
        association.setType(type);

        VersionReferenceDto<?> from = association.getFrom();
        VersionReferenceDto<?> to = association.getTo();
        Integer fld = association.getFieldId();

        // The duplicate query runs only when both ends have a type id and an id. A URL-only
        // association, which has no target, never reaches it.
        if (!ignoreTypeCheck && from != null && from.getTypeId() != null && from.getId() != null && to != null && to.getTypeId() != null && to.getId() != null) {
            Map<String, Object> params = new HashMap<String, Object>(8);
            params.put("from", from);
            params.put("to", to);
            // A missing field id is queried as 0, the same default findBetween uses, so plain
            // associations are compared with each other and not with field-based references.
            params.put("fieldId",  (fld != null) ? fld : Integer.valueOf(0));
            params.put("typeId", typeId);
            params.put("deleted", 0);
            params.put("to_rev",   to.getVersion());

            List<AssociationDto<?, ?>> existing = this.findList("findAssociationBetween", params);
            if (existing != null && existing.size() > 0) {
                for (AssociationDto<?, ?> exists : existing) {
                    // A row counts as a duplicate only if its field id equals the new one, its
                    // target version matches (both null counts as a match), and it is not the
                    // association being saved. That last test keeps update from clashing with its
                    // own stored row. Example: saving a new link A to B at version 3 while a row A
                    // to B at version 3 exists throws; a row A to B with no version does not match
                    // it by this test.
                    if (exists.getFieldId().equals(association.getFieldId()) &&
                        (((exists.getTo().getVersion() == null && to.getVersion() == null) || (exists.getTo().getVersion() != null && exists.getTo().getVersion().equals(to.getVersion())))) &&
                        !IdentifiableDto.equals(exists, association)) {
                        String errorType = "association";
                        // The message says "reference" for any non-null field id other than 0, 80
                        // and 99, and "association" for those and for null.
                        if (association.getFieldId() != null && association.getFieldId() != 0 && association.getFieldId() != 80 && association.getFieldId() != 99) {
                            errorType = "reference";
                        }

                        throw new AssociationAlreadyExistsException("There is already a " + type + " " + errorType + " between " + from + " and " + to);
                    }
                }
            }
        }

        //grab the project from the reference
        ProjectDto project = null;
        // The project comes from the source end: the source itself if it is a project, else its
        // owning project if it is project-aware. Any other source leaves the project null, and
        // that null is still written to the attributes.
        if (association.getFrom() != null) {
            if (association.getFrom().getDto() instanceof ProjectDto) {
                project = (ProjectDto) association.getFrom().getDto();
            } else if (association.getFrom().getDto() instanceof ProjectAwareDto) {
                project = ((ProjectAwareDto)association.getFrom().getDto()).getProject();
            }
        }
        association.getAttributes().setProject(project);
    }

    /** {@inheritDoc} */
    @Override
    public void create(final AssociationDto<?, ?> association) {
        // Self-links are logged and skipped rather than rejected. The identity test also matches
        // when both ends are null, so an association with neither end is skipped the same way.
        if (association.getFrom() == association.getTo() || (association.getFrom() != null && association.getFrom().equals(association.getTo()))) {
           log.info("Ignoring self-association " + association);
           return;
        }

        // prepare runs before doInTransaction is called, so an unknown type or a duplicate throws
        // before any transaction work starts.
        prepare(association);

        doInTransaction(new TransactionCallback<Void>() {

            @Override
            public Void doInTransaction(TransactionStatus transaction) throws Exception {
                // Create the attributes
                ArtifactDto attributes = association.getAttributes();
                // The attributes artifact is typed 17, the value findRevision tests with isA(17).
                // It must be created first because the id it receives becomes the association's id
                // on the next line.
                attributes.setTypeId(17);
                artifactDao.create(attributes);
                // Set the ID
                association.setId(attributes.getId());
                // Create the record
                create("createAssociation", association);
                // create dependencies if needed
                if (hasToCheckPropagation(association) &&
                        (association.getFieldId() == null || association.getFieldId() == 0)) {
                    // Only links between two tracker items that have the propagation flag set and
                    // no field id are handed over. Field-based references are never propagated
                    // from here.
                    trackerItemStatusBasedReferenceDao.createAssociation(association);
                }

                return null;
            }
        });
    }

    /**
     * True only when both ends are present, both are tracker items, and the association has
     * propagation enabled. Used by create and, when propagateUnresolved is set, by batch creation.
     */
    private boolean hasToCheckPropagation(AssociationDto association) {
        return association.getFrom() != null && EntityCache.TRACKER_ITEM_TYPE.equals(association.getFrom().getTypeId()) &&
                               association.getTo() != null && EntityCache.TRACKER_ITEM_TYPE.equals(association.getTo().getTypeId()) &&
                               association.isPropagatingDependencies();
    }

    /** {@inheritDoc} */
    @Override
    public void update(final AssociationDto<?, ?> association) {
        // Without an id there is nothing to update, so the call returns silently.
        if (association == null || association.getId() == null) {
            return;
        }

        if (association.getFrom() == association.getTo() || (association.getFrom() != null && association.getFrom().equals(association.getTo()))) {
           log.info("Ignoring self-association " + association);
           return;
        }

        prepare(association);

        doInTransaction(new TransactionCallback<Void>() {

            @Override
            public Void doInTransaction(TransactionStatus transaction) throws Exception {
                ArtifactDto attributes = association.getAttributes();

                // The stored version is read before the writes below, so the reference DAO can be
                // given both the old and the new state.
                AssociationDto<?, ?> old = findById(association.getId());

                artifactDao.update(attributes);

                update("updateAssociation", association);

                // Unlike create, this notifies the reference DAO for every plain association,
                // without the tracker-item and propagation-flag test.
                if (association.getFieldId() == null || association.getFieldId() == 0) {
                    trackerItemStatusBasedReferenceDao.updateAssociation(association, old);
                }

                return null;
            }
        });
    }

    /**
     * Bulk insert that also deletes orphaned attributes afterwards and does not propagate; see
     * batch.
     */
    public void create(TransactionStatus transaction, List<AssociationDto<?, ?>> associations) {
        batch(transaction, 1, associations);
    }

    /**
     * Bulk insert like the one above, except that the orphaned-attributes cleanup is skipped.
     */
    public void createReferenceAssociations(TransactionStatus transaction, List<AssociationDto<?, ?>> associations) {
        batch(transaction, 1, associations, false);
    }

    /**
     * Splits associations by whether newArtifact accepts their attributes: key 1 for accepted, key
     * 2 for the rest, kept in key order by a TreeMap. Entries with a null association or null
     * attributes are dropped. Example: three associations where only the second has a new artifact
     * give {1=[second], 2=[first, third]}. Null or empty input returns an immutable empty map.
     */
    public Map<Integer, List<AssociationDto<?, ?>>> split(List<AssociationDto<?, ?>> associations, Predicate<ArtifactDto> newArtifact) {
        Map<Integer, List<AssociationDto<?, ?>>> result = Collections.emptyMap();

        if (associations != null && associations.size() > 0) {
            result = new TreeMap<Integer, List<AssociationDto<?, ?>>>();
            for (AssociationDto<?, ?> association : associations) {
                if (association == null || association.getAttributes() == null)
                    continue;

                Integer bucketId = newArtifact.apply(association.getAttributes()) ? 1 : 2;

                List<AssociationDto<?, ?>> bucket = result.get(bucketId);
                if (bucket == null) {
                    // Each bucket is sized for the whole input, the most it can ever hold.
                    result.put(bucketId, bucket = new ArrayList<AssociationDto<?, ?>>(associations.size()));
                }

                bucket.add(association);
            }
        }

        return result;
    }

    /**
     * Defaults to deleting orphaned attributes after the main statement.
     */
    public int batch(TransactionStatus transaction, int batchType, List<AssociationDto<?, ?>> associations) {
        return batch(transaction, batchType, associations, true);

    }

    /**
     * Defaults to no propagation to the status-based reference DAO.
     */
    public int batch(TransactionStatus transaction, int batchType, List<AssociationDto<?, ?>> associations, boolean deleteOrphan) {
        return batch(transaction, batchType, associations, deleteOrphan, false);
    }

    /**
     * Runs a bulk statement chosen by batchType: 1 runs createAssociation, 3 runs
     * deleteAssociation, any other value runs updateAssociation, in chunks of 500. For types other
     * than 3 the caller's list is first cleaned in place, so it must be modifiable, and each kept
     * entry takes its id from its attributes. Returns the count from the chunked call only, or 0
     * for null or empty input.
     */
    public int batch(TransactionStatus transaction, int batchType, List<AssociationDto<?, ?>> associations, boolean deleteOrphan, boolean propagateUnresolved) {
        int result = 0;

        if (associations != null && associations.size() > 0) {
            if (batchType != 3) {
                for (Iterator<AssociationDto<?, ?>> it = associations.iterator(); it.hasNext();) {
                    AssociationDto<?, ?> assoc = it.next();
                    ArtifactDto attributes = assoc.getAttributes();
                    ReferenceDto<?> from   = assoc.getFrom();
                    // The source must already be resolved (getDto non-null), not just identified;
                    // entries without an attributes id are removed too, since they have no id to
                    // take.
                    if (attributes == null || attributes.getId() == null || from == null || from.getTypeId() == null || from.getId() == null || from.getDto() == null) {
                        it.remove();
                        continue;
                    }

                    ReferenceDto<?> to = assoc.getTo();
                    // A missing target is kept only for URL links; a null target with a blank URL
                    // is removed, as is a target missing its type or id.
                    if (to == null) {
                        if (StringUtils.isBlank(assoc.getUrl())) {
                            it.remove();
                            continue;
                        }
                    } else if (to.getTypeId() == null || to.getId() == null) {
                        it.remove();
                        continue;
                    }

                    // The association reuses the attributes artifact's id, so that artifact must
                    // already exist before this batch.
                    assoc.setId(attributes.getId());

                    // Propagation happens per entry before the bulk statement runs, and only when
                    // the caller asks for it through propagateUnresolved.
                    if (propagateUnresolved && hasToCheckPropagation(assoc) &&
                            (assoc.getFieldId() == null || assoc.getFieldId() == 0) && (batchType == 1)) {
                        trackerItemStatusBasedReferenceDao.createAssociation(assoc);
                    }

                    if (propagateUnresolved && batchType == 2 &&
                        (assoc.getFieldId() == null || assoc.getFieldId() == 0)) {
                        // The stored row is read here, before the bulk update below overwrites it,
                        // so the reference DAO sees the old and new states.
                        AssociationDto<?, ?> old = findById(assoc.getId());
                        trackerItemStatusBasedReferenceDao.updateAssociation(assoc, old);
                    }
                }
            }

            // Delete entries skip the cleanup loop, so each one must carry non-null attributes;
            // their last modifier is passed as the acting user.
            if (propagateUnresolved && (batchType == 3)) {
                for (AssociationDto<?, ?> association : associations) {
                    if (association.getFieldId() != null && association.getFieldId() != 0) {
                        continue;
                    }

                    trackerItemStatusBasedReferenceDao.deleteAssociation(association.getAttributes().getLastModifiedBy(), association);
                }
            }

            result = batch(transaction, batchType, 500, (batchType == 1) ? "createAssociation" : ((batchType == 3) ? "deleteAssociation" : "updateAssociation"), associations);

            if (deleteOrphan) {
                // Orphan cleanup runs after the main statement, so attributes it left without an
                // association are found; the whole id list is sent as a single chunk.
                List<Integer> ids = this.findList("findOrphanedAssociationAttributes");

                //delete the orphanes
                batch(transaction, 3, ids.size(), "deleteOrphanedAssociationAttributes", ids);
            }
        }

        return result;
    }

    /**
     * Removes every association row with one statement, without calling artifactDao or notifying
     * the reference DAO.
     */
    public void deleteAll() {
        delete("deleteAllAssociations", null);
    }

    /** {@inheritDoc} */
    @Override
    public void delete(final UserDto user, final Integer associationId) {
        // A null id makes this a silent no-op.
        if (associationId != null) {
            doInTransaction(new TransactionCallback<Void>() {

                @SuppressWarnings("unchecked")
                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    Map<String, Object> params = new HashMap<String, Object>(2);
                    params.put("id", associationId);

                    // The row is loaded first so the field id can decide on propagation. If the
                    // row is already gone, a bare object carrying only the id still drives both
                    // deletes.
                    AssociationDto association = (AssociationDto) findObject("findAssociationById", params);
                    if (association == null) {
                        association = new AssociationDto<>();
                        association.setId(associationId);
                    }

                    // A bare placeholder has no field id, so it is also passed to the reference
                    // DAO.
                    if (association.getFieldId() == null || association.getFieldId() == 0) {
                        trackerItemStatusBasedReferenceDao.deleteAssociation(user, association);
                    }

                    // The association's row, then its attributes artifact (which shares its id).
                    delete("deleteAssociation", association);
                    // Here artifactDao.delete gets a one-element id list, whereas deleteByItems
                    // and deleteBetween hand it association objects.
                    artifactDao.delete(user, Collections.singletonList(associationId));

                    return null;
                }
            });
        }
    }

    @Override
    public void deleteByItems(UserDto user, Collection<?> ids, int itemType, boolean bidirectional) {
        // The deletion goes only through artifactDao with the associations themselves. The lookup
        // passes no user, so it is not filtered by permissions even though a user is given.
        List<AssociationDto<?, ?>> associations = findByItems(ids, itemType, bidirectional);
        artifactDao.delete(user, associations);
    }

    /** {@inheritDoc} */
    @Override
    public void deleteBetween(UserDto user, ReferenceDto<?> from, ReferenceDto<?> to, Integer associationType) {
        // Uses the findBetween defaults of field id 0 and bidirectional resolution, so field-based
        // references are not matched and results are limited to what the user may view.
        List<AssociationDto<?, ?>> associations = findBetween(user, from, to, associationType, null);
        artifactDao.delete(user, associations);
    }

    /** {@inheritDoc} */
    @Override
    public AssociationDto<?, ?> findById(Integer associationId) {
        // With no user, no permission filtering happens and unresolved references are not removed.
        return findById(null, associationId);
    }

    /** {@inheritDoc} */
    @Override
    public AssociationDto<?, ?> findById(UserDto user, Integer associationId) {
        List<AssociationDto<?, ?>> result = null;

        if (associationId != null) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("id", associationId);
            // The id query may return several rows. After resolving and filtering, only the first
            // remaining row is returned, or null if none remain.
            result = this.findList("findAssociationById", params);
             //resolve the references
            result = this.resolveReferences(user, result, true, false, null);
        }

        return (result != null && !result.isEmpty()) ? result.get(0) : null;
    }

    /** {@inheritDoc} */
    @Override
    public AssociationDto<?, ?> findRevision(UserDto user, Integer associationId, Integer revision) {
        AssociationDto<?, ?> result = null;

        // The revision is first loaded as a plain artifact. Only if it is of type 17 is the
        // current association row loaded and tied to that revision's attributes.
        ArtifactRevision<ArtifactDto> attributes = (ArtifactRevision) artifactDao.findRevision(user, associationId, revision);
        if (attributes != null && attributes.getDto() != null && attributes.getDto().isA(17)) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("id", associationId);

            List<AssociationDto<?, ?>> found = this.findList("findAssociationById", params);
            if (found != null && found.size() > 0) {
                for (AssociationDto<?, ?> association : found) {
                    // Each row gets the revision's attributes. With a baseline, the association
                    // and its source are pinned to the baseline id, and so is the target unless it
                    // already names a version.
                    association.getReference().setDto(attributes.getDto());
                    if (attributes.getBaseline() != null) {
                        association.getReference().setVersion(attributes.getBaseline().getId());
                        association.getFrom().setVersion(attributes.getBaseline().getId());
                        if (association.getTo() != null && association.getTo().getVersion() == null) {
                            association.getTo().setVersion(attributes.getBaseline().getId());
                        }
                    }
                }

                // Prepare entities
                EntityCache cache = EntityCache.getInstance(user);
                // Only the from and to ends are resolved here, and unresolved ends are not
                // removed, unlike in resolveReferences.
                cache.resolve(found, user != null, new ReferenceAccessor[] {
                        AbstractReferenceDto.FromReferences,
                        AbstractReferenceDto.ToReferences });

                // Remove associations the user has no access
                found = filterAssociations(user, found, cache, null);

                if (found.size() > 0) {
                    result = found.get(0);
                }
            }
        }

        return result;
    }

    /**
     * @return all associations
     */
    @Override
    public List<AssociationDto<?, ?>> findAll() {
        // Unfiltered: references are not resolved and permissions are not checked.
        return super.findList("findAllAssociation");
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findAll(UserDto user) {
        // The user is ignored, so this returns the same unfiltered list as findAll().
        return findAll();
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByItem(ReferenceDto<?> item, boolean bidirectional) {
        // Passes no user and no type or flag filters.
        return findByItem(null, item, (Collection<?>)null, null, null, bidirectional);
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByItem(UserDto user, ReferenceDto<?> item, boolean bidirectional) {
        return findByItem(user, item, (Collection<?>)null, null, null, bidirectional);
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByItem(UserDto user, ReferenceDto<?> item, Collection<?> assocTypes, Set<AssociationDto.Flag> required, Set<AssociationDto.Flag> excluded, boolean bidirectional) {
        // Defaults to not resolving references in the query.
        return findByItem(user, item, assocTypes, required, excluded, bidirectional, false);
    }

    public List<AssociationDto<?, ?>> findByItem(UserDto user, ReferenceDto<?> item, Collection<?> assocTypes, Set<AssociationDto.Flag> required, Set<AssociationDto.Flag> excluded, boolean bidirectional, boolean resolveReferences) {
        // Defaults to resolve true.
        return findByItem(user, item, assocTypes, required, excluded, bidirectional, resolveReferences, true);
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByItem(UserDto user, ReferenceDto<?> item, Collection<?> assocTypes, Set<AssociationDto.Flag> required, Set<AssociationDto.Flag> excluded, boolean bidirectional, boolean resolveReferences, boolean resolve) {
        // Returns an immutable empty list if the user cannot view the item. Otherwise it looks for
        // a baseline: revision objects carry one, and a version reference that is not at HEAD is
        // looked up as an artifact revision to find one. With no baseline the head lookup in
        // findByItems runs; with one, a single query against the baseline runs and process pins
        // and filters the rows.
        List<AssociationDto<?, ?>> result = Collections.emptyList();

        if (!hasAccess(user, item, false, null, null)) {
            return result;
        }

        Baseline baseline = null;
        if (item instanceof ArtifactRevision) {
            baseline = ((ArtifactRevision<?>)item).getBaseline();
        } else if (item instanceof TrackerItemRevisionDto) {
            baseline = ((TrackerItemRevisionDto)item).getBaseline();
        } else if (item instanceof VersionReferenceDto) {
            // A copy is retyped to ARTIFACT_TYPE for the revision lookup, so the caller's item
            // keeps its own type.
            VersionReferenceDto<?> version = new VersionReferenceDto(((VersionReferenceDto<?>)item));
            if (version.getVersion() != VersionedReferableDto.HEAD_VERSION) {
                version.setTypeId(EntityCache.ARTIFACT_TYPE);

                ArtifactRevision<ArtifactDto> revision = (ArtifactRevision) artifactDao.getRevisionInfo(version);
                if (revision != null) {
                    baseline = revision.getBaseline();
                }
            }
        }

        if (baseline == null) {
            result = findByItems(user, Collections.singletonList(item), item.getTypeId(), baseline, assocTypes, required, excluded, resolve, bidirectional, resolveReferences);
        } else {
            Set<Integer> typeIds = PersistenceUtils.grabIdSet(assocTypes);
            // A non-null but empty type set can match nothing, so the result stays empty without a
            // query.
            if (typeIds == null || typeIds.size() > 0) {
                Map<String, Object> params = new HashMap<String, Object>(8);
                params.put("baselineId", baseline.getId());
                params.put("typeIds", typeIds);

                params.put("itemType", item.getTypeId());
                params.put("itemId", item.getId());
                // toId is set only when bidirectional, which lets the query also match rows that
                // point at the item.
                if (bidirectional) {
                    params.put("toId", item.getId());
                }

                result = this.findList("findAssociationByItem", params);
                if (result != null && result.size() > 0) {
                    //check item permissions if needed
                    Map<Integer, Boolean> checked = null;
                    // The item itself already passed hasAccess on entry, so a tracker item is
                    // marked allowed in advance to avoid a second check.
                    if (user != null && user.getId() != null && checkPermissions) {
                        checked = new HashMap<Integer, Boolean>(Math.max(result.size(), 16));
                        if (EntityCache.TRACKER_ITEM_TYPE.equals(item.getTypeId())) {
                            checked.put(item.getId(), Boolean.TRUE);
                        }
                    }

                    result = process(user, baseline, typeIds, required, excluded, resolve, bidirectional, result, checked);
                }
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByItems(Collection<?> ids, int itemType, boolean bidirectional) {
        // No user, no filters, and resolve true.
        return findByItems(null, ids, itemType, null, (Collection<?>)null, null, null, true/*resolve*/, bidirectional);
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByItems(UserDto user, Collection<?> ids, int itemType, boolean bidirectional) {
        return findByItems(user, ids, itemType, null, (Collection<?>)null, null, null, true/*resolve*/, bidirectional);
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByItems(UserDto user, Collection<?> ids, int itemType, Collection<?> assocTypes, Set<AssociationDto.Flag> required, Set<AssociationDto.Flag> excluded, boolean bidirectional) {
        return findByItems(user, ids, itemType, null, assocTypes, required, excluded, true/*resolve*/, bidirectional);
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByItems(UserDto user, Collection<?> ids, int itemType, Baseline baseline, Collection<?> assocTypes, Set<AssociationDto.Flag> required, Set<AssociationDto.Flag> excluded, boolean bidirectional) {
        return findByItems(user, ids, itemType, baseline, assocTypes, required, excluded, true/*resolve*/, bidirectional);
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByItems(UserDto user, Collection<?> items, int itemType, Baseline baseline, Collection<?> assocTypes, Set<AssociationDto.Flag> required, Set<AssociationDto.Flag> excluded, boolean resolve, boolean bidirectional) {
        return findByItems(user, items, itemType, baseline, assocTypes, required, excluded, resolve, bidirectional, false /*resolveReferences*/);
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByItems(UserDto user, Collection<?> items, int itemType, Baseline baseline, Collection<?> assocTypes, Set<AssociationDto.Flag> required, Set<AssociationDto.Flag> excluded, boolean resolve, boolean bidirectional, boolean resolveReferences) {
        // Head or baseline lookup for many items at once. Item ids are gathered first, already
        // reduced to viewable tracker items when permissions apply. They are split into IN clauses
        // on from_id, and on to_id too when bidirectional, with one query per clause. The results
        // are concatenated and passed through process. Flag filters go into the query only without
        // a baseline; with one, process applies them in memory.
        List<AssociationDto<?, ?>> result = Collections.emptyList();

        Set<Integer> typeIds = PersistenceUtils.grabIdSet(assocTypes);
        if (typeIds == null || typeIds.size() > 0) {
            // One checked map is shared by grabItemIds and process, so each item id is
            // permission-checked at most once per call.
            Map<Integer, Boolean> checked = (user != null && user.getId() != null && checkPermissions) ? new HashMap<Integer, Boolean>() : null;

            Set<Integer> itemIds = grabItemIds(user, itemType, items, checked);
            if (itemIds != null && itemIds.size() > 0) {
                Map<String, Object> params = new HashMap<String, Object>(8);
                params.put("typeIds", typeIds);
                params.put("itemType", itemType);
                params.put("resolveReferences", Boolean.valueOf(resolveReferences));
                params.put("resolveStatus", !resolve);

                if (baseline == null) {
                    long flags = EnumSetHandler.encode(required);
                    // Only a positive encoding is passed on, so a flag set that encodes to 0 adds
                    // no filter.
                    if (flags > 0) {
                        params.put("includeFlags", (int)flags);
                    }

                    flags = EnumSetHandler.encode(excluded);
                    if (flags > 0) {
                        params.put("excludeFlags", (int)flags);
                    }

                    params.put("deleted", 0);
                } else {
                    params.put("baselineId", baseline.getId());
                }

                // Clause i of the from list is paired with clause i of the to list. If the to list
                // runs out, the old to clause is removed so later queries filter on from_id only.
                List<String> associationFromIdInClauses = getInClauses("association.from_id", itemIds);
                List<String> associationToIdInClauses = null;
                if (bidirectional) {
                    associationToIdInClauses = getInClauses("association.to_id", itemIds);
                }

                for (int i = 0; i < associationFromIdInClauses.size(); i++) {
                    params.put("associationFromIdInClause", associationFromIdInClauses.get(i));

                    if (associationToIdInClauses != null && associationToIdInClauses.size() > i) {
                        params.put("associationToIdInClause", associationToIdInClauses.get(i));
                    } else {
                        params.remove("associationToIdInClause");
                    }

                    List<AssociationDto<?, ?>> found = findList("findAssociationByItem", params);
                    if (found != null && found.size() > 0) {
                        // The first non-empty list is adopted as is and later ones are appended to
                        // it, so the list returned by the first query must allow addAll.
                        if (result.isEmpty()) {
                            result = found;
                        } else {
                            result.addAll(found);
                        }
                    }
                }

                // Runs even on an empty result; process returns an empty list unchanged.
                result = process(user, baseline, typeIds, required, excluded, resolve, bidirectional, result, checked);
            }
        }

        return result;
    }

    /**
     * Finds the {@link AssociationDto}s in the given {@code tracker}.
     *
     * @param user        User calling this operation, may be null
     * @param trackerId   the Tracker id to search in, not null
     * @param baseline    the Baseline to search in, may be null to search in the head revision
     * @param assocTypes  the Association Types to search for, may be null
     * @param required    optional required AssociationFlag set, may be null
     * @param excluded    optional excluded AssociationFlag set, may be null
     * @param resolve     whether to resolve the references of the found associations
     * @param bidirectional  also consider the to_id for filtering?
     * @param includeReferences also use the reference table for the search?
     * @return the list of AssociationDtos matching the filter criteria
     */
    @Override
    public List<AssociationDto<?, ?>> findByTracker(UserDto user, Integer trackerId, Baseline baseline, Collection<?> assocTypes, Set<AssociationDto.Flag> required, Set<AssociationDto.Flag> excluded, boolean resolve, boolean bidirectional, boolean includeReferences) {
    	// Delegates with no tracker types excluded.
    	return findByTracker(user, trackerId, baseline, assocTypes, required, excluded, resolve, bidirectional, includeReferences, null);
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByTracker(UserDto user, Integer trackerId, Baseline baseline, Collection<?> assocTypes, Set<AssociationDto.Flag> required, Set<AssociationDto.Flag> excluded, boolean resolve, boolean bidirectional, boolean includeReferences, List<Integer> excludeTrackerTypes) {
        // Needs tracker-level view access instead of per-item checks. Picks the head or the
        // baselined query, and passes a null checked map so process filtering builds its own.
        List<AssociationDto<?, ?>> result = Collections.emptyList();

        Set<Integer> typeIds = PersistenceUtils.grabIdSet(assocTypes);
        if ((typeIds == null || typeIds.size() > 0) && hasAccess(user, trackerId, false)) {
            Map<String, Object> params = new HashMap<String, Object>(8);

            params.put("trackerId", trackerId);

            params.put("typeIds", typeIds);
            params.put("bidirectional", bidirectional);
            params.put("includeReferences", includeReferences);
            params.put("useStraightJoin", Boolean.TRUE);
            if (excludeTrackerTypes != null && !excludeTrackerTypes.isEmpty()) {
                params.put("excludeTrackerTypes", excludeTrackerTypes);
            }

            // Flag filters apply only to the head query; the baselined query gets the baseline id
            // instead and process filters flags in memory.
            if (baseline == null) {
                long flags = EnumSetHandler.encode(required);
                if (flags > 0) {
                    params.put("includeFlags", (int)flags);
                }

                flags = EnumSetHandler.encode(excluded);
                if (flags > 0) {
                    params.put("excludeFlags", (int)flags);
                }

                params.put("deleted", 0);

                result = this.findList("findTrackerItemAssociations", params);
            } else {
                params.put("baselineId", baseline.getId());

                result = this.findList("findBaselinedTrackerItemAssociations", params);
            }

            result = process(user, baseline, typeIds, required, excluded, resolve, bidirectional, result, null);
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findBetween(UserDto user, ReferenceDto<?> from, ReferenceDto<?> to, Integer associationType, Set<AssociationDto.Flag> required) {
        return findBetween(user, from, to, associationType, required, true, null);
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findBetween(UserDto user, ReferenceDto<?> from, ReferenceDto<?> to, Integer associationType, Set<AssociationDto.Flag> required, boolean bidirectional) {
        return findBetween(user, from, to, associationType, required, bidirectional, null);
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findBetween(UserDto user, ReferenceDto<?> from, ReferenceDto<?> to, Integer associationType, Set<AssociationDto.Flag> required, boolean bidirectional, Integer fieldId) {
        // Both ends must be viewable, and the map of checked ends is reused by the later
        // filtering. The field id defaults to 0, and only required flags go into the query.
        List<AssociationDto<?, ?>> result = Collections.emptyList();

        //check item permissions if needed
        Map<Integer, Boolean> checked = (user != null && user.getId() != null && checkPermissions) ? new HashMap<Integer, Boolean>(4) : null;
        if (   !hasAccess(user, from, /*write=*/false, null, checked)
            || !hasAccess(user, to, /*write=*/false, null, checked)) {
            return result;
        }

        Map<String, Object> params = new HashMap<String, Object>(8);

        params.put("from", from);
        params.put("to", to);
        params.put("fieldId", (fieldId != null) ? fieldId : Integer.valueOf(0));
        params.put("typeId", associationType);

        params.put("deleted", 0);

        long flags = EnumSetHandler.encode(required);
        if (flags > 0) {
            params.put("includeFlags", (int)flags);
        }

        result = this.findList("findAssociationBetween", params);
        // Here bidirectional only decides whether the from end is resolved as well; it does not
        // change the query.
        result = resolveReferences(user, result, bidirectional, false, checked);

        return result;
    }

    @Override
    public List<AssociationDto<?, ?>> findByDto(UserDto user, AssociationDto<?, ?> assoc, Set<AssociationDto.Flag> excluded, boolean resolve) {
        // Finds rows matching the given association object. Resolution and permission filtering
        // happen only when resolve is true; otherwise the raw rows are returned.
        List<AssociationDto<?, ?>> result = Collections.emptyList();

        if (assoc != null) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("association", assoc);

            long flags = EnumSetHandler.encode(excluded);
            if (flags > 0) {
                params.put("excludeFlags", (int)flags);
            }

            result = this.findList("findAssociationByDto", params);

            if (resolve) {
                result = this.resolveReferences(user, result, true, false, null);
            }
        }

        return result;
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationDto<?, ?>> findByProject(UserDto user, ProjectDto project, Boolean deleted) {
        // deleted goes to the query as given. After resolution, associations are dropped if the
        // source is missing or is a deleted artifact or item, or if the target is missing or is a
        // deleted project, artifact or item. URL links with no target object pass the target test.
        List<AssociationDto<?, ?>> result = Collections.emptyList();

        if (project != null && project.getId() != null) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("projectId", project.getId());
            params.put("deleted", deleted);

            result = this.findList("findAssociationsByProject", params);
            // The expression is true for null and TRUE, so only an explicit FALSE keeps the cache
            // from ignoring deleted flags during resolution.
            result = this.resolveReferences(user, result, true, !Boolean.FALSE.equals(deleted), null);

            if (result != null && result.size() > 0) {
                for (Iterator<AssociationDto<?, ?>> it = result.iterator(); it.hasNext();) {
                    AssociationDto<?, ?> assoc = it.next();
                    if (assoc.getFrom() == null) {
                        it.remove();
                        continue;
                    }

                    ReferableDto source = assoc.getFrom().getDto();
                    if (source == null || (source instanceof ArtifactDto && ((ArtifactDto)source).isDeleted()) ||
                            (source instanceof TrackerItemDto && ((TrackerItemDto)source).isDeleted())) {

                        it.remove();
                    } else if (assoc.getTo() != null) {
                        ReferableDto target = assoc.getTo().getDto();
                        if (target == null || (target instanceof ProjectDto && ((ProjectDto)target).isDeleted()) || (target instanceof ArtifactDto && ((ArtifactDto)target).isDeleted()) ||
                                (target instanceof TrackerItemDto && ((TrackerItemDto)target).isDeleted())) {

                            it.remove();
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Checks the {@code user} has access to the given {@code item}.
     *
     * @param user            logged user, may be null
     * @param item            the reference to the item, may be null
     * @param write           true if the user should have write access
     * @param checked         a map including the already checked items to avoid re-check the same
     * @return true if the user has access; not-null {@code user} perhaps required
     */
    protected boolean hasAccess(UserDto user, ReferenceDto<?> item, boolean write, TrackerItemFieldHandler resolver, Map<Integer, Boolean> checked) {
        // Incomplete references are never accessible, and a write always needs a user with an id.
        if (item == null || item.getTypeId() == null || item.getId() == null || (write && (user == null || user.getId() == null))) {
            return false;
        }

        // Access is granted without a check when permissions are off for a read, when there is no
        // user (only reads get this far), or when the item is not a tracker item. Example: with
        // checkPermissions false, reading a tracker item returns true, but a write by a user with
        // an id goes on to the permission check.
        if (!checkPermissions && !write || user == null || user.getId() == null || !EntityCache.TRACKER_ITEM_TYPE.equals(item.getTypeId())) {
            return true;
        }

        // The memo is keyed by item id only and does not record read or write, so a map filled by
        // read checks must not serve write checks.
        Boolean check = (checked != null ? checked.get(item.getId()) : null);
        if (check == null) {
            TrackerItemDto trackerItem = null;
            if (item.getDto() instanceof TrackerItemDto) {
                trackerItem  = (TrackerItemDto)item.getDto();
            }

            if (resolver == null) {
                resolver = TrackerItemFieldHandler.getInstance(user);
            }

            // Falls back to the resolver's entity cache when the reference holds no tracker item,
            // or one whose tracker is not loaded.
            if (trackerItem == null || trackerItem.getTracker() == null) {
                trackerItem = resolver.getEntityCache().getTrackerItem(item.getId());
            }

            // Reads need issue_association_view on the item, writes need issue_association_edit.
            check = resolver.checkUserItemPermission(trackerItem, write ? TrackerPermission.issue_association_edit : TrackerPermission.issue_association_view);

            if (checked != null) {
                checked.put(item.getId(), check);
            }
        }

        return check;
    }

    /**
     * Checks the {@code user} has access to the {@code association}.
     *
     * @param user            logged user, may be null
     * @param association     the Association to check, may be null
     * @param write           true if the user should have write access
     * @return true if the user has access; not-null {@code user} perhaps required
     */
    @Override
    public boolean hasAccess(UserDto user, AssociationDto<?, ?> association, boolean write) {
        // Access to an association depends only on its source end.
        return association != null && hasAccess(user, association.getFrom(), write, null, null);
    }

    /**
     * Checks the {@code user} has access to the Tracker with the given {@code trackerId}.
     *
     * @param user            current user
     * @param trackerId       the Tracker id to check
     * @param write           true if the user should have write access
     * @return true if the user has access; not-null {@code user} perhaps required
     */
    public boolean hasAccess(UserDto user, Integer trackerId, boolean write) {
        // Same gate as the item check, followed by a tracker-level permission from the user's
        // entity cache, with no per-id memo.
        if (trackerId == null || (write && (user == null || user.getId() == null))) {
            return false;
        }

        if (!checkPermissions && !write || user == null || user.getId() == null) {
            return true;
        }

        EntityCache cache = EntityCache.getInstance(user);
        return cache.hasPermission(cache.getTracker(trackerId), (write ? TrackerPermission.issue_association_edit : TrackerPermission.issue_association_view));
    }

    /**
     * For tracker items with a user and permission checks on, the ids come back already limited to
     * items the user may view, and checked records the results. Otherwise all ids are taken. Null
     * or empty input returns null, which findByItems treats as no items.
     */
    protected Set<Integer> grabItemIds(UserDto user, int type, Collection<?> items, Map<Integer, Boolean> checked) {
        Set<Integer> result = null;
        if (items != null && items.size() > 0) {
            if (type == EntityCache.TRACKER_ITEM_TYPE && user != null && user.getId() != null && checkPermissions) {
                result = TrackerItemFieldHandler.getInstance(user).grabItemIdsWhereUserHasPermission(user, items, checked, TrackerPermission.issue_association_view);
            } else {
                result = PersistenceUtils.grabIdSet(items);
            }
        }

        return result;
    }

    /**
     * Shared logic for {@link #findByItem} and {@link #findByItems}
     *
     * @return processed AssociationDtos
     */
    protected List<AssociationDto<?, ?>> process(UserDto user, Baseline baseline, Set<Integer> types,
            Set<AssociationDto.Flag> required, Set<AssociationDto.Flag> excluded,
            boolean resolve, boolean bidirectional, List<AssociationDto<?, ?>> associations, Map<Integer, Boolean> checked)
    {
        // With a baseline, rows outside it are dropped and the rest are pinned to the baseline id.
        // References are resolved when asked, or whenever a baseline is set. Only the baseline
        // path re-applies type and flag filters in memory, because those queries were not given
        // flags.
        if (associations != null && associations.size() > 0) {
            // Filter out associations, which are not within the baseline
            if (baseline != null) {
                for (Iterator<AssociationDto<?, ?>> it = associations.iterator(); it.hasNext(); ) {
                    AssociationDto<?, ?> association = it.next();
                    // A row is kept only if the baseline has a node for it; the kept row's holder
                    // and source get the baseline id as version.
                    if (baseline.getNode(association) != null) {
                        association.getReference().setVersion(baseline.getId());
                        association.getFrom().setVersion(baseline.getId());
                        if (association.getTo() != null && association.getTo().getVersion() == null) {
                            association.getTo().setVersion(baseline.getId());
                        }
                    } else {
                        it.remove();
                    }
                }
            }

            //resolve the references
            if (resolve || baseline != null) {
                // With a baseline but resolve false, resolution still runs, and false is passed on
                // as the resolver's resolve flag.
                associations = this.resolveReferences(user, associations, bidirectional, false, checked, resolve);
                if (baseline != null) {
                    associations = this.filterAssociations(associations, types, required, excluded);
                }
            }
        }

        return associations;
    }

    protected List<AssociationDto<?, ?>> resolveReferences(UserDto user, List<AssociationDto<?, ?>> result, boolean bidirectional, boolean ignoreDeletedFlag, Map<Integer, Boolean> checked) {
        // Defaults to resolve true.
        return resolveReferences(user, result, bidirectional, ignoreDeletedFlag, checked, true);
    }

    @SuppressWarnings("unchecked")
    protected List<AssociationDto<?, ?>> resolveReferences(UserDto user, List<AssociationDto<?, ?>> result, boolean bidirectional, boolean ignoreDeletedFlag, Map<Integer, Boolean> checked, boolean resolve) {
        if (result != null && result.size() > 0) {
            EntityCache cache = EntityCache.getInstance(user);

            EnumSet<EntityCache.Option> items = null;
            EnumSet<EntityCache.Option> artifacts = null;

            //in case of reporting we need this
            if (ignoreDeletedFlag) {
                // The values returned by setOptions are kept and passed back in the finally block
                // to restore the previous options.
                items = cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
                artifacts = cache.setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);
            }

            try {
                if (bidirectional) {
                    //resolve the bidirectional references
                    EntityResolver.getInstance().resolve(user, result, resolve, true, new ReferenceAccessor[] {ReferenceHolderDto.Accessor, AbstractReferenceDto.FromReferences, AbstractReferenceDto.ToReferences});
                    if (user != null) {
                        EntityResolver.removeUnresolvedReferences(result, ReferenceHolderDto.Accessor, AbstractReferenceDto.FromReferences, AbstractReferenceDto.ToReferences);
                    }
                } else {
                    //resolve the principal artifacts and trackers
                    EntityResolver.getInstance().resolve(user, result, resolve, true, new ReferenceAccessor[] {ReferenceHolderDto.Accessor, AbstractReferenceDto.ToReferences});
                    if (user != null) {
                        EntityResolver.removeUnresolvedReferences(result, ReferenceHolderDto.Accessor, AbstractReferenceDto.ToReferences);
                    }
                }

                // Remove associations the user has no access
                result = filterAssociations(user, result, cache, checked);
            } finally {
                //restore original options
                if (items != null) {
                    cache.setOptions(EntityCache.TRACKER_ITEM_TYPE, items, false);
                }

                if (artifacts != null) {
                    cache.setOptions(EntityCache.ARTIFACT_TYPE, artifacts, false);
                }
            }
        }

        return result;
    }

    /**
     * Retains the associations only where the {@code user} has permissions to, and returns with the leftover associations.
     *
     * @return the associations from where the {@code user} has permissions
     */
    protected List<AssociationDto<?, ?>> filterAssociations(UserDto user, List<AssociationDto<?, ?>> associations, EntityCache cache, Map<Integer, Boolean> checked) {
        // Filters only with permission checks on and a user with an id; otherwise the list comes
        // back untouched. The list is edited in place, and null entries are removed as well.
        if (checkPermissions && user != null && user.getId() != null && associations != null && associations.size() > 0) {
            // One resolver and one checked map serve the whole loop, so associations sharing a
            // source are checked once.
            TrackerItemFieldHandler resolver = TrackerItemFieldHandler.getInstance(cache);
            if (checked == null) {
                checked = new HashMap<Integer, Boolean>();
            }

            for (Iterator<AssociationDto<?, ?>> it = associations.iterator(); it.hasNext();) {
                AssociationDto<?, ?> association = it.next();
                if (association == null || !hasAccess(user, association.getFrom(), false, resolver, checked)) {
                    it.remove();
                }
            }
        }

        return associations;
    }

    protected List<AssociationDto<?, ?>> filterAssociations(List<AssociationDto<?, ?>> associations, Set<Integer> assocTypeIds, Set<AssociationDto.Flag> required, Set<AssociationDto.Flag> excluded) {
        // In-memory filter used after baseline lookups. A row stays only if its type is in
        // assocTypeIds (when given), it has every required bit and it has none of the excluded
        // bits. Example: required bits 0b0110 against flags 0b0100 gives 0b0100, not 0b0110, so
        // the row is removed.
        if (associations != null && associations.size() > 0 && (assocTypeIds != null || required != null || excluded != null)) {
            int requiredBits = (int) EnumSetHandler.encode(required);
            int excludedBits = (int) EnumSetHandler.encode(excluded);

            for (Iterator<AssociationDto<?, ?>> it = associations.iterator(); it.hasNext();) {
                AssociationDto<?, ?> association = it.next();
                if ((assocTypeIds != null && !assocTypeIds.contains(association.getTypeId()))
                  || (requiredBits != 0 && (association.getFlags() & requiredBits) != requiredBits) //If some required flags are missing
                  || (excludedBits != 0 && (association.getFlags() & excludedBits) != 0)             //if some excluded flags found
                        ) {
                    it.remove();
                }
            }
        }

        return associations;
    }

    /** {@inheritDoc} */
    @Override
    public void createType(AssociationTypeDto type) {
        // A null type is ignored; update and delete below also skip a type without an id.
        if (type != null) {
            create("createAssociationType", type);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void updateType(AssociationTypeDto type) {
        if (type != null && type.getId() != null) {
            update("updateAssociationType", type);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void deleteType(AssociationTypeDto type) {
        if (type != null && type.getId() != null) {
            delete("deleteAssociationType", type);
        }
    }

    /** {@inheritDoc} */
    @Override
    public List<AssociationTypeDto> findTypes() {
        return this.findList("findAssociationTypes");
    }

    /** {@inheritDoc} */
    @Override
    public AssociationTypeDto getTypeById(Integer typeId) {
        // prepare treats a null result here as an unknown type.
        return (AssociationTypeDto) this.findDtoById("getAssociationType", typeId);
    }

    @Override
    public Map<AssociationDto<?, ?>, AssociationDto<?, ?>> copyAll(TransactionStatus transaction, ReferenceDto<?> source, ReferenceDto<?> target) {
        // Copies every outgoing association of source so that it starts at target. Each copy
        // clears the suspected and propagation flags and gets a new attributes artifact copied
        // from the original. The copy keeps the original target. All copies are inserted in one
        // batch, and the map pairs each original with its copy. A same or incomplete source or
        // target returns an immutable empty map.
        Map<AssociationDto<?, ?>, AssociationDto<?, ?>> result = Collections.emptyMap();
        //copy all associations
        if (target != null && target.getTypeId() != null && target.getId() != null && source != null && source.getTypeId() != null && source.getId() != null && !ReferenceDto.equals(source, target)) {
            //set-up from-to map
            List<AssociationDto<?, ?>> associations = findByItem(source, false);
            if (associations != null && associations.size() > 0) {
                result = new HashMap<AssociationDto<?, ?>, AssociationDto<?, ?>>(associations.size());
                for (AssociationDto<?, ?> association : associations) {
                    AssociationDto copy = association.clone();
                    copy.setSuspected(false);
                    copy.setPropagatingDependencies(false);
                    copy.setUnresolvedDependencies(false);

                    //clone the properties
                    ArtifactDto attributes = copy.getAttributes();
                    // The id, comment and modifier are cleared so the copy is written as a fresh
                    // artifact; the id set by artifactDao.copy is read back below.
                    attributes.setId(null);
                    attributes.setComment(null);
                    attributes.setLastModifiedAt(null);
                    attributes.setLastModifiedBy(null);

                    if (target.getDto() instanceof ProjectAwareDto) {
                        attributes.setProject(((ProjectAwareDto)target.getDto()).getProject());
                    }

                    // The copy is made from the original attributes, passed as a version
                    // reference, into the cleared attributes object.
                    artifactDao.copy(VersionReferenceDto.of(association.getAttributes()), attributes, false);

                    copy.setId(attributes.getId());
                    // The new source is the target, with no version.
                    copy.setFrom(new VersionReferenceDto(target, null));

                    // The map is keyed by the original association, so it relies on that class's
                    // equals and hashCode.
                    result.put(association, copy);
                }

                //insert the references
                batch(transaction, 1, result.size(), "createAssociation", result.values());
            }
        }

        return result;
    }

    /**
     * If mapping is found, then the 'to' association is updated.
     */
    @Override
    public void updateAfterCopying(TransactionStatus transaction, Collection<AssociationDto<?, ?>> associations, Map<Integer, Map<ReferenceDto<?>, ReferableDto>> refMap) {
        // Redirects targets after copying: refMap holds, per target type id, a map from the old
        // reference to its copy. Only unversioned targets are redirected. A redirect equal to the
        // association's own source is skipped so no self-link is made. Changed associations lose
        // their suspected flag and are updated in one batch.
        if (associations != null && associations.size() > 0 && refMap != null && refMap.size() > 0) {
            // One lookup key is reused and changed for each association instead of creating one
            // per entry. This works because each map lookup finishes before the next change.
            ReferenceDto<?> reference = new ReferenceDto<ReferableDto>();
            List<AssociationDto<?, ?>> redirected = new ArrayList<AssociationDto<?, ?>>();
            for (AssociationDto association : associations) {
                if (association == null || association.getId() == null) {
                    continue;
                }

                VersionReferenceDto<?> target = association.getTo();
                // Targets that name a version are left alone, as are targets without a type id.
                if (target == null || target.getTypeId() == null || target.getVersion() != null) {
                    continue;//nothing to redirect
                }

                Map<ReferenceDto<?>, ReferableDto> refs = refMap.get(target.getTypeId());
                if (refs == null) {
                    continue;
                }

                reference.setTypeId(target.getTypeId());
                reference.setId(target.getId());

                ReferableDto redirect = refs.get(reference);
                if (redirect != null) {
                    VersionReferenceDto<ReferableDto> redirectTo = new VersionReferenceDto<ReferableDto>(redirect,  null);
                    if (!ReferenceDto.equals(association.getFrom(), redirectTo)) {
                        association.setTo(redirectTo);
                        association.setSuspected(false);
                        redirected.add(association);
                    }
                }
            }

            //update the redirected associations
            batch(transaction, 2, redirected.size(), "updateAssociation", redirected);
        }
    }

    /**
     * Groups the associations by the from_id
     *
     * @param  assocs   the list of AssociationDtos, may be empty or null
     * @return a Map mapping the from_id with the list of associations, sorted by the from_id
     */
    public static Map<Integer, List<AssociationDto<?, ?>>> groupByFromId(List<AssociationDto<?, ?>> assocs) {
        Map<Integer, List<AssociationDto<?, ?>>> result = Collections.emptyMap();
        // Entries with no source id are skipped, and each group keeps the input order.
        if (assocs != null && assocs.size() > 0) {
            result = new TreeMap<Integer, List<AssociationDto<?, ?>>>();
            for (AssociationDto<?, ?> assoc : assocs) {
                ReferenceDto<?> from;
                if (assoc == null || (from = assoc.getFrom()) == null || from.getId() == null) {
                    continue;
                }

                List<AssociationDto<?, ?>> group = result.get(from.getId());
                if (group == null) {
                    result.put(from.getId(), group = new ArrayList<AssociationDto<?, ?>>());
                }

                group.add(assoc);
            }
        }

        return result;
    }

    /**
     * Writes the from-to reference table for every complete pair, storing an unversioned source as
     * version 0. Old rows for those sources are deleted, new ones are inserted in chunks of 200,
     * and if any were inserted remapReference runs on the same entries. Returns the inserted
     * count; without a transaction nothing happens.
     */
    public int createReferences(TransactionStatus transaction, Map<? extends ReferenceDto<?>, ? extends ReferenceDto<?>> references) {
        int result = 0;
        if (transaction != null && references != null && references.size() > 0) {
            // Keyed by the normalized source, so keys that differ only by a null or a 0 version
            // merge and the last target wins.
            Map<VersionReferenceDto, VersionReferenceDto> checked = new HashMap<VersionReferenceDto, VersionReferenceDto>(references.size());

            for (Map.Entry<? extends ReferenceDto<?>, ? extends ReferenceDto<?>> reference : references.entrySet()) {
                VersionReferenceDto from = VersionReferenceDto.of(reference.getKey());
                VersionReferenceDto to   = VersionReferenceDto.of(reference.getValue());
                if (from == null || from.getTypeId() == null || from.getId() == null || to == null || to.getTypeId() == null || to.getId() == null) {
                    continue;
                }

                if (from.getVersion() == null) {
                    from = new VersionReferenceDto(from, 0);
                }

                checked.put(from, to);
            }

            if (checked.size() > 0) {
                //remove existing references
                batch(transaction, 3, 200/*chunk*/, "deleteReference", checked.keySet());

                //insert the references
                if ((result = batch(transaction, 1, 200/*chunk*/, "createReference", checked.entrySet())) > 0) {
                    //redirect the associations (if any)
                    if (batch(transaction, 2, 200/*chunk*/, "remapReference", checked.entrySet()) > 0) {

                    }
                }

                // The local map is cleared once the batches have used it.
                checked.clear();
            }
        }

        return result;
    }

    /**
     * Redirects the associations from the given set of {@code references}.
     */
    public void redirectAssociationsTo(TransactionStatus transaction, Set<VersionReferenceDto<?>> references) {
        // A single reference is queried as given through fromRef, needing only a type id. With
        // several, unversioned ones become version 0 and incomplete ones are dropped, and the rest
        // are queried through fromList.
        if (references != null && references.size() > 0) {
            Map<String, Object> params = new HashMap<String, Object>(2);

            //we can do a fast lookup without the in-clause in case of single reference
            if (references.size() == 1) {
                VersionReferenceDto<?> from = references.iterator().next();
                if (from != null && from.getTypeId() != null) {
                    params.put("fromRef", from);
                    redirectAssociationsTo(transaction, params);
                }
            } else {
                //in clause builder
                List<VersionReferenceDto<?>> fromList = new ArrayList<VersionReferenceDto<?>>(references.size());
                for (VersionReferenceDto<?> from : references) {
                    if (from == null || from.getTypeId() == null || from.getId() == null) {
                        continue;
                    }

                    fromList.add(from.getVersion() != null ? from : new VersionReferenceDto(from, 0));
                }

                if (fromList.size() > 512/*chunk*/) {
                    for (int i = 0; i < fromList.size(); i += 512) {
                        // subList gives a view of the list, and each chunk replaces fromList in
                        // the shared params map. Example: 1100 references give chunks 0 to 511,
                        // 512 to 1023, and 1024 to 1099.
                        List<VersionReferenceDto<?>> chunk = fromList.subList(i, Math.min(i + 512, fromList.size()));

                        params.put("fromList", chunk);
                        redirectAssociationsTo(transaction, params);
                    }
                } else if (fromList.size() > 0) {
                    params.put("fromList", fromList);
                    redirectAssociationsTo(transaction, params);
                }
            }
        }
    }

    /**
     * Shared code of {@link #redirectAssociationsTo(TransactionStatus, Set)}, does the lookup by {@code params}.
     */
    protected void redirectAssociationsTo(TransactionStatus transaction, Map<String, Object> params) {
        // Finds the associations that point from the given references and rewrites them in chunks
        // of 200; nothing runs when none are found.
        List<AssociationDto<?, ?>> associations = this.findList("findReferencesFrom", params);
        if (associations != null && associations.size() > 0) {
            //redirect the associations
            batch(transaction, 2, 200/*chunk*/, "redirectAssociationsTo", associations);
        }
    }

    public <T extends ReferableDto> List<VersionReferenceDto<T>> getReferences(ReferenceDto<?> key) {
        List<VersionReferenceDto<T>> result = Collections.emptyList();

        if (key != null && key.getTypeId() != null && key.getId() != null) {
            Map<String, Object> params = new HashMap<String, Object>(4);
            params.put("typeId", key.getTypeId());
            params.put("id", key.getId());

            if (key instanceof VersionReferenceDto) {
                VersionReferenceDto<?> vref = (VersionReferenceDto)key;
                // A missing version, or a plain reference, is queried as version 0, the same value
                // createReferences stores for unversioned sources.
                params.put("version", (vref.getVersion() != null ? vref.getVersion() : Integer.valueOf(0)));
            } else {
                params.put("version", Integer.valueOf(0));
            }

            result = this.findList("findReferences", params);
        }

        return result;
    }

    public int deleteReferences(Map<String, Object> params) {
        int result = 0;
        // Needs both fromTypeId and toTypeId, else returns 0. When the target type is the
        // tracker-item type and toTrackerId is present, the tracker-scoped statement runs instead.
        if (params != null && params.size() > 0 && params.get("fromTypeId") != null && params.get("toTypeId") != null) {
            result = this.delete(EntityCache.TRACKER_ITEM_TYPE.equals(params.get("toTypeId")) && params.get("toTrackerId") != null ? "deleteReferencesToItemsInTracker" : "deleteReferences", params);
        }

        return result;
    }

}
