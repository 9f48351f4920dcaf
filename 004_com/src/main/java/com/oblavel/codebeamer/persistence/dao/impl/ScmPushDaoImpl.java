/*
 * Persists SCM pushes and serves them through the user's entity cache. Batch creation inserts
 * every push in one transaction and fills in a missing submission time. Deletion removes the
 * dependent change set rows before the pushes in one transaction, then evicts the pushes from the
 * session cache. Finders put their results into the user's EntityCache under PUSH_TYPE.
 * preparePermissionCheck preloads the repositories of a batch of pushes, so checkPermissions can
 * resolve each push's repository. checkPermissions hides a push unless the user may browse that
 * repository.
 */
package com.oblavel.codebeamer.persistence.dao.impl;

import com.ibatis.sqlmap.client.SqlMapClient;
import com.oblavel.codebeamer.persistence.dao.ScmPushDao;
import com.oblavel.codebeamer.persistence.dto.ReadOnlyPushDto;
import com.oblavel.codebeamer.persistence.dto.ScmPushDto;
import com.oblavel.codebeamer.persistence.dto.ScmRepositoryDto;
import com.oblavel.codebeamer.persistence.dto.UserDto;
import com.oblavel.codebeamer.persistence.util.PersistenceUtils;
import com.oblavel.codebeamer.persistence.util.TransactionCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.springframework.transaction.TransactionStatus;

/**
 * iBATIS {@link ScmPushDao} implementation.
 */
public class ScmPushDaoImpl extends AbstractReferableDaoImpl<ScmPushDto> implements ScmPushDao {

    /**
     * Entity type id for pushes, passed to the base class and used as the cache type in the
     * finders.
     */
    public static final Integer PUSH_TYPE = 19;
	private static final ScmPushDao instance = new ScmPushDaoImpl();

	public static ScmPushDao getInstance() {
		return instance;
	}

	private ScmPushDaoImpl() {
		super(PUSH_TYPE, ScmPushDto.class, "ScmRepository.push_cache", ReadOnlyPushDto.class);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void create(final ScmPushDto push) {
		// Unlike the batch create, this inserts the push as given, without defaulting its
		// submission time.
		create("createPush", push);
	}

	/**
	 * {@inheritDoc}
	 */
	public void create(final Collection<ScmPushDto> pushs) {
		// A null or empty collection does nothing. The pushes are inserted one by one inside a
		// single transaction callback, and the caller's objects are modified when a date is filled
		// in.
		if (pushs != null && pushs.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					for (ScmPushDto push : pushs) {
						// default the submission time to now
						if (push.getSubmittedAt() == null) {
							// Each push without a time gets its own new Date, so pushes in one
							// batch can differ by a few milliseconds.
							push.setSubmittedAt(new Date());							
						}
						sqlMap.insert("createPush", push);
					}
					return null;
				}
			});
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete(final Integer pushId) {
		// A null id is ignored.
		if (pushId != null) {
			delete(Collections.singletonList(pushId));
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void delete(final Collection<?> pushs) {
		final List<Integer> pushIds = PersistenceUtils.grabIds(pushs);
		if (pushIds != null && pushIds.size() > 0) {
			doInTransaction(new TransactionCallback<Void>() {
				@Override
				public Void doInTransaction(SqlMapClient sqlMap, TransactionStatus transactionStatus) throws Exception {
					// Rows from the task, file and activity tables are deleted first, then the
					// change sets, then the pushes, so rows referring to a change set or push are
					// removed before it is.
					final List<Integer> changeSetIds = findListByIds("findPushedChangeSetIds", pushIds);
					if (changeSetIds != null && changeSetIds.size() > 0) {
						batch(sqlMap, 3, changeSetIds.size(), "deleteScmChangeSetTasks", changeSetIds);
						batch(sqlMap, 3, changeSetIds.size(), "deleteScmChangeSetFiles", changeSetIds);
						batch(sqlMap, 3, changeSetIds.size(), "deleteScmChangeSetActivities", changeSetIds);
						batch(sqlMap, 3, changeSetIds.size(), "deleteScmChangeSet", changeSetIds);
					}
					batch(sqlMap, 3, pushIds.size(), "deletePush", pushIds);
					return null;
				}
			});
			// Eviction happens after the transaction callback has returned.
			SessionCache session = SessionCache.getInstance();
			if (session != null) {
				session.remove(getEntityTypeId(), pushIds);
			}
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected ScmPushDto findObjectById(UserDto user, Integer objId) {
		// The user is not used for the lookup.
		return findObject("findPushById", objId);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected List<ScmPushDto> findListByIds(UserDto user, Collection<Integer> objIds) {
		return findListByIds("findPushsByIds", objIds);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<ScmPushDto> findPushs(UserDto user, Collection<?> repositories, Collection<?> pushers, Date since, Date until) {
		// At least one repository or pusher id is needed; otherwise the result is an empty list
		// and no query runs. since and until may be null. The result is whatever EntityCache.put
		// returns for the found list.
		List<ScmPushDto> result = Collections.emptyList();
		List<Integer> repositoryIds = PersistenceUtils.grabIds(repositories);
		List<Integer> pusherIds = PersistenceUtils.grabIds(pushers);
		if ((repositoryIds != null && repositoryIds.size() > 0) || (pusherIds != null && pusherIds.size() > 0)) {
			Map<String, Object> params = new HashMap<String, Object>(8);
			params.put("repositoryIds", repositoryIds);
			params.put("pusherIds", pusherIds);
			params.put("pushedSince", since);
			params.put("pushedUntil", until);
			result = EntityCache.getInstance(user).put(PUSH_TYPE, findList("findPushs", params));
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public List<ScmPushDto> findLastPushs(UserDto user, Collection<?> repositories) {
		return EntityCache.getInstance(user).put(PUSH_TYPE, findListByIds("findLastPushByRepository", repositories));
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<Integer, Date> findLastPushDateByRepository(UserDto user, Collection<?> repositories) {
		// Repository ids are resolved through the user's entity cache first. The map is keyed by
		// each returned row's getId() and holds its getSubmittedAt(). As a TreeMap, it iterates in
		// ascending key order. An empty map is returned when nothing is found.
		Map<Integer, Date> result = Collections.emptyMap();
		repositories = EntityCache.getInstance(user).get(ScmRepositoryDto.class, EntityCache.REPOSITORY_TYPE, PersistenceUtils.grabIds(repositories));
		if (repositories != null && repositories.size() > 0) {
			List<ScmPushDto> found = findListByIds("findLastPushDateByRepository", repositories);
			if (found != null && found.size() > 0) {
				result = new TreeMap<Integer, Date>();
				for (ScmPushDto push : found) {
					result.put(push.getId(), push.getSubmittedAt());
				}
			}
		}
		return result;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public void preparePermissionCheck(EntityCache cache, Collection<ScmPushDto> pushs) {
		// Collects the distinct repository ids, skipping pushes without a repository or id, and
		// loads them with one cache call.
		if (cache != null && pushs != null && pushs.size() > 0) {
			final Set<Integer> repositoryIds = new HashSet<Integer>();
			for (ScmPushDto push : pushs) {
				if (push.getRepository() != null && push.getRepository().getId() != null) {
					repositoryIds.add(push.getRepository().getId());
				}
			}
			cache.load(EntityCache.REPOSITORY_TYPE, repositoryIds);
		}
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ScmPushDto checkPermissions(EntityCache cache, ScmPushDto push) {
		// Returns null when the repository cannot be resolved or the user lacks
		// "scm_repository_browse" on it. With no cache, no user or a null push, the push is
		// returned unchanged.
		if (cache != null && cache.getUser() != null && push != null) {
			final ScmRepositoryDto repository = cache.getRepository(push.getRepository());
			if (repository == null || !cache.getUserPermissions(EntityCache.REPOSITORY_TYPE, push.getRepository().getId()).contains("scm_repository_browse")) {
				push = null;
			}
		}
		return push;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ScmPushDto createCacheEntry(EntityCache cache, ScmPushDto push) {
		// Works on a copy so the given push is not modified. The repository and submitter are
		// replaced with the cached instances before wrapping it read-only. A push without a
		// repository is returned as is.
		if (cache != null && push != null && push.getRepository() != null) {
			push = new ScmPushDto(push);
			push.setRepository(cache.getRepository(push.getRepository()));
			push.setSubmitter(cache.getUser(push.getSubmitter()));
			push = new ReadOnlyPushDto(push);
		}
		return push;
	}
}
