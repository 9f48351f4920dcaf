/*
 * Stores and loads forums and their notification subscriptions through iBATIS SQL maps, building
 * on AbstractReferableDaoImpl. Queries build parameter maps with IN clauses specific to the
 * database provider and pass their results through cacheForums, so callers get the instances held
 * by EntityCache. delete runs several statements in one transaction, and setNotificationConfig
 * does the same for its deletes and inserts; delete and update then evict the forum and all cached
 * posts from the SessionCache. The overridden hooks preparePermissionCheck, checkPermissions and
 * createCacheEntry let EntityCache preload projects and permissions, set the readable and writable
 * flags from permission names, and swap in cached project and creator objects.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.acl.AclForumDtoPermission;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.ForumStatsDto;
import com.oblavel.codebeamer.persistence.dto.ForumTypeDto;
import com.oblavel.codebeamer.persistence.dto.GroupDto;
import com.oblavel.codebeamer.persistence.dto.ProjectDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.rdbms.DatabaseProviderFactory;
import com.oblavel.codebeamer.persistence.util.GroupHierarchy;
import com.oblavel.codebeamer.persistence.util.PersistenceException;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.security.acl.Acl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class ForumDaoImpl extends AbstractReferableDaoImpl<ForumDto> implements ForumDao {

	private static final Logger logger = Logger.getLogger(ForumDaoImpl.class);

	private static ForumDaoImpl instance = new ForumDaoImpl();

	public static ForumDao getInstance()	{
		return instance;
	}

	protected ForumDaoImpl() {
		// Registers the DTO class and the "Forum.forum-cache" name with the base DAO.
		super(ForumDto.class, "Forum.forum-cache", null);
	}

	/**
	 * Fills defaults on the caller's DTO before inserting it: the current time, visible true, and
	 * a type with id 1 when none is set.
	 */
	public void create(ForumDto forum) {
		if (forum.getCreatedAt() == null) {
			forum.setCreatedAt(new Date());
		}
		if (forum.getVisible() == null) {
			forum.setVisible(Boolean.TRUE);
		}
		if (forum.getType() == null) {
			ForumTypeDto type = new ForumTypeDto();
			type.setId(new Integer(1));
			forum.setType(type);
		}
		create("createForum", forum);
	}

	/**
	 * Three steps run in one transaction: delete the forum row, delete the associations of its
	 * posts (only if posts exist), then delete the groups whose object id is this forum. If commit
	 * is never reached, endTransaction in the finally block ends the transaction without
	 * committing.
	 */
	public void delete(Integer forumId) {
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			String sqlId = "deleteForum";
			logger.info(sqlId + " id: " + forumId);
			sqlMap.delete(sqlId, forumId);
			Map<String,Object> params = new HashMap<String,Object>(4);
			params.put("forumId", forumId);
			List<?> posts = sqlMap.queryForList("findForumPost", params);
			if (!posts.isEmpty()) {
				params.put("itemIds", PersistenceUtils.grabIds(posts));
				sqlId = "deleteForumPostAssociations";
				logger.info(sqlId + " id: " + forumId);
				sqlMap.delete(sqlId, params);
			}
			String byObjectId = DatabaseProviderFactory.getProvider().getInClause("object_id", PersistenceUtils.createSingleItemList(forumId));
			params.clear();
			params.put("objectIdInClause", byObjectId);
			// The object type id 4 restricts the group deletion to groups of this kind whose
			// object id is the forum.
			params.put("objectTypeId", new Integer(4));
			sqlMap.delete("deleteGroup", params);
			sqlMap.commitTransaction();
			// Evicts only after commit, so a failed delete leaves the cache untouched. Every
			// cached post is evicted, not just the posts of this forum.
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.FORUM_TYPE, forumId);
				session.removeAll(EntityCache.FORUM_POST_TYPE);
			}
		} catch (SQLException ex) {
			logger.error("iBATIS exception", ex);
			throw new PersistenceException(ex);
		} finally {
			try {
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				logger.fatal("iBATIS exception", ex);
			}
		}
	}

	public void update(ForumDto forum) {
		// The cache is evicted only when the update changed at least one row; a null forum or id
		// does nothing.
		if (forum != null && forum.getId() != null && update("updateForum", forum) > 0) {
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(EntityCache.FORUM_TYPE, forum.getId());
				session.removeAll(EntityCache.FORUM_POST_TYPE);
			}
		}
	}

	@Override
	protected ForumDto findObjectById(UserDto user, Integer forumId) {
		// The user argument is not used in this lookup.
		return (ForumDto)findDtoById("findForumById", forumId);
	}

	@Override
	protected List<ForumDto> findListByIds(UserDto user, Collection<Integer> forumIds) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		params.put("forumIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum_existing.id", forumIds));
		return findList("findForum", params);
	}

	@Override
	protected Logger getLogger() {
		return logger;
	}

	public ForumDto findByThreadId(Integer threadId) {
		List<ForumDto> result = findListById("findForumByThreadId", threadId);
		// Caches before taking the first row, so the returned forum is the cached instance; no
		// match returns null.
		result = cacheForums(null, result);
		if (result.isEmpty()) {
			return null;
		}
		return result.get(0);
	}

	@Override
	public List<ForumDto> findAll() {
		return findAll(null);
	}

	@Override
	public List<ForumDto> findAll(UserDto user) {
		List<ForumDto> result = findList("findAllForum");
		result = cacheForums(user, result);
		return result;
	}

	public List<ForumDto> findByProjectId(Integer projectId) {
		return findByProjectIds(PersistenceUtils.createSingleItemList(projectId));
	}
	
	public List<ForumDto> findByProjectIds(Collection<?> projectIds) {
		// The ids are normalized through grabIds, and a null or empty result returns an immutable
		// empty list without querying.
		projectIds = PersistenceUtils.grabIds(projectIds);
		if (projectIds != null && !projectIds.isEmpty()) {
			Map<String, Object> parameters = new HashMap<String, Object>(2);
			parameters.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum_existing.proj_id", projectIds));
			List<ForumDto> result = findList("findForum", parameters);
			result = cacheForums(null, result);
			return result;
		}
		return Collections.emptyList();
	}

	public ForumDto findByNameAndProjectId(String name, Integer projectId) {
		Map<String, Object> parameters = new HashMap<String,Object>(4);
		parameters.put("name", name);
		parameters.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum_existing.proj_id", PersistenceUtils.createSingleItemList(projectId)));
		ForumDto forum = (ForumDto)findObject("findForum", parameters);
		if (forum != null) {
			// Replaces the loaded forum with the instance returned by the cache, which is built
			// here for a null user.
			forum = EntityCache.getInstance(null).put(EntityCache.FORUM_TYPE, forum);
		}
		return forum;
	}

	public List<ForumTypeDto> findAllTypes() {
		return (List<ForumTypeDto>)super.findList("findAvailableForumTypes");
	}

	public List<ForumDto> findSubscribedForumsByUserId(UserDto user, Integer userId, Collection<?> projects) {
		if (userId == null) {
			return Collections.emptyList();
		}
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("userId", userId);
		projects = PersistenceUtils.grabIds(projects);
		// Without project ids the IN clause parameter is left out, so the query gets only the user
		// id.
		if (projects != null && !projects.isEmpty()) {
			parameters.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum_existing.proj_id", projects));
		}
		List<ForumDto> result = (List<ForumDto>)super.findList("findSubscribedForumsByIds", parameters);
		result = cacheForums(user, result);
		return result;
	}
	
	public List<ForumDto> findSubscribedForumsByIds(UserDto user, Collection<?> forumIds) {
		forumIds = PersistenceUtils.grabIds(forumIds);
		if (forumIds != null && !forumIds.isEmpty()) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			// A null user leaves out the userId parameter.
			if (user != null) {
				parameters.put("userId", user.getId());
			}
			parameters.put("forumIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum_id", forumIds));
			List<ForumDto> result = super.findList("findSubscribedForumsByIds", parameters);
			result = cacheForums(user, result);
			return result;
		}
		return Collections.emptyList();
	}

	public void deleteNotificationConfigByProjectIdAndUsersNotIn(Integer projectId, Collection<?> userIds) {
		userIds = PersistenceUtils.grabIds(userIds);
		if (projectId == null || userIds == null || userIds.isEmpty()) {
			return;
		}
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("projectId", projectId);
		// Passing the column as "user_id NOT" makes the clause exclude the listed users, so the
		// notifications of every other user in the project are deleted.
		parameters.put("userIdNotInClause", DatabaseProviderFactory.getProvider().getInClause("user_id NOT", userIds));
		String sqlId = "deleteForumNotificationsByProjectIdOfUsersNotIn"; 
		logger.info(sqlId + " id: " + parameters);
		super.delete(sqlId, parameters);
	}

	public List<ForumStatsDto> getItemStats(UserDto user, Collection<?> forumIds, Collection<?> restrictedForumIds) {
		forumIds = PersistenceUtils.grabIds(forumIds);
		if (forumIds != null && !forumIds.isEmpty()) {
			Map<String, Object> parameters = new HashMap<String, Object>(8);
			List<?> threadIds = null;
			parameters.put("userId", user == null ? null : user.getId());
			parameters.put("forumIds", forumIds);
			restrictedForumIds = PersistenceUtils.grabIds(restrictedForumIds);
			// Thread ids are looked up only when restricted forums are given; otherwise no thread
			// clause is added.
			if (restrictedForumIds != null && !restrictedForumIds.isEmpty()) {
				parameters.put("restrictedForumIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum.forum_id", restrictedForumIds));
				parameters.put("restrictedForumIdNotInClause", DatabaseProviderFactory.getProvider().getInClause("forum.forum_id NOT", restrictedForumIds));
				threadIds = super.findList("findThreadIdsSubmittedByUser", parameters);
			}
			if (threadIds != null && !threadIds.isEmpty()) {
				parameters.put("threadIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum.thread_id", threadIds));
			}
			List<ForumStatsDto> result = (List<ForumStatsDto>)super.findList("getForumItemStats", parameters);
			if (user != null) {
				// With a user, stats for forums the user may not see are filtered out; with no
				// user, all rows are kept.
				result = AclForumDtoPermission.permissionFilter(user, result);
			}
			// the message and thread counts are divided by the number of subscribers
			for (ForumStatsDto forumStat : result) {
				Integer subscribers = forumStat.getSubscribers();
				if (subscribers != null && subscribers.intValue() > 0) {
					int nrOfSubscribes = subscribers;
					Integer messages = forumStat.getMessages();
					if (messages != null) {
						messages = new Integer(messages.intValue() / nrOfSubscribes);
						forumStat.setMessages(messages);
					}
					Integer threads = forumStat.getThreads();
					if (threads != null) {
						threads = new Integer(threads.intValue() / nrOfSubscribes);
						forumStat.setThreads(threads);
					}
				}
			}
			return result;
		}
		return Collections.emptyList();
	}

	/**
	 * Deletes every given entry, then inserts again only those with notified TRUE, all in one
	 * transaction. The loop removes the other entries from the caller's collection, so the
	 * collection must be modifiable. Returns the delete count, not the insert count.
	 */
	public int setNotificationConfig(Collection<ForumNotificationDto> notifications) {
		int result = 0;
		if (notifications != null && !notifications.isEmpty()) {
			SqlMapClient sqlMap = getSqlMapInstance();
			try {
				sqlMap.startTransaction();
				result = (int)batch(sqlMap, 3, 100, "deleteForumNotification", notifications);
				// only the notified entries are created again
				for (Iterator<ForumNotificationDto> it = notifications.iterator(); it.hasNext(); ) {
					ForumNotificationDto notification = it.next();
					if (!Boolean.TRUE.equals(notification.getNotified())) {
						it.remove();
					}
				}
				batch(sqlMap, 1, 100, "createForumNotification", notifications);
				sqlMap.commitTransaction();
			} catch (SQLException ex) {
				logger.error("iBATIS exception", ex);
				throw new PersistenceException(ex);
			} finally {
				try {
					sqlMap.endTransaction();
				} catch (SQLException ex) {
					logger.fatal("iBATIS exception", ex);
				}
			}
		}		
		return result;
	}

	public int deleteNotificationConfigs(Collection<ForumNotificationDto> notifications) {
		return (int)batch(3, "deleteForumNotification", notifications);
	}

	/**
	 * Groups the found entries by forum id; each entry must carry a forum. No matches returns an
	 * immutable empty map.
	 */
	public Map<Integer, List<ForumNotificationDto>> findForumNotifications(Collection<?> forums, Collection<?> users, Collection<?> roles) {
		Map<Integer, List<ForumNotificationDto>> result = Collections.emptyMap();
		forums = PersistenceUtils.grabIds(forums);
		if (forums != null && !forums.isEmpty()) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("forums", forums);
			users = PersistenceUtils.grabIds(users);
			if (users != null && !users.isEmpty()) {
				parameters.put("users", users);
			}
			roles = PersistenceUtils.grabIds(roles);
			if (roles != null && !roles.isEmpty()) {
				parameters.put("roles", roles);
			}
			List<ForumNotificationDto> found = super.findList("findForumNotifications", parameters);
			if (!found.isEmpty()) {
				result = new HashMap<Integer, List<ForumNotificationDto>>(forums.size());
				for (ForumNotificationDto notification : found) {
					ForumDto forum = notification.getForum();
					List<ForumNotificationDto> forumNotifications = result.get(forum.getId());
					if (forumNotifications == null) {
						result.put(forum.getId(), forumNotifications = new ArrayList<ForumNotificationDto>(4));
					}
					forumNotifications.add(notification);
				}
			}
		}
		return result;
	}

	public List<ForumNotificationDto> findNotificationConfig(Integer forumId, boolean onlySubscribed, Collection<?> userIds) {
		List<ForumNotificationDto> result = null;
		if (forumId != null) {
			result = findForumNotifications(PersistenceUtils.createSingleItemList(forumId), userIds, null).get(forumId);
			// When no user ids are given, entries without a user (the role entries) are dropped.
			// When ids are given, the list is returned as found. Null is always turned into an
			// empty list.
			if (result != null && !result.isEmpty() && (userIds == null || userIds.isEmpty())) {
				List<ForumNotificationDto> match = new ArrayList<ForumNotificationDto>(result.size());
				for (ForumNotificationDto notification : result) {
					if (notification.getUser() != null) {
						match.add(notification);
					}
				}
				result = match;
			}
		}
		return result != null ? result : Collections.<ForumNotificationDto>emptyList();
	}

	public List<ForumNotificationDto> findNotificationRoleConfig(Integer forumId, Collection<?> roleIds) {
		List<ForumNotificationDto> result = null;
		if (forumId != null) {
			result = findForumNotifications(PersistenceUtils.createSingleItemList(forumId), null, roleIds).get(forumId);
			// Mirrors the user variant: with no role ids, only entries that carry a role are kept.
			if (result != null && !result.isEmpty() && (roleIds == null || roleIds.isEmpty())) {
				List<ForumNotificationDto> match = new ArrayList<ForumNotificationDto>(result.size());
				for (ForumNotificationDto notification : result) {
					if (notification.getRole() != null) {
						match.add(notification);
					}
				}
				result = match;
			}
		}
		return result != null ? result : Collections.<ForumNotificationDto>emptyList();
	}

	/**
	 * Merges the user notification settings with the settings of the project roles
	 * the users are members of.
	 */
	public List<ForumNotificationDto> findNotificationConfig(Integer forumId) {
		// Merge rule: a user without their own entry takes the role's notified flag. A user whose
		// own entry is not true is raised to true when any of their roles is notified. An explicit
		// true is never lowered. Example: a user with notified false in a notified role ends up
		// true.
		List<ForumNotificationDto> userList = findNotificationConfig(forumId, true, null);
		List<ForumNotificationDto> roleList = findNotificationRoleConfig(forumId, null);
		Map<Integer, ForumNotificationDto> users = new HashMap<Integer, ForumNotificationDto>();
		for (ForumNotificationDto conf : userList) {
			if (conf.getUser() != null) {
				users.put(conf.getUser().getId(), conf);
			}
		}
		ForumDto forum = findById(forumId);
		// The forum must exist and have a project, because its id is read without null checks.
		GroupDto projectGroup = Acl.findGroup(forum.getProject().getId().intValue(), 2);
		for (ForumNotificationDto conf : roleList) {
			if (conf.getRole() == null) {
				continue;
			}
			Collection<UserDto> roleUsers = Acl.getUsersWithRole(projectGroup, conf.getRole()); 
			roleUsers = UserDaoImpl.getInstance().findById(PersistenceUtils.grabIds(roleUsers));
			for (UserDto user : roleUsers) {
				ForumNotificationDto config = new ForumNotificationDto();
				config.setForum(forum);
				config.setUser(user);
				if (users.containsKey(user.getId())) {
					ForumNotificationDto userConfig = users.get(user.getId());
					if ((userConfig.getNotified() == null || !userConfig.getNotified().booleanValue()) && conf.getNotified()) {
						userConfig.setNotified(conf.getNotified());
					}
				} else {
					config.setNotified(conf.getNotified());
					users.put(user.getId(), config);
				}
			}
		}
		return new ArrayList<ForumNotificationDto>(users.values());
	}
	
	/**
	 * Returns the list handed back by the cache, which may hold cached instances instead of the
	 * ones passed in.
	 */
	protected List<ForumDto> cacheForums(UserDto user, List<ForumDto> forums) {
		if (forums != null && !forums.isEmpty()) {
			forums = EntityCache.getInstance(user).put(EntityCache.FORUM_TYPE, forums);
		}
		return forums;
	}

	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ForumDto> forums) {
		// Projects are loaded first, and forum permissions are fetched for all ids in one call, so
		// that later checkPermissions and createCacheEntry calls can read them from the cache.
		cache.load(EntityCache.PROJECT_TYPE, new GroupHierarchy.ProjectIdCollector(forums));
		cache.getUserPermissions(EntityCache.FORUM_TYPE, PersistenceUtils.grabIds(forums));
	}

	@Override
	public ForumDto checkPermissions(EntityCache cache, ForumDto forum) {
		// Readable needs either view permission; writable also needs message_add. An unreadable
		// forum, or a cache without a user, returns null, which drops the forum.
		if (cache != null && cache.getUser() != null && forum != null && forum.getId() != null) {
			Set<String> permissions = cache.getUserPermissions(EntityCache.FORUM_TYPE, forum.getId());
			forum.setReadable(permissions.contains("message_view_not_own") || permissions.contains("message_view"));
			forum.setWritable(forum.isReadable() && permissions.contains("message_add"));
			if (forum.isReadable()) {
				return forum;
			}
		}
		return null;
	}

	@Override
	public ForumDto createCacheEntry(EntityCache cache, ForumDto forum) {
		if (cache != null && forum != null) {
			// The project is replaced only when the cache knows it. createdBy is always replaced
			// with the cache's result.
			ProjectDto project = cache.getProject(forum.getProject());
			if (project != null) {
				forum.setProject(project);
			}
			forum.setCreatedBy(cache.getUser(forum.getCreatedBy()));
		}
		return forum;
	}

}
