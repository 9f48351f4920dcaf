/*
 * Persists tracker item attachments through iBATIS statements and keeps the owning tracker item,
 * its history and the session cache in step. create, update and delete each run in one transaction
 * that also updates the tracker item row, and update and delete also write a history entry. The
 * affected entries are then evicted from the SessionCache when one exists. Lookups pass their
 * results through the per-user EntityCache. The permission methods reuse the comment DAO's
 * visibility rules, since an attachment is passed around as a kind of comment. One shared instance
 * is reached through getInstance.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.TrackerItemAttachmentDao;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemHistoryEntryDto;
import com.oblavel.codebeamer.persistence.dto.TrackerLayoutLabelDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * TrackerItemAttachmentDao implementation.
 */
public class TrackerItemAttachmentDaoImpl extends AbstractReferableDaoImpl<TrackerItemAttachmentDto> implements TrackerItemAttachmentDao {
	private static final Logger log = Logger.getLogger(TrackerItemAttachmentDaoImpl.class);

	/** The only instance of TrackerItemAttachmentDaoImpl. */
    private static TrackerItemAttachmentDao instance = new TrackerItemAttachmentDaoImpl();

    public static TrackerItemAttachmentDao getInstance() {
        return instance;
    }

    /**
     * Constructor.
     */
    protected TrackerItemAttachmentDaoImpl() {
        super(TrackerItemAttachmentDto.class);
    }

    /**
     * Needs a non-null attachment with a tracker item. A missing submit time is filled with the
     * same timestamp later written as the item's modification time, so the two match.
     */
    public void create(final TrackerItemAttachmentDto attachment) {
		final Date now = new Date();
		if (attachment.getSubmittedAt() == null) {
			attachment.setSubmittedAt(now);
		}

		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();

			final TrackerItemDto trackerItem = attachment.getTrackerItem();
			trackerItem.setModifiedAt(now);
			trackerItem.setModifier(attachment.getSubmitter());
			trackerItem.setNoOfAttachments(attachment.isHotfix() ? 1 : 0);

			// Update the tracker item "as modified"
			sqlMap.update("updateTrackerItemAddAttachment", trackerItem);

			// Create the attachment
			sqlMap.insert("createTrackerItemAttachment", attachment);
            // Commits before touching the cache, so a failed update or insert leaves the cached
            // tracker item in place.
            sqlMap.commitTransaction();

            final SessionCache session = SessionCache.getInstance();
            if (session != null) {
                session.remove(EntityCache.TRACKER_ITEM_TYPE, trackerItem.getId());
            }
		}
		catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
		finally {
			try {
				// endTransaction runs on every path, and when commitTransaction was not reached
				// iBATIS rolls back the item update and the insert together. A failure while
				// ending is only logged, so the PersistenceException from the catch block still
				// propagates.
				sqlMap.endTransaction();
			}
			catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * Does nothing for a null attachment or for one lacking an id or a tracker item, because the
	 * history and cache steps need both.
	 */
	public void update(final TrackerItemAttachmentDto attachment) {
		if (attachment == null || attachment.getId() == null || attachment.getTrackerItem() == null) {
			return;
		}

		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			int rowsAffected = sqlMap.update("updateTrackerItemAttachment", attachment);
			// When no row matched the id, nothing else is written and the empty transaction is
			// still committed.
			if (rowsAffected > 0) {
				TrackerItemDto trackerItem = attachment.getTrackerItem();

				Date modifiedAt = new Date();

				trackerItem.setModifiedAt(modifiedAt);

				// Update the tracker item "as modified"
				sqlMap.update("updateTrackerItemAsModified", trackerItem);

				// record tracker item history
				TrackerItemHistoryEntryDto history = new TrackerItemHistoryEntryDto();
				history.setTrackerItem(attachment.getTrackerItem());
				// The field name embeds the attachment id, so id 42 gives "Attachment [42]"; the
				// entry records "updated" as the new value and has no old value.
				history.setFieldName("Attachment [" + attachment.getId() + "]");
				history.setNewValue("updated");
				history.setSubmittedAt(modifiedAt);
				history.setSubmitter(attachment.getSubmitter());
				history.setLabel(new TrackerLayoutLabelDto());

				sqlMap.insert("createTrackerItemHistory", history);

                final SessionCache session = SessionCache.getInstance();
                if (session != null) {
                    session.remove(EntityCache.TRACKER_ITEM_ATTACHMENT_TYPE, attachment.getId());
                    session.remove(EntityCache.TRACKER_ITEM_TYPE, trackerItem.getId());
                }
			}
			sqlMap.commitTransaction();
		}
		catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
		finally {
			try {
				sqlMap.endTransaction();
			}
			catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	public void delete(final UserDto user, final Integer attachmentId) {
		// Looks the attachment up first so its filename and tracker item are still known after the
		// row is gone. An unknown id returns without error.
		final TrackerItemAttachmentDto attachment = findById(attachmentId);
		if (attachment == null) {
			return;
		}

		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();

			String sqlId = "deleteTrackerItemAttachment";

			log.info(sqlId + " attachment-id: " + attachmentId);
			sqlMap.delete(sqlId, attachmentId);

			final Date modifiedAt = new Date();
			final TrackerItemDto trackerItem = attachment.getTrackerItem();
			trackerItem.setModifiedAt(modifiedAt);

			// Update the tracker item "as modified"
			sqlMap.update("updateTrackerItemAsModified", attachment.getTrackerItem());

			// record tracker item history
			TrackerItemHistoryEntryDto history = new TrackerItemHistoryEntryDto();
			history.setTrackerItem(attachment.getTrackerItem());
			history.setFieldName("Attachment [" + attachment.getId() + "]");
			history.setOldValue(attachment.getFilename());
			history.setNewValue("deleted");
			history.setSubmittedAt(modifiedAt);
			// The acting user passed in is recorded, not the attachment's submitter. The entry
			// keeps the filename as the old value and "deleted" as the new one.
			history.setSubmitter(user);
			history.setLabel(new TrackerLayoutLabelDto());

			sqlMap.insert("createTrackerItemHistory", history);

            final SessionCache session = SessionCache.getInstance();
            if (session != null) {
                session.remove(EntityCache.TRACKER_ITEM_ATTACHMENT_TYPE, attachment.getId());
                session.remove(EntityCache.TRACKER_ITEM_TYPE, trackerItem.getId());
            }

			sqlMap.commitTransaction();
		}
		catch (SQLException ex) {
			log.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
		finally {
			try {
				sqlMap.endTransaction();
			}
			catch (SQLException ex) {
				log.fatal("iBATIS exception", ex);
			}
		}
	}

	protected List<TrackerItemAttachmentDto> findListByIds(final UserDto user, final Collection<Integer> attachmentIds) {
		// The user argument is not used; all ids are resolved by one statement.
		return findListByIds("findTrackerItemAttachmentById", attachmentIds);
	}

	public List<TrackerItemAttachmentDto> findByItem(final UserDto user, final TrackerItemDto item) {
		// A null item, or one without an id, yields an immutable empty list and runs no query.
		List<TrackerItemAttachmentDto> result = Collections.<TrackerItemAttachmentDto> emptyList();
		if (item != null && item.getId() != null) {
			result = findListById("findTrackerItemAttachments", item.getId());
			// The list returned by EntityCache put replaces the query result, and that list is
			// what callers receive.
			result = EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_ATTACHMENT_TYPE, result);
		}

		return result;
	}

	@Override
    public List<TrackerItemAttachmentDto> findNotIndexed(final boolean onlyNotIndexed) {
		final Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);

		// Passes the fixed arguments 0 and 500 to findList. prepareComments is called with no item
		// map, so it only swaps each submitter for the EntityCache user.
		return TrackerItemCommentDaoImpl.prepareComments(null, null, findList("findNotIndexedTrackerItemAttachments", params, 0, 500));
	}

	@Override
    public void setIndexed(final List<?> ids, final boolean indexed) {
		// The flag picks one of two statements, and the ids go through PersistenceUtils.grabIds
		// before the batch.
		batch(2,
			(indexed ? "updateTrackerItemsAttachmentsAsIndexed" : "updateTrackerItemsAttachmentsNotIndexed"),
			PersistenceUtils.grabIds(ids));
	}

	@Override
    public void setAllUnIndexed() {
		// bulk update
		super.update("updateTrackerItemsAttachmentsNotIndexed", (Map<String, Object>) null);
	}

	/**
	 * Copy Attachments to another Tracker Item
	 * @param targetItemId
	 * @param sourceItemId
	 */
	public void copyAll(final Integer targetItemId, final Integer sourceItemId) {
		// targetItemId must not be null, since equals is called on it. Copying an item onto itself
		// is logged and skipped.
		if (targetItemId.equals(sourceItemId)) {
			log.info("Target and source tracker items have the same id: " + targetItemId);
			return;
		}

		final Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("sourceItemId", sourceItemId);
		params.put("targetItemId", targetItemId);

		// Copies the rows with a single statement, without loading the source attachments.
		create("copyTrackerItemAttachments", params);

		// mark the target tracker item as modified
		final TrackerItemDto targetTrackerItem = new TrackerItemDto();
		// A bare DTO carrying only the id and the modification time is enough for this update. The
		// cache entry is evicted only when a row was actually updated.
		targetTrackerItem.setId(targetItemId);
		targetTrackerItem.setModifiedAt(new Date());
		if (update("updateTrackerItemAsModified", targetTrackerItem) > 0) {
		    final SessionCache session = SessionCache.getInstance();
		    if (session != null) {
		        session.remove(EntityCache.TRACKER_ITEM_TYPE, targetTrackerItem.getId());
		    }
		}
	}

    public void preparePermissionCheck(final EntityCache cache, final Collection<TrackerItemAttachmentDto> attachments) {
        // Collects distinct tracker item ids, skipping null attachments, items and ids, and loads
        // them into the cache in one call.
        final Set<Integer> itemIds = new HashSet<Integer>(attachments.size());
        for (final TrackerItemAttachmentDto attachment : attachments) {
            if (attachment != null && attachment.getTrackerItem() != null && attachment.getTrackerItem().getId() != null) {
                itemIds.add(attachment.getTrackerItem().getId());
            }
        }

        cache.load(EntityCache.TRACKER_ITEM_TYPE, itemIds);
    }

    public TrackerItemAttachmentDto checkPermissions(final EntityCache cache, final TrackerItemAttachmentDto attachment) {
        // Returns the attachment when the cache's user may view it and null otherwise.
        // canViewComment requires "issue_attachment_view" for attachments.
        return TrackerItemCommentDaoImpl.canViewComment(cache, attachment) ? attachment : null;
    }

    @Override
    public TrackerItemAttachmentDto createCacheEntry(final EntityCache cache, TrackerItemAttachmentDto attachment) {
        // Swaps references for the cache's instances. The tracker item and the role are replaced
        // only when the cache has them, while the submitter is always replaced by whatever
        // cache.getUser returns. A null cache or attachment is returned unchanged.
        if (cache != null && attachment != null) {
            final TrackerItemDto trackerItem = cache.getTrackerItem(attachment.getTrackerItem());
            if (trackerItem != null) {
                attachment.setTrackerItem(trackerItem);
            }

            attachment.setSubmitter(cache.getUser(attachment.getSubmitter()));

            final RoleDto role = cache.getRole(attachment.getRole());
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
