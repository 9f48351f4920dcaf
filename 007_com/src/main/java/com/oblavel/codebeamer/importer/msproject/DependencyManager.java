/*
 * Keeps the DEPENDS associations of a tracker item in step with the predecessor list read from an
 * MS Project import. Dependencies are found through the autowired AssociationManager and narrowed
 * by two predicates: any DEPENDS association not bound to a field, and those whose description
 * starts with the importer's prefix. saveDependencies matches the wanted predecessors against the
 * importer-made associations using a multiset ordered by from, to and description. It deletes the
 * ones no longer wanted, then creates new ones unless an association with the same source and
 * target remains. The relation type is encoded in the description text and can be read back from
 * it.
 */
package com.oblavel.codebeamer.importer.msproject;

import com.google.common.base.Predicate;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.Ordering;
import com.google.common.collect.TreeMultiset;
import com.oblavel.codebeamer.manager.AccessRightsException;
import com.oblavel.codebeamer.manager.AssociationManager;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.sf.mpxj.RelationType;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.CollectionUtils;

/**
 * A helper class to manage dependencies between tracker items.
 *
 */
public class DependencyManager {

    private static final Logger logger = Logger.getLogger(DependencyManager.class);

    @Autowired
    protected AssociationManager associationManager;

    /**
     * The trailing space is kept, so a described relation reads "MS-Project dependency
     * (finish_start)" with two spaces, and the prefix test in msProjectDependencyAssociation
     * relies on this exact text.
     */
    protected static final String MS_PROJECT_DEPENDENCY_DESCRIPTION = "MS-Project dependency " ;

    /**
     * Matches associations of type DEPENDS that are not bound to a field, whatever created them;
     * null never matches.
     */
    public static Predicate<AssociationDto> dependencyAssociation = new Predicate<AssociationDto>() {
        @Override
        public boolean apply(AssociationDto dep) {
            if (dep == null) {
                return false;
            }
            // fieldId is null or 0 and the type is AssociationTypeDto.DEPENDS
            if ((dep.getFieldId() == null || dep.getFieldId() == 0 ) && AssociationTypeDto.DEPENDS.equals(dep.getTypeId()) ) {
                return true;
            } else {
                return false;
            }
        }
    };

    /**
     * Narrows dependencyAssociation to associations carrying the importer's description prefix, so
     * other dependencies are never put up for deletion in saveDependencies.
     */
    public static Predicate<AssociationDto> msProjectDependencyAssociation = new Predicate<AssociationDto>() {
        @Override
        public boolean apply(AssociationDto dep) {
            if (dependencyAssociation.apply(dep)) {
                String desc = dep.getDescription();
                if (desc != null && desc.startsWith(MS_PROJECT_DEPENDENCY_DESCRIPTION)){
                    return true;
                }
            }
            return false;
        }
    };


    /**
     * Returns all dependencies for the given item where the fieldId is null or 0 and the AssociationTypeDto.DEPENDS.equals(dep.getTypeId()).
     */
    public List<AssociationDto<?, ?>> findDependencies(UserDto user, TrackerItemDto item) {
        return findDependencies(user, item, dependencyAssociation);
    }

    /**
     * Asks the manager for the item's associations with bidirectional set to false, then keeps
     * those the filter accepts; a null filter keeps all.
     */
    public List<AssociationDto<?, ?>> findDependencies(UserDto user, TrackerItemDto item, Predicate<AssociationDto> associationFilter) {
        ReferenceDto<TrackerItemDto> ref = new ReferenceDto<TrackerItemDto>(item);
        boolean bidirectional = false;
        List<AssociationDto<?, ?>> relations = associationManager.findByEntity(user, ref, bidirectional);
        return filter(relations, associationFilter);
    }

    /**
     * Always returns a new, possibly empty list, never null, even when the manager returned null.
     */
    private List<AssociationDto<?, ?>> filter(List<AssociationDto<?, ?>> relations, Predicate<AssociationDto> filter) {
        List<AssociationDto<?, ?>> result = new ArrayList<AssociationDto<?, ?>>();
        if (relations == null || relations.isEmpty()) {
            return result;
        }
        for (AssociationDto dep : relations) {
            boolean depends  = (filter == null) || filter.apply(dep);
            if (depends) {
                result.add(dep);
            }
        }
        return result;
    }

    /**
     * Compares the AssociationDto objects, this check the from, to field and description.
     */
    Ordering<AssociationDto<?, ?>> sameAssociation = new Ordering<AssociationDto<?,?>>() {
        @Override
        public int compare(AssociationDto<?, ?> left, AssociationDto<?, ?> right) {
            if (left == null){
                return -1;
            } else if (right == null) {
                return 1;
            } else {
                // Used as the identity of a multiset element: two associations count as the same
                // when their from reference, to reference and description all compare equal, so a
                // predecessor with a changed relation type counts as a different dependency.
                int c = ComparisonChain.start()
                        .compare(left.getFrom(), right.getFrom())
                        .compare(left.getTo(), right.getTo())
                        .compare(left.getDescription(), right.getDescription())
                        .result();
                return c;
            }
        }
    };

    Ordering<AssociationDto<?, ?>> sameSourceAndTargetAssociation = new Ordering<AssociationDto<?,?>>() {
        @Override
        public int compare(AssociationDto<?, ?> left, AssociationDto<?, ?> right) {
            if (left == null){
                return -1;
            } else if (right == null) {
                return 1;
            } else {
                // Compares only the ids and type ids of both ends, ignoring description, so an
                // association linking the same two items in the same direction matches whatever
                // its relation type.
                int c = ComparisonChain.start()
                        .compare(left.getFrom().getId(), right.getFrom().getId())
                        .compare(left.getFrom().getTypeId(), right.getFrom().getTypeId())
                        .compare(left.getTo().getId(), right.getTo().getId())
                        .compare(left.getTo().getTypeId(), right.getTo().getTypeId())
                        .result();
                return c;
            }
        }
    };

    /**
     * Each predecessor becomes a candidate association, and if an equal importer-made association
     * exists, one copy is taken out of depsToRemove; what is left there is deleted, and candidates
     * without a match are created. Example: existing importer deps A and B, predecessors yield A
     * and C, so B is deleted and C created. A null item does nothing; predecessorItems must not be
     * null.
     */
    public void saveDependencies(UserDto user, TrackerItemDto item, List<PredecessorRelation<TrackerItemDto>> predecessorItems) throws ChangeVetoedException {
        if (item == null) {
            return;
        }
        ActionData actionData = null;
        List<AssociationDto<?, ?>> existingDependencies = findDependencies(user, item, dependencyAssociation);
        // copy existing dependencies , we will remove from this multiset
        Collection<AssociationDto<?, ?>> depsToRemove = TreeMultiset.create(sameAssociation );
        // we add only the dependencies created by the msproject importer
        depsToRemove.addAll(filter(existingDependencies, msProjectDependencyAssociation));

        List<AssociationDto<?, ?>> depsToAdd = new ArrayList<AssociationDto<?,?>>();
        // iterate over predecessors
        for (PredecessorRelation<TrackerItemDto> pred : predecessorItems) {
            AssociationDto<TrackerItemDto, TrackerItemDto> assoc = prepareDependency(item, pred);
            if (assoc != null) {
                // Multiset removal takes out one occurrence, so if the same predecessor is listed
                // twice, the second copy is not found and lands in depsToAdd, where it is only
                // created if no association with the same ends remains.
                boolean found = depsToRemove.remove(assoc);
                if (!found) {
                    // new dependency we have to create
                    depsToAdd.add(assoc);
                }
            }
        }

        // looks like we have to delete some dependencies
        if (!CollectionUtils.isEmpty(depsToRemove)) {
            logger.info("Removing dependencies from " + item +  ", deps:" + depsToRemove);
            for (AssociationDto<?, ?> dep : depsToRemove) {
                try {
                    // actionData is always null here; a delete refused for lack of rights is
                    // logged and the loop goes on, but the association is still dropped from the
                    // remaining set below.
                    associationManager.delete(user, dep.getId(), actionData);
                } catch (AccessRightsException ex) {
                    logger.info("Failed to delete association", ex);
                }
            }
        }

        // add new dependencies except we already has it
        List<AssociationDto<?, ?>> existingNotMs = new ArrayList<AssociationDto<?, ?>>(existingDependencies);
        // remove deps which are deleted
        existingNotMs.removeAll(depsToRemove);
        // Remaining dependencies are the other DEPENDS associations plus the importer ones still
        // wanted. They are indexed by source and target only, so a new candidate is skipped when
        // any association already links the same two items.
        Collection<AssociationDto<?, ?>> existingDependencyTree = TreeMultiset.create(sameSourceAndTargetAssociation);
        existingDependencyTree.addAll(existingNotMs);

        for (AssociationDto<?, ?> assoc : depsToAdd) {
            if (!existingDependencyTree.contains(assoc)) {
                // try to create the association
                createDependency(user, assoc, actionData);
            }
        }
    }

    /** Creates a new association.
     *  A duplicate entry can cause an exception, which is only logged.
     */
    protected void createDependency(UserDto user, AssociationDto<?, ?> dep, ActionData actionData) {
        // Creation errors never propagate: an IllegalArgumentException is taken to mean the
        // association already exists and is logged at debug level only, while any other Throwable
        // is logged at info.
        try {
            if (dep != null) {
                associationManager.create(user, dep, actionData);
            }
        } catch (Throwable th) {
            if (th instanceof IllegalArgumentException) {
                if (logger.isDebugEnabled()) {
                    logger.debug("The association already exists", th);
                }
            } else {
                logger.info("Failed to create association", th);
            }
        }
    }


    /**
     * Builds an unsaved association from the importing item to its predecessor, both pinned to
     * their current versions, with the relation type in its description; returns null when the
     * item, relation or predecessor is missing.
     */
    protected AssociationDto<TrackerItemDto, TrackerItemDto> prepareDependency(TrackerItemDto source, PredecessorRelation<TrackerItemDto> pred) {
        if (source == null || pred == null) {
            return null;
        }
        TrackerItemDto target = pred.getPredecessor();

        if (target == null) {
            return null;
        } else {
            AssociationDto<TrackerItemDto, TrackerItemDto>  dep = new AssociationDto<TrackerItemDto, TrackerItemDto>();
            dep.setTo(new VersionReferenceDto(target, target.getVersion()));
            dep.setFrom(new VersionReferenceDto(source, source.getVersion()));
            String description = getRelationDescription(pred.getRelationType());
            dep.setDescription(description);
            logger.info(String.format("Preparing association : %s(%d) -> %s(%d)", target.getName(), target.getId(),source.getName(), source.getId()));
            return dep;
        }
    }

    /**
     * A null relation type gives just the prefix; RelationType.FINISH_START gives "MS-Project
     * dependency  (finish_start)".
     */
    public static String getRelationDescription(RelationType relationType) {
        String description = MS_PROJECT_DEPENDENCY_DESCRIPTION;
        if (relationType != null) {
             description = description + " (" + relationType.name().toLowerCase() + ")";
        }
        return description;
    }

    /**
     * Inverse of getRelationDescription: tests each relation type's full description as a
     * substring, so "MS-Project dependency  (start_start)" yields START_START, while the bare
     * prefix or blank text yields null.
     */
    public static RelationType findRelationTypeInDescription(String description) {
        if (StringUtils.isBlank(description)) {
            return null;
        }

        for (RelationType rel : RelationType.values()) {
            String relationDescription = getRelationDescription(rel);
            if (description.contains(relationDescription)) {
                return rel;
            }
        }
        return null;
    }
}
