package com.oblavel.codebeamer.manager;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.FilterHandler;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemHistoryDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.SessionCache;
import com.oblavel.codebeamer.persistence.dto.AccessPermissionDto;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.dto.base.ReadOnlyDto;
import com.oblavel.codebeamer.persistence.util.ArtifactPlusContent;
import com.oblavel.codebeamer.persistence.util.DtoComparator;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TrackerItemAttachmentGroup;
import com.oblavel.codebeamer.persistence.util.TrackerItemFieldHandler;
import com.oblavel.codebeamer.persistence.util.TrackerItemPropertyComparator;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.utils.Common;
import com.oblavel.codebeamer.wiki.CodeBeamerWikiContext;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * Issue manager.
 */
public class TrackerItemManager extends AbstractEntityManagerImpl implements PropertyChangeListener, FilterHandler<TrackerItemDto> {

    private static final Logger log = Logger.getLogger(TrackerItemManager.class);

    protected ArtifactDao artifactDao;
    protected TrackerItemDao trackerItemDao;
    protected TrackerItemHistoryDao trackerItemHistoryDao;

    /**
     * user whose attachment removals skip the permission check
     */
    private Integer escalationUserId;

    /**
     * some options for processing event
     */
    public enum ActionOptions {
        /** don't check for permission */
        NO_PERMISSION_CHECK,
        /** ignore an invalid transition */
        IGNORE_INVALID_TRANSITION,
        /** don't lock the bean */
        DONT_LOCK,
        /** don't aggregate dependencies */
        DONT_AGGREGATE,
        /** don't distribute changes */
        DONT_DISTRIBUTE,
        /** don't index the modified item */
        DONT_INDEX,
        /** don't send notification */
        NO_NOTIFICATION
    }

    /**
     * Create a new or update an existing Comment or Attachment with access permissions
     *
     * @param currentUser
     *            user who modified the comment or attachment
     * @param itemId
     *            the tracker item id
     * @param artifacts
     *            the comments or attachments with their content
     * @param permissions
     *            the access permissions to set on the saved artifacts, or null to leave them unchanged
     * @param actionData
     *            the action data, with the request and the action options
     * @return an Attachment group if any item has created or updated, <code>null</code> otherwise
     * @throws ChangeVetoedException
     *             in case of the item is not allowed to change because of plugins
     * @throws AccessRightsException
     *             in case of missing access in any of created or updated comments
     */
    public TrackerItemAttachmentGroup addAttachments(final UserDto currentUser, Integer itemId, final Collection<ArtifactPlusContent> artifacts, final List<AccessPermissionDto> permissions, final ActionData actionData)
            throws AccessRightsException, ChangeVetoedException {
        TrackerItemAttachmentGroup attachments = null;

        // Anonymous calls are ignored rather than rejected, so callers get null instead of an
        // exception.
        if (IdentifiableDto.equals(currentUser, Config.getAnonymousUser())) {
            log.warn("Ignoring addAttachments() by anonymous user");
            return null;
        }

        if (currentUser != null && currentUser.getId() != null && itemId != null && artifacts != null && artifacts.size() > 0) {
            final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
            final String remoteAddr = (request != null) ? request.getRemoteAddr() : null;
            // check artifact permissions
            TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(currentUser);
            // The item is looked up through a user-scoped field handler, and a missing item is
            // reported as a permission failure that names the requested id.
            final TrackerItemDto item = fieldHandler.getEntityCache().getTrackerItem(itemId);
            if (item == null) {
                final String errmsg = "User '" + currentUser + "' doesn't have edit permission for attachments of " + item;
                log.warn(errmsg);
                throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit comments and attachments of {1}", currentUser.getName(), String.valueOf(itemId)));
            }

            Map<Integer, ? extends ArtifactDto> attachmentsInware = PersistenceUtils.createLookupMap(item.getAttachments());
            TrackerLayoutDto layout = fieldHandler.getItemLayout(item);
            final TrackerLayoutLabelDto attachmentFld = layout.getField(88);
            final Set<String> itemPermissions = fieldHandler.getUserItemPermissions(item);
            // This preloads all referenced artifacts into the cache in one batch before the
            // per-artifact lookups in the loop.
            fieldHandler.getEntityCache().load(EntityCache.ARTIFACT_TYPE, PersistenceUtils.grabIdSet(new Collection[]{artifacts}));
            final List<ArtifactDto> artifactDtos = new ArrayList<ArtifactDto>(artifacts.size());
            // This stays true only if every submitted artifact is already in the item's attachment
            // list. One new artifact turns it false, and the veto event fired becomes
            // AttachmentAdded instead of AttachmentUpdated.
            boolean attachArtifact = true;
            for (ArtifactPlusContent artifactContent : artifacts) {
                ArtifactDto artifact = artifactContent.getArtifact();

                ArtifactDto attachedArtifact = (artifact != null) ? fieldHandler.getEntityCache().getArtifact(artifact) : null;
                ArtifactDto attachedToFld = (attachedArtifact != null) ? attachmentsInware.get(attachedArtifact.getId()) : null;

                // in case of we assume existing artifact, we have to be sure it exists
                if ((artifact != null && artifact.getId() != null && attachedArtifact == null) ||
                    !fieldHandler.hasAccess(item, layout, attachmentFld, 2) ||
                     ((attachedToFld == null && !itemPermissions.contains("issue_attachment_add") && (artifactContent.getContent() != null || !itemPermissions.contains("issue_comment_add"))) ||
                     (attachedToFld != null && !itemPermissions.contains("issue_attachment_edit") && (!IdentifiableDto.equals(attachedToFld.getOwner(), currentUser) || !itemPermissions.contains("issue_attachment_edit_own"))))) {
                    final String errmsg = "User '" + currentUser + "' doesn't have edit permission for attachments of " + item;
                    log.warn(errmsg);
                    throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit comments and attachments of {1}", currentUser.getName(), item.toString()));
                } else {
                    if (artifact == null) {
                        artifactContent.setArtifact(artifact = new ArtifactDto());
                    }
                    // New artifacts get type, project and default owner and name here, before the
                    // veto event, so listeners see filled-in values.
                    if (artifact.getId() == null) {
                        artifact.setTypeId(15);
                        artifact.setProject(item.getProject());
                        if (artifact.getOwner() == null) {
                            artifact.setOwner(currentUser);
                        }
                        if (artifact.getName() == null && artifactContent.getContent() != null) {
                            artifact.setName(artifactContent.getContent().getFileName());
                        }
                    }
                    artifactDtos.add(artifact);
                    if (attachedToFld == null) {
                        attachArtifact = false;
                    }
                }
            }

            // user has permission, let's check modify events
            String veto = eventMulticaster.fire(attachArtifact ? AttachmentUpdated : AttachmentAdded, new BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData>(true, new TrackerItemAttachmentGroup(item, artifactDtos.get(0), null, 0, artifactDtos), permissions, currentUser, remoteAddr, actionData));
            if (veto != null) {
                log.warn((attachArtifact ? "Updating" : "Adding") + " attachments of [" + item + "] denied: " + veto);
                throw new ChangeVetoedException(veto);
            }

            // try to modify the item
            attachments = doInTransaction(new TransactionCallback<TrackerItemAttachmentGroup>() {
                @Override
                public TrackerItemAttachmentGroup doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                    List<ArtifactDto> savedArtifacts = new ArrayList<ArtifactDto>(artifacts.size());
                    final Date modifyDate = new Date();
                    for (ArtifactPlusContent artifactPlusContent : artifacts) {
                        ArtifactDto artifact = artifactPlusContent.getArtifact();
                        BinaryStreamDto content = artifactPlusContent.getContent();

                        if (artifact != null) {
                            artifact.setDescription(StringUtils.trim(artifact.getDescription()));
                        }

                        // Entries with a blank description and no file name are dropped without
                        // error. If every entry is like that, nothing is saved and the method
                        // returns null.
                        if ( (artifact != null && StringUtils.isNotBlank(artifact.getDescription())) || (content != null && StringUtils.isNotBlank(content.getFileName())) ) {
                            // An existing artifact of another type that is not writable, or is a
                            // ReadOnlyDto, is kept in the result (and so gets permissions and is
                            // linked) but is not itself updated.
                            if (artifact.getId() != null && !artifact.isA(15) && (!artifact.isWritable() || artifact instanceof ReadOnlyDto)) {
                                savedArtifacts.add(artifact);
                                continue;
                            }

                            if (artifact.getId() == null) {
                                artifact.setTypeId(15);
                                artifact.setProject(item.getProject());
                                // A new artifact submitted with a different owner is reassigned to
                                // the current user, with its creation date reset to now. An
                                // artifact the user already owns keeps any creation date it
                                // carries.
                                if (!IdentifiableDto.equals(artifact.getOwner(), currentUser)) {
                                    artifact.setCreatedAt(modifyDate);
                                    artifact.setOwner(currentUser);
                                } else if (artifact.getCreatedAt() == null) {
                                    artifact.setCreatedAt(modifyDate);
                                }
                            }
                            artifact.setLastModifiedAt(modifyDate);
                            artifact.setLastModifiedBy(currentUser);
                            CodeBeamerWikiContext wikiContext = null;
                            if (StringUtils.isNotBlank(artifact.getDescription()) && wikiMarkupProcessor.isWikiFormat(artifact.getDescriptionFormat())) {
                                wikiContext = new CodeBeamerWikiContext(actionData.getRequest(), artifact.getProject(), artifact, currentUser);
                                artifact.setDescription(wikiMarkupProcessor.processBeforeSaving(actionData.getRequest(), artifact.getDescription(), wikiContext));
                            }
                            if (content != null) {
                                artifact.setName(content.getFileName());
                            }
                            if (artifact.getId() == null) {
                                if (StringUtils.isBlank(artifact.getName())) {
                                    // An unnamed new artifact gets a name from the save time in
                                    // milliseconds, for example "Comment-1700000000000".
                                    artifact.setName("Comment-" + modifyDate.getTime());
                                }
                                artifactDao.create(artifact, content);
                            } else {
                                artifactDao.update(artifact, content);
                            }
                            if (wikiContext != null) {
                                // This runs after create/update, so a newly created artifact
                                // already has its id when the wiki post-processing sees it.
                                wikiMarkupProcessor.processAfterSaving(actionData.getRequest(), 80, artifact.getDescription(), wikiContext);
                            }
                            savedArtifacts.add(artifact);
                        }
                    }
                    if (savedArtifacts.size() > 0) {
                        if (permissions != null) {
                            // update permissions
                            Map<Integer, Map<Integer, List<AccessPermissionDto>>> modifiedArtifacts = new HashMap<Integer, Map<Integer, List<AccessPermissionDto>>>(savedArtifacts.size());

                            for (ArtifactDto artifact : savedArtifacts) {
                                // Each saved artifact gets the same permission list, keyed by this
                                // item's id.
                                modifiedArtifacts.put(artifact.getId(), Collections.singletonMap(item.getId(), permissions));
                            }
                            artifactDao.setAccessPermissions(modifiedArtifacts);
                        }

                        // The item is re-read from the shared cache inside the transaction, so the
                        // merge below starts from the current attachment list rather than the copy
                        // checked earlier.
                        TrackerItemDto modifiedItem = EntityCache.getInstance(null).getTrackerItem(item.getId());
                        if (modifiedItem != null) {
                            // update attachments list
                            List<? extends ArtifactDto> oldArtifacts = modifiedItem.getAttachments();
                            List<? extends ArtifactDto> newArtifacts = oldArtifacts;
                            if (oldArtifacts == null || oldArtifacts.size() <= 0) {
                                newArtifacts = DtoComparator.IgnoreCase.sort(savedArtifacts);
                            } else {
                                // Only saved artifacts whose ids are not already attached are
                                // appended. Re-saving an existing attachment leaves the list
                                // reference unchanged.
                                Map<Integer, ArtifactDto> savedMap = PersistenceUtils.createLookupMap(savedArtifacts);
                                for (ArtifactDto oldArtifact : oldArtifacts) {
                                    savedMap.remove(oldArtifact.getId());
                                }
                                if (savedMap.size() > 0) {
                                    List<ArtifactDto> fullList = new ArrayList<ArtifactDto>(oldArtifacts);
                                    fullList.addAll(savedMap.values());
                                    newArtifacts = DtoComparator.IgnoreCase.sort(fullList);
                                }
                            }
                            // The reference comparison detects whether the list was rebuilt. A
                            // rebuilt list means something was newly attached. Under a proxy
                            // transaction the item row is not updated, and the else branch only
                            // marks the item for reindexing.
                            if (newArtifacts != oldArtifacts && !Common.isProxyTransaction()) {
                                // The cached instance is cloned before mutation, so the shared
                                // cache entry is not changed before the update commits.
                                modifiedItem = modifiedItem.clone();

                                modifiedItem.setModifiedAt(new Date());
                                modifiedItem.setModifier(currentUser);
                                modifiedItem.setAttachments(newArtifacts);

                                trackerItemDao.update(modifiedItem);
                                // store change in history
                                trackerItemHistoryDao.create(new TrackerItemHistoryEntryDto(modifiedItem, modifiedItem.getVersion(), attachmentFld, TrackerItemPropertyComparator.toString(attachmentFld, oldArtifacts), TrackerItemPropertyComparator.toString(attachmentFld, newArtifacts)));

                                // A depth of 1 marks that artifacts were newly attached, and 0
                                // that existing ones were only updated. The notification below
                                // maps depth > 0 to AttachmentAdded.
                                return new TrackerItemAttachmentGroup(modifiedItem, savedArtifacts.get(0), null, 1, savedArtifacts);
                            } else {
                                // permission changed or need indexing
                                trackerItemDao.setIndexed(Collections.singletonList(modifiedItem.getId()), false);
                                return new TrackerItemAttachmentGroup(modifiedItem, savedArtifacts.get(0), null, 0, savedArtifacts);
                            }
                        }
                    }
                    return null;
                }
            });

            if (attachments != null) {
                SessionCache session = SessionCache.getInstance();
                if (session != null) {
                    session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
                    // Cached entities of this kind are dropped as well as the item itself, because
                    // the save can alter them.
                    session.removeAll(12); // clear them because the operation could change them
                }
                // Action options are honoured only when the action data carries an EnumSet.
                // Anything else counts as no options.
                EnumSet<ActionOptions> actionOptions = (actionData != null && (actionData.getData() instanceof EnumSet)) ? (EnumSet<ActionOptions>)actionData.getData() : EnumSet.noneOf(ActionOptions.class);
                // notify listeners
                if (!actionOptions.contains(ActionOptions.NO_NOTIFICATION)) {
                    eventMulticaster.fire(attachments.getDepth() > 0 ? AttachmentAdded : AttachmentUpdated, new BaseEvent<TrackerItemAttachmentGroup, List<AccessPermissionDto>, ActionData>(false, attachments, permissions, currentUser, remoteAddr, actionData));
                }
                // Reindexing happens after the commit and regardless of the NO_NOTIFICATION
                // option.
                indexer.indexArtifacts(TrackerItemDto.class);
            }
        }
        return attachments;
    }

    /**
     * Remove given Attachments from the Tracker Item
     *
     * @param currentUser
     *            user who removed the attachments File
     * @param itemId
     *            the tracker item id
     * @param artifacts
     *            the list of artifact which will be removed
     * @param actionData
     *            the action data, with the request and the action options
     * @return a modified item, if any attachments were removed from item, the unchanged item otherwise
     * @throws ChangeVetoedException
     *             in case of the item is not allowed to change because of plugins
     * @throws AccessRightsException
     *             in case of missing access in any of created or updated comments
     */
    public TrackerItemDto removeAttachments(final UserDto currentUser, Integer itemId, final Collection<?> artifacts, final ActionData actionData)
        throws AccessRightsException, ChangeVetoedException {
        TrackerItemDto modifiedItem = null;
        if (IdentifiableDto.equals(currentUser, Config.getAnonymousUser())) {
            log.warn("Ignoring removeAttachments() by anonymous user");
            return null;
        }
        // Ids are collected first, so an empty or id-less input skips all work and returns null.
        Set<Integer> removedAttachmentId = PersistenceUtils.grabIdSet(new Collection[]{artifacts});
        if (currentUser != null && currentUser.getId() != null && itemId != null && removedAttachmentId != null && removedAttachmentId.size() > 0) {
            final HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
            // When the current user is the escalation user, expectedUser is null, so the field
            // handler works without a user and the per-attachment permission checks below are
            // skipped.
            UserDto expectedUser = (escalationUserId != null && escalationUserId.equals(currentUser.getId())) ? null : currentUser;
            // check artifact permissions
            TrackerItemFieldHandler fieldHandler = TrackerItemFieldHandler.getInstance(expectedUser);
            final TrackerItemDto item = fieldHandler.getEntityCache().getTrackerItem(itemId);
            if (item == null) {
                final String errmsg = "User '" + currentUser + "' doesn't have edit permission for attachments of " + item;
                log.warn(errmsg);
                throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit comments and attachments of {1}", currentUser.getName(), String.valueOf(itemId)));
            }
            if (item.getAttachments() != null) {
                TrackerLayoutDto layout = fieldHandler.getItemLayout(item);
                final TrackerLayoutLabelDto attachmentFld = layout.getField(88);
                // This stays null exactly when expectedUser is null, and the check below then
                // short-circuits before it is read.
                Set<String> itemPermissions = (expectedUser != null) ? fieldHandler.getUserItemPermissions(item) : null;
                final List<ArtifactDto> attachments = new ArrayList<ArtifactDto>(removedAttachmentId.size());
                // Only requested ids that are actually attached to the item are considered.
                // Unknown ids are ignored rather than reported.
                for (ArtifactDto artifact : item.getAttachments()) {
                    if (artifact != null && removedAttachmentId.contains(artifact.getId())) {
                        if (expectedUser != null && (!fieldHandler.hasAccess(item, layout, attachmentFld, 2) ||
                                (!itemPermissions.contains("issue_attachment_edit") && (!IdentifiableDto.equals(artifact.getOwner(), currentUser) || !itemPermissions.contains("issue_attachment_edit_own"))))) {
                            final String errmsg = "User '" + currentUser + "' doesn't have edit permission for attachments of " + item;
                            log.warn(errmsg);
                            throw new AccessRightsException(getText(request, "issue.attachments.permission.denied", "User {0} has no permission to edit comments and attachments of {1}", currentUser.getName(), item.toString()));
                        } else {
                            attachments.add(artifact);
                        }
                    }
                }
                if (attachments.size() > 0) {
                    final String remoteAddr = (request != null) ? request.getRemoteAddr() : null;
                    // user has permission, let's check modify events
                    String veto = eventMulticaster.fire(AttachmentRemoved, new BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData>(true, item, attachments, currentUser, remoteAddr, actionData));
                    if (veto != null) {
                        log.warn("Removing Attachments of [" + item + "] denied: " + veto);
                        throw new ChangeVetoedException(veto);
                    }

                    // try to modify the item
                    modifiedItem = doInTransaction(new TransactionCallback<TrackerItemDto>() {
                        @Override
                        public TrackerItemDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
                            TrackerItemDto modifiedItem = EntityCache.getInstance(null).getTrackerItem(item.getId());
                            if (modifiedItem != null) {
                                List<? extends ArtifactDto> oldArtifacts = modifiedItem.getAttachments();
                                if (oldArtifacts != null && oldArtifacts.size() > 0) {
                                    // The requested ids are resolved through the DAO inside the
                                    // transaction. attachments is then rebuilt from the current
                                    // list, so the removal event reports only what was really
                                    // detached.
                                    Set<Integer> objectIds = artifactDao.getObjectIds(PersistenceUtils.grabIdSet(new Collection[]{attachments}));

                                    attachments.clear();

                                    List<ArtifactDto> newArtifacts = new ArrayList<ArtifactDto>(oldArtifacts);
                                    Iterator<ArtifactDto> iterator = newArtifacts.iterator();
                                    while (iterator.hasNext()) {
                                        ArtifactDto artifact = iterator.next();
                                        if (objectIds.contains(artifact.getId())) {
                                            attachments.add(artifact);
                                            iterator.remove();
                                        }
                                    }
                                    // Nothing is written unless at least one attachment was
                                    // actually removed. Otherwise the callback returns null and
                                    // the caller falls back to the unchanged item.
                                    if (newArtifacts.size() < oldArtifacts.size()) {
                                        modifiedItem = modifiedItem.clone();

                                        modifiedItem.setModifiedAt(new Date());
                                        modifiedItem.setModifier(currentUser);
                                        modifiedItem.setAttachments(newArtifacts);

                                        trackerItemDao.update(modifiedItem);
                                        // store change in history
                                        trackerItemHistoryDao.create(new TrackerItemHistoryEntryDto(modifiedItem, modifiedItem.getVersion(), attachmentFld, TrackerItemPropertyComparator.toString(attachmentFld, oldArtifacts), TrackerItemPropertyComparator.toString(attachmentFld, newArtifacts)));

                                        // objectIds is reused to collect the artifacts to delete
                                        // for good.
                                        objectIds = new HashSet<Integer>(attachments.size());
                                        // delete removed attachments that are no longer attached to any item
                                        for (ArtifactDto artifact : attachments) {
                                            // Only artifacts of this type are candidates for
                                            // deletion, and only when no other item still
                                            // references them. The query runs after the item
                                            // update in the same transaction, so this item no
                                            // longer counts.
                                            if (artifact.isA(15)) {
                                                List<Integer> attachedItems = sqlMap.queryForList("findTrackerItemsByAttachmentId", artifact.getId());
                                                if (attachedItems != null && !attachedItems.isEmpty()) {
                                                    continue;
                                                }
                                                objectIds.add(artifact.getId());
                                            }
                                        }
                                        artifactDao.delete(objectIds);

                                        return modifiedItem;
                                    }
                                }
                            }
                            return null;
                        }
                    });

                    // Caches are cleared and listeners notified only when the item really changed.
                    if (modifiedItem != null) {
                        SessionCache session = SessionCache.getInstance();
                        if (session != null) {
                            session.remove(EntityCache.TRACKER_ITEM_TYPE, item.getId());
                            session.removeAll(12); // clear them because the operation could change them
                        }
                        EnumSet<ActionOptions> actionOptions = (actionData != null && (actionData.getData() instanceof EnumSet)) ? (EnumSet<ActionOptions>)actionData.getData() : EnumSet.noneOf(ActionOptions.class);
                        // notify listeners
                        if (!actionOptions.contains(ActionOptions.NO_NOTIFICATION)) {
                            eventMulticaster.fire(AttachmentRemoved, new BaseEvent<TrackerItemDto, List<ArtifactDto>, ActionData>(false, modifiedItem, attachments, currentUser, remoteAddr, actionData));
                        }
                        indexer.indexArtifacts(TrackerItemDto.class);
                    } else {
                        // fall back to item for unchanged attachments
                        modifiedItem = item;
                    }
                }
            }
        }
        return modifiedItem;
    }
}
