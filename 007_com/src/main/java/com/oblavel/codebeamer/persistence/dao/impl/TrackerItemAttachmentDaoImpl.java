/*
 * Builds attachment views, each pairing a tracker item reference with one of its artifacts and the
 * ACL permissions of that artifact within that item. Lookups start either from attachment ids,
 * through a named query that maps each artifact to its owning item and then the EntityCache, or
 * from one or more items loaded by trackerItemDao, whose attachment lists are read directly. In
 * both paths the permissions are bulk-fetched once through AclCache before the per-attachment
 * lookups in the loop. The shared singleton needs its ArtifactDao and TrackerItemDao injected
 * through the setters before getBlob, findByItem or findByItems are called.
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

@Deprecated
public class TrackerItemAttachmentDaoImpl extends AbstractReferableDaoImpl<TrackerItemAttachmentDto> implements
		TrackerItemAttachmentDao {

	private static final Logger log = Logger.getLogger(TrackerItemAttachmentDaoImpl.class);

	/**
	 * Created eagerly at class load, so the setters below have to be called on this instance
	 * before the DAO-backed lookups are used.
	 */
	private static TrackerItemAttachmentDao instance = new TrackerItemAttachmentDaoImpl();

	public static TrackerItemAttachmentDao getInstance() {
		return instance;
	}

	private ArtifactDao artifactDao;

	private TrackerItemDao trackerItemDao;

	protected TrackerItemAttachmentDaoImpl() {
		super(Integer.valueOf(12), TrackerItemAttachmentDto.class);
	}

	public void setArtifactDao(ArtifactDao artifactDao) {
		this.artifactDao = artifactDao;
	}

	public void setTrackerItemDao(TrackerItemDao trackerItemDao) {
		this.trackerItemDao = trackerItemDao;
	}

	@Override
	protected List<TrackerItemAttachmentDto> findListByIds(UserDto user, Collection<Integer> attachmentIds) {
		List<TrackerItemAttachmentDto> result = Collections.emptyList();
		List<ReferenceDto<ArtifactDto>> found = findListByIds("findTrackerItemAttachmentsByOldId", attachmentIds);
		if (found != null && found.size() > 0) {
			// Keying by artifact id collapses duplicates, so if one artifact id appears twice the
			// later row's item id wins.
			Map<Integer, Integer> attachItemMap = new HashMap<Integer, Integer>(found.size()); // artifact id -> tracker item id
			for (ReferenceDto<ArtifactDto> ref : found) {
				attachItemMap.put(ref.getId(), ref.getTypeId());
			}
			EntityCache cache = EntityCache.getInstance(null);

			// Loading all artifacts in one call lets cache.getArtifact inside the loop be served
			// from the cache instead of one lookup per attachment.
			cache.load(EntityCache.ARTIFACT_TYPE, attachItemMap.keySet());
			cache.getAclCache().getObjectAccessPermissions(attachItemMap.keySet()); // pre-fetch permissions
			result = new ArrayList<TrackerItemAttachmentDto>(found.size());
			for (Map.Entry<Integer, Integer> attachment : attachItemMap.entrySet()) {
				ArtifactDto artifact = cache.getArtifact(attachment.getKey());
				// Artifacts the cache cannot resolve are skipped, so the result can be shorter
				// than the query result.
				if (artifact != null) {
					result.add(new TrackerItemAttachmentDto(new ReferenceDto<TrackerItemDto>(EntityCache.TRACKER_ITEM_TYPE, attachment.getValue()), artifact, cache.getAclCache().getObjectAccessPermissions(
							artifact.getId(), attachment.getValue())));
				}
			}
		}
		return result;
	}

	@Override
	public BinaryStreamDto getBlob(UserDto user, Integer attachmentId) {
		BinaryStreamDto blob = null;
		// Returns null when findById yields no attachment; otherwise the content is fetched with a
		// null user, so any user-based filtering happens only in findById.
		TrackerItemAttachmentDto attachment = findById(user, attachmentId);
		if (attachment != null) {
			blob = artifactDao.getFileContent(null, attachment.getObjectId());
		}
		return blob;
	}

	@Override
	public List<TrackerItemAttachmentDto> findByItem(UserDto user, Integer itemId) {
		List<TrackerItemAttachmentDto> result = Collections.emptyList();
		// The item is loaded for the given user, and its own attachment list is the source; a
		// missing item or an item without attachments gives the immutable empty list.
		TrackerItemDto item = trackerItemDao.findById(user, itemId);
		if (item != null) {
			List<? extends ArtifactDto> attachments = item.getAttachments();
			if (attachments != null && attachments.size() > 0) {
				ReferenceDto<TrackerItemDto> itemRef = ReferenceDto.of(item);
				AclCache acl = EntityCache.getInstance(user).getAclCache(); // uses EntityCache only for ACLs
				acl.getObjectAccessPermissions(PersistenceUtils.grabIdSet(attachments)); // pre-fetch object permissions
				result = new ArrayList<TrackerItemAttachmentDto>(attachments.size());
				for (ArtifactDto artifact : attachments) {
					if (artifact != null) {
						result.add(new TrackerItemAttachmentDto(itemRef, artifact, acl.getObjectAccessPermissions(artifact.getId(), item.getId())));
					}
				}
			}
		}
		return result != null ? result : Collections.<TrackerItemAttachmentDto> emptyList();
	}

	@Override
	public Map<Integer, List<TrackerItemAttachmentDto>> findByItems(UserDto user, Collection<?> items, Date submittedSinceDate) {
		Map<Integer, List<TrackerItemAttachmentDto>> result = Collections.emptyMap();
		List<TrackerItemDto> found = trackerItemDao.findById(user, items);
		if (found != null && found.size() > 0) {
			AclCache acl = EntityCache.getInstance(user).getAclCache(); // uses EntityCache only for ACLs
			result = new HashMap<Integer, List<TrackerItemAttachmentDto>>(found.size());
			for (TrackerItemDto item : found) {
				List<? extends ArtifactDto> attachments = item.getAttachments();
				if (attachments != null && attachments.size() > 0) {
					ReferenceDto<TrackerItemDto> itemRef = ReferenceDto.of(item);
					// Permissions are pre-fetched once per item, for that item's attachment ids
					// only.
					acl.getObjectAccessPermissions(PersistenceUtils.grabIdSet(attachments)); // pre-fetch object permissions
					List<TrackerItemAttachmentDto> resultList = new ArrayList<TrackerItemAttachmentDto>(attachments.size());
					for (ArtifactDto artifact : attachments) {
						// The date bound is inclusive: with submittedSinceDate at 10:00, an
						// artifact created at 10:00 is kept and one created at 09:59 is dropped; a
						// null date keeps every non-null artifact.
						if (artifact != null && (submittedSinceDate == null || !artifact.getCreatedAt().before(submittedSinceDate))) {
							resultList.add(new TrackerItemAttachmentDto(itemRef, artifact, acl.getObjectAccessPermissions(artifact.getId(), item.getId())));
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
	 * Linear search of the item's attachment list that returns the first artifact with an equal
	 * id, or null when the item, the id or a match is missing.
	 */
	public static ArtifactDto getAttachment(TrackerItemDto item, Integer id) {
		ArtifactDto attachment = null;
		if (item != null && id != null) {
			List<? extends ArtifactDto> attachments = item.getAttachments();
			if (attachments != null && attachments.size() > 0) {
				for (Iterator<? extends ArtifactDto> iterator = attachments.iterator(); iterator.hasNext();) {
					ArtifactDto artifact = iterator.next();
					if (artifact != null && id.equals(artifact.getId())) {
						attachment = artifact;
						break;
					}
				}
			}
		}
		return attachment;
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<TrackerItemAttachmentDto> attachments) {
		// With no cache the attachments are left untouched; otherwise the cache resolves their
		// holder references before checkPermissions reads getTrackerItem().
		if (cache != null) {
			cache.resolveHolderRefs(attachments, false);
		}
	}

	@Override
	public TrackerItemAttachmentDto checkPermissions(EntityCache cache, TrackerItemAttachmentDto attachment) {
		// No ACL is consulted here. The attachment is kept only when its object id is in its
		// tracker item's attachment list, and a null tracker item also yields null.
		if (attachment != null && getAttachment(attachment.getTrackerItem(), attachment.getObjectId()) == null) {
			return null; // the attachment does not exist in the tracker item
		}
		return attachment;
	}

	@Override
	public TrackerItemAttachmentDto createCacheEntry(EntityCache cache, TrackerItemAttachmentDto attachment) {
		if (cache != null && attachment != null) {
			// The submitter is always replaced by the cache's result, while the role is replaced
			// only when the cache finds one.
			attachment.setSubmitter(cache.getUser(attachment.getSubmitter()));
			RoleDto role = cache.getRole(attachment.getRole());
			if (role != null) {
				attachment.setRole(role);
			}
		}
		return attachment;
	}

	@Override
	protected Logger getLogger() {
		return log;
	}
}
