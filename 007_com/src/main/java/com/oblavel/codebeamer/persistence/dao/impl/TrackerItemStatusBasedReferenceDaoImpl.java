/*
 * Keeps tracker item dependency state in step with references whose association status carries the
 * PropagateDependencies bit. Each such association gets a shadow artifact, named
 * PROPAGATE_UNRESOLVED_ARTIFACT_NAME and linked through its generic reference id, whose status id
 * carries the UnresolvedDependencies bit. Rows in up-stream and down-stream mapping tables link
 * associations along a dependency chain. The mutating entry points (item edits, association
 * create/update/delete, item and tracker removal or restore) do their writes inside
 * doInTransaction. They go either through update or straight to the shared helpers, which delete
 * or create shadows and mapping rows and then recompute the unresolved and propagate flags of
 * affected tracker items, writing a revision and a history entry for each item whose flags
 * changed.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.AbstractDao;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.PaginatedDtoList;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemStatusBasedReferenceDao;
import com.oblavel.codebeamer.persistence.dao.UserDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactStatusDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.BaseDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.TransactionStatus;

/**
 * Automatically manage depends_by relation that points to unresolved state
 */
public class TrackerItemStatusBasedReferenceDaoImpl extends AbstractDao implements TrackerItemStatusBasedReferenceDao {

    /**
     * Single shared instance handed out by getInstance; it is created eagerly when the class is
     * loaded.
     */
    private static final TrackerItemStatusBasedReferenceDao instance = new TrackerItemStatusBasedReferenceDaoImpl();

    /**
     * Name given to every shadow artifact created by createItemUnresolvedArtifact, and to the
     * default status that updatePropagateArtifacts attaches when a shadow has none.
     */
    public static final String PROPAGATE_UNRESOLVED_ARTIFACT_NAME = "PropagateUnresolvedArtifact";

    /**
     * Reads, creates, restores, updates and removes the shadow artifacts; deleteAssociation also
     * uses it to read an association's stored status.
     */
    @Autowired
    private ArtifactDao artifactDao;

    /**
     * Loads the source item for association-driven updates and the referrer items during restore.
     */
    @Autowired
    private TrackerItemDao trackerItemDao;

    /**
     * Only used to look up the user named system when a tracker is not found in the entity cache.
     */
    @Autowired
    private UserDao userDao;

    public static TrackerItemStatusBasedReferenceDao getInstance() {
        return instance;
    }

    /**
     * Row returned by findPropagateUnresolvedDependencyArtifacts for a set of associations;
     * updateReferences recomputes flags of the targetItemId values.
     */
    public static class PropagateArtifactResult implements BaseDto {
        /**
         * Id of a shadow artifact; removeAssociation and updateAssociation collect these to load
         * the artifacts.
         */
        private Integer artifactId;

        /**
         * Item whose flags updateReferences recomputes when the row's association changes.
         */
        private Integer targetItemId;

        private Integer sourceItemId;

        public Integer getArtifactId() {
            return artifactId;
        }

        public void setArtifactId(Integer artifactId) {
            this.artifactId = artifactId;
        }

        public Integer getTargetItemId() {
            return targetItemId;
        }

        public void setTargetItemId(Integer targetItemId) {
            this.targetItemId = targetItemId;
        }

        public Integer getSourceItemId() {
            return sourceItemId;
        }

        public void setSourceItemId(Integer sourceItemId) {
            this.sourceItemId = sourceItemId;
        }

    }

    /**
     * Parameter row for insertPropagateDependencyDownStream; saveDownStreamMapping fills
     * downAssocId from its first set and upAssocId from its second.
     */
    public static class SaveDownStreamReference implements BaseDto {
        private Integer upAssocId;
        private Integer downAssocId;

        public Integer getUpAssocId() {
            return upAssocId;
        }

        public void setUpAssocId(Integer upAssocId) {
            this.upAssocId = upAssocId;
        }

        public Integer getDownAssocId() {
            return downAssocId;
        }

        public void setDownAssocId(Integer downAssocId) {
            this.downAssocId = downAssocId;
        }
    }

    /**
     * Parameter row for insertPropagateDependencyUpStream; saveUpStreamMapping fills it with the
     * same pairs that saveDownStreamMapping writes to the down-stream table.
     */
    public static class SaveUpStreamReference implements BaseDto {
        private Integer upAssocId;
        private Integer downAssocId;

        public Integer getUpAssocId() {
            return upAssocId;
        }

        public void setUpAssocId(Integer upAssocId) {
            this.upAssocId = upAssocId;
        }

        public Integer getDownAssocId() {
            return downAssocId;
        }

        public void setDownAssocId(Integer downAssocId) {
            this.downAssocId = downAssocId;
        }
    }

    /**
     * Row of findDependsByUpReferences: id is the key handed to deleteUpStreamMapping, and assocId
     * and dependentAssocId are the two linked associations.
     */
    public static class DependsByUpReference implements BaseDto {
        private Integer id;
        private Integer dependentAssocId;
        private Integer flags;
        private Integer assocId;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public Integer getDependentAssocId() {
            return dependentAssocId;
        }

        public void setDependentAssocId(Integer dependentAssocId) {
            this.dependentAssocId = dependentAssocId;
        }

        public Integer getFlags() {
            return flags;
        }

        public void setFlags(Integer flags) {
            this.flags = flags;
        }

        public Integer getAssocId() {
            return assocId;
        }

        public void setAssocId(Integer assocId) {
            this.assocId = assocId;
        }
    }

    /**
     * Row of findDependsByDownReferences: id is the key handed to deleteDownStreamMapping, and
     * flags are checked for the UnresolvedDependencies bit when a new reference is added.
     */
    public static class DependsByDownReference implements BaseDto {
        private Integer id;

        private Integer dependentAssocId;

        private Integer flags;

        private Integer assocId;

        public Integer getId() {
            return id;
        }

        public void setId(Integer id) {
            this.id = id;
        }

        public Integer getDependentAssocId() {
            return dependentAssocId;
        }

        public void setDependentAssocId(Integer dependentAssocId) {
            this.dependentAssocId = dependentAssocId;
        }

        public Integer getFlags() {
            return flags;
        }

        public void setFlags(Integer flags) {
            this.flags = flags;
        }

        public Integer getAssocId() {
            return assocId;
        }

        public void setAssocId(Integer assocId) {
            this.assocId = assocId;
        }
    }

    /**
     * Row of findOutgoingPropagateDependencyRefs; only the association id is read.
     */
    public static class OutgoingPropagateDependencyReference implements BaseDto {
        private Integer originalAssocId;

        public Integer getOriginalAssocId() {
            return originalAssocId;
        }

        public void setOriginalAssocId(Integer originalAssocId) {
            this.originalAssocId = originalAssocId;
        }

    }

    /**
     * Row of findIncomingPropagateDependencyRefs; flags tell whether that incoming association is
     * marked unresolved.
     */
    public static class IncomingPropagateDependencyReference implements BaseDto {
        private Integer originalAssocId;

        private Integer flags;

        public Integer getOriginalAssocId() {
            return originalAssocId;
        }

        public void setOriginalAssocId(Integer originalAssocId) {
            this.originalAssocId = originalAssocId;
        }

        public Integer getFlags() {
            return flags;
        }

        public void setFlags(Integer flags) {
            this.flags = flags;
        }

    }

    /**
     * Diffs the propagate references of two versions of an item. When oldVersionOfItem is null,
     * every propagate reference of the new version counts as added, which restoreItems relies on.
     */
    @Override
    public void updateUnresolvedReferenceHierarchy(final UserDto modifier, final TrackerItemDto newVersionOfItem, final TrackerItemDto oldVersionOfItem) {
        doInTransaction(new TransactionCallback<Void>() {

            @Override
            public Void doInTransaction(TransactionStatus transaction) {
                // Enables IgnoreAssociationTypeCheck for artifact lookups while update runs.
                // setOptions returns the previous options, and the finally block puts them back so
                // the setting cannot outlive this call even if update throws.
                EnumSet<EntityCache.Option> options = EntityCache.getInstance().setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreAssociationTypeCheck), true);

                try {
                    update(modifier, newVersionOfItem, oldVersionOfItem, null, null);
                } finally {
                    EntityCache.getInstance().setOptions(EntityCache.ARTIFACT_TYPE, options);
                }

                return null;
            }
        });
    }

    /**
     * Applies a single association change. The same source item is passed as both versions, so its
     * field references cancel out in update and the resolved-state branch cannot fire; only the
     * difference between the two association versions is processed. Either association may be
     * null, for create or delete.
     */
    public void updateUnresolvedReferenceHierarchyWithAssociation(final UserDto modifier, final Integer sourceItemId, final AssociationDto newVersionOfAssociation, final AssociationDto oldVersionOfAssociation) {
        doInTransaction(new TransactionCallback<Void>() {

            @Override
            public Void doInTransaction(TransactionStatus transaction) {

                TrackerItemDto sourceItem = trackerItemDao.findById(sourceItemId);

                EnumSet<EntityCache.Option> options = EntityCache.getInstance().setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreAssociationTypeCheck), true);

                try {
                    update(modifier, sourceItem, sourceItem, newVersionOfAssociation, oldVersionOfAssociation);
                } finally {
                    EntityCache.getInstance().setOptions(EntityCache.ARTIFACT_TYPE, options);
                }

                return null;
            }
        });
    }

    /**
     * Works in three phases within the current transaction. First, outgoing shadows are re-flagged
     * when the item's resolved or closed state flips. Second, mappings and shadows of vanished
     * propagate references are torn down. Third, shadows and mappings are built for new ones.
     * newVersionOfItem must not be null; oldVersionOfItem may be.
     */
    private void update(UserDto modifier, TrackerItemDto newVersionOfItem, TrackerItemDto oldVersionOfItem, AssociationDto newVersionOfAssociation, AssociationDto oldVersionOfAssociation) {
        Date now = new Date();
        // The new version's resolved or closed state decides which unresolved bit phases one and
        // three write to shadows.
        boolean isResolvedClosed = newVersionOfItem.isResolvedOrClosed();

        TrackerItemFieldValueCollector valueCollector = new TrackerItemFieldValueCollector();
        valueCollector.add(newVersionOfItem);

        List<EntityReferenceDto<TrackerItemDto, ?>> headVersionReferences = valueCollector.getReferences();

        // The collector may yield null when there are no references; an empty list still lets the
        // association be appended below.
        if (headVersionReferences == null) {
            headVersionReferences = new ArrayList<EntityReferenceDto<TrackerItemDto, ?>>();
        }

        // An association-only change is treated as one more reference of the item, carrying the
        // association's flags.
        if (newVersionOfAssociation != null) {
            headVersionReferences.add(convertAssociation(newVersionOfAssociation));
        }

        // Propagate references of the new version, keyed by association id; after the diff below
        // only the newly added ones remain in it.
        Map<Integer, EntityReferenceDto> headReferenceLookup = new HashMap<Integer, EntityReferenceDto>();

        if (headVersionReferences != null) {
            for (EntityReferenceDto<TrackerItemDto, ?> headVersionReference : headVersionReferences) {
                if (isPropagateReference(headVersionReference.getAttributes())) {
                    headReferenceLookup.put(headVersionReference.getAttributes().getId(), headVersionReference);
                }
            }
        }

        // A fresh collector keeps the old references apart from the head ones.
        valueCollector = new TrackerItemFieldValueCollector();

        if (oldVersionOfItem != null) {
            valueCollector.add(oldVersionOfItem);
        }

        List<EntityReferenceDto<TrackerItemDto, ?>> removedRef = new LinkedList<EntityReferenceDto<TrackerItemDto, ?>>();
        List<EntityReferenceDto<TrackerItemDto, ?>> oldVersionReferences = valueCollector.getReferences();

        if (oldVersionReferences == null) {
            oldVersionReferences = new ArrayList<EntityReferenceDto<TrackerItemDto, ?>>();
        }

        if (oldVersionOfAssociation != null) {
            oldVersionReferences.add(convertAssociation(oldVersionOfAssociation));
        }

        // Diff by association id. An id present in both versions is unchanged and dropped from the
        // lookup, while an old id missing from the new version goes to removedRef. Example: head
        // {10, 11} and old {11, 12} leave lookup {10} and removedRef [12]. References without the
        // propagate bit are ignored on both sides.
        for (EntityReferenceDto<TrackerItemDto, ?> oldVersionReference : oldVersionReferences) {
            if (isPropagateReference(oldVersionReference.getAttributes())) {
                if (headReferenceLookup.containsKey(oldVersionReference.getAttributes().getId())) {
                    headReferenceLookup.remove(oldVersionReference.getAttributes().getId());
                } else {
                    removedRef.add(oldVersionReference);
                }
            }
        }

        // Runs only when an old version exists and its resolved or closed state differs from the
        // new one. Outgoing shadows of this item get the unresolved bit set when the item is now
        // open and cleared when it is now resolved or closed.
        if ((oldVersionOfItem != null) && ((oldVersionOfItem.isResolvedOrClosed()) != isResolvedClosed)) {
            Integer theItemId = newVersionOfItem.getId();
            Map<String, Object> parameterMap = new HashMap<String, Object>();
            parameterMap.put("targetItemId", theItemId);
            parameterMap.put("reverseTargetItemId", theItemId);
            List<OutgoingPropagateDependencyReference> outgoingReferences = findList("findOutgoingPropagateDependencyRefs", parameterMap);
            Set<Integer> outgoingAssocIds = new HashSet<Integer>();
            for (OutgoingPropagateDependencyReference outgoingReference : outgoingReferences) {
                outgoingAssocIds.add(outgoingReference.getOriginalAssocId());
            }

            parameterMap.clear();
            // The IN clause is built even for an empty set, but the query runs only when there are
            // ids.
            parameterMap.put("assocIds", getInClause("assoc_id", outgoingAssocIds));
            List<DependsByUpReference> dependentUpAssocIds = Collections.emptyList();
            if (!outgoingAssocIds.isEmpty()) {
                dependentUpAssocIds = findList("findDependsByUpReferences", parameterMap);
            }

            // Flags are recomputed for dependents found through the up-stream mapping as well as
            // for the outgoing associations themselves.
            Set<Integer> updateAssocIds = new HashSet<Integer>();
            for (DependsByUpReference currentDependent : dependentUpAssocIds) {
                updateAssocIds.add(currentDependent.getDependentAssocId());
            }
            updateAssocIds.addAll(outgoingAssocIds);

            updateAssociation(modifier, now, outgoingAssocIds, !isResolvedClosed);
            updateReferences(modifier, now, updateAssocIds);
        }

        // Phase two handles each removed propagate reference in turn: its mapping rows and shadow
        // are deleted, then flags are recomputed for items reached through the affected
        // associations.
        if (!removedRef.isEmpty()) {
            Integer theItemId = newVersionOfItem.getId();

            for (EntityReferenceDto<TrackerItemDto, ?> currentReference : removedRef) {
                Integer assocId = currentReference.getAttributes().getId();
                Integer targetItemId = currentReference.getTo().getId();

                Map<String, Object> parameterMap = new HashMap<String, Object>();
                parameterMap.put("targetItemId", theItemId);
                // Incoming propagate references to this item supply the down-stream rows that
                // removeUpStreamMapping and removeDownStreamMapping filter against.
                List<IncomingPropagateDependencyReference> incomingReferences = findList("findIncomingPropagateDependencyRefs", parameterMap);
                Set<Integer> incomingAssocIds = new HashSet<Integer>();

                for (IncomingPropagateDependencyReference incomingReference : incomingReferences) {
                    incomingAssocIds.add(incomingReference.getOriginalAssocId());
                }

                parameterMap.clear();
                parameterMap.put("assocIds", getInClause("m.assoc_id", incomingAssocIds));
                // Unlike the lookups in phase three, this query also gets a clause over
                // dependent_assocId and directLink set to true.
                parameterMap.put("directAssocIds", getInClause("m.dependent_assocId", incomingAssocIds));
                parameterMap.put("directLink", true);
                List<DependsByDownReference> dependentAssocIds = Collections.emptyList();
                if (!incomingAssocIds.isEmpty()) {
                    dependentAssocIds = findList("findDependsByDownReferences", parameterMap);
                }

                parameterMap.clear();
                parameterMap.put("targetItemId", targetItemId);
                parameterMap.put("reverseTargetItemId", targetItemId);
                // The target item's outgoing propagate references, plus the removed association
                // itself, form the up-stream side.
                List<OutgoingPropagateDependencyReference> outgoingReferences = findList("findOutgoingPropagateDependencyRefs", parameterMap);
                Set<Integer> outgoingAssocIds = new HashSet<Integer>();
                for (OutgoingPropagateDependencyReference outgoingReference : outgoingReferences) {
                    outgoingAssocIds.add(outgoingReference.getOriginalAssocId());
                }
                outgoingAssocIds.add(assocId);

                parameterMap.clear();
                parameterMap.put("assocIds", getInClause("m.assoc_id", outgoingAssocIds));
                parameterMap.put("directAssocIds", getInClause("m.dependent_assocId", outgoingAssocIds));
                parameterMap.put("directLink", true);
                List<DependsByUpReference> dependentUpAssocIds = Collections.emptyList();

                if (!outgoingAssocIds.isEmpty()) {
                    dependentUpAssocIds = findList("findDependsByUpReferences", parameterMap);
                }

                // Collects the associations whose targets need their flags recomputed: dependents
                // from the up-stream rows, the outgoing associations and the removed association.
                Set<Integer> assocIdsToUpStreamMapping = new HashSet<Integer>();
                for (DependsByUpReference currentUp : dependentUpAssocIds) {
                    assocIdsToUpStreamMapping.add(currentUp.getDependentAssocId());
                }

                assocIdsToUpStreamMapping.addAll(outgoingAssocIds);
                assocIdsToUpStreamMapping.add(assocId);

                // Mapping rows are deleted first and the shadow next. Flags are recomputed last,
                // so the flag queries run after these deletions in the same transaction.
                removeUpStreamMapping(dependentUpAssocIds, dependentAssocIds, assocId);
                removeDownStreamMapping(dependentUpAssocIds, dependentAssocIds, assocId);

                // remove unresolved depends_by artifact shadow

                removeAssociation(modifier, now, Collections.singleton(assocId));

                updateReferences(modifier, now, assocIdsToUpStreamMapping);
            }
        }

        // Phase three gives each newly added propagate reference a shadow and mapping rows to
        // every association up-stream and down-stream of it. The new shadow is also marked
        // unresolved when something below is unresolved or the item itself is open.
        if (!headReferenceLookup.isEmpty()) {
            Integer theItemId = newVersionOfItem.getId();

            for (EntityReferenceDto currentNewReference : headReferenceLookup.values()) {
                Integer assocId = currentNewReference.getAttributes().getId();
                Integer targetItemId = currentNewReference.getTo().getId();
                // A reference counts as depending when it has no field (null or 0) and its type is
                // null or DEPENDS, which decides the orientation of the mapping rows saved below.
                // Example: fieldId 0 with typeId DEPENDS gives true, and any nonzero field id
                // gives false.
                boolean dependsOnAssociation = ((currentNewReference.getFieldId() == null) || (currentNewReference.getFieldId().intValue() == 0))
                        && ((currentNewReference.getTypeId() == null) || (currentNewReference.getTypeId().intValue() == AssociationTypeDto.DEPENDS.intValue()));
                boolean hasUnresolvedDownStream = false;

                // created unresolved depends_by artifact shadow
                createItemUnresolvedArtifact(modifier, assocId);

                Map<String, Object> parameterMap = new HashMap<String, Object>();
                parameterMap.put("targetItemId", theItemId);
                // Any incoming propagate reference flagged unresolved, here or among the
                // down-stream rows below, marks the chain below this item as unresolved.
                List<IncomingPropagateDependencyReference> incomingReferences = findList("findIncomingPropagateDependencyRefs", parameterMap);
                Set<Integer> incomingAssocIds = new HashSet<Integer>();

                for (IncomingPropagateDependencyReference incomingReference : incomingReferences) {
                    incomingAssocIds.add(incomingReference.getOriginalAssocId());

                    if (isUnresolvedDependency(incomingReference.getFlags())) {
                        hasUnresolvedDownStream = true;
                    }
                }

                parameterMap.clear();
                parameterMap.put("assocIds", getInClause("m.assoc_id", incomingAssocIds));
                List<DependsByDownReference> dependentAssocIds = Collections.emptyList();

                if (!incomingAssocIds.isEmpty()) {
                    dependentAssocIds = findList("findDependsByDownReferences", parameterMap);
                }

                // The down-stream side holds dependents from the down-stream mapping, the incoming
                // associations and, further down, the new association itself.
                Set<Integer> assocIdsToDownStreamMapping = new HashSet<Integer>();
                for (DependsByDownReference dependentAssocId : dependentAssocIds) {
                    assocIdsToDownStreamMapping.add(dependentAssocId.getDependentAssocId());

                    if (isUnresolvedDependency(dependentAssocId.getFlags())) {
                        hasUnresolvedDownStream = true;
                    }
                }

                assocIdsToDownStreamMapping.addAll(incomingAssocIds);

                parameterMap.clear();
                parameterMap.put("targetItemId", targetItemId);
                parameterMap.put("reverseTargetItemId", targetItemId);
                // The up-stream side is built from the target item's outgoing propagate
                // references, their up-stream dependents and the new association.
                List<OutgoingPropagateDependencyReference> outgoingReferences = findList("findOutgoingPropagateDependencyRefs", parameterMap);
                Set<Integer> outgoingAssocIds = new HashSet<Integer>();
                for (OutgoingPropagateDependencyReference outgoingReference : outgoingReferences) {
                    outgoingAssocIds.add(outgoingReference.getOriginalAssocId());
                }

                parameterMap.clear();
                parameterMap.put("assocIds", getInClause("m.assoc_id", outgoingAssocIds));
                List<DependsByUpReference> dependentUpAssocIds = Collections.emptyList();

                if (!outgoingAssocIds.isEmpty()) {
                    dependentUpAssocIds = findList("findDependsByUpReferences", parameterMap);
                }

                Set<Integer> assocIdsToUpStreamMapping = new HashSet<Integer>();
                for (DependsByUpReference currentUp : dependentUpAssocIds) {
                    assocIdsToUpStreamMapping.add(currentUp.getDependentAssocId());
                }

                assocIdsToUpStreamMapping.addAll(outgoingAssocIds);
                assocIdsToUpStreamMapping.add(assocId);

                // The new association is in both sets. The save helpers skip pairing an
                // association with itself, so it is linked to every other member of the opposite
                // set.
                assocIdsToDownStreamMapping.add(assocId);  // add the current association

                // mapping is depending
                if (dependsOnAssociation) {
                    // depending mapping (direct mapping)
                    saveUpStreamMapping(assocIdsToDownStreamMapping, assocIdsToUpStreamMapping);

                    // depended mapping
                    saveDownStreamMapping(assocIdsToDownStreamMapping, assocIdsToUpStreamMapping);
                } else {
                    // depending mapping
                    saveUpStreamMapping(assocIdsToUpStreamMapping, assocIdsToDownStreamMapping);

                    // depended mapping
                    saveDownStreamMapping(assocIdsToUpStreamMapping, assocIdsToDownStreamMapping);
                }

                // Inside this branch the flag passed to updateAssociation always evaluates to
                // true, so phase three only ever sets the unresolved bit on the new shadow.
                // Clearing happens only through phase one or removeItems.
                if (hasUnresolvedDownStream || (!isResolvedClosed)) {
                    updateAssociation(modifier, now, Collections.singleton(assocId), hasUnresolvedDownStream || (!isResolvedClosed));
                    updateReferences(modifier, now, assocIdsToUpStreamMapping);
                }
            }
        }
    }

    /**
     * Deletes up-stream rows that touch assocId. A row whose assocId equals it is always removed.
     * A row whose dependent is assocId, or an association of a down-stream row, is removed once
     * per distinct assocId@dependentAssocId pair. Example with assocId 7: rows {id1, 7→3}, {id2,
     * 5→9} and {id3, 5→9}, with 9 in the down-stream set, delete ids 1 and 2; id 3 is skipped
     * because 5@9 was already seen.
     */
    private void removeUpStreamMapping(List<DependsByUpReference> outAssocIds, List<DependsByDownReference> inAssocIds, Integer assocId) {
        Set<Integer> inIds = new HashSet<Integer>();
        for (DependsByDownReference inAssocId : inAssocIds) {
            inIds.add(inAssocId.getAssocId());
        }
        inIds.add(assocId);

        Set<Integer> upStreamIdsToRemove = new HashSet<Integer>();
        Set<String> assocHashHolder = new HashSet<String>();
        for (DependsByUpReference outAssoc : outAssocIds) {
            String hash = outAssoc.getAssocId() + "@" + outAssoc.getDependentAssocId();

            if (assocId.equals(outAssoc.getAssocId()) || (inIds.contains(outAssoc.getDependentAssocId()) && (!assocHashHolder.contains(hash)))) {
                upStreamIdsToRemove.add(outAssoc.getId());
                assocHashHolder.add(hash);
            }
        }

        batch(3, "deleteUpStreamMapping", upStreamIdsToRemove);
    }

    /**
     * Mirror image of removeUpStreamMapping for the down-stream table; the filter set comes from
     * the up-stream rows' association ids plus assocId.
     */
    private void removeDownStreamMapping(List<DependsByUpReference> outAssocIds, List<DependsByDownReference> inAssocIds, Integer assocId) {
        Set<Integer> outIds = new HashSet<Integer>();
        for (DependsByUpReference outAssocId : outAssocIds) {
            outIds.add(outAssocId.getAssocId());
        }
        outIds.add(assocId);

        Set<Integer> downStreamIdsToRemove = new HashSet<Integer>();
        Set<String> assocHashHolder = new HashSet<String>();
        for (DependsByDownReference inAssoc : inAssocIds) {
            String hash = inAssoc.getAssocId() + "@" + inAssoc.getDependentAssocId();

            if (assocId.equals(inAssoc.getAssocId()) || (outIds.contains(inAssoc.getDependentAssocId()) && (!assocHashHolder.contains(hash)))) {
                downStreamIdsToRemove.add(inAssoc.getId());
                assocHashHolder.add(hash);
            }
        }

        batch(3, "deleteDownStreamMapping", downStreamIdsToRemove);
    }

    /**
     * Looks up the shadow artifacts of the given associations and removes them through
     * artifactDao; the lookup query is skipped for an empty id set.
     */
    private void removeAssociation(UserDto modifier, Date now, Set<Integer> assocIds) {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("assoc_ids", getInClause("ref.assoc_id", assocIds));

        List<PropagateArtifactResult> propagateArtifactsResult = Collections.emptyList();
        if (!assocIds.isEmpty()) {
            propagateArtifactsResult = findList("findPropagateUnresolvedDependencyArtifacts", parameterMap);
        }

        Set<Integer> artifactIds = new HashSet<Integer>();
        for (PropagateArtifactResult propagateArtifactResult : propagateArtifactsResult) {
            artifactIds.add(propagateArtifactResult.getArtifactId());
        }

        List<ArtifactDto> propagateUnresolvedArtifacts = artifactDao.findById(artifactIds);
        artifactDao.remove(modifier, propagateUnresolvedArtifacts);
    }

    /**
     * Uses the same shadow lookup as removeAssociation, then sets or clears the
     * UnresolvedDependencies bit on each shadow found.
     */
    private void updateAssociation(UserDto modifier, Date now, Set<Integer> assocIds, boolean unresolved) {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("assoc_ids", getInClause("ref.assoc_id", assocIds));

        List<PropagateArtifactResult> propagateArtifactsResult = Collections.emptyList();
        if (!assocIds.isEmpty()) {
            propagateArtifactsResult = findList("findPropagateUnresolvedDependencyArtifacts", parameterMap);
        }

        Set<Integer> artifactIds = new HashSet<Integer>();
        for (PropagateArtifactResult propagateArtifactResult : propagateArtifactsResult) {
            artifactIds.add(propagateArtifactResult.getArtifactId());
        }

        List<ArtifactDto> propagateUnresolvedArtifacts = artifactDao.findById(artifactIds);
        updatePropagateArtifacts(modifier, now, propagateUnresolvedArtifacts, unresolved);
    }

    /**
     * Turns associations into the target items returned by the shadow lookup and recomputes those
     * items' flags. An empty set leads to no item writes, because updateTrackerItemStatus does
     * nothing for an empty set.
     */
    private void updateReferences(UserDto modifier, Date now, Set<Integer> assocIds) {
        Map<String, Object> parameterMap = new HashMap<String, Object>();
        parameterMap.put("assoc_ids", getInClause("ref.assoc_id", assocIds));

        List<PropagateArtifactResult> propagateArtifactsResult = Collections.emptyList();
        if (!assocIds.isEmpty()) {
            propagateArtifactsResult = findList("findPropagateUnresolvedDependencyArtifacts", parameterMap);
        }

        Set<Integer> itemIds = new HashSet<Integer>();
        for (PropagateArtifactResult propagateArtifactResult : propagateArtifactsResult) {
            itemIds.add(propagateArtifactResult.getTargetItemId());
        }

        updateTrackerItemStatus(modifier, now, itemIds);
    }

    /**
     * Works on clones, so the loaded artifacts are not modified in place. The status id is treated
     * as a bit set: only the UnresolvedDependencies bit changes and other bits are kept. A shadow
     * without a status starts from a new status with id 0 before the bit is applied.
     */
    private void updatePropagateArtifacts(UserDto modifier, Date now, List<ArtifactDto> propagateUnresolvedArtifacts, boolean flag) {
        List<ArtifactDto> artifactsToSave = new ArrayList<ArtifactDto>(propagateUnresolvedArtifacts.size());
        for (ArtifactDto currentArtifact : propagateUnresolvedArtifacts) {
            currentArtifact = currentArtifact.clone();
            currentArtifact.setLastModifiedBy(modifier);
            currentArtifact.setLastModifiedAt(now);
            currentArtifact.setStatus((currentArtifact.getStatus() != null) ? currentArtifact.getStatus().clone() : new ArtifactStatusDto(0, PROPAGATE_UNRESOLVED_ARTIFACT_NAME));
            currentArtifact.getStatus().setId(flag ? AssociationDto.Flag.UnresolvedDependencies.set(currentArtifact.getStatus().getId()) : AssociationDto.Flag.UnresolvedDependencies.clear(currentArtifact.getStatus().getId()));
            artifactsToSave.add(currentArtifact);
        }
        artifactDao.update(artifactsToSave);
    }

    /**
     * Recomputes hasUnresolvedDependency and hasPropagateUnresolvedDependency for the given items
     * from the current reference rows, reading the items through lockTrackerItems. Only items
     * whose flags value actually changes are written, each with a new revision and a history entry
     * holding the old and new flags.
     */
    private void updateTrackerItemStatus(UserDto modifier, Date now, Set<Integer> itemIds) {
        if (!itemIds.isEmpty()) {
            Map<String, Object> paramMap = new HashMap<String, Object>();
            // Items are matched both as reference targets (to_id) and as sources (from_id).
            paramMap.put("items", getInClause("ref.to_id", itemIds));
            paramMap.put("reverseItems", getInClause("ref.from_id", itemIds));

            List<Integer> itemIdsWithUnresolvedDependency = findList("findItemWithUnresolvedDependency", paramMap);
            List<Integer> itemIdsWithPropagateDependency = findList("findItemWithPropagateDependency", paramMap);

            List<TrackerItemHistoryEntryDto> changes = new LinkedList<TrackerItemHistoryEntryDto>();

            TrackerLayoutLabelDto flagsField = new TrackerLayoutLabelDto(85);
            List<TrackerItemDto> itemsToUpdate = new LinkedList<TrackerItemDto>();
            for (Iterator<Object> it = getSqlSession().selectList("lockTrackerItems", getInClause("TASK.id", itemIds)).iterator(); it.hasNext();) {
                TrackerItemDto trackerItemDto = (TrackerItemDto) it.next();

                // Cloned so the object returned by the query is not modified.
                trackerItemDto = trackerItemDto.clone();

                TrackerItemHistoryEntryDto change = new TrackerItemHistoryEntryDto();
                change.setId(trackerItemDto.getId());
                change.setField(flagsField);
                change.setOldValue(String.valueOf(trackerItemDto.getFlags()));
                // The history entry is recorded against the current version plus one.
                change.setVersion(trackerItemDto.getVersion() + 1);

                // The whole flags int is compared before and after setting the two booleans. If
                // both booleans already hold their computed values, the int is unchanged and the
                // item is skipped.
                int oldValue = trackerItemDto.getFlags();
                boolean unresolved = itemIdsWithUnresolvedDependency.contains(trackerItemDto.getId());
                trackerItemDto.setHasUnresolvedDependency(unresolved);
                trackerItemDto.setHasPropagateUnresolvedDependency(itemIdsWithPropagateDependency.contains(trackerItemDto.getId()));
                if (oldValue != trackerItemDto.getFlags()) {
                    trackerItemDto.setModifiedAt(now);
                    trackerItemDto.setModifier(modifier);
                    change.setNewValue(String.valueOf(trackerItemDto.getFlags()));
                    changes.add(change);
                    itemsToUpdate.add(trackerItemDto);
                } else {
                    it.remove();
                }
            }

            SessionCache session = SessionCache.getInstance();

            // Revisions and history rows are written only when the flags update batch reports a
            // positive result.
            if (batch(2, 100, "updateTrackerItemFlags", itemsToUpdate) > 0) {
                batch(1, 100, "createNewItemRevision", itemsToUpdate);
                batch(1, 100, "createTrackerItemFieldHistory", changes);
            }

            // Once any item changed, cached entries for every requested item id are evicted, so
            // later reads do not see stale flags.
            if ((session != null) && itemsToUpdate.size() > 0) {
                session.remove(EntityCache.TRACKER_ITEM_TYPE, itemIds);
            }

        }
    }

    /**
     * Null flags count as not unresolved.
     */
    private boolean isUnresolvedDependency(Integer flags) {
        return (flags != null) && AssociationDto.Flag.UnresolvedDependencies.check(flags);
    }

    /**
     * Writes one row for every pair (a from the first set, b from the second) with a != b, taking
     * a as downAssocId and b as upAssocId. Example: first {1, 2} and second {2, 3} give (1,2),
     * (1,3) and (2,3); (2,2) is skipped.
     */
    private void saveDownStreamMapping(Set<Integer> assocIdsToUpStreamMapping, Set<Integer> assocIdsToDownStreamMapping) {
        Set<SaveDownStreamReference> toSave = new HashSet<SaveDownStreamReference>();

        for (Integer currentUpAssocId : assocIdsToUpStreamMapping) {
            for (Integer currentDownAssocId : assocIdsToDownStreamMapping) {
                if (!currentUpAssocId.equals(currentDownAssocId)) {
                    SaveDownStreamReference ref = new SaveDownStreamReference();
                    ref.setDownAssocId(currentUpAssocId);
                    ref.setUpAssocId(currentDownAssocId);
                    toSave.add(ref);
                }
            }
        }

        batch(1, "insertPropagateDependencyDownStream", toSave);
    }

    /**
     * Produces the same (downAssocId, upAssocId) pairs as saveDownStreamMapping, but for the
     * up-stream table. The loops are nested the other way round, yet the down id still comes from
     * the first set.
     */
    private void saveUpStreamMapping(Set<Integer> assocIdsToUpStreamMapping, Set<Integer> assocIdsToDownStreamMapping) {
        Set<SaveUpStreamReference> toSave = new HashSet<SaveUpStreamReference>();

        for (Integer currentUpAssocId : assocIdsToDownStreamMapping) {
            for (Integer currentDownAssocId : assocIdsToUpStreamMapping) {
                if (!currentUpAssocId.equals(currentDownAssocId)) {
                    SaveUpStreamReference ref = new SaveUpStreamReference();
                    ref.setDownAssocId(currentDownAssocId);
                    ref.setUpAssocId(currentUpAssocId);
                    toSave.add(ref);
                }
            }
        }

        batch(1, "insertPropagateDependencyUpStream", toSave);
    }

    /**
     * Wraps an association as an item reference with its id, both ends and its flags, so update
     * can diff it alongside field references.
     */
    private EntityReferenceDto<TrackerItemDto, ?> convertAssociation(final AssociationDto associationDto) {
        EntityReferenceDto result = new EntityReferenceDto<TrackerItemDto, TrackerItemDto>(associationDto.getId(), associationDto.getFrom(), 0, associationDto.getTo());
        result.setFlags(associationDto.getFlags());
        return result;
    }

    /**
     * Pages through the items returned by the unresolved dependency query for itemId; page is
     * passed to findList reduced by one. Items are resolved for the user. An id the resolver does
     * not return is kept as a bare TrackerItemDto holding only its id, so the page keeps the
     * query's order and size.
     */
    @Override
    public PaginatedDtoList<TrackerItemDto> findUnresolvedReverences(UserDto user, Integer itemId, int page, int pageSize) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("sourceItem", itemId);
        Integer count = (Integer) findObject("countUnresolvedTrackerItemDependency", param);
        List<Integer> itemIds = findList("findUnresolvedTrackerItemDependency", param, (page - 1), pageSize);

        Map<Integer, TrackerItemDto> resolvedItemLookupMap = new HashMap<Integer, TrackerItemDto>();

        for (ReferableDto currentResult : EntityResolver.getInstance().resolve(user, EntityCache.TRACKER_ITEM_TYPE, itemIds)) {
            TrackerItemDto item = (TrackerItemDto)currentResult;
            resolvedItemLookupMap.put(item.getId(), item);
        }

        List<TrackerItemDto> resultList = new ArrayList<TrackerItemDto>(itemIds.size());
        for (Integer currentItemId : itemIds) {
            TrackerItemDto resolvedItem = resolvedItemLookupMap.get(currentItemId);

            if (resolvedItem == null) {
                resolvedItem = new TrackerItemDto(currentItemId);
            }

            resultList.add(resolvedItem);
        }

        return new PaginatedDtoList<TrackerItemDto>(page, pageSize, resultList, count);
    }

    /**
     * Only associations between two tracker items are processed; the association owner is recorded
     * as modifier, and there is no old version.
     */
    @Override
    public void createAssociation(AssociationDto<?, ?> association) {
        if (isTrackerItemAssociation(association)) {
            updateUnresolvedReferenceHierarchyWithAssociation(association.getAttributes().getOwner(), association.getFrom().getId(), (AssociationDto) association, null);
        }
    }

    /**
     * The last modifier of the new association's attributes is recorded as modifier.
     */
    @Override
    public void updateAssociation(AssociationDto<?, ?> newAssociation, AssociationDto<?, ?> oldAssociation) {
        if (isTrackerItemAssociation(newAssociation)) {
            updateUnresolvedReferenceHierarchyWithAssociation(newAssociation.getAttributes().getLastModifiedBy(), newAssociation.getFrom().getId(),  (AssociationDto) newAssociation, (AssociationDto) oldAssociation);
        }
    }

    /**
     * When the passed association carries no status, the stored artifact's status id is copied
     * into its flags, so convertAssociation carries them into the reference. The association then
     * goes in as the old version with no new one, so update treats it as removed.
     */
    @Override
    public void deleteAssociation(UserDto user, AssociationDto<?, ?> association) {
        if (isTrackerItemAssociation(association)) {
            if (association.getAttributes().getStatus() == null) {
                ArtifactDto associationArtifact = artifactDao.findById(association.getId());

                if (associationArtifact.getStatus() != null) {
                    association.setFlags(associationArtifact.getStatus().getId());
                }
            }

            updateUnresolvedReferenceHierarchyWithAssociation(user, association.getFrom().getId(), null, (AssociationDto) association);
        }
    }

    /**
     * Finds propagate associations of the items being removed, using clauses over their ids
     * (plain, and with NOT for the opposite end). It then deletes their mapping rows and shadows
     * and recomputes flags of dependent items. Null or empty input does nothing.
     */
    @Override
    public void removeItems(final UserDto remover, final List<?> toRemove) {
        if ((toRemove != null) && !toRemove.isEmpty()) {
            final Date now = new Date();

            doInTransaction(new TransactionCallback<Void>() {

                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    Map<String, Object> parameterMap = new HashMap<String, Object>();
                    parameterMap.put("targetItemIdClause", getInClause("ref.from_id", PersistenceUtils.grabIds(toRemove)));
                    parameterMap.put("reverseTargetItemIdClause", getInClause("ref.to_id", PersistenceUtils.grabIds(toRemove)));
                    parameterMap.put("notItemIdClause", getInClause("ref.to_id NOT", PersistenceUtils.grabIds(toRemove)));
                    parameterMap.put("reverseBotItemIdClause", getInClause("ref.from_id NOT", PersistenceUtils.grabIds(toRemove)));

                    List<OutgoingPropagateDependencyReference> outgoingReferences = findList("findOutgoingPropagateDependencyRefs", parameterMap);
                    Set<Integer> outgoingAssocIds = new HashSet<Integer>();
                    for (OutgoingPropagateDependencyReference outgoingReference : outgoingReferences) {
                        outgoingAssocIds.add(outgoingReference.getOriginalAssocId());
                    }

                    parameterMap.clear();
                    parameterMap.put("assocIds", getInClause("assoc_id", outgoingAssocIds));
                    parameterMap.put("directAssocIds", getInClause("m.dependent_assocId", outgoingAssocIds));
                    parameterMap.put("directLink", true);
                    List<DependsByUpReference> dependentUpAssocIds = Collections.emptyList();

                    if (!outgoingAssocIds.isEmpty()) {
                        dependentUpAssocIds = findList("findDependsByUpReferences", parameterMap);
                    }

                    Set<Integer> updateAssocIds = new HashSet<Integer>();
                    for (DependsByUpReference currentDependent : dependentUpAssocIds) {
                        updateAssocIds.add(currentDependent.getDependentAssocId());
                    }

                    updateAssocIds.addAll(outgoingAssocIds);

                    parameterMap.clear();
                    parameterMap.put("targetItemIdClause", getInClause("ref.to_id", PersistenceUtils.grabIds(toRemove)));
                    parameterMap.put("notItemIdClause", getInClause("ref.from_id NOT", PersistenceUtils.grabIds(toRemove)));

                    List<IncomingPropagateDependencyReference> incomingReferences = findList("findIncomingPropagateDependencyRefs", parameterMap);
                    Set<Integer> incomingAssocIds = new HashSet<Integer>();
                    for (IncomingPropagateDependencyReference incomingReference : incomingReferences) {
                        incomingAssocIds.add(incomingReference.getOriginalAssocId());
                    }

                    parameterMap.clear();
                    parameterMap.put("assocIds", getInClause("m.assoc_id", incomingAssocIds));
                    parameterMap.put("directAssocIds", getInClause("m.dependent_assocId", incomingAssocIds));
                    parameterMap.put("directLink", true);
                    List<DependsByDownReference> dependentAssocIds = Collections.emptyList();

                    if (!incomingAssocIds.isEmpty()) {
                        dependentAssocIds = findList("findDependsByDownReferences", parameterMap);
                    }

                    // Each outgoing association is detached from the up-stream and down-stream
                    // rows collected above before the shadows are removed.
                    for (Integer outgoingAssocId : outgoingAssocIds) {
                        removeUpStreamMapping(dependentUpAssocIds, dependentAssocIds, outgoingAssocId);
                        removeDownStreamMapping(dependentUpAssocIds, dependentAssocIds, outgoingAssocId);
                    }

                    removeAssociation(remover, now, outgoingAssocIds);
                    // Clears the unresolved bit on any shadow of these associations that the
                    // lookup still returns after removal.
                    updateAssociation(remover, now, outgoingAssocIds, false);
                    // Targets of the dependent and outgoing associations get their flags
                    // recomputed last.
                    updateReferences(remover, now, updateAssocIds);

                    return null;
                }
            });
        }
    }

    /**
     * Rebuilds propagate state for restored items in two passes. First, items with propagate links
     * are re-run through updateUnresolvedReferenceHierarchy with no old version, so every
     * propagate reference is treated as new. Then items that refer to the restored ones are re-run
     * the same way.
     */
    @Override
    public void restoreItems(final UserDto modifier, final Collection<?> items) {
        if ((items != null) && !items.isEmpty()) {
            doInTransaction(new TransactionCallback<Void>() {

                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    Map<String, Object> params = new HashMap<String, Object>();
                    List<Integer> ids = PersistenceUtils.grabIds(items);
                    params.put("fromItems", getInClause("ref.from_id", ids));
                    params.put("toItems", getInClause("ref.to_id", ids));
                    List<Integer> itemsWithPropagateLink = findList("findItemWithOutgoingIncomingPropagateDependency", params);

                    if (!itemsWithPropagateLink.isEmpty()) {
                        // All candidates are preloaded into the entity cache before being fetched
                        // one by one; any item the cache does not return is skipped.
                        EntityCache.getInstance().load(EntityCache.TRACKER_ITEM_TYPE, itemsWithPropagateLink);

                        // recalculate the not deleted items status based on the references
                        for (Integer itemId : itemsWithPropagateLink) {
                            TrackerItemDto item = EntityCache.getInstance().getTrackerItem(itemId);

                            if (item != null) {
                                updateUnresolvedReferenceHierarchy(modifier, item, null);
                            }
                        }
                    }

                    TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance();

                    params.clear();
                    params.put("items", getInClause("ref.to_id", ids));
                    // Items with outgoing propagate references whose target is one of the restored
                    // items.
                    Collection<?> referrerIds = findList("findItemWithOutgoingPropagateDependency", params);
                    Collection<TrackerItemDto> referrerItems = trackerItemDao.findById(referrerIds);

                    for (TrackerItemDto currentReferrerItem : referrerItems) {
                        // The clone is stripped of all references and given back only the
                        // propagate references that have a field and point at restored items. The
                        // update below therefore creates shadows and mappings only for those links
                        // and leaves the referrer's other links alone.
                        TrackerItemDto cloned = currentReferrerItem.clone();

                        // remove all references from the clone
                        cloned.deleteReferences();

                        TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();
                        collector.add(currentReferrerItem);

                        List<EntityReferenceDto<TrackerItemDto, ?>> refs = collector.getReferences();
                        boolean hasPropagateRef = false;

                        for (EntityReferenceDto ref : refs) {
                            // copy back the propagating references which point to the restored items
                            if (isPropagateReference(ref.getAttributes()) && ids.contains(ref.getTo().getId()) && (ref.getFieldId() != null)) {
                                TrackerItemDto target = (TrackerItemDto) ref.getTo().getDto();
                                TrackerItemReferenceWrapperDto refWrapper = new TrackerItemReferenceWrapperDto(target);
                                refWrapper.getReferenceDataDto().setAssociactionArtifact(ref.getAttributes());
                                refWrapper.getReferenceDataDto().setAssocId(ref.getAttributes().getId());

                                fieldHandler.addItemFieldValue(cloned, ref.getFieldId().intValue(), refWrapper);

                                hasPropagateRef = true;
                            }
                        }

                        if (hasPropagateRef) {
                            updateUnresolvedReferenceHierarchy(modifier, cloned, null);
                        }
                    }

                    return null;
                }
            });
        }
    }

    /**
     * Applies removeItems to the items the query returns for the given trackers. The first
     * tracker's last modifier acts as remover, or the user named system when that tracker is not
     * in the entity cache; the empty-list guard keeps get(0) valid.
     */
    @Override
    public void removeItemsByTracker(final List<Integer> trackerIds) {
        if (!trackerIds.isEmpty()) {
            doInTransaction(new TransactionCallback<Void>(){
                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("trackerIdClause", getInClause("TASK.type_id", trackerIds));
                    List<Integer> itemIds = findList("findNotDeletedTrackerItemInDeletedTrackers", param);
                    UserDto remover = null;
                    TrackerDto tracker = EntityCache.getInstance().getTracker(trackerIds.get(0));

                    if (tracker == null) {
                        remover = userDao.findByName("system");
                    } else {
                        remover = tracker.getLastModifiedBy();
                    }

                    removeItems(remover, itemIds);

                    return null;
                }
            });
        }
    }

    /**
     * Uses the same item query and user choice as removeItemsByTracker, then hands the items to
     * restoreItems.
     */
    @Override
    public void restoreItemsByTracker(final List<Integer> trackerIds) {
        if (!trackerIds.isEmpty()) {
            doInTransaction(new TransactionCallback<Void>(){
                @Override
                public Void doInTransaction(TransactionStatus transaction) throws Exception {
                    Map<String, Object> param = new HashMap<String, Object>();
                    param.put("trackerIdClause", getInClause("TASK.type_id", trackerIds));
                    List<Integer> itemIds = findList("findNotDeletedTrackerItemInDeletedTrackers", param);
                    UserDto user = null;
                    TrackerDto tracker = EntityCache.getInstance().getTracker(trackerIds.get(0));

                    if (tracker == null) {
                        user = userDao.findByName("system");
                    } else {
                        user = tracker.getLastModifiedBy();
                    }

                    restoreItems(user, itemIds);

                    return null;
                }
            });
        }
    }

    /**
     * True only when both ends exist and both are tracker items.
     */
    private boolean isTrackerItemAssociation(AssociationDto association) {
        return (association.getFrom() != null) && EntityCache.TRACKER_ITEM_TYPE.equals(association.getFrom().getTypeId()) && (association.getTo() != null) && EntityCache.TRACKER_ITEM_TYPE.equals(association.getTo().getTypeId());
    }

    /**
     * Keeps one shadow per association. An existing shadow is looked up even if deleted, with
     * IgnoreDeletedFlag reset in the finally block, and is restored when deleted. Otherwise a new
     * artifact with type id 39 and genericReferenceId set to the association id is created. A new
     * shadow has no status; updatePropagateArtifacts gives it one later.
     */
    private ArtifactDto createItemUnresolvedArtifact(UserDto modifier, Integer originalAssocId) {
        Integer propagateArtifactId =  (Integer) findObject("findPropagateAssociationArtifactId", originalAssocId);
        ArtifactDto currentItemPropagateArtifact = null;

        if (propagateArtifactId != null) {
            EnumSet<EntityCache.Option> options = EntityCache.getInstance().setOptions(EntityCache.ARTIFACT_TYPE, EnumSet.of(EntityCache.Option.IgnoreDeletedFlag), true);

            try {
                currentItemPropagateArtifact = artifactDao.findById(propagateArtifactId);

                if (currentItemPropagateArtifact.isDeleted()) {
                    artifactDao.restore(modifier, currentItemPropagateArtifact);
                }
            } finally {
                EntityCache.getInstance().setOptions(EntityCache.ARTIFACT_TYPE, options);
            }
        }

        if (currentItemPropagateArtifact == null) {
            currentItemPropagateArtifact = new ArtifactDto();
            currentItemPropagateArtifact.setTypeId(39);
            currentItemPropagateArtifact.setName(PROPAGATE_UNRESOLVED_ARTIFACT_NAME);
            currentItemPropagateArtifact.setLastModifiedAt(new Date());
            currentItemPropagateArtifact.setLastModifiedBy(modifier);
            currentItemPropagateArtifact.setOwner(modifier);
            currentItemPropagateArtifact.setGenericReferenceId(originalAssocId);
            artifactDao.create(currentItemPropagateArtifact);
        }

        return currentItemPropagateArtifact;
    }

    /**
     * Reads the association artifact's status id as a bit set; a null artifact, status or id means
     * not propagating.
     */
    private boolean isPropagateReference(ArtifactDto refData) {
        return (refData != null) && (refData.getStatus() != null) && (refData.getStatus().getId() != null) && AssociationDto.Flag.PropagateDependencies.check(refData.getStatus().getId());
    }
}
