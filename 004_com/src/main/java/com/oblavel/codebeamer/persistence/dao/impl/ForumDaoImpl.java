/*
 * Stores and reads forums and their notification settings through iBATIS mapped statements, behind
 * one shared singleton. The write methods (create, update, delete, setNotificationConfig) each run
 * on a transaction of the SqlMapClient. They commit on success and always end the transaction in a
 * finally block, wrapping any SQLException in a PersistenceException. The finders turn input
 * collections into IDs, build SQL IN clauses through the database provider, and pass the rows
 * through cacheForums into the user's entity cache. The overrides at the end supply the
 * forum-specific permission and linking rules used by the base class. As a project member
 * listener, the class also drops the notification settings of users who have left a project.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.ForumDao;
import com.oblavel.codebeamer.persistence.dao.ProjectMemberChangeListener;
import com.oblavel.codebeamer.persistence.dao.acl.AclForumDtoPermission;
import com.oblavel.codebeamer.persistence.dto.ActivityLogEntryDto;
import com.oblavel.codebeamer.persistence.dto.ForumDto;
import com.oblavel.codebeamer.persistence.dto.ForumNotificationDto;
import com.oblavel.codebeamer.persistence.dto.ForumStatsDto;
import com.oblavel.codebeamer.persistence.dto.ForumTypeDto;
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

/**
 * ForumDao implementation class.
 *
 */
public class ForumDaoImpl extends AbstractReferableDaoImpl<ForumDto> implements ForumDao, ProjectMemberChangeListener {
	/** Log4J logger instance. */
	private static final Logger logger = Logger.getLogger(ForumDaoImpl.class);

	/**
	 * Created eagerly when the class loads; getInstance always returns this one object, and the
	 * protected constructor still allows subclasses.
	 */
	private static ForumDaoImpl instance = new ForumDaoImpl();

	public static ForumDao getInstance() {
		return instance;
	}

	protected ForumDaoImpl() {
		// Hands the base class the forum DTO class and the name of the cache that holds forums.
		super(Integer.valueOf(4), ForumDto.class, "Forum.forum-cache", null);
	}

	/**
	 * @see ForumDao#create(ForumDto)
	 */
	public void create(ForumDto forum) {
		// Default the creation timestamp
		if (forum.getCreatedAt() == null) {
			// Defaulted before the insert so that the activity log entry below records the same
			// timestamp as the stored row.
			forum.setCreatedAt(new Date());
		}

		// Default the visibility
		if (forum.getVisible() == null) {
			forum.setVisible(Boolean.TRUE);
		}

		// Default the forum type
		if (forum.getType() == null) {
			ForumTypeDto type = new ForumTypeDto();
			// A forum without a type gets a type reference that carries only the id 1; no other
			// field of the type is filled in.
			type.setId(new Integer(1));
			forum.setType(type);
		}

		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();
			// The insert and the activity log entry share one transaction, so if logging fails,
			// ending the transaction without a commit discards the new forum row too.
			sqlMap.insert("createForum", forum);

			// Log the creation of the forum
			log(sqlMap, forum.getCreatedBy(), forum.getCreatedAt(), ActivityLogEntryDto.Type.Create, forum, null);

			sqlMap.commitTransaction();
		} catch (SQLException ex) {
			logger.error("iBATIS exception", ex);
			// Callers see only the unchecked PersistenceException; the original SQLException is
			// logged here and kept as its cause.
			throw new PersistenceException(ex);
		} finally {
			try {
				// Runs on success and failure alike; an error here is only logged, so it cannot
				// hide the exception thrown from the try block.
				sqlMap.endTransaction();
			} catch (SQLException ex) {
				logger.fatal("iBATIS exception", ex);
			}
		}
	}

	/**
	 * @see ForumDao#delete(Integer)
	 */
	public void delete(Integer forumId) {
		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();

			Map<String, Object> params = new HashMap<String, Object>(4);
			params.put("forumId", forumId);

			/*
			 * delete all messages and their comments (associations) of this forum
			 */
			List<?> posts = sqlMap.queryForList("findForumPost", params);
			// The association delete is skipped when the forum has no posts, so that statement
			// never receives an empty itemIds list.
			if (!posts.isEmpty()) {
				params.put("type", EntityCache.FORUM_POST_TYPE);
				params.put("itemIds", PersistenceUtils.grabIds(posts));
				sqlMap.delete("deleteForumPostAssociations", params);
			}
			// Post activities and posts are removed before the forum row itself, all inside the
			// same transaction.
			sqlMap.delete("deleteForumPostsActivities", forumId);
			sqlMap.delete("deleteForumPosts", forumId);

			sqlMap.delete("deleteForum", forumId);
			sqlMap.update("releaseForumInbox", forumId);

			// Delete all group relations of the forum.
			String categoryNumberInClause = DatabaseProviderFactory.getProvider().getInClause("object_id", PersistenceUtils.createSingleItemList(forumId));
			// The map is cleared so that forumId, type and itemIds from the post cleanup are not
			// passed on to deleteGroup.
			params.clear();
			params.put("objectIdInClause", categoryNumberInClause);
			params.put("objectTypeId", EntityCache.FORUM_TYPE);
			sqlMap.delete("deleteGroup", params);			

			sqlMap.commitTransaction();

			// Reset the cache for this item
			SessionCache session = SessionCache.getInstance();
			// The session cache is cleared only after the commit has succeeded. All cached forum
			// posts are dropped, not just this forum's, because their ids are not tracked here.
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

	/**
	 * @see ForumDao#update(ForumDto)
	 */
	public void update(ForumDto forum) {
		// A null forum or one without an id is ignored without any error, so nothing is written or
		// logged.
		if (forum == null || forum.getId() == null) {
			return;
		}

		SqlMapClient sqlMap = getSqlMapInstance();
		try {
			sqlMap.startTransaction();

			// The audit entry and the cache reset happen only when the update touched at least one
			// row; with zero rows the transaction is still committed, but it holds no change.
			if (sqlMap.update("updateForum", forum) > 0) {
				/*
				 * Audit trail
				 */
				log(sqlMap, Acl.getActiveUser(), new Date(), ActivityLogEntryDto.Type.Modify, forum, null);

				// Reset the session cache for this item
				SessionCache session = SessionCache.getInstance();
				if (session != null) {
					session.remove(EntityCache.FORUM_TYPE, forum.getId());
					session.removeAll(EntityCache.FORUM_POST_TYPE);
				}
			}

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

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#findObjectById(UserDto, Integer)
	 */
	@Override
	protected ForumDto findObjectById(UserDto user, Integer forumId) {
		// The user argument is not used; the lookup goes by id alone.
		return (ForumDto) findDtoById("findForumById", forumId);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#findListByIds(UserDto, Collection)
	 */
	@Override
	protected List<ForumDto> findListByIds(UserDto user, Collection<Integer> forumIds) {
		Map<String, Object> params = new HashMap<String, Object>(2);
		// The ids are rendered into an IN clause on the forum_existing.id column; these rows are
		// returned without going through cacheForums.
		params.put("forumIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum_existing.id", forumIds));
		return findList("findForum", params);
	}

	/**
	 * @see ForumDao#findByThreadId(Integer)
	 */
	public ForumDto findByThreadId(Integer threadId) {
		List<ForumDto> result = findListById("findForumByThreadId", threadId);

		// The result is replaced by the list the cache returns, and its first entry is taken; null
		// is returned when that list is empty.
		result = cacheForums(null, result);

		if (result.isEmpty()) {
			return null;
		}

		return result.get(0);
	}

	/**
	 * @see ForumDao#findAll()
	 */
	@Override
	public List<ForumDto> findAll() {
		// A null user means the forums are cached without a user context.
		return findAll(null);
	}

	@Override
	public List<ForumDto> findAll(UserDto user) {
		List<ForumDto> result = findList("findAllForum");

		result = cacheForums(user, result);

		return result;
	}

	/**
	 * @see ForumDao#findByProjectId(Integer)
	 */
	@SuppressWarnings("unchecked")
	public List<ForumDto> findByProjectId(Integer projectId) {
		return findByProjectIds(null, PersistenceUtils.createSingleItemList(projectId));
	}

	/**
	 * @see ForumDao#findByProjectId(UserDto, Integer)
	 */
	@SuppressWarnings("unchecked")
	public List<ForumDto> findByProjectId(UserDto user, Integer projectId) {
		return findByProjectIds(user, PersistenceUtils.createSingleItemList(projectId));
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ForumDao#findByProjectIds(Collection)
	 */
	public List<ForumDto> findByProjectIds(Collection<?> projectIds) {
		return findByProjectIds(null, projectIds);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ForumDao#findByProjectIds(UserDto, Collection)
	 */
	public List<ForumDto> findByProjectIds(UserDto user, Collection<?> projectIds) {
		// Accepts either ids or objects; an empty or null input returns an immutable empty list
		// without a query.
		projectIds = PersistenceUtils.grabIds(projectIds);
		if (projectIds == null || projectIds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> parameters = new HashMap<String, Object>(2);
		parameters.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum_existing.proj_id", projectIds));
		List<ForumDto> result = findList("findForum", parameters);

		result = cacheForums(user, result);

		return result;
	}

	/**
	 * @see ForumDao#findByNameAndProjectId(String, Integer)
	 */
	public ForumDto findByNameAndProjectId(String name, Integer projectId) {
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("name", name);
		parameters.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum_existing.proj_id", PersistenceUtils.createSingleItemList(projectId)));

		// Expects at most one row for the name in the project. A match is cached under a null
		// user, and the cached instance is returned instead of the fresh row.
		ForumDto forum = (ForumDto) findObject("findForum", parameters);
		if (forum != null) {
			forum = EntityCache.getInstance(null).put(EntityCache.FORUM_TYPE, forum);
		}

		return forum;
	}

	/**
	 * @see ForumDao#findAllTypes()
	 */
	public List<ForumTypeDto> findAllTypes() {
		// Forum types are read straight from the database and are not cached.
		return super.findList("findAvailableForumTypes");
	}

	/**
	 * @see ForumDao#findSubscribedForumsByUserId(UserDto, Integer, Collection)
	 */
	@SuppressWarnings("unchecked")
	public List<ForumDto> findSubscribedForumsByUserId(UserDto user, Integer userId, Collection<?> projects) {
		if (userId == null) {
			return Collections.emptyList();
		}

		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("userId", userId);

		projects = PersistenceUtils.grabIds(projects);
		// Without projects the query is not limited by project, so it covers every subscription of
		// the user.
		if (projects != null && !projects.isEmpty()) {
			parameters.put("projectIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum_existing.proj_id", projects));
		}

		// Shares the same statement as findSubscribedForumsByIds; only the parameters differ.
		List<ForumDto> result = (List<ForumDto>) super.findList("findSubscribedForumsByIds", parameters);

		result = cacheForums(user, result);

		return result;
	}

	/**
	 * @see ForumDao#findSubscribedForumsByIds(UserDto, Collection)
	 */
	@SuppressWarnings("unchecked")
	public List<ForumDto> findSubscribedForumsByIds(UserDto user, Collection<?> forumIds) {
		forumIds = PersistenceUtils.grabIds(forumIds);
		if (forumIds == null || forumIds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> parameters = new HashMap<String, Object>(4);
		// With a null user the userId key is left out, so the statement gets forum ids alone.
		if (user != null) {
			parameters.put("userId", user.getId());
		}

		parameters.put("forumIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum_id", forumIds));

		List<ForumDto> result = (List<ForumDto>) super.findList("findSubscribedForumsByIds", parameters);

		result = cacheForums(user, result);

		return result;
	}

	/**
	 * Implement the {@link ProjectMemberChangeListener}
	 * @see com.oblavel.codebeamer.persistence.dao.ProjectMemberChangeListener#projectMembersChanged(com.oblavel.codebeamer.persistence.dto.ProjectDto, java.util.Collection)
	 */
	public void projectMembersChanged(ProjectDto project, Collection<UserDto> members) throws Exception{
		// Delegates to the method below, so an empty member collection deletes nothing.
		deleteNotificationConfigByProjectIdAndUsersNotIn(project.getId(), members);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ForumDao#deleteNotificationConfigByProjectIdAndUsersNotIn(java.lang.Integer, java.util.Collection)
	 */
	public void deleteNotificationConfigByProjectIdAndUsersNotIn(Integer projectId, Collection<?> userIds){
		userIds = PersistenceUtils.grabIds(userIds);
		// An empty user list returns early rather than deleting every notification of the project.
		if (projectId == null || (userIds == null || userIds.isEmpty())) {
			return;
		}
		Map<String, Object> parameters = new HashMap<String, Object>(4);
		parameters.put("projectId", projectId);
		// Passing "user_id NOT" as the column yields a NOT IN clause, so only settings of users
		// outside the list are removed.
		parameters.put("userIdNotInClause", DatabaseProviderFactory.getProvider().getInClause("user_id NOT", userIds));

		String sqlId = "deleteForumNotificationsByProjectIdOfUsersNotIn";
		logger.info(sqlId + " id: " + parameters);

		super.delete(sqlId, parameters);
	}

	/**
	 * @see ForumDao#getItemStats(UserDto, Collection, Collection)
	 */
	public List<ForumStatsDto> getItemStats(UserDto user, Collection<?> forumIds, Collection<?> restrictedForumIds) {
		forumIds = PersistenceUtils.grabIds(forumIds);
		if (forumIds == null || forumIds.isEmpty()) {
			return Collections.emptyList();
		}

		Map<String, Object> parameters = new HashMap<String, Object>(8);
		// Stays null unless restricted forums are given, so the thread clause is added only in
		// that case.
		List<?> threadIds = null;

		parameters.put("userId", user == null ? null : user.getId());
		parameters.put("forumIds", forumIds);

		// Restrict the query to the given forums, if any
		restrictedForumIds = PersistenceUtils.grabIds(restrictedForumIds);
		if (restrictedForumIds != null && !restrictedForumIds.isEmpty()) {
			// Both the IN and the NOT IN form of the restriction are passed, so the statement can
			// treat restricted and unrestricted forums separately.
			parameters.put("restrictedForumIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum.forum_id", restrictedForumIds));
			parameters.put("restrictedForumIdNotInClause", DatabaseProviderFactory.getProvider().getInClause("forum.forum_id NOT", restrictedForumIds));

			// Retrieve the threads submitted by the user
			threadIds = super.findList("findThreadIdsSubmittedByUser", parameters);
		}

		if (threadIds != null && !threadIds.isEmpty()) {
			parameters.put("threadIdInClause", DatabaseProviderFactory.getProvider().getInClause("forum.thread_id", threadIds));
		}

		List<ForumStatsDto> result = super.findList("getForumItemStats", parameters);

		if (user != null) {
			// The permission filter runs only when a user is given; with a null user every row is
			// returned.
			result = AclForumDtoPermission.permissionFilter(user, result);
		}

		// Rows with no subscribers or a null count are left unchanged.
		for (ForumStatsDto forumStat : result) {
			Integer subscribers = forumStat.getSubscribers();
			if (subscribers != null && subscribers > 0) {
				// Adjust statistics for the forum because messages counted as
				// many times as there are subscribers
				int nrOfSubscribes = subscribers.intValue();

				Integer messages = forumStat.getMessages();
				if (messages != null) {
					// Undoes the row multiplication caused by the subscriber join. For example, 12
					// counted messages with 3 subscribers gives 12 / 3 = 4. The integer division
					// truncates, so 13 / 3 also gives 4.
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

	/**
	 * @see ForumDao#setNotificationConfig(Collection)
	 */
	public int setNotificationConfig(Collection<ForumNotificationDto> notifications) {
		int result = 0;

		if (notifications != null && !notifications.isEmpty()) {
			// Modify the settings: first delete the old ones, then update the new
			SqlMapClient sqlMap = getSqlMapInstance();
			try {
				sqlMap.startTransaction();

				// The returned count comes from this delete batch, not from the insert batch
				// further down.
				result = batch(sqlMap, 3, 100, "deleteForumNotification", notifications);

				// Update the new config settings but spare the empty ones
				for (Iterator<ForumNotificationDto> it = notifications.iterator(); it.hasNext();) {
					ForumNotificationDto notification = it.next();
					if (!Boolean.TRUE.equals(notification.getNotified())) {
						it.remove();
					}

				}
				// Only the entries that remain, each with notified equal to TRUE, are inserted
				// again, in the same transaction as the deletes.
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

	/**
	 * @see ForumDao#deleteNotificationConfigs(Collection)
	 */
	public int deleteNotificationConfigs(Collection<ForumNotificationDto> notifications) {
		// Runs through the batch overload that takes no SqlMapClient, so it does not use a
		// transaction opened in this class.
		return batch(3, "deleteForumNotification", notifications);
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.ForumDao#findForumNotifications(Collection, Collection, Collection)
	 */
	public Map<Integer, List<ForumNotificationDto>> findForumNotifications(Collection<?> forums, Collection<?> users, Collection<?> roles) {
		// Stays the immutable empty map when no forums are given or nothing is found, so callers
		// must not add to it.
		Map<Integer, List<ForumNotificationDto>> result = Collections.emptyMap();

		forums = PersistenceUtils.grabIds(forums);
		if (forums != null && !forums.isEmpty()) {
			Map<String, Object> parameters = new HashMap<String, Object>(4);
			parameters.put("forums", forums);

			users = PersistenceUtils.grabIds(users);
			// Users and roles are optional filters; each is passed only when it holds at least one
			// id.
			if (users != null && !users.isEmpty()) {
				parameters.put("users", users);
			}

			roles = PersistenceUtils.grabIds(roles);
			if (roles != null && !roles.isEmpty()) {
				parameters.put("roles", roles);
			}

			List<ForumNotificationDto> found = super.findList("findForumNotifications", parameters);
			if (!found.isEmpty()) {
				// Groups the notifications by forum id. Each forum gets its own list in the order
				// the query returns them, for example two rows for forum 7 become one entry, 7 ->
				// [n1, n2].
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

	/**
	 * @see ForumDao#findNotificationConfig(Integer, boolean, Collection)
	 */
	public List<ForumNotificationDto> findNotificationConfig(Integer forumId, boolean onlySubscribed, Collection<?> userIds) {
		List<ForumNotificationDto> result = null;
		if (forumId != null) {
			result = findForumNotifications(PersistenceUtils.createSingleItemList(forumId), userIds, null).get(forumId);

			// With no user filter the query also returns role-based entries, so only those bound
			// to a user are kept. For example, [userA, roleX] becomes [userA]. With a user filter
			// the list is returned as is.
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

		return (result != null) ? result : Collections.<ForumNotificationDto> emptyList();
	}

	/**
	 * @see ForumDao#findNotificationRoleConfig(Integer, Collection)
	 */
	public List<ForumNotificationDto> findNotificationRoleConfig(Integer forumId, Collection<?> roleIds) {
		List<ForumNotificationDto> result = null;
		if (forumId != null) {
			result = findForumNotifications(PersistenceUtils.createSingleItemList(forumId), null, roleIds).get(forumId);

			// Same as the user variant, but with no role filter only the entries that carry a role
			// are kept.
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

		return (result != null) ? result : Collections.<ForumNotificationDto> emptyList();
	}

	/**
	 * Put the forums into the entity cache of the user.
	 */
	protected List<ForumDto> cacheForums(UserDto user, List<ForumDto> forums) {
		// Null or empty input is returned as is. Otherwise the caller gets the list returned by
		// the cache for that user, not the list it passed in.
		if (forums != null && !forums.isEmpty()) {
			forums = EntityCache.getInstance(user).put(EntityCache.FORUM_TYPE, forums);
		}
		return forums;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractReferableDaoImpl#preparePermissionCheck(EntityCache, java.util.Collection)
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ForumDto> forums) {
		// Loads the projects of all forums into the cache first, then requests the forum
		// permissions for all forum ids in one call, ahead of the checks for each forum.
		cache.load(EntityCache.PROJECT_TYPE, new GroupHierarchy.ProjectIdCollector(forums));
		cache.getUserPermissions(EntityCache.FORUM_TYPE, PersistenceUtils.grabIds(forums));
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractReferableDaoImpl#checkPermissions(EntityCache, com.oblavel.codebeamer.persistence.dto.base.ReferableDto)
	 */
	@Override
	public ForumDto checkPermissions(EntityCache cache, ForumDto forum) {
		// With no cache, no user or an unsaved forum, no check is made and the forum is returned
		// unchanged.
		if (cache != null && cache.getUser() != null && forum != null && forum.getId() != null) {
			Set<String> permissions = cache.getUserPermissions(EntityCache.FORUM_TYPE, forum.getId());
			// Either view permission makes the forum readable. Writable needs readable plus
			// message_add, so message_add on its own grants nothing.
			forum.setReadable(permissions.contains("message_view_not_own") || permissions.contains("message_view"));
			forum.setWritable(forum.isReadable() && permissions.contains("message_add"));
			if (!forum.isReadable()) {
				// An unreadable forum is hidden by returning null instead of the DTO.
				return null;
			}
		}

		return forum;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.impl.AbstractReferableDaoImpl#createCacheEntry(EntityCache, com.oblavel.codebeamer.persistence.dto.base.ReferableDto)
	 */
	@Override
	public ForumDto createCacheEntry(EntityCache cache, ForumDto forum) {
		if (cache != null && forum != null) {
			// Replaces the project reference with the instance held by the cache when it finds
			// one; otherwise the original reference stays.
			final ProjectDto project = cache.getProject(forum.getProject());
			if (project != null) {
				forum.setProject(project);
			}

			// The creator is always replaced by whatever the cache returns for it, with no null
			// check on the result.
			forum.setCreatedBy(cache.getUser(forum.getCreatedBy()));
		}

		return forum;
	}

	/**
	 * @see com.oblavel.codebeamer.persistence.dao.BaseDao#getLogger()
	 */
	@Override
	protected Logger getLogger() {
		// Hands the base class this class's logger.
		return logger;
	}

}
