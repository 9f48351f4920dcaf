/*
 * Persists tracker item comments through iBATIS and decides which users may see a comment. Single
 * create, update and delete mark the owning tracker item modified in the same transaction as the
 * comment write, commit, and then evict the touched entries from the SessionCache when one exists.
 * Visibility is decided by AbstractPredicateForUsersCanSeeAComment. canViewComment binds that
 * predicate to an EntityCache's ACL data and evaluates it for the cache's user. The attachment DAO
 * calls canViewComment and prepareComments for its own rows. preparePermissionCheck loads the
 * comments' tracker items into an EntityCache in one call.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.TrackerItemCommentDao;
import com.oblavel.codebeamer.persistence.dao.TrackerItemDao;
import com.oblavel.codebeamer.persistence.dto.RoleDto;
import com.oblavel.codebeamer.persistence.dto.TrackerDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemAttachmentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemCommentDto;
import com.oblavel.codebeamer.persistence.dto.TrackerItemDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections.Predicate;
import org.apache.log4j.Logger;

/**
 * TrackerItemCommentDao implementation.
 */
public class TrackerItemCommentDaoImpl extends AbstractReferableDaoImpl<TrackerItemCommentDto> implements TrackerItemCommentDao {
    private static final Logger log = Logger.getLogger(TrackerItemCommentDaoImpl.class);

    /**
     * iBATIS statement ids shared by the single-comment write methods.
     */
    private static final String UPDATE_TRACKERITEM_AS_MODIFIED = "updateTrackerItemAsModified";
    private static final String CREATE_TRACKERITEM_COMMENT = "createTrackerItemComment";
    private static final String UPDATE_TRACKERITEM_COMMENT = "updateTrackerItemComment";
    private static final String DELETE_TRACKERITEM_COMMENT = "deleteTrackerItemComment";

    /** The only instance of TrackerItemCommentDaoImpl. */
    private final static TrackerItemCommentDao instance = new TrackerItemCommentDaoImpl();
    /**
     * Used only by the predicate constructor, to reload a tracker item that arrives without its
     * tracker.
     */
    private final static TrackerItemDao trackerItemDao = TrackerItemDaoImpl.getInstance();

    public static TrackerItemCommentDao getInstance() {
        return instance;
    }

    /**
     * Constructor.
     */
    protected TrackerItemCommentDaoImpl() {
        super(TrackerItemCommentDto.class);
    }

    /**
     * Fills a missing submit time with the same timestamp that is stamped on the tracker item, so
     * the comment and the item's modification time match.
     */
    public void create(final TrackerItemCommentDto comment) {
        final Date now = new Date();
        if (comment.getSubmittedAt() == null) {
            comment.setSubmittedAt(now);
        }

        final SqlMapClient sqlMap = getSqlMapInstance();
        try {
            sqlMap.startTransaction();

            // Runs before the insert in the same transaction and sets the submitter as the item's
            // modifier. A rollback undoes both rows.
            updateTrackeritemAsModified(sqlMap, comment.getSubmitter(), comment.getTrackerItem(), now);
            sqlMap.insert(CREATE_TRACKERITEM_COMMENT, comment);
            sqlMap.commitTransaction();

            // Eviction follows the commit, so a failure leaves the cached item untouched.
            final SessionCache session = SessionCache.getInstance();
            if (session != null) {
                session.remove(EntityCache.TRACKER_ITEM_TYPE, comment.getTrackerItem().getId());
            }
        }
        catch (final SQLException ex) {
            log.error("iBATIS exception", ex);
            throw new PersistenceException(ex);
        } finally {
            try {
                // endTransaction rolls back anything not committed. Its own failure is only
                // logged, so the PersistenceException from the catch block still propagates.
                sqlMap.endTransaction();
            }
            catch (final SQLException ex) {
                log.fatal("iBATIS exception", ex);
            }
        }
    }

    /**
     * Null or empty input is a no-op. Every comment lacking a submit time gets the same timestamp.
     * Unlike the single create, no tracker item is marked modified and no cache entry is evicted.
     */
    public void create(final Collection<TrackerItemCommentDto> comments) {
        if (comments == null || comments.isEmpty()) {
            return;
        }

        final Date now = new Date();
        for (final TrackerItemCommentDto comment : comments) {
            if (comment.getSubmittedAt() == null) {
                comment.setSubmittedAt(now);
            }
        }

        batch(1, CREATE_TRACKERITEM_COMMENT, comments);
    }

    /**
     * Changes the caller's tracker item DTO before the update, so its modifier and time stay
     * changed even if the surrounding transaction later rolls back.
     */
    private void updateTrackeritemAsModified(final SqlMapClient sqlMap, final UserDto user, final TrackerItemDto trackerItem,
            final Date date) throws SQLException {
        trackerItem.setModifier(user);
        trackerItem.setModifiedAt(date);

        // Update the tracker item "as modified"
        sqlMap.update(UPDATE_TRACKERITEM_AS_MODIFIED, trackerItem);
    }

    /**
     * Returns silently for a null comment or for one without an id or a tracker item. The
     * comment's submitter is recorded as the item's modifier.
     */
    public void update(final TrackerItemCommentDto comment) {
        if (comment == null || comment.getId() == null || comment.getTrackerItem() == null) {
            return;
        }

        final SqlMapClient sqlMap = getSqlMapInstance();
        try {
            sqlMap.startTransaction();

            updateTrackeritemAsModified(sqlMap, comment.getSubmitter(), comment.getTrackerItem(), new Date());
            sqlMap.update(UPDATE_TRACKERITEM_COMMENT, comment);

            sqlMap.commitTransaction();

            final SessionCache session = SessionCache.getInstance();
            if (session != null) {
                session.remove(EntityCache.TRACKER_ITEM_COMMENT_TYPE, comment.getId());
                session.remove(EntityCache.TRACKER_ITEM_TYPE, comment.getTrackerItem().getId());
            }
        } catch (final SQLException ex) {
            log.error("iBATIS exception", ex);
            throw new PersistenceException(ex);
        } finally {
            try {
                sqlMap.endTransaction();
            } catch (final SQLException ex) {
                log.fatal("iBATIS exception", ex);
            }
        }
    }

    public void delete(final UserDto user, final Integer commentId) {
        // Loads the comment first to learn its tracker item, and an unknown id returns without
        // error. The passed user becomes the item's modifier.
        final TrackerItemCommentDto comment = findById(commentId);
        if (comment == null) {
            return;
        }

        final SqlMapClient sqlMap = getSqlMapInstance();
        try {
            sqlMap.startTransaction();

            updateTrackeritemAsModified(sqlMap, user, comment.getTrackerItem(), new Date());
            sqlMap.delete(DELETE_TRACKERITEM_COMMENT, commentId);

            sqlMap.commitTransaction();

            final SessionCache session = SessionCache.getInstance();
            if (session != null) {
                session.remove(EntityCache.TRACKER_ITEM_COMMENT_TYPE, comment.getId());
                session.remove(EntityCache.TRACKER_ITEM_TYPE, comment.getTrackerItem().getId());
            }
        } catch (final SQLException ex) {
            log.error("iBATIS exception", ex);
            throw new PersistenceException(ex);
        } finally {
            try {
                sqlMap.endTransaction();
            } catch (final SQLException ex) {
                log.fatal("iBATIS exception", ex);
            }
        }
    }

    @Override
    protected List<TrackerItemCommentDto> findListByIds(final UserDto user, final Collection<Integer> commentIds) {
        // The user argument is not used; all ids are resolved by one statement.
        return findListByIds("findTrackerItemCommentsById", commentIds);
    }

    @Override
    public List<TrackerItemCommentDto> findByItem(final UserDto user, final TrackerItemDto item) {
        // Wraps the single item in a list so that both lookups share the findByItems path.
        return findByItems(user, PersistenceUtils.createSingleItemList(item));
    }

    @Override
    public List<TrackerItemCommentDto> findByItems(final UserDto user, final Collection<TrackerItemDto> items) {
        // Runs one query for all given items. The list returned by EntityCache put is what callers
        // receive.
        final List<TrackerItemCommentDto> found = findListByIds("findTrackerItemsComments", items);
        return EntityCache.getInstance(user).put(EntityCache.TRACKER_ITEM_COMMENT_TYPE, found);
    }

    /**
     * Copies the comments of the source tracker item to the target tracker item.
     * @param targetItemId
     * @param sourceItemId
     */
    public void copyAll(final Integer targetItemId, final Integer sourceItemId) {
        // targetItemId must not be null. Unlike the attachment copy, the target item is not marked
        // modified and no cache entry is evicted.
        if (targetItemId.equals(sourceItemId)) {
            log.info("Target and source tracker items have the same id: " + targetItemId);
            return;
        }

        final Map<String, Object> params = new HashMap<String, Object>(4);
        params.put("sourceItemId", sourceItemId);
        params.put("targetItemId", targetItemId);
        create("copyTrackerItemComments", params);
    }

    @Override
    public List<TrackerItemCommentDto> findNotIndexed(final boolean onlyNotIndexed) {
        final Map<String, Object> params = new HashMap<String, Object>(2);
        params.put("onlyNotIndexed", onlyNotIndexed);

        // Passes the fixed arguments 0 and 500 to findList. With no user and no item map,
        // prepareComments only resolves each submitter.
        return prepareComments(null, null, findList("findNotIndexedTrackerItemsComments", params, 0, 500));
    }

    @Override
    public void setIndexed(List<?> ids, final boolean indexed) {
        // ids is reassigned to the result of grabIds, and a null or empty result skips the batch
        // entirely.
        ids = PersistenceUtils.grabIds(ids);
        if (ids != null && !ids.isEmpty()) {
            super.batch(2,
                    (indexed ? "updateTrackerItemsCommentsAsIndexed" : "updateTrackerItemsCommentsNotIndexed"),
                    ids);
        }
    }

    @Override
    public void setAllUnIndexed() {
        // bulk update
        super.update("updateTrackerItemsCommentsNotIndexed", (Map<String, Object>) null);
    }

    public void preparePermissionCheck(final EntityCache cache, final Collection<TrackerItemCommentDto> comments) {
        // Deduplicates tracker item ids and skips null comments, items and ids before a single
        // cache load.
        final Set<Integer> itemIds = new HashSet<Integer>(comments.size());
        for (final TrackerItemCommentDto comment : comments) {
            if (comment != null && comment.getTrackerItem() != null && comment.getTrackerItem().getId() != null) {
                itemIds.add(comment.getTrackerItem().getId());
            }
        }

        cache.load(EntityCache.TRACKER_ITEM_TYPE, itemIds);
    }

    public TrackerItemCommentDto checkPermissions(final EntityCache cache, final TrackerItemCommentDto comment) {
        // Returns null when the comment is hidden from the cache's user.
        return canViewComment(cache, comment) ? comment : null;
    }

    /**
     * A predicate over UserDto objects that tells whether a given user may see one comment.
     * Subclasses only supply the AclCache. The tracker and project ids are resolved once in the
     * constructor and reused for every user evaluated.
     */
    static public abstract class AbstractPredicateForUsersCanSeeAComment implements Predicate {
        protected TrackerItemDto trackerItem;
        protected Integer projectId;
        protected TrackerItemCommentDto comment;
        protected String permission;
        protected Integer trackerId;

        /**
         * A single-element list holding the comment's role, used by the role-based visibility
         * check.
         */
        private List<RoleDto> roles;

        public AbstractPredicateForUsersCanSeeAComment(TrackerItemDto trackerItem,
                final TrackerItemCommentDto comment, final String permission) {
            this.trackerItem = trackerItem;
            this.comment = comment;
            this.permission = permission;

            // An item that arrives without its tracker is reloaded through trackerItemDao. If the
            // reload finds nothing, a warning is logged and the tracker and project ids stay null,
            // and they are passed as they are to the ACL lookups.
            TrackerDto tracker = trackerItem.getTracker();
            if (tracker == null) {
                final TrackerItemDto fullTrackerItem = trackerItemDao.findById(trackerItem.getId());
                if (fullTrackerItem == null) {
                    log.warn("Couldn't resolve tracker item (id: " + trackerItem.getId() + ")");
                } else {
                    // Both the constructor parameter and the field take the reloaded item, so
                    // evaluate reads submitter, assignees and supervisors from the full one.
                    this.trackerItem = trackerItem = fullTrackerItem;
                    tracker = trackerItem.getTracker();
                }
            }

            if (tracker != null) {
                trackerId = tracker.getId();
                projectId = tracker.getProject() != null ? tracker.getProject().getId() : null;
            } else {
                trackerId = null;
                projectId = null;
            }

            roles = PersistenceUtils.createSingleItemList(comment.getRole());
        }

        @Override
        public boolean evaluate(final Object object) {
            // Without a tracker item nobody can see the comment
            if (trackerItem == null || trackerItem.getId() == null) {
                return false;
            }

            // The argument must be a UserDto, or the cast throws ClassCastException.
            final UserDto user = (UserDto) object;
            final Set<String> permissions = getPermissions(user);
            // The user first needs the required permission on the tracker. Such users all see a
            // comment with null visibility, and the comment's own submitter always sees it. Each
            // isVisible check opens the comment to one more group: the item's submitter, its
            // assignees, its supervisors, or the members of the comment's role in the project. For
            // example, a permitted user who is only an assignee sees the comment exactly when
            // isVisible(4) is true.
            return permissions.contains(permission) && (
                    comment.getVisibility() == null
                    || IdentifiableDto.equals(user, comment.getSubmitter())
                    || (comment.isVisible(2) && IdentifiableDto.equals(user, trackerItem.getSubmitter()) )
                    || (comment.isVisible(4) && isUserInList(user, trackerItem.getAssignedTo(), projectId))
                    || (comment.isVisible(8) && isUserInList(user, trackerItem.getSupervisors(), projectId))
                    || (comment.isVisible(16) && isUserInList(user, roles, projectId)));
        }

        protected abstract AclCache getAclCache();

        protected Set<String> getPermissions(final UserDto user) {
            // Reads the user's permissions on the tracker with trackerId, which is null when the
            // tracker could not be resolved.
            return getAclCache().getUserPermissions(user, EntityCache.TRACKER_TYPE, trackerId);
        }

        protected boolean isUserInList(final UserDto user, final List<? extends IdentifiableDto> list, final Integer projId) {
            // Membership in the list is checked within the project given by projId.
            return getAclCache().isUserInList(user, list, projId);
        }
    }

    /**
     * Tells whether the user of the cache can view the specified comment of its tracker item.
     * @param cache the cache.
     * @param comment the comment.
     * @return true if the user of the cache can view the specified comment; otherwise false.
     */
    public static boolean canViewComment(final EntityCache cache, final TrackerItemCommentDto comment) {
        // The runtime type picks the permission. Attachments, being a subtype of comments, need
        // "issue_attachment_view", and all other comments need "issue_comment_view".
        final String requiredPermission = (comment instanceof TrackerItemAttachmentDto)
            ? "issue_attachment_view"
            : "issue_comment_view";
        // The anonymous subclass reads ACL data from the given cache, and the predicate is
        // evaluated for that cache's own user.
        final Predicate pred = new AbstractPredicateForUsersCanSeeAComment(comment.getTrackerItem(), comment, requiredPermission) {
            @Override
            protected AclCache getAclCache() {
                return cache.getAclCache();
            }
        };
        return pred.evaluate(cache.getUser());
    }

    @Override
    public TrackerItemCommentDto createCacheEntry(final EntityCache cache, final TrackerItemCommentDto comment) {
        // Swaps references for the cache's instances. The tracker item and the role are replaced
        // only when found, while the submitter is always replaced by the result of cache.getUser.
        // A null cache or comment is returned unchanged.
        if (cache != null && comment != null) {
            final TrackerItemDto trackerItem = cache.getTrackerItem(comment.getTrackerItem());
            if (trackerItem != null) {
                comment.setTrackerItem(trackerItem);
            }

            comment.setSubmitter(cache.getUser(comment.getSubmitter()));

            final RoleDto role = cache.getRole(comment.getRole());
            if (role != null) {
                comment.setRole(role);
            }
        }

        return comment;
    }

    /**
     * Generic, so callers such as the attachment DAO get back a list of their own subtype. A null
     * or empty list is returned as it is. When an items map is given, each comment whose tracker
     * item id is a key takes that map entry as its tracker item. Every comment's submitter is then
     * replaced through the EntityCache of user.
     */
    public static <T extends TrackerItemCommentDto> List<T> prepareComments(final UserDto user, final Map<Integer, TrackerItemDto> items, final List<T> comments) {
    	if (comments==null || comments.isEmpty()) {
    		return comments;
		}
    	
        final EntityCache cache = EntityCache.getInstance(user);
        for (final TrackerItemCommentDto comment : comments) {
            if (items != null && comment.getTrackerItem() != null) {
                final TrackerItemDto item = items.get(comment.getTrackerItem().getId());
                if (item != null) {
                    comment.setTrackerItem(item);
                }
            }

            comment.setSubmitter(cache.getUser(comment.getSubmitter()));
        }

        return comments;
    }
}
