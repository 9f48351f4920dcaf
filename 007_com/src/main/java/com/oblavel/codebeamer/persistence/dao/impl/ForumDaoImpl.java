package com.oblavel.codebeamer.persistence.dao.impl;

import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.ForumStatsDto;
import com.oblavel.codebeamer.persistence.dto.ForumTypeDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.transaction.TransactionStatus;

/**
 * MyBatis implementation of the {@link ForumDao}: the forums of the projects, their types and notification settings. A
 * forum is readable and writable for those who may see its project.
 */
public class ForumDaoImpl extends AbstractReferableDaoImpl<ForumDto> implements ForumDao {
	private static final Logger logger = Logger.getLogger(ForumDaoImpl.class);

	/** The type of forums created without one. */
	private static final Integer DEFAULT_TYPE_ID = Integer.valueOf(1);

	private static final ForumDaoImpl instance = new ForumDaoImpl();

	public static ForumDao getInstance() {
		return instance;
	}

	protected ForumDaoImpl() {
		super(EntityCache.FORUM_TYPE, ForumDto.class);
	}

	/**
	 * Takes alternating key and value arguments. Keys must be Strings, and a trailing key without
	 * a value is ignored. For example, params("a", 1, "b") holds only a=1.
	 */
	private static Map<String, Object> params(Object... keyValues) {
		Map<String, Object> params = new HashMap<String, Object>(Math.max(4, keyValues.length));
		for (int i = 0; i + 1 < keyValues.length; i += 2) {
			params.put((String) keyValues[i], keyValues[i + 1]);
		}
		return params;
	}

	@Override
	public void create(final ForumDto forum) {
		// forum must not be null. The defaults are set before the insert, so the activity log
		// entry sees the same creation time.
		if (forum.getCreatedAt() == null) {
			forum.setCreatedAt(new Date());
		}
		if (forum.getVisible() == null) {
			forum.setVisible(Boolean.TRUE);
		}
		// A forum without a type gets type DEFAULT_TYPE_ID (1) as a bare type object holding only
		// the id.
		if (forum.getType() == null) {
			ForumTypeDto type = new ForumTypeDto();
			type.setId(DEFAULT_TYPE_ID);
			forum.setType(type);
		}
		// The insert and its activity log entry share one transaction, so a failing log entry also
		// rolls back the forum.
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus status) throws Exception {
				create("createForum", forum);
				log(forum.getCreatedBy(), forum.getCreatedAt(), ActivityLogEntryDto.Type.Create, forum, null);
				return null;
			}
		});
	}

	@Override
	public void delete(final Integer forumId) {
		if (forumId == null) {
			return;
		}
		doInTransaction(new TransactionCallback<Void>() {
			@Override
			public Void doInTransaction(TransactionStatus status) throws Exception {
				// the posts, watched threads and subscriptions of the forum, its permission group, then the forum
				delete("deleteForumPosts", forumId);
				delete("deleteForumNotifications", forumId);
				delete("deleteForumGroup", forumId);
				delete("deleteForum", forumId);
				return null;
			}
		});
		// The cache is cleared only after the transaction has returned. All cached posts go,
		// because the ids of this forum's deleted posts are not known here.
		SessionCache session = SessionCache.getInstance();
		if (session != null) {
			session.remove(EntityCache.FORUM_TYPE, forumId);
			session.removeAll(ForumPostDaoImpl.FORUM_POST_TYPE);
		}
	}

	@Override
	public void update(ForumDto forum) {
		if (forum == null || forum.getId() == null) {
			return;
		}
		// The modification is logged, under the session user, and the cache entry dropped, only
		// when a row changed.
		if (update("updateForum", forum) > 0) {
			log(EntityCache.getInstance().getSessionUser(), new Date(), ActivityLogEntryDto.Type.Modify, forum, null);
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.FORUM_TYPE, forum.getId());
			}
		}
	}

	@Override
	protected ForumDto findObjectById(UserDto user, Integer forumId) {
		return findDtoById("findForumById", forumId);
	}

	@Override
	protected List<ForumDto> findListByIds(UserDto user, Collection<Integer> forumIds) {
		return findListByIds("findForumsByIds", forumIds);
	}

	@Override
	public List<ForumDto> findAll() {
		return findAll(null);
	}

	@Override
	public List<ForumDto> findAll(UserDto user) {
		return cacheForums(user, this.<ForumDto>findList("findForums", params()));
	}

	@Override
	public ForumDto findByThreadId(Integer threadId) {
		// Returns the first forum found, or null.
		List<ForumDto> result = cacheForums(null, this.<ForumDto>findListById("findForumByThreadId", threadId));
		return result.isEmpty() ? null : result.get(0);
	}

	@Override
	public List<ForumDto> findByProjectId(Integer projectId) {
		return findByProjectIds(PersistenceUtils.createSingleItemList(projectId));
	}

	@Override
	public List<ForumDto> findByProjectIds(Collection<?> projectIds) {
		List<Integer> ids = PersistenceUtils.grabIds(projectIds);
		// Without project ids no query runs and the result is empty.
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		return cacheForums(null, this.<ForumDto>findList("findForums", params("projectIds", ids)));
	}

	@Override
	public ForumDto findByNameAndProjectId(String name, Integer projectId) {
		// A name in several of the same project's forums gives only the first match.
		List<ForumDto> found = cacheForums(null, this.<ForumDto>findList("findForums", params("name", name, "projectIds",
				PersistenceUtils.createSingleItemList(projectId))));
		return found.isEmpty() ? null : found.get(0);
	}

	@Override
	public List<ForumTypeDto> findAllTypes() {
		return findList("findForumTypes");
	}

	@Override
	public List<ForumDto> findSubscribedForumsByUserId(UserDto user, Integer userId, Collection<?> projects) {
		if (userId == null) {
			return Collections.emptyList();
		}
		List<Integer> projectIds = PersistenceUtils.grabIds(projects);
		// An empty project list is passed as null, the same as giving none.
		Map<String, Object> params = params("userId", userId, "projectIds", projectIds != null && !projectIds.isEmpty() ? projectIds : null);
		return cacheForums(user, this.<ForumDto>findList("findSubscribedForums", params));
	}

	@Override
	public List<ForumDto> findSubscribedForumsByIds(UserDto user, Collection<?> forumIds) {
		List<Integer> ids = PersistenceUtils.grabIds(forumIds);
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		// Without a user the userId parameter is null.
		Map<String, Object> params = params("userId", user != null ? user.getId() : null, "forumIds", ids);
		return cacheForums(user, this.<ForumDto>findList("findSubscribedForums", params));
	}

	@Override
	public void deleteNotificationConfigByProjectIdAndUsersNotIn(Integer projectId, Collection<?> userIds) {
		List<Integer> ids = PersistenceUtils.grabIds(userIds);
		// without members all the user subscriptions of the project would go: nothing is deleted then
		if (projectId != null && ids != null && !ids.isEmpty()) {
			delete("deleteForumNotificationsByProjectAndUsersNotIn", params("projectId", projectId, "userIds", ids));
		}
	}

	/**
	 * In the restricted forums only the threads and posts the user submitted are counted; the forums the user may not
	 * see are left out.
	 */
	@Override
	public List<ForumStatsDto> getItemStats(UserDto user, Collection<?> forumIds, Collection<?> restrictedForumIds) {
		List<Integer> ids = PersistenceUtils.grabIds(forumIds);
		if (ids == null || ids.isEmpty()) {
			return Collections.emptyList();
		}
		List<Integer> restricted = PersistenceUtils.grabIds(restrictedForumIds);
		Map<String, Object> params = params("userId", user != null ? user.getId() : null, "forumIds", ids,
				"restrictedForumIds", restricted != null && !restricted.isEmpty() ? restricted : null);
		List<ForumStatsDto> result = findList("findForumStats", params);
		// Without a user the stats come back unfiltered. With a user, each stat's forum is
		// replaced by the permission-checked one, and stats whose forum is missing or not readable
		// are removed.
		if (user != null) {
			for (Iterator<ForumStatsDto> it = result.iterator(); it.hasNext();) {
				ForumStatsDto stats = it.next();
				// findById goes through the permission check, so a forum the user may not see
				// comes back null.
				ForumDto forum = stats.getForum() != null ? findById(user, stats.getForum().getId()) : null;
				if (forum == null) {
					it.remove();
				} else {
					stats.setForum(forum);
				}
			}
		}
		return result;
	}

	@Override
	public int setNotificationConfig(final Collection<ForumNotificationDto> notifications) {
		if (notifications == null || notifications.isEmpty()) {
			return 0;
		}
		return doInTransaction(new TransactionCallback<Integer>() {
			@Override
			public Integer doInTransaction(TransactionStatus status) throws Exception {
				// All the given settings are deleted, and only those with notified TRUE are
				// inserted again, in batches of 100 within the same transaction. For example, 3
				// settings with 2 notified: up to 3 rows deleted, 2 inserted. The return value
				// counts only the deletions.
				int deleted = batch(status, DELETE, 100, "deleteForumNotification", notifications);
				// only the subscriptions are stored
				List<ForumNotificationDto> subscribed = new ArrayList<ForumNotificationDto>(notifications.size());
				for (ForumNotificationDto notification : notifications) {
					if (Boolean.TRUE.equals(notification.getNotified())) {
						subscribed.add(notification);
					}
				}
				batch(status, INSERT, 100, "createForumNotification", subscribed);
				return Integer.valueOf(deleted);
			}
		}).intValue();
	}

	@Override
	public int deleteNotificationConfigs(Collection<ForumNotificationDto> notifications) {
		return batch(DELETE, "deleteForumNotification", notifications);
	}

	@Override
	public Map<Integer, List<ForumNotificationDto>> findForumNotifications(Collection<?> forums, Collection<?> users, Collection<?> roles) {
		// Stays the immutable empty map when there are no forum ids or nothing is found. Otherwise
		// it maps each forum id to its settings in the order the query returns them.
		Map<Integer, List<ForumNotificationDto>> result = Collections.emptyMap();
		List<Integer> forumIds = PersistenceUtils.grabIds(forums);
		if (forumIds != null && !forumIds.isEmpty()) {
			List<Integer> userIds = PersistenceUtils.grabIds(users);
			List<Integer> roleIds = PersistenceUtils.grabIds(roles);
			// Empty user or role lists are passed as null, the same as not given.
			Map<String, Object> params = params("forumIds", forumIds, "userIds", userIds != null && !userIds.isEmpty() ? userIds : null,
					"roleIds", roleIds != null && !roleIds.isEmpty() ? roleIds : null);
			List<ForumNotificationDto> found = findList("findForumNotifications", params);
			if (!found.isEmpty()) {
				result = new LinkedHashMap<Integer, List<ForumNotificationDto>>(forumIds.size());
				for (ForumNotificationDto notification : found) {
					// Every returned setting must have a forum, or this throws.
					List<ForumNotificationDto> ofForum = result.get(notification.getForum().getId());
					if (ofForum == null) {
						result.put(notification.getForum().getId(), ofForum = new ArrayList<ForumNotificationDto>());
					}
					ofForum.add(notification);
				}
			}
		}
		return result;
	}

	@Override
	public List<ForumNotificationDto> findNotificationConfig(Integer forumId, boolean onlySubscribed, Collection<?> userIds) {
		List<ForumNotificationDto> result = null;
		if (forumId != null) {
			// get returns null when the forum has no settings; that case ends as an empty list.
			result = findForumNotifications(Collections.singletonList(forumId), userIds, null).get(forumId);
			// without users asked for: the user subscriptions only
			if (result != null && (userIds == null || userIds.isEmpty())) {
				List<ForumNotificationDto> ofUsers = new ArrayList<ForumNotificationDto>(result.size());
				for (ForumNotificationDto notification : result) {
					if (notification.getUser() != null) {
						ofUsers.add(notification);
					}
				}
				result = ofUsers;
			}
		}
		return result != null ? result : Collections.<ForumNotificationDto>emptyList();
	}

	@Override
	public List<ForumNotificationDto> findNotificationRoleConfig(Integer forumId, Collection<?> roleIds) {
		List<ForumNotificationDto> result = null;
		if (forumId != null) {
			result = findForumNotifications(Collections.singletonList(forumId), null, roleIds).get(forumId);
			// With no role ids asked for, only the settings that belong to a role are kept.
			if (result != null && (roleIds == null || roleIds.isEmpty())) {
				List<ForumNotificationDto> ofRoles = new ArrayList<ForumNotificationDto>(result.size());
				for (ForumNotificationDto notification : result) {
					if (notification.getRole() != null) {
						ofRoles.add(notification);
					}
				}
				result = ofRoles;
			}
		}
		return result != null ? result : Collections.<ForumNotificationDto>emptyList();
	}

	@Override
	public List<ForumNotificationDto> findNotificationConfig(Integer forumId) {
		return findNotificationConfig(forumId, false, null);
	}

	protected List<ForumDto> cacheForums(UserDto user, List<ForumDto> forums) {
		// Null or empty lists are returned unchanged, without touching the cache.
		return forums != null && !forums.isEmpty() ? EntityCache.getInstance(user).put(EntityCache.FORUM_TYPE, forums) : forums;
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ForumDto> forums) {
		if (cache != null && forums != null && !forums.isEmpty()) {
			Set<Integer> projectIds = new HashSet<Integer>();
			for (ForumDto forum : forums) {
				if (forum != null && forum.getProject() != null && forum.getProject().getId() != null) {
					projectIds.add(forum.getProject().getId());
				}
			}
			// Loads all referenced projects in one go, so checkPermissions on each forum finds its
			// project in the cache.
			cache.load(EntityCache.PROJECT_TYPE, projectIds);
		}
	}

	@Override
	public ForumDto checkPermissions(EntityCache cache, ForumDto forum) {
		// Without a cache user, a forum or a forum id, the forum is returned unchecked, with its
		// flags unchanged.
		if (cache != null && cache.getUser() != null && forum != null && forum.getId() != null) {
			// Readable and writable both follow whether the cache yields the forum's project; an
			// unreadable forum is dropped by returning null.
			boolean readable = cache.getProject(forum.getProject()) != null;
			forum.setReadable(readable);
			forum.setWritable(readable);
			if (!readable) {
				return null;
			}
		}
		return forum;
	}

	@Override
	public ForumDto createCacheEntry(EntityCache cache, ForumDto forum) {
		if (cache != null && forum != null) {
			// The project is replaced only when the cache has it, but createdBy is always set to
			// the cache's result.
			ProjectDto project = cache.getProject(forum.getProject());
			if (project != null) {
				forum.setProject(project);
			}
			forum.setCreatedBy(cache.getUser(forum.getCreatedBy()));
		}
		return forum;
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}
}
