package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.BinaryContentDao;
import com.oblavel.codebeamer.persistence.dao.ForumPostDao;
import com.oblavel.codebeamer.persistence.dto.BinaryStreamDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumPostDto;
import com.oblavel.codebeamer.persistence.dto.ForumThreadsStatsDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.BinaryStreamDtoHelper;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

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

/**
 * MyBatis implementation of the {@link ForumPostDao}: the posts of the forums. A thread is the post whose thread id is
 * its own id; the replies carry the id of the thread. The attachment of a post is kept with the post.
 */
public class ForumPostDaoImpl extends AbstractReferableDaoImpl<ForumPostDto> implements ForumPostDao {
	private static final Logger logger = Logger.getLogger(ForumPostDaoImpl.class);

	/** The entity type of forum posts in the entity cache. */
	public static final Integer FORUM_POST_TYPE = Integer.valueOf(11);

	/** The attachment of a post: table, file name, length, content, id column. */
	private static final BlobQueryParams ATTACHMENT = new BlobQueryParams("forum_post", "attachment_name", "attachment_length", "attachment_content", "id", null);

	private static final ForumPostDaoImpl instance = new ForumPostDaoImpl();

	private BinaryContentDao binaryContentDao;

	public static ForumPostDao getInstance() {
		return instance;
	}

	protected ForumPostDaoImpl() {
		super(FORUM_POST_TYPE, ForumPostDto.class);
	}

	public BinaryContentDao getBinaryContentDao() {
		// Falls back to the shared instance when none has been set.
		return binaryContentDao != null ? binaryContentDao : BinaryContentDaoImpl.getInstance();
	}

	public void setBinaryContentDao(BinaryContentDao binaryContentDao) {
		this.binaryContentDao = binaryContentDao;
	}

	/**
	 * Takes alternating key and value arguments. Keys must be Strings, and a trailing key without
	 * a value is ignored.
	 */
	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> params = new HashMap<String, Object>(Math.max(4, keyValues.length));
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	/**
	 * A post without a thread starts a thread (its own id becomes the thread id).
	 */
	@Override
	public void create(final ForumPostDto forumPost) {
		if (forumPost == null) {
			return;
		}
		if (forumPost.getSubmittedAt() == null) {
			forumPost.setSubmittedAt(new Date());
		}
		// A blank or whitespace-only description is stored as null.
		forumPost.setDescription(StringUtils.trimToNull(forumPost.getDescription()));
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus status) throws Exception {
				create("createForumPost", forumPost);
				// The post id exists only after the insert. So a new thread is first inserted,
				// then given its own id as thread id and updated in the same transaction. A thread
				// id of 0 or less counts as none.
				if (forumPost.getThreadId() == null || forumPost.getThreadId().intValue() <= 0) {
					forumPost.setThreadId(forumPost.getId());
					update("updateForumPost", forumPost);
				}
				return null;
			}
		});
	}

	@Override
	public void update(ForumPostDto forumPost) {
		if (forumPost == null || forumPost.getId() == null) {
			return;
		}
		// The cache entry is dropped whether or not a row was updated.
		update("updateForumPost", forumPost);
		SessionCache session = SessionCache.getInstance();
		if (session != null) {
			session.remove(FORUM_POST_TYPE, forumPost.getId());
		}
	}

	/**
	 * Deletes the thread with all its replies.
	 */
	@Override
	public void deleteByThreadId(Integer forumThreadId) {
		if (forumThreadId != null) {
			delete("deleteForumThread", forumThreadId);
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				// The replies deleted with the thread are not known by id, so every cached post is
				// cleared.
				session.removeAll(FORUM_POST_TYPE);
			}
		}
	}

	@Override
	public void delete(Integer forumPostId) {
		if (forumPostId != null) {
			delete("deleteForumPost", forumPostId);
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(FORUM_POST_TYPE, forumPostId);
			}
		}
	}

	@Override
	protected List<ForumPostDto> findListByIds(UserDto user, Collection<Integer> forumPostIds) {
		return findListByIds("findForumPostsByIds", forumPostIds);
	}

	@Override
	public List<ForumPostDto> findAll() {
		return findAll(null);
	}

	@Override
	public List<ForumPostDto> findAll(UserDto user) {
		return cacheForumPosts(user, this.<ForumPostDto>findList("findForumPosts", params()));
	}

	@Override
	public List<ForumPostDto> findAllByThread(UserDto user, Integer threadId) {
		Map<String, Object> params = params("threadIds", PersistenceUtils.createSingleItemList(threadId));
		return cacheForumPosts(user, this.<ForumPostDto>findList("findForumPosts", params));
	}

	@Override
	public List<ForumPostDto> findAllByForum(UserDto user, Integer forumId) {
		return cacheForumPosts(user, this.<ForumPostDto>findList("findForumPosts", params("forumId", forumId)));
	}

	@Override
	public List<ForumPostDto> findRecentPosted(UserDto user, Collection<?> forumIds, Collection<?> forumTypeIds, int limit) {
		List<Integer> ids = PersistenceUtils.grabIds(forumIds);
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		List<Integer> typeIds = PersistenceUtils.grabIds(forumTypeIds);
		// At most limit posts, newest first. An empty type list means no type filter.
		Map<String, Object> params = params("forumIds", ids, "forumTypeIds", typeIds != null && !typeIds.isEmpty() ? typeIds : null, "newestFirst", Boolean.TRUE);
		return cacheForumPosts(user, this.<ForumPostDto>findList("findForumPosts", params, 0, limit));
	}

	@Override
	public List<ForumPostDto> findNotIndexed(boolean onlyNotIndexed) {
		// At most 500 posts per call. References are resolved through the cache of no user, so no
		// permission filtering applies.
		return resolveReferences(this.<ForumPostDto>findList("findForumPosts", params("onlyNotIndexed", Boolean.valueOf(onlyNotIndexed)), 0, 500));
	}

	@Override
	public void setIndexed(List<?> ids, boolean indexed) {
		List<Integer> postIds = PersistenceUtils.grabIds(ids);
		if (postIds != null && !postIds.isEmpty()) {
			update("updateForumPostsIndexed", params("ids", postIds, "indexed", Boolean.valueOf(indexed)));
		}
	}

	@Override
	public void setAllUnIndexed() {
		// Without ids, this covers every post.
		update("updateForumPostsIndexed", params("indexed", Boolean.FALSE));
	}

	@Override
	public ForumPostDto findByForumIdAndSubject(Integer forumId, String subject) {
		List<ForumPostDto> found = cacheForumPosts(null, this.<ForumPostDto>findList("findForumPosts", params("forumId", forumId, "subject", subject)));
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<ForumThreadsStatsDto> findThreadsStatsBy(Collection<?> threadIds) {
		return findListByIds("findForumThreadsStats", threadIds);
	}

	/**
	 * orderBy: the order of the posts (SQL over the columns of forum_post, alias POST), e.g. "POST.submitted_at DESC".
	 */
	@Override
	public List<ForumPostDto> findBy(UserDto user, Integer forumId, Collection<?> threadIds, boolean onlySubmittedByUser, boolean onlyWatchedThreads,
			boolean onlyThreads, String orderBy, int page, int pageSize) {
		Map<String, Object> params = getQueryParams(user, forumId, threadIds, onlySubmittedByUser, onlyWatchedThreads, onlyThreads);
		// A blank order is passed as null.
		params.put("orderBy", StringUtils.trimToNull(orderBy));
		return cacheForumPosts(user, this.<ForumPostDto>findList("findForumPosts", params, page, pageSize));
	}

	@Override
	public int findCountBy(UserDto user, Integer forumId, Collection<?> threadIds, boolean onlySubmittedByUser, boolean onlyWatchedThreads, boolean onlyThreads) {
		Number count = findObject("findForumPostCount", getQueryParams(user, forumId, threadIds, onlySubmittedByUser, onlyWatchedThreads, onlyThreads));
		return count != null ? count.intValue() : 0;
	}

	protected Map<String, Object> getQueryParams(UserDto user, Integer forumId, Collection<?> threadIds, boolean onlySubmittedByUser, boolean onlyWatchedThreads,
			boolean onlyThreads) {
		List<Integer> ids = PersistenceUtils.grabIds(threadIds);
		Integer userId = user != null ? user.getId() : null;
		// The submitter and watcher filters are set only when their flag is on. Without a user,
		// they carry a null id.
		return params("forumId", forumId, "threadIds", ids != null && !ids.isEmpty() ? ids : null, "submitterId", onlySubmittedByUser ? userId : null,
				"watcherId", onlyWatchedThreads ? userId : null, "onlyThreads", Boolean.valueOf(onlyThreads));
	}

	@Override
	public Integer findCountByProjectId(Integer projectId) {
		Number count = findObject("findForumPostCount", params("projectId", projectId));
		return Integer.valueOf(count != null ? count.intValue() : 0);
	}

	@Override
	public void setThreadWatching(UserDto user, Integer forumId, Integer threadId, boolean isWatch) {
		// user must not be null. The old watch is always deleted first, so watching twice never
		// leaves two rows, and false just removes it.
		Map<String, Object> params = params("forumId", forumId, "threadId", threadId, "userId", user.getId());
		delete("deleteForumThreadWatch", params);
		if (isWatch) {
			create("createForumThreadWatch", params);
		}
	}

	@Override
	public void copyAttachmentById(Integer forumPostId, File outputFile) throws IOException {
		// With no post id or no stored content, nothing is written to outputFile.
		BinaryStreamDto attachment = forumPostId != null ? getBinaryContentDao().loadBlob(ATTACHMENT, forumPostId, null) : null;
		if (attachment != null && attachment.getInputStream() != null) {
			BinaryStreamDtoHelper.saveToFile(attachment, outputFile);
		}
	}

	protected List<ForumPostDto> cacheForumPosts(UserDto user, List<ForumPostDto> posts) {
		return posts != null && !posts.isEmpty() ? EntityCache.getInstance(user).put(FORUM_POST_TYPE, posts) : posts;
	}

	protected List<ForumPostDto> resolveReferences(List<ForumPostDto> posts) {
		if (posts != null && !posts.isEmpty()) {
			EntityCache cache = EntityCache.getInstance(null);
			// Loads the forums of all posts at once before each post picks up its forum.
			preparePermissionCheck(cache, posts);
			for (ForumPostDto post : posts) {
				createCacheEntry(cache, post);
			}
		}
		return posts;
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ForumPostDto> posts) {
		if (cache != null && posts != null && !posts.isEmpty()) {
			Set<Integer> forumIds = new HashSet<Integer>();
			for (ForumPostDto post : posts) {
				if (post != null && post.getForum() != null && post.getForum().getId() != null) {
					forumIds.add(post.getForum().getId());
				}
			}
			cache.load(EntityCache.FORUM_TYPE, forumIds);
		}
	}

	/**
	 * A post is readable with its forum; only its submitter may change it.
	 */
	@Override
	public ForumPostDto checkPermissions(EntityCache cache, ForumPostDto post) {
		if (cache != null && cache.getUser() != null && post != null && post.getId() != null && post.getForum() != null) {
			// A post whose forum is not in the cache is dropped by returning null.
			ForumDto forum = (ForumDto) cache.get(EntityCache.FORUM_TYPE, post.getForum().getId());
			if (forum == null) {
				return null;
			}
			// Only the submitter, and only in a writable forum, may change the post.
			post.setWritable(forum.isWritable() && post.getSubmitter() != null && cache.getUser().getId().equals(post.getSubmitter().getId()));
		}
		return post;
	}

	@Override
	public ForumPostDto createCacheEntry(EntityCache cache, ForumPostDto post) {
		if (cache != null && post != null) {
			if (post.getForum() != null) {
				// The forum is replaced only when the cache has it, but the submitter is always
				// set to the cache's result.
				ForumDto forum = (ForumDto) cache.get(EntityCache.FORUM_TYPE, post.getForum().getId());
				if (forum != null) {
					post.setForum(forum);
				}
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
