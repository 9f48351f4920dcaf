/*
 * Runs create, update and delete of forum posts and passes lookups through to the DAO. Each change
 * follows one order. First validate() loads the full forum and gates anonymous users. Then the
 * forum permission is checked and a "before" event is fired, which listeners can veto. Only after
 * that does the DAO write run, followed by an index update and an "after" event. The singleton
 * gets its DAO, forum manager and label manager through setters, and inherits eventMulticaster and
 * indexer.
 */
package com.oblavel.codebeamer.manager;

import com.oblavel.codebeamer.Config;
import com.oblavel.codebeamer.event.BaseEvent;
import com.oblavel.codebeamer.event.Event;
import com.oblavel.codebeamer.event.ForumPostListener;
import com.oblavel.codebeamer.event.util.VetoException;
import com.oblavel.codebeamer.manager.util.ActionData;
import com.oblavel.codebeamer.manager.util.ChangeVetoedException;
import com.oblavel.codebeamer.navigation.History;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dao.impl.EntityCache;
import com.oblavel.codebeamer.persistence.dao.impl.ForumPostDaoImpl;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumThreadsStatsDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

public class ForumPostManager extends AbstractEntityManagerImpl {

    private static final Logger log = Logger.getLogger(ForumPostManager.class);

    /** Events fired before and after the operations */
    public static final Event<ForumPostListener, BaseEvent<ForumPostDto, Void, Void>> Created =
        new Event<ForumPostListener, BaseEvent<ForumPostDto, Void, Void>>(ForumPostListener.class) {

        // Dispatches to forumPostCreated; a listener can refuse the change, and the manager treats
        // any non-null string returned by fire() as a refusal.
        @Override
        public void notify(ForumPostListener listener, BaseEvent<ForumPostDto, Void, Void> event) throws VetoException {
            listener.forumPostCreated(event);
        }
    };
    /**
     * Update events carry the incoming post first and the stored version second, so listeners can
     * compare them.
     */
    public static final Event<ForumPostListener, BaseEvent<ForumPostDto, ForumPostDto, Void>> Updated =
        new Event<ForumPostListener, BaseEvent<ForumPostDto, ForumPostDto, Void>>(ForumPostListener.class) {

        @Override
        public void notify(ForumPostListener listener, BaseEvent<ForumPostDto, ForumPostDto, Void> event) throws VetoException {
            listener.forumPostUpdated(event);
        }
    };
    public static final Event<ForumPostListener, BaseEvent<ForumPostDto, Void, Void>> Deleted =
        new Event<ForumPostListener, BaseEvent<ForumPostDto, Void, Void>>(ForumPostListener.class) {

        @Override
        public void notify(ForumPostListener listener, BaseEvent<ForumPostDto, Void, Void> event) throws VetoException {
            listener.forumPostDeleted(event);
        }
    };

    /** Single instance of the manager */
    private static final ForumPostManager instance = new ForumPostManager();

    /** Manager of the entity labels */
    protected EntityLabelManager entityLabelManager;

    /** Database access */
    protected ForumPostDao forumPostDao;

    /** Manager for forums */
    protected ForumManager forumManager;

    /** Default constructor */
    protected ForumPostManager() {
    }

    /**
     * The shared instance works only after its setters have supplied the DAO and managers, because
     * none of them is null-checked.
     */
    public static ForumPostManager getInstance() {
        return instance;
    }

    /**
     * Create a new forum post and its content
     * @param user The user who created the post
     * @param forumPost The post to create
     * @param actionData
     * @param attachment
     */
    public void create(UserDto user, ForumPostDto forumPost, ActionData actionData, BinaryStreamDto attachment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        // validate() throws for a null user, a null post or a missing or inaccessible forum; it
        // returns false only for the anonymous user, and then the create is skipped without an
        // error.
        if (!validate(user, forumPost)) {
            log.warn("Ignoring create() by anonymous user");
            return;
        }

        // Checked against the forum record that validate() just loaded into the post.
        checkPermissionOnForum(user, forumPost.getForum(), "message_add");

        // The submitter is always the acting user, whatever the caller set on the post.
        forumPost.setSubmitter(user);

        HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
        // The first fire (flag true) runs before anything is stored, so a veto leaves storage
        // untouched.
        String message = eventMulticaster.fire(Created, new BaseEvent<ForumPostDto, Void, Void>(true, forumPost, user, request));
        if (message != null) {
            log.warn("Create of forum post [" + forumPost + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        forumPostDao.create(forumPost, attachment);
        indexer.indexArtifacts(forumPost.getClass());

        // Fired only after the post and attachment are stored; its return value is ignored, so a
        // listener can no longer stop the change.
        eventMulticaster.fire(Created, new BaseEvent<ForumPostDto, Void, Void>(false, forumPost, user, request));
    }

    /**
     * Reads the ids of both arguments to build the message, so neither may be null when permission
     * is denied.
     */
    protected void checkPermissionOnForum(UserDto user, ForumDto forum, String permission) throws AccessRightsException {
        if (!forumManager.hasPermission(user, forum, permission)) {
            String errmsg = "User (id: " + user.getId() + ") doesn't have permission " + permission +
                            " for forum (id: " + forum.getId() + ")";
            throw new AccessRightsException(errmsg);
        }
    }

    /**
     * Updates an ForumPostDto in persistent storage
     *
     * @param user The user who wants to update the post
     * @param forumPost POJO with the field to set
     * @param actionData
     *
     * @throws IllegalArgumentException if the update fails due to missing or invalid arguments
     * @throws AccessRightsException
     * @throws ChangeVetoedException
     */
    public void update(UserDto user, ForumPostDto forumPost, ActionData actionData, BinaryStreamDto attachment) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        if (!validate(user, forumPost)) {
            log.warn("Ignoring update() by anonymous user");
            return;
        }

        Integer forumId = forumPost.getForum().getId();

        // Loads the stored version without a user filter. It serves as the "old" payload of the
        // events, and its forum, not the forum on the incoming post, decides the permissions.
        ForumPostDto oldPost = forumPostDao.findById(forumPost.getId());

        Set<String> permissions = EntityCache.getInstance(user).getUserPermissions(EntityCache.FORUM_TYPE, oldPost.getForum().getId());

        // False when the stored post has no submitter, so only "message_edit_not_own" can then
        // allow the edit.
        boolean isSubmitter = oldPost.getSubmitter() != null && user.getId().equals(oldPost.getSubmitter().getId());

        // A user holding only "message_edit" may edit their own posts. Editing another user's post
        // needs "message_edit_not_own"; without it the user is denied.
        boolean hasPermission = permissions.contains("message_edit_not_own") ||
                                (permissions.contains("message_edit") && isSubmitter);

        if (!hasPermission) {
            String msg = "User (id: " + user.getId() + ") is not permitted to edit msg (id: " + forumId + ")";
            log.error(msg);
            throw new AccessRightsException(msg);
        }

        HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
        String message = eventMulticaster.fire(Updated, new BaseEvent<ForumPostDto, ForumPostDto, Void>(true, forumPost, oldPost, user, request));
        if (message != null) {
            log.warn("Update of forum post [" + forumPost + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        // Written only after the veto check has passed.
        forumPostDao.update(forumPost, attachment);
        indexer.indexArtifacts(forumPost.getClass());

        eventMulticaster.fire(Updated, new BaseEvent<ForumPostDto, ForumPostDto, Void>(false, forumPost, oldPost, user, request));
    }

    /**
     * Delete a forum post.
     *
     * @param user is the one who deletes the post
     */
    public void delete(UserDto user, Integer forumPostId, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

        // The user-aware lookup returns null both for a missing post and for one the user may not
        // see; either case only logs and returns.
        ForumPostDto post = forumPostDao.findById(user, forumPostId);

        if (post == null) {
            log.warn(user + " has no access to delete post-id: " + forumPostId);
        }
        else {
            deleteByIdOrByThreadId(user, post, actionData);
        }
    }

	/**
	 * A null thread id is a no-op and throws nothing.
	 */
	public void deleteByThreadId(UserDto user, Integer threadId, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {

		if (threadId == null) {
			return;
		}

		// Loaded without a user filter just to learn whether the thread exists and which forum it
		// belongs to; an empty list raises IllegalArgumentException.
		List<ForumPostDto> forumPosts 	= forumPostDao.findAllByThread(null, threadId);
		if (forumPosts.isEmpty()) {
			String msg = "User (id: " + user.getId() + ") couldn't find thread (id: " + threadId + ")";
			log.warn(msg);
			throw new IllegalArgumentException(msg);
		}

		// The placeholder has no id, so deleteByIdOrByThreadId takes its whole-thread branch; the
		// forum is copied so validation and the permission check have a forum id.
		ForumPostDto post 	= new ForumPostDto();
		post.setThreadId(threadId);
		post.setForum(forumPosts.get(0).getForum());

		deleteByIdOrByThreadId(user, post, actionData);

		if (threadId != null) {
			// Reached only when the delete returns normally; a veto or permission exception skips
			// this history cleanup.
			History.delete(11, "" + threadId);
		}
	}

	public BinaryStreamDto getAttachment(UserDto user, Integer forumPostId) {
		return forumPostDao.getAttachment(user, forumPostId);
	}

    /**
     * Validates incoming parameters. It throws exception if parameters are invalid.
     *
     * @param user User who requested
     *  @param forumPost Post to validate
     * @return true if validation was successful and user is not anonymous user
	 * @throws IllegalArgumentException
     */
    protected boolean validate(UserDto user, ForumPostDto forumPost) throws IllegalArgumentException {
        // validate arguments
        if (user == null) {
            // Fails fast before any forum lookup.
            throw new IllegalArgumentException("Unknown user cannot access forum posts");
        }
        if (forumPost == null) {
            throw new IllegalArgumentException("ForumPostDto must be passed");
        }
        // The forum is reloaded through the user-aware lookup, so null means the forum is absent
        // or hidden from this user, and both give the same exception.
        if (forumPost.getForum() != null && forumPost.getForum().getId() != null) {
            ForumDto forum = forumManager.findById(user, forumPost.getForum().getId());
            if (forum != null) {
                // add full set of fields
                forumPost.setForum(forum);
                // Passing input from the anonymous user still returns false rather than throwing,
                // and callers treat that as "ignore".
                return !IdentifiableDto.equals(user, Config.getAnonymousUser());
            }
            else {
                throw new IllegalArgumentException("User " + user + " has no access to forum #" + forumPost.getForum().getId());
            }
        }
        else {
            throw new IllegalArgumentException("ForumPostDto's forum-id is null");
        }
    }

    /**
     * Get a forum post
     * @param forumPostId
     * @return requested forum post or null
     */
    public ForumPostDto findById(UserDto user, Integer forumPostId) {
        return forumPostDao.findById(user, forumPostId);
    }

    public List<ForumPostDto> findById(UserDto user, List forumPostIds) {
        return forumPostDao.findById(user, forumPostIds);
    }

    public List<ForumPostDto> findRecentlyPostedByForum(UserDto user, List forumIds, List forumTypeIds, int limit) {
        // The user is checked before the DAO query runs.
        validateUser(user);

        return forumPostDao.findRecentPosted(user, forumIds, forumTypeIds, limit);
    }

    /**
     * Get recently posted forum-posts by domain
     *
     * @param user
     * @param domain
     * @param qualifier
     * @return LIst of ForumPostDto
     */
    public List<ForumPostDto> findPosts(UserDto user, GroupDto domain, String qualifier) {
        // Stays empty when the user has no id, the domain is null, or no forum ids are found.
        List<ForumPostDto> result = Collections.EMPTY_LIST;
        if (user != null && user.getId() != null && domain != null) {
            List forumIds = null;
            // A domain of type 4 has its object id used directly as the only forum id; any other
            // type is resolved through the forum manager with the qualifier.
            if (domain.getTypeId() != null && domain.getTypeId().intValue() == 4) {
                forumIds = PersistenceUtils.createSingleItemList(domain.getObjectId());
            }
            else {
                forumIds = forumManager.findForums(user, domain, qualifier);
            }
            if (forumIds != null && !forumIds.isEmpty()) {
                // Capped at 100 posts, with no forum-type filter.
                result = forumPostDao.findRecentPosted(user, forumIds, null, 100);
            }
        }
        return result;
    }

    /**
     * Delete a forum post, or a whole thread if the post has no id
     *
     * @param user deleting the post
     * @param forumPost containing the post to be deleted
     * @param actionData
     */
    private void deleteByIdOrByThreadId(UserDto user, ForumPostDto forumPost, ActionData actionData) throws IllegalArgumentException, AccessRightsException, ChangeVetoedException {
        // For thread deletion this reloads the forum copied onto the placeholder post.
        if (!validate(user, forumPost)) {
            log.warn("Ignoring delete() by anonymous user");
            return;
        }

        checkPermissionOnForum(user, forumPost.getForum(), "message_delete");
        HttpServletRequest request = (actionData != null) ? actionData.getRequest() : null;
        String message = eventMulticaster.fire(Deleted, new BaseEvent<ForumPostDto, Void, Void>(true, forumPost, user, request));
        if (message != null) {
            log.warn("Delete of forum post [" + forumPost + "] denied: " + message);
            throw new ChangeVetoedException(message);
        }

        // With an id only that post is deleted. Without one the whole thread and its entity labels
        // (type 11, keyed by thread id) are removed.
        if (forumPost.getId() != null) {
            forumPostDao.delete(forumPost.getId());
        }
        else {
            forumPostDao.deleteByThreadId(forumPost.getThreadId());
            entityLabelManager.deleteEntityLabelsByEntity(user, new Integer(11), forumPost.getThreadId());
        }
        // Gives a thread placeholder an id equal to its thread id, so the index deletion and the
        // "after" event have an identifier; this changes the object the caller passed in.
        if (forumPost.getId() == null) {
            forumPost.setId(forumPost.getThreadId());
        }
        indexer.delete(forumPost);
        eventMulticaster.fire(Deleted, new BaseEvent<ForumPostDto, Void, Void>(false, forumPost, user, request));
    }

    /**
     * Get thread statistics for the threads of a list of posts.
     *
     * @return map of thread ID to the statistics of the thread
     */
    public Map<Integer, ForumThreadsStatsDto> getThreadStatistic(UserDto user, List<ForumPostDto> posts) {

    	// The set removes duplicates, so five posts spread over two threads query two thread ids;
    	// posts must be non-null.
    	Set<Integer> threadIds  	= new HashSet<Integer>();
    	for (ForumPostDto post : posts) {
    		threadIds.add(post.getThreadId());
    	}
		// Stats are read through the ForumPostDaoImpl singleton, not the injected forumPostDao.
		List<ForumThreadsStatsDto> stats 	= ForumPostDaoImpl.getInstance().findThreadsStatsBy(threadIds);

		return PersistenceUtils.createLookupMap(stats);
	}

	/**
	 * Injection points for the collaborators used above.
	 */
	public void setEntityLabelManager(EntityLabelManager entityLabelManager) {
        this.entityLabelManager = entityLabelManager;
    }

    public void setForumPostDao(ForumPostDao forumPostDao) {
        this.forumPostDao = forumPostDao;
    }

    public void setForumManager(ForumManager forumManager) {
        this.forumManager = forumManager;
    }
}
