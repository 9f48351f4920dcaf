/*
 * Persists forum posts through iBATIS statements and passes query results through a per-user
 * entity cache. One instance is created eagerly and handed out by getInstance. Create, thread
 * deletion and watch toggling each run several steps inside an explicit sqlMap transaction that is
 * ended in a finally block; a SQLException there is logged and rethrown as PersistenceException.
 * Single-row delete and update evict the post from the session cache only when a row changed. Most
 * finders fill a parameter map for the shared findForumPost statement and pass the list to
 * cacheForumPosts. The overridden hooks at the end batch-load forums, filter posts by forum
 * permissions and swap in cached forum and submitter objects.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumThreadsStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.dto.base.IdentifiableDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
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

public class ForumPostDaoImpl extends AbstractReferableDaoImpl<ForumPostDto> implements ForumPostDao {

	/** Logger instance. */
	private static final Logger logger = Logger.getLogger(ForumPostDaoImpl.class);

	/** Singleton instance. */
	private static ForumPostDaoImpl instance = new ForumPostDaoImpl();

	/** Unset thread id. */
	private static final Integer UNSET_THREAD_ID = new Integer(-1);

	/**
	 * Returns the instance of DAO. 
	 * @return instance object. 
	 */
	public static ForumPostDao getInstance() {
		return instance;
	}

	/**
	 * Protected constructor.
	 */
	protected ForumPostDaoImpl() {
		super(ForumPostDto.class, "ForumPost.forumpost-cache", null);
	}

	/**
	 * {@inheritDoc}.
	 */
	public void create(ForumPostDto forumPost) {
		// Set before the transaction starts, so the insert never sees a null submission time.
		if (forumPost.getSubmittedAt() == null) {
			forumPost.setSubmittedAt(new Date());
		}

		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();

			// A null, zero or negative thread id means the post starts a new thread; for example,
			// threadId 0 becomes -1 here.
			if (forumPost.getThreadId() == null || forumPost.getThreadId().intValue() <= 0) {
				forumPost.setThreadId(UNSET_THREAD_ID);
			}

			// trim whitespaces
			forumPost.setDescription(StringUtils.trimToNull(forumPost.getDescription()));

			String sqlId = "createForumPost";
			logger.info(sqlId);
			// The step below reads forumPost.getId() after this insert, so it depends on the
			// insert having set the new id on the DTO.
			sqlMap.insert(sqlId, forumPost);

			// A first post becomes its own thread: a post inserted with id 57 gets threadId 57.
			// The second write shares the transaction, so both writes commit or neither does.
			if (UNSET_THREAD_ID.equals(forumPost.getThreadId())) {
				forumPost.setThreadId(forumPost.getId());
				// we also have to update the threadId
				sqlId = "updateForumPost";
				logger.info(sqlId);
				sqlMap.update(sqlId, forumPost);
			}
			sqlMap.commitTransaction();
		}
		catch (SQLException ex) {
			logger.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
		finally {
			try {
				// Runs on success and on failure; when commit was not reached, iBATIS ends the
				// transaction without committing. Errors here are only logged, so they do not
				// replace an exception already being thrown.
				sqlMap.endTransaction();
			}
			catch (SQLException ex) {
				logger.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public void deleteByThreadId(Integer forumThreadId) {
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			String sqlId = "deleteForumPostThread";

			logger.info(sqlId + " id: " + forumThreadId);
			// Deletes the thread's posts first, then the association rows keyed by the same thread
			// id, inside one transaction.
			sqlMap.delete(sqlId, forumThreadId);

			Map<String, Object> parameters = new HashMap<String, Object>(4);
			// Type 4 and a one-element itemIds list select which association rows are deleted.
			parameters.put("type", new Integer(4));
			parameters.put("itemIds", PersistenceUtils.createSingleItemList(forumThreadId));
			sqlId = "deleteForumPostAssociations";

			logger.info(sqlId + " parameters: " + parameters);
			sqlMap.delete(sqlId, parameters);
			sqlMap.commitTransaction();

			// Eviction runs only after a successful commit. The ids of the deleted posts are not
			// known here, so the whole forum-post type is dropped from the session cache, and a
			// null SessionCache is skipped.
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.removeAll(EntityCache.FORUM_POST_TYPE);
			}
		}
		catch (SQLException ex) {
			logger.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
		finally {
			try {
				sqlMap.endTransaction();
			}
			catch (SQLException ex) {
				logger.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public void delete(Integer forumPostId) {
		// The base delete returns the affected row count, so nothing is evicted when no row
		// matched the id.
		if (delete("deleteForumPost", forumPostId) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.FORUM_POST_TYPE, forumPostId);
			}
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public void update(ForumPostDto forumPost) {
		// Evicts the post by its id only when the update changed a row.
		if (update("updateForumPost", forumPost) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.FORUM_POST_TYPE, forumPost.getId());
			}
		}
	}

	@Override
	protected List<ForumPostDto> findListByIds(UserDto user, Collection<Integer> forumPostIds) {

		Map<String, Object> params = new HashMap<String, Object>(4);
		// Builds a dialect-specific IN clause over POST.msg_id. The user argument is not used in
		// the query, and the results skip cacheForumPosts.
		params.put("msgIdInClause", DatabaseProviderFactory.getProvider().getInClause("POST.msg_id", forumPostIds));
		params.put("orderBy", "msg_id,follows_up,submitted_at ASC");

		return findList("findForumPost", params);
	}

	/**
	 * {@inheritDoc}.
	 */
	public List<ForumPostDto> findAllByThread(UserDto user, Integer threadId) {
		Map<String, Object> params = new HashMap<String, Object>(4);

		// Without a user, the statement runs with no userId parameter.
		if (user != null) {
			params.put("userId", user.getId());
		}
		params.put("threadIds", PersistenceUtils.createSingleItemList(threadId));
		params.put("orderBy", "msg_id,follows_up,submitted_at ASC");

		List<ForumPostDto> result = findList("findForumPost", params);
		// cacheForumPosts can return a different list from the one it receives, so its return
		// value replaces result.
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
	 * {@inheritDoc}.
	 */
	public List<ForumPostDto> findRecentPosted(UserDto user, Collection<?> forumIds,
			Collection<?> forumTypeIds, int limit) {

		Map<String, Object> params = new HashMap<String, Object>(4);
		// grabIds reduces the forum collection to plain ids. forumTypeIds is added only when it is
		// non-empty, so an empty collection is treated like null.
		params.put("forumIds", PersistenceUtils.grabIds(forumIds));

		if (forumTypeIds != null && !forumTypeIds.isEmpty()) {
			params.put("forumTypeIds", forumTypeIds);
		}
		params.put("orderBy", "submitted_at DESC");

		// Starts at 0 and is capped at limit; ordered by submitted_at DESC, so the newest posts
		// come first.
		List<ForumPostDto> result = super.findList("findForumPost", params, 0, limit);
		result = cacheForumPosts(user, result);

		return result;
	}

	/**
	 * {@inheritDoc}.
	 */
	public List<ForumPostDto> findNotIndexed(boolean onlyNotIndexed) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("onlyNotIndexed", onlyNotIndexed);

		// Fetches at most 500 posts per call. The results bypass the per-user cache and go through
		// resolveReferences, which uses the user-independent cache.
		return resolveReferences(findList("findNotIndexedForumPosts", params, 0, 500));
	}

	/**
	 * {@inheritDoc}.
	 */
	public void setIndexed(final List<?> ids, boolean indexed) {
		List<?> idsToProcess = PersistenceUtils.grabIds(ids);

		// Null or empty id input returns before any database work.
		if (idsToProcess == null || idsToProcess.isEmpty()) {
			return;
		}
		// Runs one of two statements over every id as a batch; the indexed flag picks which
		// statement.
		super.batch(2, (indexed ? "updateForumPostAsIndexed" : "updateForumPostNotIndexed"), idsToProcess);
	}

	/**
	 * {@inheritDoc}.
	 */
	public void setAllUnIndexed() {
		// Uses the same statement as setIndexed(false) but with a null parameter map, so no id
		// list is passed.
		super.update("updateForumPostNotIndexed", (Map) null);
	}

	/**
	 * {@inheritDoc}.
	 */
	public ForumPostDto findByForumIdAndSubject(Integer forumId, String subject) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("forumId", forumId);
		params.put("subject", subject);

		List<ForumPostDto> result = cacheForumPosts(null, findList("findForumPost", params));
		// Caches with a null user. If several posts share the subject, the first in query order is
		// returned; if none match, null is returned.
		return result.isEmpty() ? null : result.get(0);
	}

	/**
	 * {@inheritDoc}.
	 */
	public List<ForumThreadsStatsDto> findThreadsStatsBy(Collection<?> threadIds) {
		List<?> threadIdsToProcess = PersistenceUtils.grabIds(threadIds);
		if (threadIdsToProcess == null || threadIdsToProcess.isEmpty()) {
			// No query runs when no thread ids remain after grabIds.
			return Collections.<ForumThreadsStatsDto> emptyList();
		}
		return super.findListByIds("findForumThreadsStats", threadIdsToProcess);
	}

	/**
	 * {@inheritDoc}.
	 */
	public List<ForumPostDto> findBy(UserDto user, Integer forumId, Collection<?> threadIds,
			boolean onlySubmittedByUser, boolean onlyWatchedThreads, boolean onlyThreads,
			String orderBy, int page, int pageSize) {

		Map<String, Object> params = new HashMap<String, Object>(8);
		if (forumId != null) {
			params.put("forumId", forumId);
		}
		// The grabIds result replaces the argument; an empty result adds no threadIds filter.
		threadIds = PersistenceUtils.grabIds(threadIds);
		if (threadIds != null && !threadIds.isEmpty()) {
			params.put("threadIds", threadIds);
		}
		if (user != null) {
			params.put("userId", user.getId());
			// submitterId is set only when a user is present, so onlySubmittedByUser has no effect
			// for a null user.
			if (onlySubmittedByUser) {
				params.put("submitterId", user.getId());
			}
		}

		params.put("onlyWatchedThreads", onlyWatchedThreads);
		// orderBy goes to the statement as given, including null.
		params.put("orderBy", orderBy);

		// onlyThreads switches to a different statement; page and pageSize pass straight to the
		// base findList.
		List<ForumPostDto> result = findList(onlyThreads ? "findForumThread" : "findForumPost",
				params, page, pageSize);
		result = cacheForumPosts(user, result);
		return result;
	}

	/**
	 * {@inheritDoc}.
	 */
	public Integer findCountByProjectId(Integer projectId) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("projectId", projectId);

		return (Integer) super.findObject("findForumPostCount", params);
	}

	/**
	 * {@inheritDoc}.
	 */
	public int findCountBy(UserDto user, Integer forumId, Collection<?> threadIds,
			boolean onlySubmittedByUser, boolean onlyWatchedThreads, boolean onlyThreads) {

		Map<String, Object> params = new HashMap<String, Object>(8);
		if (forumId != null) {
			params.put("forumId", forumId);
		}
		threadIds = PersistenceUtils.grabIds(threadIds);

		if (threadIds != null && !threadIds.isEmpty()) {
			params.put("threadIds", threadIds);
		}
		if ((user != null) && onlySubmittedByUser) {
			params.put("submitterId", user.getId());
		}

		if (user != null) {
			params.put("userId", user.getId());
		}
		// Unlike findBy, onlyThreads goes in as a parameter of the same count statement instead of
		// switching statements.
		params.put("onlyThreads", onlyThreads);
		params.put("onlyWatchedThreads", onlyWatchedThreads);

		Number result = (Number) super.findObject("findForumPostCount", params);
		logger.info("Count: " + result);
		return result.intValue();
	}

	/**
	 * {@inheritDoc}.
	 */
	public void setThreadWatching(UserDto user, Integer forumId, Integer threadId,
			boolean isWatch) {

		Map<String, Object> params = new HashMap<String, Object>(4);

		// forumId is needed only for the insert; unwatching matches the row by threadId and
		// userId. The user must be non-null, because user.getId() is called unconditionally.
		if (isWatch) {
			params.put("forumId", forumId);
		}
		params.put("threadId", threadId);
		params.put("userId", user.getId());

		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			String sqlId = isWatch ? "watchThread" : "dontWatchThread";

			logger.info(sqlId + " parameters: " + params);

			if (isWatch) {
				sqlMap.insert(sqlId, params);
			}
			else {
				sqlMap.delete(sqlId, params);
			}
			sqlMap.commitTransaction();
		}
		catch (SQLException ex) {
			logger.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		}
		finally {
			try {
				sqlMap.endTransaction();
			}
			catch (SQLException ex) {
				logger.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * {@inheritDoc}.
	 */
	public void copyAttachmentById(Integer forumPostId, File outputFile) throws IOException {
		// Loads the post's blob through the binary content DAO and writes it to outputFile; the
		// method declares IOException for the file write.
		BinaryStreamDto binaryStream = BinaryContentDaoImpl.getInstance().loadForumPostBlob(
				forumPostId);
		BinaryStreamDtoHelper.saveToFile(binaryStream, outputFile);
	}

	/**
	 * Cache forum posts
	 * @param user An user who are interested in the forum post.
	 * @param posts Link to the forum post list.
	 */
	protected List<ForumPostDto> cacheForumPosts(UserDto user, List<ForumPostDto> posts) {
		// A null or empty list bypasses the cache and is returned as given. Otherwise the list
		// returned by EntityCache.put replaces the input.
		if ((posts != null) && !posts.isEmpty()) {
			posts = EntityCache.getInstance(user).put(EntityCache.FORUM_POST_TYPE, posts);
		}

		return posts;
	}

	/**
	 * Uses the cache obtained with a null user and batch-loads the forums first, then replaces
	 * references on each post in place. checkPermissions is not called here, so no post is
	 * filtered out.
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

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ForumPostDto> posts) {
		//just an optimization, load all the referenced forums at once
		if (cache != null && posts != null && posts.size() > 1) {
			// Runs only for more than one post. The set gathers distinct forum ids, so posts in
			// forums 3, 3 and 8 load {3, 8} in one call.
			Set<Integer> forumIds = new HashSet<Integer>();
			for (ForumPostDto post : posts) {
				if (post != null && post.getForum() != null && post.getForum().getId() != null) {
					forumIds.add(post.getForum().getId());
				}
			}

			cache.load(EntityCache.FORUM_TYPE, forumIds);
		}
	}

	@Override
	public ForumPostDto checkPermissions(EntityCache cache, ForumPostDto post) {
		// Returns null, which hides the post, when the cache, its user, the post, its id or its
		// forum is missing.
		if (cache != null && cache.getUser() != null && post != null && post.getId() != null && post.getForum() != null) {
			Set<String> permissions = cache.getUserPermissions(EntityCache.FORUM_TYPE, post.getForum().getId());
			boolean userPost = IdentifiableDto.equals(post.getSubmitter(), cache.getUser());
			// A post is visible if the user may view others' posts, or owns it and holds
			// message_view. For example, an owner with only message_view passes, while a non-owner
			// with only message_view gets null.
			if (!permissions.contains("message_view_not_own") && !(userPost && permissions.contains("message_view"))) {
				return null;
			}

			// Edit rights follow the same shape: message_edit_not_own for any post, or
			// message_edit for the user's own post.
			post.setWritable(permissions.contains("message_edit_not_own") || (userPost && permissions.contains("message_edit")));
			return post;
		}
		return null;
	}

	@Override
	public ForumPostDto createCacheEntry(EntityCache cache, ForumPostDto post) {
		if (post != null && cache != null) {
			// Keeps the post's original forum when the cache returns none, but the submitter is
			// always overwritten with whatever cache.getUser returns.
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
