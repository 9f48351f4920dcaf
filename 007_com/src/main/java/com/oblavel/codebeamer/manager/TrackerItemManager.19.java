package com.oblavel.codebeamer.manager;
import com.oblavel.codebeamer.controller.support.branch.BranchSupport;
import com.oblavel.codebeamer.manager.testmanagement.TestStepReferenceResolver;
import com.oblavel.codebeamer.manager.workflow.WorkflowAction;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.ArtifactDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.AssociationDaoImpl;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.TrackerItemDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.AssociationDto;
import com.oblavel.codebeamer.persistence.dto.AssociationTypeDto;
import com.oblavel.codebeamer.persistence.dto.BasicLayoutDto;
import com.oblavel.codebeamer.persistence.dto.BranchDto;
import com.oblavel.codebeamer.persistence.dto.EntityReferenceDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemReferenceWrapperDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemRevisionDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.TrackerNotificationDto;
import com.oblavel.codebeamer.persistence.dto.TrackerTypeDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.WorkflowTransitionDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.NamedDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.Baseline;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldValueCollector;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

@WorkflowAction(value = "selfUpdates", iconUrl  = "/images/Editor.gif", helpUrl = "https://help.example/wiki/816611")
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, ScheduledJobManager.Extension, FilterHandler<TrackerItemDto> {

    private static final Logger log = Logger.getLogger(TrackerItemManager.class);
    
    protected ArtifactDaoImpl artifactDao;
    protected TrackerItemDaoImpl trackerItemDao;
    protected TrackerDao trackerDao;
    protected AssociationDaoImpl associationDao;
    protected TrackerItemHistoryDao trackerItemHistoryDao;

    private TrackerItemDto copyProperties(HttpServletRequest request, UserDto user, TransactionStatus transaction, TrackerItemDto item,
                Map<Integer, Set<Integer>> staff, Baseline baseline, TrackerDto tracker, TrackerItemDto parent, Integer ordinal,
                Map<ArtifactDto, ArtifactDto> returnCopiedAttachments, List<AssociationDto<?, ?>> returnCopiedAssociations,
                Map<TrackerLayoutLabelDto, TrackerLayoutLabelDto> fieldMapping, Map<Integer, Map<Integer, Set<ReferenceDto<?>>>> projRoleMembers,
                TrackerItemFieldHandler resolver, boolean isMove, List<RoleDto> targetProjectRoles, TrackerItemCopyOpts copyOpts) {


        // A null option object behaves like default options.
        if (copyOpts == null) {
            copyOpts = new TrackerItemCopyOpts();
        }

        final AssociationDto linkCopiedItems = copyOpts.getLinkCopiedItems();

        boolean changedBranchItemTopLevelCopy = false;

        // The item is modified on a clone, so the caller's object stays unchanged while the copy
        // is made from the changed state.
        if (copyOpts.getModifyItemBeforeCopy() != null) {
            /* Clone the original item first, as we planned to change the item before copying it */
            item = item.clone();
            copyOpts.getModifyItemBeforeCopy().apply(item);
        }

        TrackerItemDto targetItem = null;
        // Moving within the same tracker under the same parent only changes the position. Nothing
        // is copied, and with no ordinal given the item stays where it is and the method returns
        // null.
        if (isMove && IdentifiableDto.equals(tracker, item.getTracker()) && IdentifiableDto.equals(parent, item.getParent())) {
            if (ordinal != null) {
                targetItem = item.clone();
                targetItem.setOrdinal(ordinal);
                trackerItemDao.updateOrdinal(targetItem);
            }
        } else {
            Map<Integer, ? extends ArtifactDto> copiedAttachments = PersistenceUtils.createLookupMap(item.getAttachments());
            List<TrackerItemHistoryEntryDto> changes = isMove ? new ArrayList<TrackerItemHistoryEntryDto>() : null;

            if (IdentifiableDto.equals(tracker, item.getTracker())) {
                targetItem = item.clone();
            } else {
                TrackerLayoutDto itemLayout   = resolver.getItemLayout(item);
                TrackerLayoutDto targetLayout = resolver.getBasicLayout(tracker.getId());
                targetItem = new TrackerItemDto();
                targetItem.setId(isMove ? item.getId() : null);
                // For a move the id is kept and the version is raised by one. A new copy starts at
                // version 1. Both are overwritten again further down, for a move by the original
                // values and for a copy by null.
                targetItem.setVersion(isMove ? item.getVersion() + 1 : 1);
                targetItem.setTracker(tracker);
                for (Map.Entry<TrackerLayoutLabelDto, TrackerLayoutLabelDto> mapping : fieldMapping.entrySet()) {
                    TrackerLayoutLabelDto itemField = mapping.getKey() != null ? itemLayout.getField(mapping.getKey().getId()) : mapping.getKey();
                    // The field with id 87 is never carried over. In a plain copy that is not a
                    // branch copy, fields the user cannot access are also skipped. A move copies
                    // every mapped field.
                    if ((itemField != null && itemField.getId() != null && itemField.getId() == 87) ||
                            (!isMove && itemField != null &&
                            !BranchSupport.isBranchCopy(request) && !resolver.hasAccess(item, itemLayout, itemField, 1))) {
                        continue;
                    }
                    // In a branch copy no user is passed, so field values are copied without any
                    // per-user handling.
                    copyFieldValue(BranchSupport.isBranchCopy(request) ? null : user, item, itemLayout, itemField, targetItem, targetLayout,
                            mapping.getValue(), resolver, projRoleMembers, changes);
                }
                targetItem.setDescription(item.getDescription());
                targetItem.setDescriptionFormat(item.getDescriptionFormat());
                targetItem.setAttachments(item.getAttachments());
            }
            targetItem.setTracker(tracker);
            targetItem.setParent(parent);
            if (ordinal != null) {
                targetItem.setOrdinal(ordinal);
            }
            if (isMove) {
                targetItem.setId(item.getId());
                targetItem.setVersion(item.getVersion());

                // The move entries replace any equal entries already collected from field copying,
                // so each change is recorded once.
                List<TrackerItemHistoryEntryDto> moves = prepareMove(user, tracker, parent, Collections.singletonList(item));
                if (moves != null && moves.size() > 0) {
                    changes.removeAll(moves);
                    changes.addAll(moves);
                }
                // The item is saved only when history changes exist. A move that produces no
                // changes writes nothing.
                if (changes != null && changes.size() > 0) {
                    List<TrackerLayoutLabelDto> fields = resolver.getBasicLayout(tracker.getId()).getFields();
                    CodeBeamerWikiContext wikiContext = processBeforeSaving(request, user, targetItem, fields);

                    targetItem.setModifier(user);
                    targetItem.setModifiedAt(null);

                    // set the branch flag according to the target tracker's type
                    if(tracker != null && !tracker.isA(new int[]{36}) && targetItem.isBranchItem()){
                        targetItem.setBranchItem(false);
                    } else if(tracker.isA(new int[]{36})){
                        targetItem.setBranchItem(true);
                    }

                    trackerItemDao.update(targetItem);
                    trackerItemHistoryDao.create(changes);

                    if (wikiContext != null) {
                        processAfterSaving(targetItem, fields, wikiContext);
                    }

                    // Staff is reassigned only when the move crosses trackers. The old assignment
                    // is cleared first, and only staff that the target tracker accepts is set
                    // again.
                    if (!IdentifiableDto.equals(item.getTracker(), tracker) && staff != null && staff.size() > 0) {
                        // Remove all old staff
                        setItemStaff(item, null);

                        if ((staff = resolver.checkItemStaff(targetItem, staff)) != null && staff.size() > 0) {
                            setItemStaff(targetItem, staff);
                        }
                    }

                    if (!IdentifiableDto.equals(targetItem.getProject(), item.getProject()) && CollectionUtils.isNotEmpty(item.getAttachments())) {
                        // Assign the item's own attachments to the other project
                        List<ArtifactDto> attachments = new ArrayList<>(item.getAttachments().size());
                        List<ArtifactDto> updates = new ArrayList<>(item.getAttachments().size());
                        for (ArtifactDto attachment : item.getAttachments()) {
                            // Only attachments of type 15 that belong to the item's old project
                            // are moved to the new project. All other attachments are kept as they
                            // are.
                            if (attachment != null && attachment.isA(15) &&
                                IdentifiableDto.equals(attachment.getProject(), item.getProject())) {
                                attachment = attachment.clone();
                                attachment.setProject(targetItem.getProject());
                                attachment.setLastModifiedBy(user);
                                attachment.setLastModifiedAt(targetItem.getModifiedAt());
                                attachment.setComment(null);
                                updates.add(attachment);
                            }
                            attachments.add(attachment);
                        }
                        artifactDao.update(updates);
                        targetItem.setAttachments(attachments);
                        // The lookup map is rebuilt from the updated attachments, so the
                        // permission copy below works on the objects that now belong to the new
                        // project.
                        copiedAttachments = PersistenceUtils.createLookupMap(attachments);
                    }
                }
            } else {
                // References are made modifiable before they are collected. The loop below edits
                // the collected reference wrappers in place.
                targetItem.makeReferencesModifiable();
                TrackerItemFieldValueCollector collector = new TrackerItemFieldValueCollector();
                collector.add(targetItem);
                // if target tracker is not a Branch tracker (or master branch)
                // then we should not copy the branch isBranchItem field to target tracker item
                if(tracker != null && !tracker.isA(new int[]{36}) && targetItem.isBranchItem()){
                    targetItem.setBranchItem(false);
                } else if(targetItem.getTracker() != null && targetItem.getTracker().isA(new int[]{36})){
                    targetItem.setBranchItem(true);
                }
                // reset unresolvable dependecy during cloning
                targetItem.setHasPropagateUnresolvedDependency(false);
                targetItem.setHasUnresolvedDependency(false);
                if (targetItem.isBranchItem() || item.isBranchItem()) {
                    if(targetItem.isBranchItem()){
                        final BranchDto targetBranch=targetItem.getBranch();
                        // if the target branch does NOT point to the source item's tracker
                        // the source item's branch references may have to be updated after saving
                        if( !(targetBranch.getTrackerIdOfBranch().equals(item.getTracker().getId())
                                ||
                             (targetBranch.getParentBranch()!=null && targetBranch.getParentBranch().equals(item.getTracker().getId()))) ){
                            if(item.isBranchItem()){
                                BranchDto sourceBranch = item.getBranch();
                                // The flag is set only when the source is a branch item whose
                                // parent branch is the target branch. The source's references are
                                // then rewritten at the end of the method, once the copy has an
                                // id.
                                if(sourceBranch.getParentBranch()!=null && sourceBranch.getParentBranch().equals(targetBranch.getId())){
                                    changedBranchItemTopLevelCopy=true;
                                }
                            }
                        }
                        // we are copying an item of branch tracker instance to the same branch instance location
                        else{
                            TrackerItemReferenceWrapperDto originalRef = new TrackerItemReferenceWrapperDto(item);
                            // we should report the version of parent item rather than this branch item
                            originalRef.getReferenceDataDto().setRevision(item.getVersion());
                            targetItem.setBranchOriginalItem(originalRef);
                        }
                        // we should always set the branch master item, if the source item is not a branch Item
                        if(!item.isBranchItem()){
                            TrackerItemReferenceWrapperDto masterRef = new TrackerItemReferenceWrapperDto(item);
                            targetItem.setBranchMasterItem(masterRef);
                        }
                    } else{
                        // if we are copying a non-branch item branch trackre instantiation
                        changedBranchItemTopLevelCopy=true;
                    }
                }

                Map<EntityReferenceDto, TrackerItemReferenceWrapperDto> wrapperMap =
                        collector.getReferenceToAssociationMap();
                if(wrapperMap != null && wrapperMap.values()!=null){
                    for(Map.Entry<EntityReferenceDto, TrackerItemReferenceWrapperDto> entry : wrapperMap.entrySet()){
                        // Table column references keep their association data. Every other
                        // reference drops its association id, association artifact id and
                        // referrer. This makes the DAO create new associations for the copy
                        // instead of reusing the source's rows.
                        if(!TrackerLayoutLabelDto.isTableColumn(entry.getKey().getFieldId() == null ? 0 : entry.getKey().getFieldId())){
                            TrackerItemReferenceWrapperDto wrapperDto = entry.getValue();
                            wrapperDto.getReferenceDataDto().setAssocId(null);
                            // clone the association artifact and reset its id
                            ArtifactDto aCopy = new ArtifactDto(wrapperDto.getReferenceDataDto().getAssociationArtifact());
                            aCopy.setId(null);
                            wrapperDto.getReferenceDataDto().setAssociactionArtifact(aCopy);
                            wrapperDto.getReferenceDataDto().setReferrerItemId(null);
                            wrapperDto.getReferenceDataDto().setUnresolvedDependencies(false);
                        }
                    }
                }
                checkTableReferencesAfterCopyItem(BranchSupport.isBranchCopy(request) ? null : user, resolver, targetItem);
                // The id and version are cleared only after all reference rewriting is done, so
                // create() assigns new ones. The submitter is set to the copying user and the
                // submission time is cleared for the DAO to fill in.
                targetItem.setId(null);
                targetItem.setVersion(null);
                targetItem.setSubmitter(user);
                targetItem.setSubmittedAt(null);
                if (targetItem.isBranchItem() || tracker.isA(new int[]{36})) {
                    // append the source item to the merge chain
                    List<TrackerItemReferenceWrapperDto> mergeChain = (List<TrackerItemReferenceWrapperDto>) targetItem.getBranchMergeChain();
                    if(mergeChain==null) {
                        mergeChain=new ArrayList<>();
                    } else{
                        //we should not update the merge chain info to the source item of target item
                        mergeChain=new ArrayList<>(mergeChain );
                    }
                    // For example, a source whose chain is [A, B] produces a copy whose chain is
                    // [A, B, source]. The source keeps [A, B].
                    mergeChain.add(new TrackerItemReferenceWrapperDto(item));
                    targetItem.setBranchMergeChain(mergeChain);
                }

                // The status is reset only when the request attribute is exactly Boolean true.
                if (request.getAttribute("RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE") != null
                        && request.getAttribute("RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE") instanceof Boolean
                        && (Boolean) request.getAttribute("RESET_TRACKER_ITEM_STATUS_BY_COPY_REQUEST_ATTRIBUTE")) {
                    setCopyDefaultStatus(targetItem, resolver, tracker, request, user);
                }

                // Attachments are copied before create(), so the new item is saved with its own
                // copies. Those copies feed the permission copy below.
                copiedAttachments = copyAttachments(targetItem, returnCopiedAttachments, copyOpts.getCopyAttachmentsPredicate());
                
                trackerItemDao.create(targetItem);

                // The history entries record the submitter and submission time as changed from the
                // original's values to the copy's values. This runs only when a different user
                // makes the copy and it is not a branch copy. The entries use the version that
                // create() assigned.
                if (!user.equals(item.getSubmitter()) && !BranchSupport.isBranchCopy(request)) {
                    changes = new ArrayList<TrackerItemHistoryEntryDto>(2);
                    changes.add(new TrackerItemHistoryEntryDto(targetItem, targetItem.getVersion(),
                                    new TrackerLayoutLabelDto(6),
                                    item.getSubmitter().getId().toString(), user.getId().toString()));
                    changes.add(new TrackerItemHistoryEntryDto(targetItem, targetItem.getVersion(),
                                    new TrackerLayoutLabelDto(4),
                                    TrackerLayoutLabelDto.getGMTDateTimeFormat().format(item.getSubmittedAt()),
                                    TrackerLayoutLabelDto.getGMTDateTimeFormat().format(targetItem.getSubmittedAt())));
                    trackerItemHistoryDao.create(changes);
                }
                
                AssociationDto<TrackerItemDto, TrackerItemDto> association =
                    new AssociationDto<TrackerItemDto, TrackerItemDto>(targetItem, item);
                // A link type above zero means the copy is linked to its original instead of
                // receiving copies of the original's associations. The two options exclude each
                // other.
                if (linkCopiedItems != null && linkCopiedItems.getTypeId() != null && linkCopiedItems.getTypeId() > 0) {
                    // Link the copy to the original item instead of copying the original's associations
                    association.setSubmitter(user);
                    association.setTypeId(linkCopiedItems.getTypeId());
                    association.setDescription(linkCopiedItems.getDescription());
                    association.setDescriptionFormat(StringUtils.defaultIfEmpty(linkCopiedItems.getDescriptionFormat(), ""));
                    association.setPropagatingSuspects(linkCopiedItems.isPropagatingSuspects());
                    association.setPropagatingDependencies(false);
                    association.setUnresolvedDependencies(false);
                    
                    associationDao.create(association);
                }
                else {
                    // Associations are copied from the source revision at the given baseline and
                    // attached to the new item.
                    Map<AssociationDto<?, ?>, AssociationDto<?, ?>> copiedAssocs = associationDao.copyAll(transaction, new TrackerItemRevisionDto(item, item.getVersion(), baseline), association.getFrom());
                    
                    if ( copiedAssocs!=null && copiedAssocs.size()>0) {
                        for (Map.Entry<AssociationDto<?, ?>, AssociationDto<?, ?>> copiedAssoc : copiedAssocs.entrySet()) {
                            
                            boolean hasRewrite = false;

                            // In test case trackers, derived associations can hold test step
                            // references to the source item. These are rewritten to point at the
                            // new item id, which exists only after create() above.
                            if (targetItem.getTracker().getType().equals(TrackerTypeDto.TESTCASE)) {

                                AssociationDto<?, ?> currentNewAssociation = copiedAssoc.getValue();

                                if (AssociationTypeDto.DERIVED.equals(currentNewAssociation.getType().getId())) {
                                    hasRewrite =  TestStepReferenceResolver.rewriteTestStepReferences(currentNewAssociation, targetItem.getId());
                                    if(hasRewrite) {
                                        try {
                                            // An IOException only logs a warning, so the copy
                                            // still completes with the association attributes left
                                            // as stored.
                                            artifactDao.updateAfterCopying(transaction, Collections.singletonMap(currentNewAssociation.getAttributes(), (ArtifactDto)null));
                                        } catch (IOException e) {
                                            log.warn(e.getMessage(), e);
                                        }
                                    }
                                }
                            }
                            
                            // A rewritten association is not reported back through the return
                            // collections. Only associations that were copied unchanged are added.
                            if(!hasRewrite) {
                                if (returnCopiedAttachments != null) {
                                    returnCopiedAttachments.put(copiedAssoc.getKey().getAttributes(), copiedAssoc.getValue().getAttributes());
                                }
    
                                if (returnCopiedAssociations != null) {
                                    returnCopiedAssociations.add(copiedAssoc.getValue());
                                }
                            }
                        }
                    }

                }

            }

            // Permissions and notifications are copied for every copy and for every cross-tracker
            // move. A same-tracker move keeps its own settings.
            if (!isMove || !IdentifiableDto.equals(tracker, item.getTracker())) { // either copy or move to another tracker
                // Copy past and future attachments permissions
                copyAttachmentPermissions(user, item, targetItem, copiedAttachments, fieldMapping, targetProjectRoles);

                Collection<TrackerNotificationDto> notifications =
                        trackerDao.getItemNotificationConfig(item, null, null, false);
                if (notifications != null && notifications.size() > 0) {
                    // Check and copy notification settings
                    checkNotifications(targetItem, (isMove ? null : item), notifications, resolver);
                }
            }
        }
        if (changedBranchItemTopLevelCopy) {
            // The source item is reloaded from the entity cache and cloned, so the update below
            // goes out with the stored state plus the new branch references, and the caller's item
            // object is left unchanged.
            TrackerItemDto sourceBranchItemToUpdateReference = EntityCache.getInstance().getTrackerItem(item.getId()).clone();

            TrackerItemReferenceWrapperDto originalRef = new TrackerItemReferenceWrapperDto(targetItem);
            originalRef.getReferenceDataDto().setRevision(targetItem.getVersion());


            // The source now points back to the copy that was just created. Its revision is taken
            // from the saved copy, so it reflects the version assigned by create.
            sourceBranchItemToUpdateReference.setBranchOriginalItem(originalRef); // point to the first instance created

            if (!targetItem.isBranchItem()) {
                sourceBranchItemToUpdateReference.setBranchMasterItem(
                        new TrackerItemReferenceWrapperDto(targetItem));
            }
            trackerItemDao.update(sourceBranchItemToUpdateReference);

            final List<TrackerItemHistoryEntryDto>  changes = new ArrayList<TrackerItemHistoryEntryDto>(2);
            changes.add(new TrackerItemHistoryEntryDto(sourceBranchItemToUpdateReference, sourceBranchItemToUpdateReference.getVersion(),
                    new TrackerLayoutLabelDto(34),
                    null, TrackerItemPropertyComparator.toString(null, sourceBranchItemToUpdateReference.getBranchOriginalItem())));
            if (!targetItem.isBranchItem()) {
                changes.add(new TrackerItemHistoryEntryDto(sourceBranchItemToUpdateReference, sourceBranchItemToUpdateReference.getVersion(),
                        new TrackerLayoutLabelDto(35),
                        null, TrackerItemPropertyComparator.toString(null, sourceBranchItemToUpdateReference.getBranchMasterItem())));
            }
            trackerItemHistoryDao.create(changes);
        }

        return targetItem;
    }

    private void setCopyDefaultStatus(TrackerItemDto item, TrackerItemFieldHandler resolver, TrackerDto tracker, HttpServletRequest request, UserDto user) {

        // The status is cleared first, so it stays null if there is neither a default value nor an
        // initial transition.
        item.setStatus(null);

        BasicLayoutDto layout = resolver.getBasicLayout(tracker.getId());

        // The default value of field 7 in the target tracker's layout takes precedence. The
        // workflow is consulted only when no default is set.
        NamedDto defaultStatus = (NamedDto) resolver.getDefaultValue(layout.getField(7));
        if (defaultStatus == null) {
            if (tracker.isUsingWorkflow()) {
                List<WorkflowTransitionDto> initialTransitions = getAvailableTransitions(request, user, item);

                if (initialTransitions.size() > 0) {
                    // The first transition available to this user from the empty status decides
                    // the new status.
                    item.setStatus(initialTransitions.get(0).getToStatus());
                }
            }
        } else {
            item.setStatus(defaultStatus);
        }
        
    }
}
