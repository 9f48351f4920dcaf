package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.event.EventMulticaster;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ForumPostDaoImpl;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumThreadsStatsDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ObjectFilterDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.search.Indexer;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Singleton manager for forum posts. Collaborators are injected through the setters and must all
 * be set before any create, update or delete runs, or those calls fail with a
 * NullPointerException.
 */
public class ForumPostManager extends AbstractEntityManagerImpl {

    private static final Logger log = Logger.getLogger(ForumPostManager.class);

    private static final ForumPostManager instance = new ForumPostManager();

    /** DI */
    protected EntityLabelManager entityLabelManager;

    /** DI */
    protected ForumPostDao forumPostDao;

    /** DI */
    protected ForumManager forumManager;

    /** DI */
    private Indexer indexer;

    /**
     * The event multicaster. Used to notify listeners about create/update/delete events.
     */
    private EventMulticaster eventMulticaster;

    protected ForumPostManager() {
    }

    public static ForumPostManager getInstance() {
        return instance;
    }

    /**
     * Saves the newly created forum post. Tries to fire hooks before/after the saving.
     *
     * @throws ChangeVetoedException
     *             if create is vetoed by a listener
     */
    public void create(UserDto user, ForumPostDto forumPost, ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        validate(user, forumPost);

        // Adding a post needs the "message_add" permission on the post's forum. It is checked
        // after validate so that the forum is known to be non-null.
        checkPermissionOnForum(user, forumPost.getForum(), "message_add");

        // The submitter is always overwritten with the acting user, so a submitter set by the
        // caller is ignored.
        forumPost.setSubmitter(user);
        String remoteAddr = (actionData != null) && (actionData.getRequest() != null) ? actionData.getRequest()
                .getRemoteAddr() : null;

        // Fire PreCreate Event
        String message = eventMulticaster.firePreIdentifiableCreated(user, remoteAddr, forumPost);
        // A non-null message from a pre-create listener vetoes the change. Nothing has been
        // written at this point, so the veto leaves no partial state.
        if (message != null) {
            log.warn("Create of forum post [" + forumPost + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        // Save it
        forumPostDao.create(forumPost);

        // Update the search index
        indexer.indexArtifacts(forumPost.getClass());

        // Fire PostCreate Event
        eventMulticaster.firePostIdentifiableCreated(user, remoteAddr, forumPost);
    }

    /**
     * Checks if a user has permission on a forum. Throws AccessRightsException with an error message if the user does
     * not have permission.
     */
    protected void checkPermissionOnForum(UserDto user, ForumDto forum, String permission)
            throws AccessRightsException {
        if (!forumManager.hasPermission(user, forum, permission)) {
            String errmsg = "User (id: " + user.getId()
                    + ") doesn't have permission " + permission + " for forum (id: " + forum.getId() + ")";
            throw new AccessRightsException(errmsg);
        }
    }

    /**
     * Updates the existing forum post. Tries to fire hooks before/after the updating.
     *
     * @throws ChangeVetoedException
     *             if update is vetoed by a listener
     */
    public void update(UserDto user, ForumPostDto forumPost, ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

        validate(user, forumPost);

        Integer forumId = forumPost.getForum().getId();
        ForumPostDto oldPost = forumPostDao.findById(forumPost.getId());

        // Permissions are looked up on the forum of the stored post, not the forum sent in the
        // update. This stops a post from being moved to a forum the user can edit in order to gain
        // rights.
        Set<String> permissions = EntityCache.getInstance(user).getUserPermissions(EntityCache.FORUM_TYPE,
                oldPost.getForum().getId());
        // A stored post with no submitter counts as not owned. Only "message_edit_not_own" can
        // then allow the edit.
        boolean isSubmitter = oldPost.getSubmitter() != null && user.getId().equals(oldPost.getSubmitter().getId());
        // Users with "message_edit_not_own" may edit any post. Users with "message_edit" may edit
        // only posts they submitted.
        boolean hasPermission = permissions.contains("message_edit_not_own")
                || (permissions.contains("message_edit") && isSubmitter);
        if (!hasPermission) {
            // This message puts the forum id into the "msg" slot, not the post id.
            String msg = "User (id: " + user.getId() + ") is not permitted to edit msg (id: " + forumId + ")";
            log.error(msg);
            throw new AccessRightsException(msg);
        }
        String remoteAddr = (actionData != null) && (actionData.getRequest() != null) ? actionData.getRequest()
                .getRemoteAddr() : null;

        // Fire PreUpdate Event
        String message = eventMulticaster.firePreIdentifiableUpdated(user, remoteAddr, forumPost, oldPost);
        if (message != null) {
            log.warn("Update of forum post [" + forumPost + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        // Update the DB
        forumPostDao.update(forumPost);

        // Update the search index
        indexer.indexArtifacts(forumPost.getClass());

        // Fire PostUpdate Event
        eventMulticaster.firePostIdentifiableUpdated(user, remoteAddr, forumPost, oldPost);
    }

    /**
     * Deletes a post of a forum.
     *
     * @see #deleteByThreadId
     * @param user
     *            the user doing the deleting
     * @param forumPostId
     *            the id of the forum post to be deleted
     * @throws ChangeVetoedException
     *             if delete is vetoed by a listener
     */
    public void delete(UserDto user, Integer forumPostId, ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

        ForumPostDto post = forumPostDao.findById(user, forumPostId);
        // A null result means the post does not exist or the user cannot see it. Both cases return
        // quietly without an exception.
        if (post == null) {
            log.warn(user + " has no access to delete post-id: " + forumPostId);
            return;
        }
        deleteByIdOrByThreadId(user, post, actionData);

    }

    public void deleteByThreadId(UserDto user, Integer threadId, ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

        // A null thread id is a no-op. Because of this return, the null check before
        // History.delete is always true.
        if (threadId == null) {
            return;
        }

        // The thread is looked up without a user, so visibility does not limit which posts are
        // found. Access is checked later, on the thread's forum.
        List<ForumPostDto> forumPosts = forumPostDao.findAllByThread(null, threadId);

        if (forumPosts.isEmpty()) {
            String msg = "User (id: " + user.getId() + ") couldn't find thread (id: " + threadId + ")";
            log.warn(msg);
            throw new IllegalArgumentException(msg);
        }

        // Create a placeholder post carrying only the thread id and the forum of the thread
        ForumPostDto post = new ForumPostDto();
        post.setThreadId(threadId);
        // The forum of the first post stands for the whole thread. The permission check and
        // validate need it to be set.
        post.setForum(forumPosts.get(0).getForum());

        // The placeholder has no id, so deleteByIdOrByThreadId removes the whole thread rather
        // than a single post.
        deleteByIdOrByThreadId(user, post, actionData);

        if (threadId != null) {
            History.delete(
                11,
                "" + threadId);
        }
    }

    /**
     * Order matters: forumPost is checked before the user, so a null post is reported even when
     * the user is also null.
     */
    protected void validate(UserDto user, ForumPostDto forumPost)
            throws IllegalArgumentException {
        if (forumPost == null) {
            throw new IllegalArgumentException("ForumPostDto must be passed");
        }

        if (forumPost.getForum() == null || forumPost.getForum().getId() == null) {
            throw new IllegalArgumentException("ForumPostDto's forum-id is null");
        }

        if (user == null) {
            throw new IllegalArgumentException("Unknown user cannot access forum posts");
        }
    }

    public ForumPostDto findById(UserDto user, Integer forumPostId) {
        return forumPostDao.findById(user, forumPostId);
    }

    public List<ForumPostDto> findById(UserDto user, List forumPostIds) {
        return forumPostDao.findById(user, forumPostIds);
    }

    public List<ForumPostDto> findRecentlyPostedByForum(UserDto user, List forumIds, List forumTypeIds, int limit) {
        validateUser(user);

        return forumPostDao.findRecentPosted(user, forumIds, forumTypeIds, limit);
    }

    public ObjectFilterDto describeFilter(UserDto user, GroupDto domain, String qualifier) {
        StringBuffer posts = new StringBuffer(100);
        posts.append("Recent posts from ");
        // Type id 4 marks a domain that is itself a forum. Its name is left as the placeholder
        // "{0}" for later formatting.
        if (domain.getTypeId() != null && domain.getTypeId().intValue() == 4) {
            posts.append("forum {0}");
        } else {
            ObjectFilterDto forum = forumManager.describeFilter(user, domain, qualifier);
            domain = forum.getDomain();
            posts.append(StringUtils.defaultString(forum.getQualifier()));
        }
        return new ObjectFilterDto(null, null, domain, posts.toString());
    }

    /**
     * Finds the most recent posts (at most 100) from the forums in the domain.
     * @param user
     * @param domain
     * @return A List stored with {@link ForumPostDto}.
     */
    public List<ForumPostDto> findPosts(UserDto user, GroupDto domain, String qualifier) {
        // The shared immutable empty list is returned when there is no user, no domain or no
        // forum. Callers must not add to it.
        List<ForumPostDto> result = Collections.EMPTY_LIST;

        if (user == null || user.getId() == null || domain == null) {
            return result;
        }

        List forumIds = null;
        if (domain.getTypeId() != null && domain.getTypeId().intValue() == 4) {
            forumIds = PersistenceUtils.createSingleItemList(domain.getObjectId());
        } else {
            forumIds = forumManager.findForums(user, domain, qualifier);
        }
        // The DAO is not called for an empty forum list, and the result is capped at 100 posts.
        if (forumIds != null && !forumIds.isEmpty()) {
            result = forumPostDao.findRecentPosted(user, forumIds, null, 100);
        }
        return result;
    }

    /**
     * Deletes the post in a forum. If the given post has no id, then the whole thread is deleted.
     *
     * @param user the user who request the deletion
     * @param forumPost the given post to be deleted
     * @throws ChangeVetoedException if delete is vetoed by a listener
     */
    private void deleteByIdOrByThreadId(UserDto user, ForumPostDto forumPost, ActionData actionData)
            throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

        validate(user, forumPost);

        // Deleting needs "message_delete" on the forum. This check covers both single-post and
        // whole-thread deletion.
        checkPermissionOnForum(user, forumPost.getForum(), "message_delete");
        String remoteAddr = (actionData != null) && (actionData.getRequest() != null) ? actionData.getRequest()
                .getRemoteAddr() : null;

        // Fire PreDelete event
        String message = eventMulticaster.firePreIdentifiableDeleted(user, remoteAddr, forumPost);
        if (message != null) {
            log.warn("Delete of forum post [" + forumPost + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        // Actual deletion happens
        if (forumPost.getId() != null) {
            forumPostDao.delete(forumPost.getId());
        } else {
            forumPostDao.deleteByThreadId(forumPost.getThreadId());
            entityLabelManager.deleteEntityLabelsByEntity(user, new Integer(11), forumPost.getThreadId());
        }

        // Update the search index
        if (forumPost.getId() == null) {
            // For a thread delete the thread id is written into the placeholder's id. This lets
            // the indexer and post-delete listeners see an identifiable object. Note that it
            // changes the passed object.
            forumPost.setId(forumPost.getThreadId());
        }
        indexer.delete(forumPost);

        // Fire PostDelete event
        eventMulticaster.firePostIdentifiableDeleted(user, remoteAddr, forumPost);
    }

    /**
     * Loads the thread statistics for the threads of the given forum-posts from the DB.
     *
     * @param posts a list of the forum posts
     * @return the statistics stored in a lookup map
     */
    public Map<Integer, ForumThreadsStatsDto> getThreadStatistic(UserDto user, List<ForumPostDto> posts) {
        // A set collapses posts from the same thread, so each thread's statistics are loaded once.
        // For example, 5 posts spread over 2 threads give 2 thread ids.
        Set<Integer> threadIds = new HashSet<Integer>();
        for (ForumPostDto post : posts) {
            threadIds.add(post.getThreadId());
        }
        List<ForumThreadsStatsDto> stats = ForumPostDaoImpl.getInstance().findThreadsStatsBy(threadIds);
        return PersistenceUtils.<ForumThreadsStatsDto> createLookupMap(stats);
    }

    public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
        this.entityLabelManager = entityLabelManager;
    }

    public void setForumPostDao(ForumPostDao forumPostDao) {
        this.forumPostDao = forumPostDao;
    }

    public void setForumManager(ForumManager forumManager) {
        this.forumManager = forumManager;
    }

    /**
     * DI
     */
    public void setIndexer(Indexer indexer) {
        this.indexer = indexer;
    }

    /**
     * DI
     */
    public void setEventMulticaster(EventMulticaster eventMulticaster) {
        this.eventMulticaster = eventMulticaster;
    }

}
