/*
 * Spring MVC handlers render HTML fragments listing the items related to one tracker item.
 * getTrackerItemRelations loads the item at a requested revision or baseline and runs one
 * traceability level from it in both directions. References are always searched and associations
 * only with view permission; the results become RelationItems, sorted for relations.jsp.
 * getTrackerItemRelationsInRelease validates and translates the direction and tracker-type
 * parameters, then collects referring and referred items through the support bean. It also works
 * out which of them branch one level further for the release view. When the item is not found,
 * both handlers return their view with an empty model.
 */
package com.oblavel.codebeamer.controller;

import com.oblavel.codebeamer.controller.bugs.stats.BranchContextInformationProvider;
import com.oblavel.codebeamer.controller.bugs.stats.ReleaseIssueCellHtmlRenderer;
import com.oblavel.codebeamer.controller.bugs.stats.RowAttributeProvider;
import com.oblavel.codebeamer.controller.bugs.stats.VersionIssuesRenderer;
import com.oblavel.codebeamer.controller.support.relations.RelationItem;
import com.oblavel.codebeamer.controller.support.relations.RelationItemFilter;
import com.oblavel.codebeamer.controller.support.relations.TrackerItemRelationsControllerSupport;
import com.oblavel.codebeamer.controller.support.traceability.TraceabilitySupport;
import com.oblavel.codebeamer.controller.tracker.RelationDirection;
import com.oblavel.codebeamer.controller.validators.parameter.RequestParameterValidator;
import com.oblavel.codebeamer.persistence.dao.AssociationDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemRowHandler;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.TraceabilityReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerPermission;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.VersionReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.ui.view.IssueStatusStyles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;

@Controller
public class TrackerItemRelationsController {
    /**
     * This logger records only the case where the traceability search returns more than one level
     * result.
     */
    private static final Logger logger = Logger.getLogger(TrackerItemRelationsController.class);

    private final TrackerItemDao trackerItemDao;

    private final VersionIssuesRenderer versionIssuesRenderer;

    private final IssueStatusStyles issueStatusStyles;

    private final RowAttributeProvider rowAttributeProvider;

    private final RequestParameterValidator<String[], List<TrackerTypeDto>> trackerTypeParameterValidator;

    private final RequestParameterValidator<String, RelationDirection> relationDirectionParameterValidator;

    private final TrackerItemRelationsControllerSupport trackerItemRelationsControllerSupport;

    private final TraceabilitySupport traceabilitySupport;

    private final AssociationDao associationDao;

    @Autowired
    public TrackerItemRelationsController(TrackerItemDao trackerItemDao, IssueStatusStyles issueStatusStyles,
            @Qualifier("defaultVersionIssuesRenderer") VersionIssuesRenderer versionIssuesRenderer,
            @Qualifier("trackerRelationsRowAttributeProvider") RowAttributeProvider rowAttributeProvider,
            @Qualifier("trackerTypeParameterValidator") RequestParameterValidator<String[], List<TrackerTypeDto>> trackerTypeParameterValidator,
            @Qualifier("relationDirectionParameterValidator") RequestParameterValidator<String, RelationDirection> relationDirectionParameterValidator,
            TrackerItemRelationsControllerSupport trackerItemRelationsControllerSupport, TraceabilitySupport traceabilitySupport,
            AssociationDao associationDao) {
        this.trackerItemDao = trackerItemDao;
        this.issueStatusStyles = issueStatusStyles;
        this.versionIssuesRenderer = versionIssuesRenderer;
        this.rowAttributeProvider = rowAttributeProvider;
        this.trackerTypeParameterValidator = trackerTypeParameterValidator;
        this.relationDirectionParameterValidator = relationDirectionParameterValidator;
        this.trackerItemRelationsControllerSupport = trackerItemRelationsControllerSupport;
        this.traceabilitySupport = traceabilitySupport;
        this.associationDao = associationDao;
    }

    @RequestMapping(value = "/trackers/ajax/getTrackerItemRelations.spr", method = RequestMethod.GET)
    public String getTrackerItemRelations(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("task_id") Integer taskId, @RequestParam(value = "revision", required = false) Integer version,
            Model model) {

        UserDto user = ControllerUtils.getCurrentUser(request);
        Locale locale = request.getLocale();

        // The revision's baseline, when present, decides how the item and its relations are loaded
        // below.
        TrackerItemRevisionDto revision = trackerItemDao.getRevisionInfo(taskId, version);

        // The baseline id is passed when the revision has a baseline, otherwise null. Only this
        // one id is requested, with permission references resolved.
        List<TrackerItemDto> loadedItems = traceabilitySupport.loadTrackerItems(user, Collections.singletonList(taskId),
                revision.getBaseline() == null ? null : revision.getBaseline().getId(), TrackerItemRowHandler.RESOLVE_PERMISSION_REFS);
        // Any result other than exactly one item counts as not found; the model then stays empty
        // but the view is still returned.
        TrackerItemDto item = (loadedItems != null && loadedItems.size() == 1) ? loadedItems.get(0) : null;

        // A version is applied separately only when there is no baseline; with a baseline the item
        // was already loaded in that baseline's state. The reload resolves all references.
        if (item != null && (version != null && revision.getBaseline() == null)) {
            item = traceabilitySupport.loadTrackerItemVersion(user, item, version, TrackerItemRowHandler.RESOLVE_ALL_REFERENCES);
        }

        // The revision receives the item even when it is null.
        revision.setDto(item);

        if (item != null) {
            // HashSets drop RelationItems that compare equal; the display order is imposed later
            // by sorting.
            Set<RelationItem> connectedTo = new HashSet<RelationItem>();
            Set<RelationItem> connectedFrom = new HashSet<RelationItem>();

            final int itemAccess = TrackerItemFieldHandler.getInstance(user).getUserItemAccess(item);

            // Without association view permission, associations are left out of the search
            // entirely rather than filtered afterwards.
            boolean canViewAssociations = TrackerPermission.issue_association_view.check(itemAccess);

            TraceabilitySupport.LevelFilter levelFilter = new TraceabilitySupport.LevelFilter();
            // The starting reference has no version yet. With a baseline, the filter carries the
            // baseline id and the reference stays unversioned; otherwise the requested version
            // goes on the reference.
            VersionReferenceDto itemRef = new VersionReferenceDto<>(EntityCache.TRACKER_ITEM_TYPE, taskId, null);

            if (revision.getBaseline() != null) {
                levelFilter.setBaselineId(revision.getBaseline().getId());
            } else {
                itemRef.setVersion(version);
            }

            // The search expands exactly one level out from this single starting item.
            levelFilter.setPreviousLevelItems(Collections.singletonList(itemRef));

            levelFilter.setIncludeOutgoingRelations(true);
            levelFilter.setIncludeIncomingRelations(true);

            List<TrackerTypeDto> trackerTypes = new ArrayList<TrackerTypeDto>();
            // Related items from System and Repository tracker kinds are excluded from the search.
            for (TrackerTypeDto trackerType : TrackerTypeDto.TYPES) {
                if (!trackerType.isA(TrackerTypeDto.Kind.System, TrackerTypeDto.Kind.Repository)) {
                    trackerTypes.add(trackerType);
                }
            }
            levelFilter.setTrackerTypes(trackerTypes);

            // The map stays empty without permission, and the association flags stay unset, so
            // association types are only loaded when they can be shown.
            Map<Integer, AssociationTypeDto> associationTypeMap = new HashMap<Integer, AssociationTypeDto>();
            if (canViewAssociations) {
                List<AssociationTypeDto> types = associationDao.findTypes();
                // This lookup resolves each association's "typeId" attribute into its type further
                // down.
                associationTypeMap = PersistenceUtils.createLookupMap(types);

                // handle associations
                levelFilter.setIncludeIncomingAssociations(true);
                levelFilter.setIncludeOutgoingAssociations(true);
            }

            // Results are keyed by the starting item reference, holding its outgoing and incoming
            // references and associations.
            @SuppressWarnings("unchecked")
            LinkedHashMap<VersionReferenceDto, TraceabilitySupport.TraceabilityLevelResultDto> traceabilityResult = traceabilitySupport
                    .findNotInitialLevelItems(user, levelFilter, 50, 50).getLevelResult();

            if (traceabilityResult != null)
            {
                // With one starting item, more than one entry is unexpected; it is logged and no
                // relations are collected. Zero entries also leave both sets empty.
                if (traceabilityResult.size() > 1) {
                    logger.warn("There are too many result for:" + taskId + " version:" + version);
                } else if (traceabilityResult.size() == 1) {

                    TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(user);
                    TrackerLayoutDto itemLayout = fieldHandler.getItemLayout(item);

                    Map<TrackerDto, TrackerLayoutDto> layoutCache = new HashMap<TrackerDto, TrackerLayoutDto>();

                    // This lookup depends on the key equaling itemRef as it was passed into the
                    // level filter, including its version or lack of one.
                    TraceabilitySupport.TraceabilityLevelResultDto itemResult = traceabilityResult.get(itemRef);

                    // Outgoing reference fields belong to this item's tracker, so the item's own
                    // layout resolves the field of each reference.
                    LinkedHashSet<TraceabilityReferenceWrapperDto> outgoindReferences = itemResult.getOutgoingReferences();
                    for (TraceabilityReferenceWrapperDto outgoindReference : outgoindReferences) {
                        connectedTo.add(trackerItemRelationsControllerSupport.newReference(locale, item, outgoindReference, false,
                                itemLayout.getField(outgoindReference.getFieldId())));
                    }

                    LinkedHashSet<TraceabilityReferenceWrapperDto> incomingReferences = itemResult.getIncomingReferences();
                    for (TraceabilityReferenceWrapperDto incomingReference : incomingReferences) {
                        // An incoming reference's field sits in the referring item's tracker, so
                        // that tracker's layout is needed. Caching it per tracker means several
                        // referrers from one tracker share a single layout lookup.
                        TrackerLayoutDto fromLayout = layoutCache.get(incomingReference.getTracker());
                        if (fromLayout == null) {
                            layoutCache.put(incomingReference.getTracker(), fromLayout = fieldHandler.getItemLayout(incomingReference.getOriginalTrackerItem()));
                        }

                        connectedFrom.add(trackerItemRelationsControllerSupport.newReference(locale, item, incomingReference, true,
                                fromLayout.getField(incomingReference.getFieldId())));
                    }

                    LinkedHashSet<TraceabilityReferenceWrapperDto> outgoingAssociations = itemResult.getOutgoingAssociations();
                    for (TraceabilityReferenceWrapperDto outgoingAssociation : outgoingAssociations) {
                        // The source is this item at the requested version and the target is the
                        // related item at the revision recorded in the reference data.
                        AssociationDto association = new AssociationDto<>(new VersionReferenceDto(item,
                                version), new VersionReferenceDto(outgoingAssociation, outgoingAssociation.getReferenceDataDto().getRevision()));
                        association.getAttributes();
                        // The target's version is cleared after the association is built, leaving
                        // only the source versioned.
                        association.getReference().setVersion(null);
                        // Id and flags are copied from the association artifact carried in the
                        // reference data.
                        association.setId(outgoingAssociation.getReferenceDataDto().getAssociationArtifact().getId());
                        association.setFlags(outgoingAssociation.getReferenceDataDto().getFlags());
                        // When the "typeId" is absent from the map, for example because no types
                        // were loaded, the type is null.
                        association.setType(associationTypeMap.get(outgoingAssociation.getReferenceDataDto().getAssociationArtifact().getAttribute("typeId")));
                        connectedTo.add(trackerItemRelationsControllerSupport.newAssociation(locale, item, outgoingAssociation, association));
                    }

                    LinkedHashSet<TraceabilityReferenceWrapperDto> incomingAssociations = itemResult.getIncomingAssociations();
                    for (TraceabilityReferenceWrapperDto incomingAssociation : incomingAssociations) {
                        // The direction is the reverse of the outgoing case: the related item is
                        // the source and this item, at the requested version, is the target.
                        AssociationDto association = new AssociationDto<>(new VersionReferenceDto(
                                incomingAssociation, incomingAssociation.getReferenceDataDto().getRevision()), new VersionReferenceDto(item,
                                        version));
                        association.getAttributes();
                        association.getReference().setVersion(null);
                        association.setId(incomingAssociation.getReferenceDataDto().getAssociationArtifact().getId());
                        association.setFlags(incomingAssociation.getReferenceDataDto().getFlags());
                        association.setType(associationTypeMap.get(incomingAssociation.getReferenceDataDto().getAssociationArtifact().getAttribute("typeId")));
                        // Incoming associations join incoming references in connectedFrom, just as
                        // outgoing ones joined connectedTo.
                        connectedFrom.add(trackerItemRelationsControllerSupport.newAssociation(locale, item, incomingAssociation, association));
                    }
                }
            }

            // Both directions are sorted with the same shared comparator, so the fragment lists
            // relations in a stable order.
            List<RelationItem> sortedConnectedTo = new ArrayList<RelationItem>(connectedTo);
            Collections.sort(sortedConnectedTo, TrackerItemRelationsControllerSupport.referenceComparator);
            List<RelationItem> sortedConnectedFrom = new ArrayList<RelationItem>(connectedFrom);
            Collections.sort(sortedConnectedFrom, TrackerItemRelationsControllerSupport.referenceComparator);

            // The model is filled only when the item was found; the JSP receives the item, its
            // revision, and the two sorted lists.
            model.addAttribute("task", item);
            model.addAttribute("taskRevision", revision);
            // The origin is a one-element list holding the item's own identity entry, which is the
            // root of the displayed hierarchy.
            model.addAttribute("relationsHierarchyOrigin",
                    Collections.singletonList(trackerItemRelationsControllerSupport.newIdentity(locale, item)));
            model.addAttribute("relationsHierarchyTo", sortedConnectedTo);
            model.addAttribute("relationsHierarchyFrom", sortedConnectedFrom);
        }

        // No-cache headers are set whether or not the item was found.
        ControllerUtils.setNoCache(response);

        return "/bugs/includes/relations.jsp";

    }

    @RequestMapping(value = "/trackers/ajax/getTrackerItemRelationsInRelease.spr", method = RequestMethod.POST)
    public String getTrackerItemRelationsInRelease(HttpServletRequest request, HttpServletResponse response,
            @RequestParam("task_id") Integer taskId, @RequestParam("direction") String direction,
            @RequestParam("trackerTypes[]") String[] types,
            @RequestParam(value = "parentId", required = false) String parentId,
            Model model) {

        // Each request parameter is validated before it is translated into its typed form, the
        // direction first and then the tracker types.
        relationDirectionParameterValidator.validate(request, response, direction);
        RelationDirection relationDirection = relationDirectionParameterValidator.translate(direction);

        trackerTypeParameterValidator.validate(request, response, types);
        List<TrackerTypeDto> trackerTypes = trackerTypeParameterValidator.translate(types);


        UserDto user = ControllerUtils.getCurrentUser(request);
        Locale locale = request.getLocale();

        // The lookup goes through findById with the current user; a null result leaves the model
        // empty.
        TrackerItemDto item = trackerItemDao.findById(user, taskId);
        if (item != null) {

            // The current-level filter uses the caller's parentId, which may be null.
            RelationItemFilter currentLevelRelationItemFilter = new RelationItemFilter(relationDirection, trackerTypes, parentId);
            List<TrackerItemDto> trackerItems = trackerItemRelationsControllerSupport.findReferringAndReferredItems(user, locale, item, null, currentLevelRelationItemFilter);

            // The next-level filter uses this item's id as the parent, so the branch indicators
            // describe the level one step below the returned items.
            RelationItemFilter nextLevelRelationItemFilter = new RelationItemFilter(relationDirection, trackerTypes, taskId.toString());
            // The returned id set is wrapped in BranchContextInformationProvider so the view can
            // ask which rows can be expanded.
            Set<Integer> trackerItemBranchIndicator = trackerItemRelationsControllerSupport.determineBranchIndicators(user, trackerItems, nextLevelRelationItemFilter, locale);

            model.addAttribute("issueStatusStyles", issueStatusStyles);
            // A new cell renderer is created for each request, while the other renderers and
            // styles are shared beans.
            model.addAttribute("htmlRenderer", new ReleaseIssueCellHtmlRenderer());
            model.addAttribute("rowAttributeProvider", rowAttributeProvider);
            model.addAttribute("versionIssuesRenderer", versionIssuesRenderer);

            model.addAttribute("trackerItems", trackerItems);
            model.addAttribute("trackerItemBranchIndicator", new BranchContextInformationProvider(trackerItemBranchIndicator));

        }

        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Cache-Control", "no-store");
        response.setHeader("Pragma", "no-cache");
        response.setHeader("Expires", "0");

        return "/bugs/tracker/versionsview/relations.jsp";

    }

}
