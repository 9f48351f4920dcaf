/*
 * Presents artifacts attached to tracker items as TrackerItemAttachmentDto objects. Each one pairs
 * a reference to the owning item with the artifact and the access permissions that AclCache
 * reports for that artifact-item pair. Lookups by attachment id use the
 * "findTrackerItemAttachmentsByOldId" query and EntityCache, while lookups by item go through
 * trackerItemDao and the item's own attachment list. Permissions are first requested in bulk for
 * the whole id set and then read per artifact. artifactDao and trackerItemDao come from the
 * setters and must be set before getBlob, findByItem or findByItems run.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.ArtifactDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.ArtifactDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.ReferenceDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class TrackerItemAttachmentDaoImpl extends AbstractReferableDaoImpl<TrackerItemAttachmentDto> implements
        TrackerItemAttachmentDao {

    private static final Logger log = Logger.getLogger(TrackerItemAttachmentDaoImpl.class);

    /**
     * Shared singleton; its two DAO dependencies are filled in through the setters after
     * construction.
     */
    private static TrackerItemAttachmentDao instance = new TrackerItemAttachmentDaoImpl();

    private ArtifactDao artifactDao;

    private TrackerItemDao trackerItemDao;

    public static TrackerItemAttachmentDao getInstance() {
        return instance;
    }

    /**
     * Constructor.
     */
    protected TrackerItemAttachmentDaoImpl() {
        super(Integer.valueOf(12), TrackerItemAttachmentDto.class);
    }

    /**
     * Used only by getBlob to read the artifact content.
     */
    public void setArtifactDao(ArtifactDao artifactDao) {
        this.artifactDao = artifactDao;
    }

    /**
     * Used by findByItem and findByItems to load items together with their attachment lists.
     */
    public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
        this.trackerItemDao = trackerItemDao;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractReferableDaoImpl#findListByIds(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection)
     */
    @Override
    protected List<TrackerItemAttachmentDto> findListByIds(UserDto user, Collection<Integer> attachmentIds) {
        List<TrackerItemAttachmentDto> result = Collections.emptyList();
        // In each returned reference the id is the attachment's artifact id and the typeId field
        // carries the id of the owning tracker item, as the map below reads them.
        List<ReferenceDto<ArtifactDto>> found = findListByIds("findTrackerItemAttachmentsByOldId", attachmentIds);
        if (found != null && found.size() > 0) {
            // Keyed by attachment id, so a repeated id keeps the last item id seen. The result
            // follows HashMap iteration order, not the query's row order.
            Map<Integer, Integer> attachItemMap = new HashMap<Integer, Integer>(found.size());
            for (ReferenceDto<ArtifactDto> ref : found) {
                attachItemMap.put(ref.getId(), ref.getTypeId());
            }
            EntityCache cache = EntityCache.getInstance(null);
            // All artifacts are loaded and all their permissions are requested in one call each,
            // before the per-entry calls in the loop.
            cache.load(EntityCache.ARTIFACT_TYPE, attachItemMap.keySet());
            cache.getAclCache().getObjectAccessPermissions(attachItemMap.keySet());
            result = new ArrayList<TrackerItemAttachmentDto>(found.size());
            for (Map.Entry<Integer, Integer> attachment : attachItemMap.entrySet()) {
                ArtifactDto artifact = cache.getArtifact(attachment.getKey());
                // Attachments whose artifact the cache doesn't return are left out of the result.
                if (artifact != null) {
                    // The item reference is built from the tracker item type and the item id
                    // stored in the map value.
                    result.add(new TrackerItemAttachmentDto(new ReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE,
                                    attachment.getValue()), artifact, cache.getAclCache().getObjectAccessPermissions(
                                    artifact.getId(), attachment.getValue())));
                }
            }
        }
        return result;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractReferableDaoImpl#getBlob(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Integer)
     */
    @Override
    public BinaryStreamDto getBlob(UserDto user, Integer attachmentId) {
        BinaryStreamDto blob = null;
        // Content is read only for an attachment that findById returns; otherwise the result is
        // null. The content is fetched by the attachment's object id with a null user.
        TrackerItemAttachmentDto attachment = findById(user, attachmentId);
        if (attachment != null) {
            blob = artifactDao.getFileContent(null, attachment.getObjectId());
        }
        return blob;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao#findByItem(com.oblavel.codebeamer.persistence.dto.UserDto, java.lang.Integer)
     */
    @Override
    public List<TrackerItemAttachmentDto> findByItem(UserDto user, Integer itemId) {
        List<TrackerItemAttachmentDto> result = Collections.emptyList();
        // An unknown item or an item without attachments yields an empty list.
        TrackerItemDto item = trackerItemDao.findById(user, itemId);
        if (item != null) {
            List<? extends ArtifactDto> attachments = item.getAttachments();
            if (attachments != null && attachments.size() > 0) {
                ReferenceDto<TrackerItemDto> itemRef = ReferenceDto.of(item);
                AclCache acl = EntityCache.getInstance(user).getAclCache();
                // A bulk permission request for every attachment id of the item, made before the
                // per-artifact calls below.
                acl.getObjectAccessPermissions(PersistenceUtils.grabIdSet(attachments));
                result = new ArrayList<TrackerItemAttachmentDto>(attachments.size());
                for (ArtifactDto artifact : attachments) {
                    // Null entries in the item's attachment list are skipped.
                    if (artifact != null) {
                        result.add(new TrackerItemAttachmentDto(itemRef, artifact, acl.getObjectAccessPermissions(
                                artifact.getId(), item.getId())));
                    }
                }
            }
        }
        return result != null ? result : Collections.EMPTY_LIST;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao#findByItems(com.oblavel.codebeamer.persistence.dto.UserDto, java.util.Collection, java.util.Date)
     */
    @Override
    public Map<Integer, List<TrackerItemAttachmentDto>> findByItems(UserDto user, Collection<?> items,
            Date submittedSinceDate) {
        // Returns a map from item id to that item's attachments. Items without attachments get no
        // key, while an item whose attachments are all filtered out by date maps to an empty list.
        Map<Integer, List<TrackerItemAttachmentDto>> result = Collections.emptyMap();
        List<TrackerItemDto> found = trackerItemDao.findById(user, items);
        if (found != null && found.size() > 0) {
            AclCache acl = EntityCache.getInstance(user).getAclCache();
            result = new HashMap<Integer, List<TrackerItemAttachmentDto>>(found.size());
            for (TrackerItemDto item : found) {
                List<? extends ArtifactDto> attachments = item.getAttachments();
                if (attachments != null && attachments.size() > 0) {
                    ReferenceDto<TrackerItemDto> itemRef = ReferenceDto.of(item);
                    acl.getObjectAccessPermissions(PersistenceUtils.grabIdSet(attachments));
                    List<TrackerItemAttachmentDto> resultList = new ArrayList<TrackerItemAttachmentDto>(
                            attachments.size());
                    for (ArtifactDto artifact : attachments) {
                        // A null date keeps everything. Otherwise an artifact is kept when it was
                        // created at or after the date: with a date of 10:00, an artifact from
                        // 10:00 is kept and one from 09:59 is dropped.
                        if (artifact != null && (submittedSinceDate == null || !artifact.getCreatedAt().before(submittedSinceDate))) {
                            resultList.add(new TrackerItemAttachmentDto(itemRef, artifact, acl.getObjectAccessPermissions(
                                    artifact.getId(), item.getId())));
                        }
                    }
                    result.put(item.getId(), resultList);
                }
            }
        }
        return result;
    }

    @Override
    public Integer getMaximumNumberOfComments() {
        return null;
    }

    /**
     * Linear search returning the first attachment of the item with an equal id, or null when the
     * item or id is null or nothing matches.
     */
    public static ArtifactDto getAttachment(TrackerItemDto item, Integer id) {
        ArtifactDto attachment = null;
        if (item != null && id != null) {
            List<? extends ArtifactDto> attachments = item.getAttachments();
            if (attachments != null && attachments.size() > 0) {
                for (ArtifactDto artifact : attachments) {
                    if (artifact != null && id.equals(artifact.getId())) {
                        attachment = artifact;
                        break;
                    }
                }
            }
        }
        return attachment;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractDaoImpl#preparePermissionCheck(com.oblavel.codebeamer.persistence.dao.impl.EntityCache, java.util.Collection)
     */
    @Override
    public void preparePermissionCheck(EntityCache cache, Collection<TrackerItemAttachmentDto> attachments) {
        if (cache != null) {
            // Resolves the holder references of the attachments through the cache; a null cache
            // skips this step.
            cache.resolveHolderRefs(attachments, false);
        }
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractReferableDaoImpl#checkPermissions(com.oblavel.codebeamer.persistence.dao.impl.EntityCache, com.oblavel.codebeamer.persistence.dto.ReferableDto)
     */
    @SuppressWarnings("unused")
    @Override
    public TrackerItemAttachmentDto checkPermissions(EntityCache cache, TrackerItemAttachmentDto attachment) {
        // An attachment whose artifact is no longer among its tracker item's attachments is
        // treated as not visible and null is returned.
        if (attachment != null && getAttachment(attachment.getTrackerItem(), attachment.getObjectId()) == null) {
            return null;
        }
        return attachment;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractReferableDaoImpl#createCacheEntry(com.oblavel.codebeamer.persistence.dao.impl.EntityCache, com.oblavel.codebeamer.persistence.dto.ReferableDto)
     */
    @SuppressWarnings("unused")
    @Override
    public TrackerItemAttachmentDto createCacheEntry(EntityCache cache, TrackerItemAttachmentDto attachment) {
        if (cache != null && attachment != null) {
            // The submitter is set to whatever the cache returns, while the role is replaced only
            // when the cache finds one.
            attachment.setSubmitter(cache.getUser(attachment.getSubmitter()));
            RoleDto role = cache.getRole(attachment.getRole());
            if (role != null) {
                attachment.setRole(role);
            }
        }
        return attachment;
    }

    /* (non-Javadoc)
     * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractDaoImpl#getLogger()
     */
    @Override
    protected Logger getLogger() {
        return log;
    }
}
