/*
 * Stores, changes, deletes and queries forum posts through named SQL map statements. create,
 * update and both delete methods run inside a doInTransaction callback, so the post row, its
 * attachment blob and its activity-log entry are written together, and afterwards they evict
 * forum-post entries from the SessionCache. Attachments live in a separate blob column described
 * by FORUM_POST_ATTACHMENT_PARAMS and keyed by the post ID, so a post needs its ID before its
 * attachment can be saved. Most reads pass their rows through cacheForumPosts into the user's
 * EntityCache. preparePermissionCheck loads every referenced forum in one call, so the later
 * per-post work can read them from the cache.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumThreadsStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;
import com.oblavel.codebeamer.security.acl.Acl;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

public class ForumPostDaoImpl extends AbstractReferableDaoImpl<ForumPostDto> implements ForumPostDao {

	private static final Logger logger = Logger.getLogger(ForumPostDaoImpl.class);

	/**
	 * Sentinel thread ID for a post that starts a new thread; create replaces it with the post's
	 * own ID once the insert has produced that ID.
	 */
	private static final Integer UNSET_THREAD_ID = new Integer(-1);
	/**
	 * The SQL query parameters.
	 */
	private static final BlobQueryParams FORUM_POST_ATTACHMENT_PARAMS = new BlobQueryParams(
			"forum",
			"attached_document_name",
			null,
			"attached_document",
			"msg_id",
			null);

	/**
	 * The singleton instance.
	 */
	private static ForumPostDaoImpl instance = new ForumPostDaoImpl();

	/**
	 * A DAO for accessing binary streams of various DTOs.
	 */
	private BinaryContentDao binaryContentDao;

	/**
	 * Retrieves the singleton instance of this class.
	 *
	 * @return the singleton instance of this class.
	 */
	public static ForumPostDao getInstance() {
		return instance;
	}

	/**
	 * Initializes an instance of this class. Since {@link ForumPostDaoImpl} is a
	 * singleton you should use {@link ForumPostDaoImpl#getInstance()} rather
	 * than invoking this method.
	 */
	protected ForumPostDaoImpl() {
		// Registers ForumPostDto and the forumpost-cache region with the base class; the
		// constructor is protected so callers go through the static instance.
		super(Integer.valueOf(11), ForumPostDto.class, "ForumPost.forumpost-cache", null);
	}


	/**
	 * Sets the <code>binaryContentDao</code> to the specified value.
	 *
	 * @param binaryContentDao the new <code>binaryContentDao</code>
	 */
	public void setBinaryContentDao(BinaryContentDao binaryContentDao) {
		this.binaryContentDao = binaryContentDao;
	}

	/**
	 * A null post is ignored silently. Before writing, a missing submit time becomes now, a
	 * non-positive or null thread ID becomes the sentinel, and a blank description becomes null.
	 * For example, a post with threadId 0 that is inserted as ID 57 ends up with threadId 57,
	 * written by a second update in the same transaction.
	 */
	public void create(final ForumPostDto forumPost, final BinaryStreamDto attachment) {
		if (forumPost == null) {
			return;
		}

		if (forumPost.getSubmittedAt() == null) {
			forumPost.setSubmittedAt(new Date());
		}

		// Null, 0 and negative values such as -5 all map to the sentinel -1.
		if (forumPost.getThreadId() == null || forumPost.getThreadId().intValue() <= 0) {
			forumPost.setThreadId(UNSET_THREAD_ID);
		}

		// Treat empty string as null value.
		forumPost.setDescription(StringUtils.trimToNull(forumPost.getDescription()));

		doInTransaction(new TransactionCallback<ForumPostDto>() {

			public ForumPostDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				sqlMap.insert("createForumPost", forumPost);

				// A post without a thread starts a new one, so the threadId must be its own ID.
				if (UNSET_THREAD_ID.equals(forumPost.getThreadId())) {
					forumPost.setThreadId(forumPost.getId());
					sqlMap.update("updateForumPost", forumPost);
				}

				// The blob is keyed by the post ID, so this step must come after the insert that
				// assigns the ID.
				if (attachment != null) {
					attachment.setId(forumPost.getId());
					binaryContentDao.saveBlob(FORUM_POST_ATTACHMENT_PARAMS, attachment);
				}

				// Logged under the post's own submitter and submit time, not under the active
				// user.
				log(sqlMap, forumPost.getSubmitter(), forumPost.getSubmittedAt(), ActivityLogEntryDto.Type.Create, forumPost, null);
				return forumPost;
			}
		});
	}

	/**
	 * Posts that are null or have no ID are skipped. The attachment save and the Modify log entry
	 * happen only when the update changed at least one row, and the log uses the active user and
	 * the current time.
	 */
	public void update(final ForumPostDto forumPost, final BinaryStreamDto attachment) {
		if (forumPost == null || forumPost.getId() == null) {
			return;
		}

		doInTransaction(new TransactionCallback<ForumPostDto>() {
			public ForumPostDto doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				if (sqlMap.update("updateForumPost", forumPost) > 0) {
					if (attachment != null) {
						attachment.setId(forumPost.getId());
						binaryContentDao.saveBlob(FORUM_POST_ATTACHMENT_PARAMS, attachment);
					}

					log(sqlMap, Acl.getActiveUser(), new Date(), ActivityLogEntryDto.Type.Modify, forumPost, null);
				}
				return forumPost;
			}
		});

		// Runs after the transaction has finished, and whether or not any row was updated, so the
		// next read reloads this post.
		SessionCache session = SessionCache.getInstance();
		if (session != null) {
			session.remove(EntityCache.FORUM_POST_TYPE, forumPost.getId());
		}
	}

	/**
	 * Removes the thread's posts, their activity entries and the type 4 associations for the
	 * thread ID, all in one transaction.
	 */
	public void deleteByThreadId(final Integer forumThreadId) {
		if (forumThreadId == null) {
			return;
		}
		doInTransaction(new TransactionCallback<Void>() {
			public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				sqlMap.delete("deleteForumPostThread", forumThreadId);
				sqlMap.delete("deleteForumPostThreadActivities", forumThreadId);
				Map<String, Object> parameters = new HashMap<String, Object>(4);
				parameters.put("type", 4);
				parameters.put("itemIds", PersistenceUtils.createSingleItemList(forumThreadId));
				sqlMap.delete("deleteForumPostAssociations", parameters);
				return null;
			}
		});

		SessionCache session = SessionCache.getInstance();
		if (session != null) {
			// The IDs of the removed posts are never collected here, so every cached forum post is
			// dropped instead of single entries.
			session.removeAll(EntityCache.FORUM_POST_TYPE);
		}
	}

	public void delete(final Integer forumPostId) {
		if (forumPostId == null) {
			return;
		}

		doInTransaction(new TransactionCallback<Void>() {

			public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
				sqlMap.delete("deleteForumPost", forumPostId);
				sqlMap.delete("deleteForumPostActivities", forumPostId);

				return null;
			}
		});

		SessionCache session = SessionCache.getInstance();
		if (session != null) {
			session.remove(EntityCache.FORUM_POST_TYPE, forumPostId);
		}
	}

	/**
	 * Looks posts up with a provider-built IN clause on POST.msg_id, sorted by msg_id, follows_up
	 * and then submit time.
	 */
	@Override
	protected List<ForumPostDto> findListByIds(UserDto user, Collection<Integer> forumPostIds) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("msgIdInClause", DatabaseProviderFactory.getProvider().getInClause("POST.msg_id", forumPostIds));
		params.put("orderBy", "msg_id,follows_up,submitted_at ASC");

		return findList("findForumPost", params);
	}

	/**
	 * Returns null when the post is not found or has no blob. The file name always comes from the
	 * post, and the post's stored length fills in only when the blob reports none.
	 */
	public BinaryStreamDto getAttachment(UserDto user, Integer forumPostId) {
		BinaryStreamDto attachment = null;
		ForumPostDto post = findById(user, forumPostId);
		if (post != null && (attachment = binaryContentDao.loadBlob(FORUM_POST_ATTACHMENT_PARAMS, forumPostId, null)) != null) {
			attachment.setFileName(post.getAttachmentFileName());
			if (attachment.getLength() == null && post.getAttachmentLength() != null) {
				attachment.setLength(new Long(post.getAttachmentLength().longValue()));
			}
		}
		return attachment;
	}

	public void copyAttachmentById(Integer forumPostId, File outputFile) throws IOException {
		// Loads the attachment with a null user.
		BinaryStreamDtoHelper.saveToFile(getAttachment(null, forumPostId), outputFile);
	}

	/**
	 * The userId parameter is added only when a user is given; the rows are cached for that user.
	 */
	public List<ForumPostDto> findAllByThread(UserDto user, Integer threadId) {
		Map<String, Object> params = new HashMap<String, Object>(4);

		if (user != null) {
			params.put("userId", user.getId());
		}

		params.put("threadIds", PersistenceUtils.createSingleItemList(threadId));
		params.put("orderBy", "msg_id,follows_up,submitted_at ASC");

		List<ForumPostDto> result = findList("findForumPost", params);
		result = cacheForumPosts(user, result);
		return result;
	}

	public List<ForumPostDto> findAllByForum(UserDto user, Integer forumId) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("forumId", forumId);

		List<ForumPostDto> result = findList("findForumPost", params);
		result = cacheForumPosts(user, result);
		return result;
	}

	/**
	 * Short-circuits to an empty list for an empty forumIds collection, so forumIds must not be
	 * null. The forum type filter is applied only when non-empty. Results are sorted newest first,
	 * and 0 and limit are passed as the paging arguments.
	 */
	public List<ForumPostDto> findRecentPosted(UserDto user, Collection<?> forumIds, Collection<?> forumTypeIds, int limit) {
		if (forumIds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("forumIds", PersistenceUtils.grabIds(forumIds));
		if (forumTypeIds != null && !forumTypeIds.isEmpty()) {
			params.put("forumTypeIds", forumTypeIds);
		}
		params.put("orderBy", "submitted_at DESC");

		List<ForumPostDto> result = super.findList("findForumPost", params, 0, limit);
		result = cacheForumPosts(user, result);
		return result;
	}

	/**
	 * Reads at most 500 rows per call and resolves their forums and submitters through the
	 * EntityCache with a null user.
	 */
	public List<ForumPostDto> findNotIndexed(boolean onlyNotIndexed) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);

		return resolveReferences(findList("findNotIndexedForumPosts", params, 0, 500));
	}

	/**
	 * IDs are normalized by grabIds; an empty result is a no-op. The flag picks the statement, and
	 * the IN clause on msg_id is its parameter.
	 */
	public void setIndexed(List<?> ids, boolean indexed) {
		ids = PersistenceUtils.grabIds(ids);
		if (ids == null || ids.isEmpty()) {
			return;
		}
		update(indexed ? "updateForumPostAsIndexed" : "updateForumPostNotIndexed", dataAccessSupport.getDatabaseProvider().getInClause("msg_id", ids));
	}

	@Override
	public void setAllUnIndexed() {
		// Passes a null parameter map, so no ID restriction is sent to the statement.
		super.update("updateForumPostNotIndexed", (Map) null);
	}

	/**
	 * Returns the first matching post, or null when none matches; the rows are cached with a null
	 * user.
	 */
	@Override
	public ForumPostDto findByForumIdAndSubject(Integer forumId, String subject) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("forumId", forumId);
		params.put("subject", subject);
		List<ForumPostDto> result = cacheForumPosts(null, findList("findForumPost", params));
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * Empty or null thread IDs return an empty list without querying.
	 */
	public List<ForumThreadsStatsDto> findThreadsStatsBy(Collection<?> threadIds) {
		threadIds = PersistenceUtils.grabIds(threadIds);
		if (threadIds == null || threadIds.isEmpty()) {
			return Collections.emptyList();
		}
		return super.findListByIds("findForumThreadsStats", threadIds);
	}

	/**
	 * userId is set whenever a user is given, but submitterId only when onlySubmittedByUser is
	 * also true. onlyThreads switches to the findForumThread statement, while orderBy is passed
	 * through unchanged.
	 */
	public List<ForumPostDto> findBy(UserDto user, Integer forumId, Collection<?> threadIds, boolean onlySubmittedByUser, boolean onlyWatchedThreads, boolean onlyThreads, String orderBy, int page, int pageSize) {
		Map<String, Object> params = new HashMap<String, Object>(8);

		if (forumId != null) {
			params.put("forumId", forumId);
		}

		threadIds = PersistenceUtils.grabIds(threadIds);

		if (threadIds != null && !threadIds.isEmpty()) {
			params.put("threadIds", threadIds);
		}

		if (user != null) {
			params.put("userId", user.getId());
			if (onlySubmittedByUser) {
				params.put("submitterId", user.getId());
			}
		}

		params.put("onlyWatchedThreads", onlyWatchedThreads);
		params.put("orderBy", orderBy);

		List<ForumPostDto> result = findList(onlyThreads ? "findForumThread" : "findForumPost", params, page, pageSize);
		result = cacheForumPosts(user, result);
		return result;
	}

	@Override
	public Integer findCountByProjectId(Integer projectId) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("projectId", projectId);
		return (Integer) super.findObject("findForumPostCount", params);
	}

	/**
	 * Uses the same filters as findBy, except that onlyThreads is sent as a parameter of
	 * findForumPostCount instead of choosing another statement. The count is logged at info level.
	 */
	public int findCountBy(UserDto user, Integer forumId, Collection<?> threadIds, boolean onlySubmittedByUser, boolean onlyWatchedThreads, boolean onlyThreads) {
		Map<String, Object> params = new HashMap<String, Object>(8);

		if (forumId != null) {
			params.put("forumId", forumId);
		}

		threadIds = PersistenceUtils.grabIds(threadIds);

		if (threadIds != null && !threadIds.isEmpty()) {
			params.put("threadIds", threadIds);
		}

		if (user != null && onlySubmittedByUser) {
			params.put("submitterId", user.getId());
		}

		if (user != null) {
			params.put("userId", user.getId());
		}

		params.put("onlyThreads", onlyThreads);
		params.put("onlyWatchedThreads", onlyWatchedThreads);
		Number result = (Number) super.findObject("findForumPostCount", params);
		logger.info("Count: " + result);
		return result.intValue();
	}

	/**
	 * user must be non-null. Watching inserts thread, user and forum; unwatching deletes by thread
	 * and user only.
	 */
	public void setThreadWatching(UserDto user, Integer forumId, Integer threadId, boolean isWatch) {
		Map<String, Object> params = new HashMap<String, Object>(4);
		params.put("threadId", threadId);
		params.put("userId", user.getId());

		if (isWatch) {
			params.put("forumId", forumId);
			create("watchThread", params);
		} else {
			delete("dontWatchThread", params);
		}
	}

	/**
	 * The list returned by the cache put replaces the input list; null or empty lists come back
	 * unchanged.
	 */
	protected List<ForumPostDto> cacheForumPosts(UserDto user, List<ForumPostDto> posts) {
		if (posts != null && !posts.isEmpty()) {
			posts = EntityCache.getInstance(user).put(EntityCache.FORUM_POST_TYPE, posts);
		}
		return posts;
	}

	/**
	 * Bulk-loads the forums first, then replaces each post's forum and submitter with cached
	 * instances.
	 */
	protected List<ForumPostDto> resolveReferences(List<ForumPostDto> posts) {
		if (posts != null && !posts.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(null);
			preparePermissionCheck(cache, posts);
			for (ForumPostDto post : posts) {
				createCacheEntry(cache, post);
			}
		}
		return posts;
	}

	/**
	 * Does nothing for zero or one post, since bulk loading pays off only with several. Example:
	 * three posts in forums 7, 7 and 9 load the forum set {7, 9} once.
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ForumPostDto> posts) {
		if (cache == null || posts == null || posts.size() <= 1) {
			return;
		}

		Set<Integer> forumIds = new HashSet<Integer>();

		for (ForumPostDto post : posts) {
			if (post != null && post.getForum() != null && post.getForum().getId() != null) {
				forumIds.add(post.getForum().getId());
			}
		}

		cache.load(EntityCache.FORUM_TYPE, forumIds);
	}

	/**
	 * Hides the post (returns null) unless the user holds message_view_not_own, or the post is the
	 * user's own and the user holds message_view. Writable follows the same pattern with
	 * message_edit_not_own and message_edit. Without a cache user, a post ID or a forum, the post
	 * is returned unchecked.
	 */
	@Override
	public ForumPostDto checkPermissions(EntityCache cache, ForumPostDto post) {
		if (cache != null && cache.getUser() != null && post != null && post.getId() != null && post.getForum() != null) {
			Set<String> permissions = cache.getUserPermissions(EntityCache.FORUM_TYPE, post.getForum().getId());
			boolean userPost = IdentifiableDto.equals(post.getSubmitter(), cache.getUser());

			if (!permissions.contains("message_view_not_own") && !(userPost && permissions.contains("message_view"))) {
				return null;
			}

			post.setWritable(permissions.contains("message_edit_not_own") || (userPost && permissions.contains("message_edit")));
		}
		return post;
	}

	@Override
	public ForumPostDto createCacheEntry(EntityCache cache, ForumPostDto post) {
		if (post != null && cache != null) {
			// The forum is replaced only when the cache finds it, but the submitter is always
			// replaced by the cache lookup result.
			ForumDto forum = cache.getForum(post.getForum());
			if (forum != null) {
				post.setForum(forum);
			}
			post.setSubmitter(cache.getUser(post.getSubmitter()));
		}
		return post;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
